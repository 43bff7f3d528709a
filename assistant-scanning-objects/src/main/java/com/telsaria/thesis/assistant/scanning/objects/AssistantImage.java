/*
 * Gathers the pixels that an ImageProducer pushes into a BufferedImage. The constructor registers
 * this object with the producer, which then calls back with the dimensions, color model, pixel
 * blocks and completion status. The buffer is sized from the stored width and height when the
 * first pixel block arrives, so setDimensions must run before any setPixels. The byte path turns
 * palette indices into ARGB using the stored color model and lowers the quality value to suit the
 * buffer type it picks.
 */
package com.telsaria.thesis.assistant.scanning.objects;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.lang.reflect.Field;
import java.util.Hashtable;

public class AssistantImage implements ImageConsumer {

    private int width, height, hints;
    private int[][] intPixels;
    private ColorModel innerColorModel;
    /**
     * The default of 0.7 is kept for binary buffers; the byte path lowers it to 0.3 for gray and
     * 0.5 for indexed buffers.
     */
    private float imgQuality = 0.7f;
    private int status;
    private BufferedImage bimg;
    private ImageProducer producer;

    public AssistantImage(ImageProducer producer) {
        this.producer = producer;

        // The producer may call back into this object before the constructor returns, and those
        // callbacks fill the fields.
        producer.startProduction(this);
    }

    public float getImgQuality() {
        return imgQuality;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ColorModel getInnerColorModel() {
        return innerColorModel;
    }

    public int getPixelSize() {
        // Returns 0 until setColorModel has run, and again after cleanFields.
        return innerColorModel != null ? innerColorModel.getPixelSize() : 0;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void imageComplete(int status) {
        this.status = status;
    }

    @Override
    public void setColorModel(ColorModel colorModel) {
        innerColorModel = colorModel;
    }

    @Override
    public void setHints(int hintflags) {
        hints=hintflags;
    }

    @Override
    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Picks the buffer type from the indexed color model on the first call:
     * two-color maps become binary images, opaque 8-bit gray maps become gray images,
     * everything else an indexed image. The image quality is lowered accordingly.
     */
    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
        // The cast throws ClassCastException for any model that is not an IndexColorModel.
        int mapSize = ((IndexColorModel) model).getMapSize();
        boolean allgrayopaque = false;
        try {
            // IndexColorModel does not expose this flag publicly
            Field field = model.getClass().getDeclaredField("allgrayopaque");
            field.setAccessible(true);  // Field is private
            allgrayopaque = field.getBoolean(model);
        } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
            e.printStackTrace();
        }
        // Only the first block chooses the buffer type. For example, a palette of size 2 gives a
        // binary buffer, and the quality stays at 0.7.
        if (bimg == null) {
            if (mapSize == 2) {
                bimg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            } else if (model.getPixelSize() == 8 && allgrayopaque) {
                //makes alpha-channel images NOT transparent
                bimg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
                imgQuality = 0.3f;
            } else {
                bimg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED);
                imgQuality = 0.5f;
            }
        }

        // The converted array has the same length as pixels, so off and scansize address it just
        // as they address the source. Colors come from the model last given to setColorModel.
        int[] intPixels = new int[pixels.length];
        for(int k = 0;k < pixels.length;k++) {
            intPixels[k] = (innerColorModel.getRGB(pixels[k]));
        }
        bimg.setRGB(x, y, w, h, intPixels, off, scansize);
    }

    public BufferedImage getBimg() {
        return bimg;
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
        // The first block's model shapes the raster, and later blocks reuse that buffer.
        if (bimg == null) {
            bimg = new BufferedImage(model, model.createCompatibleWritableRaster(width, height), false, new Hashtable());
        }

        bimg.setRGB(x, y, w, h, pixels, off, scansize);
    }

    @Override
    public void setProperties(Hashtable<?, ?> props) {
    }

    public void cleanFields() {
        // After this, getBimg returns null and getPixelSize returns 0, while width, height and
        // status are kept.
        bimg = null;
        innerColorModel = null;
    }

}
