/*
 * Makes every image chosen as a facsimile, whether uploaded from disk or scanned, pass an
 * extension check and then the cropping dialog before it becomes the entity's image. The upload
 * listener and the scan consumer both read the bytes, delete the temporary source file and hand
 * the bytes to cropAndUpload. On a committed crop, cropAndUpload checks the exact facsimile size,
 * removes any earlier file that differs from the one stored on the entity, commits a new file
 * descriptor, saves the content and refreshes the preview. init reads the window field, so
 * setWindow has to be called before it for the scan action to get a window.
 */
package com.telsaria.thesis.web.ui.facsimileimage;

import com.telsaria.bali.util.ParamsMap;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaFileUpload;
import com.telsaria.thesis.core.config.FacsimileConfig;
import com.telsaria.thesis.web.actions.scanning.FileDescriptorConsumer;
import com.telsaria.thesis.web.ui.embeddedimage.EmbeddedImageFrame;
import com.telsaria.thesis.web.ui.tools.FileStorageTools;
import com.telsaria.thesis.web.ui.tools.ScanningActionsTools;
import com.vaadin.ui.Component;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Frame for setting image facsimile for an entity. It does introduce a restriction on facsimile's image size.
 * All images set as facsimile, are cropped using {@link com.telsaria.thesis.web.ui.facsimileimage.FacsimileCropper}
 * to fit sizes, defined in {@link FacsimileConfig}.
 */
public class FacsimileImageFrame extends EmbeddedImageFrame {

    private static Log log = LogFactory.getLog(FacsimileImageFrame.class);

    @Inject
    protected FileUploadingAPI uploadingAPI;

    @Inject
    protected FacsimileConfig facsimileConfig;

    @Inject
    protected HBoxLayout picture;

    @Inject
    protected ScanningActionsTools scanningActionsTools;

    @Inject
    protected Button uploadFromScanner;

    protected Window window;

    public void setWindow(Window window) {
        this.window = window;
    }

    @Override
    public ScreenFragment init() {
        super.init();
        // The scanned file is deleted from storage whether or not its extension passes; when it
        // passes, deletion happens after its bytes are read and the crop dialog is opened.
        uploadFromScanner.setAction(scanningActionsTools.createSingleImageScanAction("scanFacsimile", window, true,
                new FileDescriptorConsumer() {
            @Override
            public void consume(FileDescriptor uploaded) {
                try {
                    if (checkFileExtension(uploaded.getExtension(), uploaded.getName())) {
                        byte[] fileBytes = fileStorageService.loadFile(uploaded);
                        cropAndUpload(fileBytes, uploaded.getName());
                        fileStorageTools.removeFile(uploaded);
                    } else {
                        fileStorageTools.removeFile(uploaded);
                    }
                } catch (FileStorageException e) {
                    showNotification(getMessage("fileStorageException"), NotificationType.ERROR);
                    log.error(e.getMessage(), e);
                }
            }
        }));

        setImageSize(facsimileConfig.getImageFacsimileWidth(), facsimileConfig.getImageFacsimileHeight());
        return null;
    }

    @Override
    public void setImageSize(int width, int height) {
        // Sizes both the image and its surrounding layout, so the preview area matches the
        // facsimile dimensions.
        embedded.setWidth(String.valueOf(width));
        embedded.setHeight(String.valueOf(height));

        picture.setWidth(String.valueOf(width));
        picture.setHeight(String.valueOf(height));
    }

    @Override
    protected String getDefaultEmbeddedSource() {
        return ControllerUtils.getLocationWithoutParams() + "VAADIN/themes/halo/icons/default-facsimile.png";
    }

    @Override
    protected boolean verifyImageSize(UUID fileId) {
        //check image facsimile size
        if (!checkImageSize(fileId)) {
            showNotification(
                    messages.formatMessage(this.getClass(), "imageFacsimileSizeDoNotMatch",
                            facsimileConfig.getImageFacsimileWidth() + "x" + facsimileConfig.getImageFacsimileHeight()),
                    NotificationType.HUMANIZED);
            // After a rejected size, fileDescriptor is reset to the value stored on the entity, so
            // the rejected file is no longer held as the pending one.
            fileDescriptor = item.getValueEx(imageProperty);
            return false;
        }
        return true;
    }

    @Override
    public void setItem(Entity item) {
        // A null item shows the default picture and disables the frame instead of passing null to
        // the parent.
        if (item == null) {
            refreshEmbedded(null);
            setEnabled(false);
            return;
        }
        super.setItem(item);
    }

    @Override
    protected boolean getEnabled() {
        return true;
    }

