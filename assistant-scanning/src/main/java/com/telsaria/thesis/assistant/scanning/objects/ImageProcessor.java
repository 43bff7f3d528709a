/*
 * Reads an image file, scales it to fit a given size while keeping its aspect ratio, and writes
 * the result as a PNG.
 */
package com.telsaria.thesis.assistant.scanning.objects;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Image helpers for scanned pages.
 */
public class ImageProcessor {

    /**
     * Writes a PNG preview of the image that fits into size, keeping the page's proportions.
     */
    public static void createThumbnail(File imageFile, File thumbnailFile, Dimension size) throws IOException {
        BufferedImage image = ImageIO.read(imageFile);
        // ImageIO.read returns null when no installed reader accepts the file.
        if (image == null) {
            throw new IOException("Not an image: " + imageFile);
        }
        // The smaller ratio makes both sides fit: 2000x1000 into 200x200 gives min(0.1, 0.2) =
        // 0.1, so the result is 200x100. Images smaller than the size are enlarged.
        double scale = Math.min(size.getWidth() / image.getWidth(), size.getHeight() / image.getHeight());
        // At least one pixel is kept on each side, even for very narrow pages.
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));

        // TYPE_INT_RGB has no alpha channel, so the thumbnail is always opaque.
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumbnail.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ImageIO.write(thumbnail, "png", thumbnailFile);
    }
}
