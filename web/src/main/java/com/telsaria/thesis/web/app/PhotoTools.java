/*
 * Image helpers for user photos, which share cropToSquare to cut the centred square out of a
 * picture. cropImage works on a temporary upload: it replaces that upload with a square-cropped
 * copy and returns the new temporary id. createAvatar reads a stored file, crops it square, scales
 * it to a 24-pixel avatar and stores the result as a new file descriptor. cropImage reports every
 * failure by returning null, while createAvatar returns null only for missing input or an
 * unreadable image and throws a RuntimeException when reading or storing fails.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.imgscalr.Scalr;

@ManagedBean(PhotoTools.NAME)
public class PhotoTools {

    public static final String NAME = "thesis_PhotoTools";

    @Inject
    protected FileStorageService fileStorageService;

    @Inject
    protected FileUploadingAPI fileUploading;

    /**
     * fileName only supplies the output format through its extension. A FileStorageException is
     * caught by the outer try and an IOException by the inner one, and both are logged before null
     * is returned.
     */
    public UUID cropImage(UUID fileId, String fileName) {
        Log log = LogFactory.getLog(getClass());
        try {
            try {
                // ImageIO.read returns null for an unreadable format, which is treated like a
                // read failure.
                BufferedImage bufferedImage = ImageIO.read(fileUploading.getFile(fileId));
                if (bufferedImage == null) {
                    return null;
                }

                //crop photo to square
                BufferedImage cropped = cropToSquare(bufferedImage);
                bufferedImage.flush();

                //write avatar img to buffer
                ByteArrayOutputStream avatarOutBuffer = new ByteArrayOutputStream();
                // The format is taken from the file name's extension; where no writer fits it,
                // e.g. a name without an extension, nothing is written and null is returned.
                if (!ImageIO.write(cropped, FilenameUtils.getExtension(fileName), avatarOutBuffer)) {
                    return null;
                }

                // The upload is deleted only after the cropped bytes are ready, so a failed read
                // or write leaves it in place.
                fileUploading.deleteFile(fileId);

                // The old id no longer refers to a file at this point, so callers must switch to
                // the returned id.
                return fileUploading.saveFile(avatarOutBuffer.toByteArray());

            } catch (IOException e) {
                log.error(e.getMessage(), e);
                return null;
            }
        } catch (FileStorageException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The crop keeps the shorter side and centres it on the longer side. For example, width 400
     * and height 300 gives min 300, dx (400-300)/2 = 50 and dy 0. Integer division drops the odd
     * pixel: for width 301 and height 300, dx is 0 and the rightmost column is cut.
     */
    protected BufferedImage cropToSquare(BufferedImage original) {
        int height = original.getHeight();
        int width = original.getWidth();

        int min = Math.min(height, width);
        int dx = 0;
        int dy = 0;
        // A square image takes the else branch with dx 0, so it comes back uncropped at full size.
        if (height > width) {
            //adjust y coord
            dy = (height - width) / 2;
        } else {
            //adjust x coord
            dx = (width - height) / 2;
        }
        return Scalr.crop(original, dx, dy, min, min);
    }

    /**
     * A null descriptor, or bytes that no ImageIO reader recognises, yields null. Read failures
     * and storage failures are rethrown as RuntimeExceptions with different messages.
     */
    public FileDescriptor createAvatar(FileDescriptor photoFileDescriptor) {
        if (photoFileDescriptor == null) {
            return null;
        }

        try {
            //read raw img from file
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(fileStorageService.loadFile(photoFileDescriptor)));
            if (img == null) {
                return null;
            }
            // Already-square images skip the crop.
            if (img.getWidth() != img.getHeight()) {
                img = cropToSquare(img);
            }

            //create avatar img
            BufferedImage avatarImg = Scalr.resize(img, Scalr.Method.ULTRA_QUALITY, 24, new BufferedImageOp[0]);
            img.flush();

            //write avatar img to buffer
            ByteArrayOutputStream avatarOutBuffer = new ByteArrayOutputStream();
            // The output format comes from the source descriptor's extension, which is then copied
            // to the new descriptor.
            ImageIO.write(avatarImg, photoFileDescriptor.getExtension(), avatarOutBuffer);

            FileDescriptor avatarFD = new FileDescriptor();
            avatarFD.setCreateDate(new Date());
            avatarFD.setExtension(photoFileDescriptor.getExtension());
            avatarFD.setName(photoFileDescriptor.getName() + "_scaled_24");
            // The stored size is the encoded byte count of the scaled image, not the size of the
            // original.
            avatarFD.setSize((long) avatarOutBuffer.size());

            fileStorageService.saveFile(avatarFD, avatarOutBuffer.toByteArray());

            return avatarFD;
        } catch (IOException e) {
            throw new RuntimeException("Cannot create avatar image");
        } catch (FileStorageException e) {
            throw new RuntimeException("Cannot save avatar file");
        }
    }
}
