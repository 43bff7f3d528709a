/*
 * Checks that the photo crop leaves its input untouched when it cannot crop, both for temporary
 * uploads and for files in file storage. The first test points FileUploading at a JUnit temporary
 * directory and saves a non-image and a real PNG. It expects null from cropImage for the non-image
 * and for the PNG under a name with no extension, and it expects both files unchanged with no file
 * added. The second test backs the file storage service with a map and expects the bytes of a
 * non-image, and of a JPEG whose extension no writer takes, to be unchanged after cropImage.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.gui.upload.FileUploading;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The web client's crop of an uploaded photo to a square (the settings' and the avatar frame's photo upload). */
class WebPhotoToolsTest {

    /**
     * JUnit creates this directory for each test; the uploading subclass stores its files here, so
     * counting its entries shows whether a crop wrote a new file.
     */
    @TempDir
    File dir;

    @Test
    void anUploadThatCannotBeCroppedIsKeptAndNoNewFileIsGiven() throws Exception {
        WebPhotoTools photoTools = new WebPhotoTools();
        photoTools.fileUploading = new FileUploading() {
            @Override
            protected File dir() {
                return dir;
            }
        };
        byte[] text = "not an image".getBytes(StandardCharsets.UTF_8);
        UUID textUpload = photoTools.fileUploading.saveFile(text);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 30 by 20 RGB image is a decodable photo, so its crop can only fail because of
        // the name it is given.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        UUID photoUpload = photoTools.fileUploading.saveFile(png.toByteArray());

        // a file that is no image, and a photo whose name has no extension to write it in
        assertNull(photoTools.cropImage(textUpload, "notes.png"));
        // The name "photo" has no extension, so there is no format to write the cropped image in.
        assertNull(photoTools.cropImage(photoUpload, "photo"));

        assertArrayEquals(text, Files.readAllBytes(photoTools.fileUploading.getFile(textUpload).toPath()));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(photoTools.fileUploading.getFile(photoUpload).toPath()));
        // Exactly the two uploads: neither failed crop added a file.
        assertEquals(2, dir.list().length);
    }

    @Test
    void aStoredFileThatCannotBeCroppedIsLeftAsItIs() throws Exception {
        Map<FileDescriptor, byte[]> storage = new HashMap<>();
        // An instance initializer of an anonymous subclass sets the service field before any crop
        // runs.
        WebPhotoTools photoTools = new WebPhotoTools() {{
            fileStorageService = new FileStorageService() {
                // Saves and removes go to the map, so any rewrite or removal of a file shows in
                // the assertions below.
                public void saveFile(FileDescriptor fd, byte[] data) { storage.put(fd, data); }
                public void removeFile(FileDescriptor fd) { storage.remove(fd); }
                public byte[] loadFile(FileDescriptor fd) { return storage.get(fd); }
                public boolean fileExists(FileDescriptor fd) { return storage.containsKey(fd); }
            };
        }};
        FileDescriptor notes = new FileDescriptor();
        notes.setExtension("png");
        byte[] text = "not an image".getBytes(StandardCharsets.UTF_8);
        storage.put(notes, text);
        // a photo whose extension no image writer takes
        FileDescriptor photo = new FileDescriptor();
        photo.setExtension("jfif");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        storage.put(photo, jpeg.toByteArray());

        photoTools.cropImage(notes);
        photoTools.cropImage(photo);

        // Each key still holds its original bytes; a removed key would give null and a rewritten
        // one different bytes.
        assertArrayEquals(text, storage.get(notes));
        assertArrayEquals(jpeg.toByteArray(), storage.get(photo));
    }
}
