/*
 * Service contract returning barcodes as byte arrays for a card (PDF417, Code 128, QR), a
 * reservation number (QR) or a user's mobile client login (QR).
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.workflow.core.entity.Card;

public interface BarcodeService {

    String NAME = "docflow_BarcodeService";

    byte[] getPDF417Barcode(Card card);

    byte[] getCode128Barcode(Card card);

    byte[] getQRCodeBarcode(Card card);

    byte[] getQRCodeBarcode(ReservationNumber reservationNumber);

    byte[] getMobileClientLoginQRCode(User user);

}
