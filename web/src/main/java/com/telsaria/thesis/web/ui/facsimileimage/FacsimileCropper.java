/*
 * Shows an image in a dialog with a crop selector locked to the configured facsimile aspect ratio.
 * On crop it cuts the selected region, scales it to exactly the facsimile width and height, and
 * encodes it in the format named by the file name's extension. The result is stored as a temporary
 * upload whose id the opener reads after the window closes. The image is decoded in init, and
 * ready closes the window when decoding failed or the image is smaller than the facsimile size.
 * Closing by crop uses action id "commit", and any other close uses "close".
 */
package com.telsaria.thesis.web.ui.facsimileimage;

import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.ScrollBoxLayout;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaScrollBoxLayout;
import com.telsaria.thesis.core.config.FacsimileConfig;
import com.vaadin.server.StreamResource;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.imgscalr.Scalr;
import org.vaadin.cropper.Cropper;
import org.vaadin.cropper.client.CropSelection;

/**
 * Window for cropping facsimile images.
 * User sets cropped region using {@link org.vaadin.cropper.Cropper} and when presses 'Crop' button, frame closes
 * with 'commit' action. If user does not crop anything, whole picture is cut to default size of facsimile image,
 * centered at top left corner.
 *
 * After picture is cut, it is saved to file storage and {@link FacsimileCropper#croppedFileId} is set.
 */
public class FacsimileCropper extends AbstractWindow {
    private static Log log = LogFactory.getLog(FacsimileCropper.class);

    @Inject
    protected ScrollBoxLayout scrollBox;

    @Inject
    protected FacsimileConfig facsimileConfig;

    @Inject
    protected FileUploadingAPI uploadingAPI;

    /**
     * Raw image bytes and name passed by the opener; the name's extension chooses the output
     * format in crop().
     */
    @WindowParam
    protected byte[] fileBytes;

    @WindowParam
    protected String fileName;

    protected BufferedImage image;

    protected Cropper cropper;

    protected UUID croppedFileId;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        getDialogOptions().setWidthAuto();

        try {
            // ImageIO.read returns null rather than throwing when no reader recognizes the format,
            // so image can stay null without a notification; ready() closes the window in both
            // cases.
            image = ImageIO.read(new ByteArrayInputStream(fileBytes));
        } catch (IOException e) {
            showNotification(getMessage("ioException"), NotificationType.ERROR);
        }

        cropper = new Cropper(new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                // Returns a fresh stream on each call, so the resource can be read more than once.
                return new ByteArrayInputStream(fileBytes);
            }
        }, fileName));

        cropper.setAspectRatio(((double) facsimileWidth()) / facsimileHeight());
        cropper.setWidth("100%");
        cropper.setHeight("100%");
        cropper.setCropSelection(new CropSelection(0, 0, facsimileWidth(), facsimileHeight()));
        cropper.addStyleName("thesis-cropper");

        initImgSize();

        ((CubaScrollBoxLayout) WebComponentsHelper.unwrap(scrollBox)).addComponent(cropper);
    }

    @Override
    public void ready() {
        super.ready();

        if (this.image == null) {
            close();
            return;
        }

        // Either dimension below the facsimile size rejects the image; for example, 300x500
        // against a 400x400 facsimile fails on the width.
        if (this.image.getWidth() < facsimileWidth() || this.image.getHeight() < facsimileHeight()) {
            showNotification(formatMessage("minImgSize", facsimileWidth(), facsimileHeight()), NotificationType.ERROR);
            close();
        }
    }

    protected int facsimileHeight() {
        return facsimileConfig.getImageFacsimileHeight();
    }

    protected int facsimileWidth() {
        return facsimileConfig.getImageFacsimileWidth();
    }

    protected void initImgSize() {
        // unreadable image: the window is closed in ready()
        if (image == null) {
            return;
        }

        // Sizes the scroll box to the image when it fits within 1200 wide by 800 high, otherwise
        // to the largest box with the image's aspect ratio inside those bounds. For a 2400x1000
        // image the ratio 2.4 exceeds 1200/800 = 1.5, so the height becomes ceil(800 * 1.5 / 2.4)
        // = 500 and the box is 1200x500. A 1000x1000 image gives a width of ceil(1200 * 1 / 1.5) =
        // 800 and an 800x800 box.
        int maxWidth = maxDialogHeight(), maxHeight = maxDialogWidth();

        if (image.getWidth() <= maxDialogHeight() && image.getHeight() <= maxDialogWidth()) {
            maxWidth = image.getWidth();
            maxHeight = image.getHeight();
        } else {
            double imgAspectRatio = (double) image.getWidth() / image.getHeight();
            double targetAspectRatio = (double) maxDialogHeight() / (double) maxDialogWidth();

            if (imgAspectRatio > targetAspectRatio) {
                maxHeight = (int)Math.ceil(maxHeight * targetAspectRatio / imgAspectRatio);
            } else {
                maxWidth = (int)Math.ceil(maxWidth * imgAspectRatio / targetAspectRatio);
            }
        }

        scrollBox.setWidth(maxWidth + "px");
        scrollBox.setHeight(maxHeight + "px");
    }

    protected int maxDialogHeight() {
        return 1200;
    }

    protected int maxDialogWidth() {
        return 800;
    }

    public void crop() {
        try {
            CropSelection selection = cropper.getCropSelection();
            BufferedImage cropped;

            try {
                cropped = Scalr.crop(image, selection.getX(), selection.getY(),
                        selection.getWidth(), selection.getHeight());
            } catch (Exception e) {
                // When cropping at the selection throws, for example because the selection reaches
                // past the image edge, the top left facsimile-sized region is used instead;
                // ready() has already required the image to be at least that large.
                cropped = Scalr.crop(image, 0, 0, facsimileWidth(), facsimileHeight());
            }

            // FIT_EXACT forces exactly the facsimile width and height, stretching the crop if its
            // ratio differs.
            BufferedImage resized = Scalr.resize(cropped, Scalr.Method.ULTRA_QUALITY, Scalr.Mode.FIT_EXACT,
                    facsimileWidth(), facsimileHeight());
            resized.flush();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (!ImageIO.write(resized, FilenameUtils.getExtension(fileName), buffer)) {
                throw new IOException("No suitable image writer for " + fileName);
            }

            // On any failure croppedFileId stays null, yet the window still closes with "commit";
            // the opener's listener skips a null id.
            croppedFileId = uploadingAPI.saveFile(buffer.toByteArray());
        } catch (IOException | FileStorageException e) {
            showNotification(getMessage("ioException"), NotificationType.ERROR);
            log.error(e.getMessage(), e);
        }

        close("commit");
    }

    /**
     * Overrides the no-argument close so that a cancel or a rejected image reports the action id
     * "close", which the opener ignores.
     */
    public void close() {
        close("close");
    }

    public UUID getCroppedFileId() {
        return croppedFileId;
    }
}
