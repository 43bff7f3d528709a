/*
 * Turns an uploaded image into a square version and stores it as a new upload. The image is read
 * from the file-uploading store, cropped by the inherited cropToSquare, and re-encoded in the
 * format named by the file name's extension. The original upload is replaced only when that whole
 * path succeeds. Otherwise null is returned and the original stays in place.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.thesis.core.app.PhotoToolsImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebPhotoTools extends PhotoToolsImpl {

    @Inject
    protected FileUploadingAPI fileUploading;

    @Override
    public UUID cropImage(UUID fileId, String fileName) {
        Log log = LogFactory.getLog(this.getClass());
        try {
            try {
                // ImageIO.read returns null when no installed reader recognises the bytes. That
                // case ends here with the source upload untouched.
                BufferedImage image = ImageIO.read(fileUploading.getFile(fileId));
                if (image == null) {
                    return null;
                }
                BufferedImage croppedImage = cropToSquare(image);
                image.flush();

                ByteArrayOutputStream avatarOutBuffer = new ByteArrayOutputStream();
                // The format comes from the extension alone, for example "avatar.jpg" gives "jpg".
                // If no writer handles that name, write returns false and the method returns null
                // before anything is deleted.
                if (!ImageIO.write(croppedImage, FilenameUtils.getExtension(fileName), avatarOutBuffer)) {
                    return null;
                }
                // The old file is deleted before the new bytes are saved. The caller receives the
                // new upload id, not fileId.
                fileUploading.deleteFile(fileId);
                return fileUploading.saveFile(avatarOutBuffer.toByteArray());
            } catch (IOException e) {
                // I/O and storage failures are only logged, and the method falls through to return
                // null.
                log.error(e.getMessage(), e);
            }
        } catch (FileStorageException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }
}
