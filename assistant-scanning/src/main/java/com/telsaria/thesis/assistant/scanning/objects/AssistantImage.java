/*
 * Collects image data that an ImageProducer pushes through the ImageConsumer callbacks into one
 * BufferedImage. The constructor starts production at once, so the producer may deliver
 * dimensions, model and pixels before the constructor returns. setDimensions must come before the
 * first setPixels, because the buffer is sized from width and height on that first call. Byte
 * pixels must come with an IndexColorModel, since both the palette test and the conversion cast to
 * it.
 */
package com.telsaria.thesis.assistant.scanning.objects;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 * Image class for incremental constructing of images.
 */
public class AssistantImage implements ImageConsumer {
    private int width;
    private int height;
    private int hints;
    private int[][] intPixels;
    private ColorModel colorModel;
    private int status;
    private BufferedImage bimg;

    public AssistantImage(ImageProducer producer) {
        producer.startProduction(this);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    public int getPixelSize() {
        return (colorModel != null) ? colorModel.getPixelSize() : 0;
    }

    public int getStatus() {
        return status;
    }

    public void imageComplete(int status) {
        this.status = status;
    }

    public void setColorModel(ColorModel model) {
        colorModel = model;
    }

    public void setHints(int hintflags) {
        hints = hintflags;
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, byte pixels[], int off, int scansize) {
        if (bimg == null) {
            // A two-entry palette gets a packed binary image. Any other palette gets an image
            // built on the producer's own model and a matching raster.
            if (((IndexColorModel) model).getMapSize() == 2)
                bimg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            else
                bimg = new BufferedImage(model, model.createCompatibleWritableRaster(width, height), false, new Hashtable());
        }

        // Each byte is turned into an ARGB int for setRGB. Two-colour data goes through
        // transformPixel. Other data is looked up in the palette by its unsigned index, so byte -1
        // reads entry 255.
        int intPixels[] = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++)
            intPixels[i] = ((IndexColorModel) model).getMapSize() == 2 ? transformPixel(pixels[i]) : model.getRGB(pixels[i] & 0xff);

        // setRGB takes pixel (x+i, y+j) from intPixels[off + j*scansize + i], so the producer's
        // offset and row stride are kept.
        bimg.setRGB(x, y, w, h, intPixels, off, scansize);
    }

    // Maps a two-color pixel: 1 becomes opaque white (-1), any other value becomes 1.
    protected int transformPixel(byte pixel) {
        return (pixel == 1) ? -1 : 1;
    }

    public BufferedImage getBimg() {
        return bimg;
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, int pixels[], int off, int scansize) {
        // Int pixels are passed straight to setRGB, which reads them as ARGB values. The buffer is
        // created from the given model only when none exists yet.
        if (bimg == null)
            bimg = new BufferedImage(model, model.createCompatibleWritableRaster(width, height), false, new Hashtable());

        bimg.setRGB(x, y, w, h, pixels, off, scansize);
    }

    public void setProperties(Hashtable props) {
    }

    /**
     * Width and height are kept, so the next setPixels builds a new buffer of the same size.
     */
    public void cleanFields() {
        bimg = null;
        colorModel = null;
    }
}
