/*
 * Shows a QR code image for logging the current or substituted user into the mobile client.
 * `BarcodeService` supplies the bytes. If it returns null, an error notification is shown and no
 * image is set.
 */
package com.telsaria.thesis.web.ui.settings.forms;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Embedded;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.BarcodeService;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class MobileLoginQRCodeFrame extends AbstractWindow {

    @Inject
    protected Embedded qrCode;

    @Inject
    protected BarcodeService barcodeService;

    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public void init(Map<String, Object> params) {
        User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        byte[] qrCodeBytes = barcodeService.getMobileClientLoginQRCode(currentUser);
        if (qrCodeBytes != null) {
            // A random UUID prefix gives the image resource a new file name each time the window
            // opens.
            qrCode.setSource(UUID.randomUUID() + "_QRCode.jpg", new ByteArrayInputStream(qrCodeBytes));
            qrCode.setType(Embedded.Type.IMAGE);
        } else {
            showNotification(messages.getMessage(getClass(), "mobileLoginQRCode.error"), NotificationType.ERROR);
        }
    }
}
