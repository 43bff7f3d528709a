/*
 * A Spring service that returns barcode images as byte arrays. It covers PDF417, Code128 and QR
 * codes for cards, a QR code for a reservation number, and a mobile-client login QR code for a
 * user. Every method passes its argument to the injected BarcodeAPI and returns the bytes
 * unchanged.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.barcode.BarcodeAPI;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.workflow.core.entity.Card;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("docflow_BarcodeService")
public class BarcodeServiceBean implements BarcodeService {

    @Inject
    private BarcodeAPI barcodeAPI;

    boolean ready;

    @Override
    public byte[] getPDF417Barcode(Card card) {
        return barcodeAPI.getPDF417Barcode(card);
    }

    @Override
    public byte[] getCode128Barcode(Card card) {
        return barcodeAPI.getCode128Barcode(card);
    }

    @Override
    public byte[] getQRCodeBarcode(Card card) {
        return barcodeAPI.getQRCodeBarcode(card);
    }

    /**
     * This overload takes a ReservationNumber instead of a Card, and Java picks it by the
     * argument's static type.
     */
    @Override
    public byte[] getQRCodeBarcode(ReservationNumber reservationNumber) {
        return barcodeAPI.getQRCodeBarcode(reservationNumber);
    }

    @Override
    public byte[] getMobileClientLoginQRCode(User user) {
        return barcodeAPI.getMobileClientLoginQRCode(user);
    }

}
