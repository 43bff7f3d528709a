/*
 * Crops and scales photo images kept in file storage. cropImage loads a file's bytes, cuts the
 * centered square with cropToSquare and stores the result under the same descriptor, logging
 * storage and I/O failures instead of throwing. The avatar methods share createAvatar, which crops
 * non-square images the same way, scales them to a fixed side and saves the result as a new file.
 * The UUID overload of cropImage throws UnsupportedOperationException.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.imgscalr.Scalr;
import org.springframework.stereotype.Component;

@Component(PhotoTools.NAME)
public class PhotoToolsImpl implements PhotoTools {

    /**
     * Source of the original bytes and target for both the overwritten crops and the new avatar
     * files.
     */
    @Inject
    protected FileStorageService fileStorageService;

    @Override
    public UUID cropImage(UUID photoFileId, String photoName) {
        throw new UnsupportedOperationException("No supported");
    }

    @Override
    public void cropImage(FileDescriptor fileDescriptor) {
        // The outer catch logs storage failures from loading, removing or saving. The inner catch
        // logs image I/O failures, so the caller never sees an exception.
        Log log = LogFactory.getLog(getClass());

        try {
            byte[] bytes = fileStorageService.loadFile(fileDescriptor);
            try {
                BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(bytes));
                // ImageIO.read returns null for bytes it cannot decode; the file is then left as it is.
                if (originalImage == null) {
                    return;
                }
                BufferedImage croppedImage = cropToSquare(originalImage);
                // The decoded original is released once the crop exists, since only the cropped
                // image is written.
                originalImage.flush();

                ByteArrayOutputStream avatarOutBuffer = new ByteArrayOutputStream();

                // Where no writer fits the extension, e.g. "jfif", nothing is written and the file is kept.
                if (!ImageIO.write(croppedImage, fileDescriptor.getExtension(), avatarOutBuffer)) {
                    return;
                }

                // The descriptor is reused, so after removal the cropped bytes are saved under the
                // same id and extension, replacing the original content.
                fileStorageService.removeFile(fileDescriptor);
                fileStorageService.saveFile(fileDescriptor, avatarOutBuffer.toByteArray());
            } catch (IOException exc) {
                log.error(exc.getMessage(),exc);
            }
        } catch (FileStorageException exc) {
            log.error(exc.getMessage(), exc);
        }

    }

    @Override
    public FileDescriptor createAvatar(FileDescriptor photoFileDescriptor) {
        // Avatars are scaled to 24 pixels per side.
        return createAvatar(photoFileDescriptor, 24);
    }

    @Override
    public FileDescriptor createMobileAvatar(FileDescriptor photoFileDescriptor) {
        // Mobile avatars are scaled to 84 pixels per side.
        return createAvatar(photoFileDescriptor, 84);
    }

    /**
     * A null descriptor or undecodable bytes give null, not an exception. Storage and image I/O
     * errors are rethrown as RuntimeException.
     */
    protected FileDescriptor createAvatar(FileDescriptor photoFileDescriptor, int dimension) {
        if (photoFileDescriptor == null) {
            return null;
        }

        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(fileStorageService.loadFile(photoFileDescriptor)));
            if (img == null) {
                return null;
            }
            // Already square images skip cropping; others lose equal margins on the longer side.
            if (img.getWidth() != img.getHeight())
                img = cropToSquare(img);

            // Scalr.resize with one size fits the image into a dimension by dimension box, keeping
            // its aspect ratio. Since the image is square by now, both sides come out equal to
            // dimension, e.g. 200x200 becomes 24x24.
            BufferedImage avatarImg = Scalr.resize(img, Scalr.Method.ULTRA_QUALITY, dimension);
            img.flush();

            ByteArrayOutputStream avatarOutBuffer = new ByteArrayOutputStream();
            ImageIO.write(avatarImg, photoFileDescriptor.getExtension(), avatarOutBuffer);

            FileDescriptor avatarFD = AppBeans.get(Metadata.class).create(FileDescriptor.class);
            avatarFD.setCreateDate(AppBeans.get(TimeSource.class).currentTimestamp());
            avatarFD.setExtension(photoFileDescriptor.getExtension());
            // The new name appends the size to the photo's name, e.g. photo becomes
            // photo_scaled_24, and the extension is copied unchanged.
            avatarFD.setName(photoFileDescriptor.getName() + "_scaled_" + dimension);
            // Size is taken from the encoded bytes, not from the pixel dimensions.
            avatarFD.setSize((long) avatarOutBuffer.size());

            fileStorageService.saveFile(avatarFD, avatarOutBuffer.toByteArray());

            return avatarFD;
        } catch (IOException e) {
            throw new RuntimeException("Cannot create avatar image");
        } catch (FileStorageException e) {
            throw new RuntimeException("Cannot save avatar file");
        }
    }

    /**
     * Takes the centered square whose side is the shorter dimension. For a 300 wide, 200 high
     * image, min is 200, dx is (300-200)/2 = 50 and dy is 0. For 301 wide the integer division
     * still gives dx 50, leaving the extra column on the right. A square image reaches the else
     * branch with dx 0 and is cropped to its full size.
     */
    protected BufferedImage cropToSquare(BufferedImage original) {
        int height = original.getHeight();
        int width = original.getWidth();
        int min = Math.min(height, width);
        int dx = 0;
        int dy = 0;
        if (height > width) {
            dy = (height - width) / 2;
        } else {
            dx = (width - height) / 2;
        }
        return Scalr.crop(original, dx, dy, min, min);
    }

}
