/*
 * Renders barcodes and QR codes as JPEG byte arrays, and every method follows the same pattern:
 * build the text to encode, draw it into an in-memory stream, and return the stream's bytes. The
 * PDF417 and Code 128 card barcodes encode the card's UUID as two decimal numbers, at a resolution
 * read from application properties. The QR codes encode one of three things: a web-app link to the
 * card, a short link for a reservation number, or a JSON login payload for the mobile client. Each
 * method catches any exception raised inside its try block, logs a fixed message and returns
 * whatever bytes were written, which may be an empty array.
 */
package com.telsaria.thesis.core.app.barcode;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.UrlWorker;
import com.telsaria.thesis.core.app.mobile.rest.app.authorizationcode.AuthorizationCodeWorker;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.thesis.core.utils.PersistenceTools;
import com.telsaria.workflow.core.entity.Card;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Optional;

import javax.inject.Inject;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.pdf417.PDF417Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.springframework.stereotype.Component;

@Component(BarcodeAPI.NAME)
public class BarcodeWorker implements BarcodeAPI {

    private Log log = LogFactory.getLog(getClass());

    /**
     * urlWorker builds the URLs placed in the card and reservation QR codes, configuration
     * supplies the web-app URL, and authorizationCodeWorker issues the code placed in the mobile
     * login QR.
     */
    @Inject
    protected UrlWorker urlWorker;
    @Inject
    protected Configuration configuration;
    @Inject
    protected AuthorizationCodeWorker authorizationCodeWorker;