    protected boolean checkImageSize(UUID fileId) {
        // Both stay 0 when reading throws IOException, which fails the exact-size comparison for
        // any positive configured size.
        int height = 0;
        int width = 0;

        // A missing temporary file counts as a size mismatch.
        File file = uploadingAPI.getFile(fileId);
        if (file == null) {
            return false;
        }

        try {
            BufferedImage image = ImageIO.read(file);
            height = image.getHeight();
            width = image.getWidth();
        } catch (IOException e) {
            //nothing to do
        }

        // Requires an exact match; for example, a 400x300 file against a 400x400 setting fails on
        // the height.
        return facsimileConfig.getImageFacsimileHeight() == height
                && facsimileConfig.getImageFacsimileWidth() == width;
    }

    @Override
    protected void initUploadField() {
        // The upload's temporary files are deleted through this bean, while their content is read
        // through uploadingAPI.
        FileUploadingAPI fileUploading = AppBeans.get("cuba_FileUploading");

        Component vUpload = WebComponentsHelper.unwrap(upload);
        // The accept filter is set only when the unwrapped component is a CubaFileUpload; the
        // extension check in the listener still applies to every uploaded file.
        if (vUpload instanceof CubaFileUpload) {
            ((CubaFileUpload) vUpload).setAccept(FileStorageTools.IMAGE_EXTENSIONS_STR);
        }

        upload.addFileUploadSucceedListener(e -> {
            // Without a file id nothing was stored, so there is nothing to check or delete.
            if (upload.getFileId() == null)
                return;

            // Takes the lower-cased text after the last dot, so "Scan.PNG" gives "png".
            String ext = StringUtils.substringAfterLast(e.getFileName(), ".").toLowerCase();

            try {
                if (!checkFileExtension(ext, e.getFileName())) {
                    fileUploading.deleteFile(upload.getFileId());
                } else {
                    // The bytes are read before the temporary file is deleted, because the crop
                    // dialog receives only the byte array.
                    byte[] bytes = Files.readAllBytes(uploadingAPI.getFile(upload.getFileId()).toPath());
                    fileUploading.deleteFile(upload.getFileId());
                    cropAndUpload(bytes, upload.getFileName());
                }
            } catch (IOException | FileStorageException ex) {
                showNotification(getMessage("fileStorageException"), NotificationType.ERROR);
                log.error(ex.getMessage(), ex);
            }
        });
    }

    /**
     * When the extension is not in the image list, shows the upload hint naming the file and
     * returns false.
     */
    protected boolean checkFileExtension(String extension, String fileName) {
        if (FileStorageTools.IMAGE_EXTENSIONS.contains(extension)) {
            return true;
        }
        showNotification(messages.getMessage(EmbeddedImageFrame.class, "uploadMessage.caption"),
                messages.formatMessage(EmbeddedImageFrame.class, "uploadMessage.description", fileName),
                NotificationType.HUMANIZED);
        return false;
    }

    protected void cropAndUpload(byte[] fileBytes, String fileName) {
        // This method only opens the dialog; the crop result is handled in the close listener.
        final FacsimileCropper facsimileCropper = (FacsimileCropper) openWindow("facsimileCropper",
                WindowManager.OpenType.DIALOG, ParamsMap.of("fileBytes", fileBytes, "fileName", fileName));

        facsimileCropper.addListener(new Window.CloseListener() {
            @Override
            public void windowClosed(String actionId) {
                // Only a crop closes with "commit"; a cancel or a rejected image closes with
                // "close" and changes nothing.
                if (!"commit".equals(actionId)) return;

                UUID croppedFileId = facsimileCropper.getCroppedFileId();
                if (croppedFileId != null) {
                    //check image size
                    if (!verifyImageSize(croppedFileId)) {
                        return;
                    }
                    //remove old file
                    if (fileDescriptor != null && !fileDescriptor.equals(item.getValueEx(imageProperty))) {
                        // Removes an earlier uploaded file that is not the one the entity
                        // references, so replaced crops do not pile up; the file stored on the
                        // entity is kept.
                        fileStorageTools.removeFile(fileDescriptor);
                        removeFile(fileDescriptor);
                    }
                    fileDescriptor = fileStorageTools.getFileDescriptor(croppedFileId, fileName);
                    fileDescriptor.setName(fileName);
                    //save descriptor
                    fileDescriptor = commitFile(fileDescriptor);
                    //upload file
                    fileStorageTools.saveFile(croppedFileId, fileDescriptor);
                    if (parentDs != null) {
                        parentDs.setModified(true);
                    }
                    refreshEmbedded(fileDescriptor);
                }
            }
        });
    }
}
