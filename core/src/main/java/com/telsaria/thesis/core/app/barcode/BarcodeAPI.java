/*
 * Declares the bean contract, registered under the name in NAME, for rendering card,
 * reservation-number and mobile-login codes as image bytes in PDF417, Code 128 and QR formats.
 */
package com.telsaria.thesis.core.app.barcode;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.workflow.core.entity.Card;

public interface BarcodeAPI {

    String NAME = "ts_BarcodeWorker";

    byte[] getPDF417Barcode(Card card);

    byte[] getCode128Barcode(Card card);

    byte[] getQRCodeBarcode(Card card);

    byte[] getQRCodeBarcode(ReservationNumber reservationNumber);

    byte[] getMobileClientLoginQRCode(User user);
}