    /**
     * Generates the PDF417 barcode image (in jpeg format) by the specified Card.
     * <p/>
     * Dpi value is taken from the 'thesis.barcode.pdf417dpi' config property,
     * defaults to 800.
     *
     * @param card card to generate barcode for
     * @return barcode image
     */
    @Override
    public byte[] getPDF417Barcode(Card card) {
        // The value is parsed before the try block. A missing property falls back to 800, but a
        // non-numeric value makes parseInt throw NumberFormatException to the caller instead of
        // being logged.
        String pdf417dpiStr = Optional.ofNullable(AppContext.getProperty("thesis.barcode.pdf417dpi")).orElse("800");
        int dpi = Integer.parseInt(pdf417dpiStr);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            PDF417Bean bean = new PDF417Bean();
            try {
                // Draws a one-bit-per-pixel black-and-white JPEG straight into the byte stream,
                // without antialiasing and with orientation 0.
                BitmapCanvasProvider canvas = new BitmapCanvasProvider(
                        byteArrayOutputStream, "image/jpeg", dpi,
                        BufferedImage.TYPE_BYTE_BINARY, false, 0);
                String id = getId(card);
                bean.generateBarcode(canvas, id);
                // finish() encodes the drawn image into the stream; until it runs, nothing has
                // been written to byteArrayOutputStream.
                canvas.finish();
            } finally {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns the bytes already written.
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            log.error("Error of generating barcode");
        }

        // On failure this returns the bytes written so far, possibly an empty array, never null.
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Encodes the card UUID as its signed high and low 64-bit halves in decimal, separated by a
     * space; for example, halves 1 and -2 give "1 -2". Both card barcodes encode this same text.
     */
    protected String getId(Card card) {
        long cardIdLSB = card.getId().getLeastSignificantBits();
        long cardIdMSB = card.getId().getMostSignificantBits();

        return cardIdMSB + " " + cardIdLSB;
    }

    /**
     * Generates the CODE128 barcode image (in jpeg format) by the specified Card.
     * <p/>
     * Dpi value is taken from the 'thesis.barcode.code128dpi' config property,
     * defaults to 1000.
     *
     * @param card card to generate barcode for
     * @return barcode image
     */
    @Override
    public byte[] getCode128Barcode(Card card) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            Code128Bean bean = new Code128Bean();

            // Unlike the PDF417 path, the dpi is parsed inside the try, so a non-numeric
            // 'thesis.barcode.code128dpi' is caught and logged and an empty array is returned.
            String code128DpiStr = Optional.ofNullable(AppContext.getProperty("thesis.barcode.code128dpi")).orElse("1000");
            int dpi = Integer.parseInt(code128DpiStr);

            try {
                BitmapCanvasProvider canvas = new BitmapCanvasProvider(
                        byteArrayOutputStream, "image/jpeg", dpi,
                        BufferedImage.TYPE_BYTE_BINARY, false, 0);
                String id = getId(card);
                bean.generateBarcode(canvas, id);
                canvas.finish();
            } finally {
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            log.error("Error of generating barcode");
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Generates the QRCODE barcode (in jpeg format) by the specified Card.
     *
     * It contains direct link for app card screen.
     * @param card card to generate barcode for
     * @return barcode image
     */
    @Override
    public byte[] getQRCodeBarcode(Card card) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            GlobalConfig globalConfig = configuration.getConfig(GlobalConfig.class);
            // For a card whose meta-class name is X, the link becomes
            // <webAppUrl>/open?screen=X.edit&item=X-<id>&params=item:X-<id>, so the screen, the
            // item and the params all name the same card.
            StringBuilder link = new StringBuilder(globalConfig.getWebAppUrl());
            String itemName = card.getMetaClass().getName();
            link.append("/open?screen=")
                    .append(itemName)
                    .append(".edit")
                    .append("&item=")
                    .append(itemName).append("-").append(card.getId())
                    .append("&params=item:")
                    .append(itemName).append("-").append(card.getId());

            // The QR encodes the result of generateUrlByNumerator for the web-app URL and this
            // link, not the raw link itself.
            QRCode barcode = QRCode.from(urlWorker.generateUrlByNumerator(globalConfig.getWebAppUrl(), link.toString()));
            try {
                barcode.to(ImageType.JPG)
                        .writeTo(byteArrayOutputStream);
            } finally {
                byteArrayOutputStream.close();
            }


        } catch (Exception e) {
            log.error("Error of generating barcode");
        }
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public byte[] getQRCodeBarcode(ReservationNumber reservationNumber) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            PersistenceTools persistenceTools = AppBeans.get(PersistenceTools.class);
            // Reloads the entity with the 'reservationNumber' view, so the short URL comes from
            // stored data rather than from the passed instance; the reloaded entity replaces the
            // parameter.
            reservationNumber = persistenceTools.reloadEntity(reservationNumber, "reservationNumber");
            String url = urlWorker.getShortLink(reservationNumber.getShortUrl());

            QRCode qrCode = QRCode.from(url);
            try {
                qrCode.to(ImageType.JPG)
                        .writeTo(byteArrayOutputStream);
            } finally {
                byteArrayOutputStream.close();
            }


        } catch (Exception e) {
            log.error("Error of generating barcode");
        }
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public byte[] getMobileClientLoginQRCode(User user) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // When 'thesis.mobile.rest.url' is unset or empty, the base URL is the web-app URL
            // with its last path segment dropped, so '<host>/app' becomes '<host>'.
            String mobileRestBaseUrl = AppContext.getProperty("thesis.mobile.rest.url");
            if (StringUtils.isEmpty(mobileRestBaseUrl)) {
                GlobalConfig globalConfig = configuration.getConfig(GlobalConfig.class);
                mobileRestBaseUrl = StringUtils.substringBeforeLast(globalConfig.getWebAppUrl(), "/");
            }

            // The authorization code is created before the image is drawn, so a code is issued
            // even if QR rendering then fails.
            String code = authorizationCodeWorker.createAuthorizationCode(user);
            // The QR payload is a JSON object with the keys url and code, for example
            // {"url":"<base>","code":"<code>"}.
            JSONObject data = new JSONObject()
                    .put("url", mobileRestBaseUrl)
                    .put("code", code);
            QRCode barcode = QRCode.from(data.toString());
            try {
                barcode.to(ImageType.JPG)
                        .writeTo(byteArrayOutputStream);
            } finally {
                byteArrayOutputStream.close();
            }

        } catch (Exception e) {
            log.error("Error of generating barcode");
        }
        return byteArrayOutputStream.toByteArray();
    }
}
