/*
 * Shows a stamp image, fetched from StampService for a stamp and its parameters, in a Vaadin
 * Embedded component and lets the image be resized. setStamp with parameters loads the image and
 * keeps the unresized original in initialImage. When the stamp configuration sets both width and
 * height, it fits the working copy to them and records that size as the base for scaling. scale
 * resamples the original by a factor of that base. updateImage pushes the current image to the
 * component as a PNG stream and sizes the component to match. clonePreviewer copies this state
 * into a new instance.
 */
package com.telsaria.thesis.web.ui.stamp;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.app.stamp.Stamp;
import com.telsaria.thesis.core.app.stamp.StampConfiguration;
import com.telsaria.thesis.core.app.stamp.StampService;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Embedded;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.commons.io.IOUtils;
import org.imgscalr.Scalr;

public class StampPreviewer extends Embedded {

    protected Stamp stamp;

    /**
     * The image on display, replaced by setStamp and by scale.
     */
    protected BufferedImage image;

    /**
     * Unresized image from the service. scale always resamples from it, so repeated zooms never
     * build on each other's output.
     */
    protected BufferedImage initialImage;

    protected int pageNumber;

    /**
     * A percentage stepped by updateScaleValue. The scale method takes its factor as an argument
     * and does not read this field.
     */
    protected float scale = 100;

    /**
     * Width after the configuration resize in setStamp; scale multiplies this base.
     */
    protected int imageWidth;

    protected int imageHeight;

    protected StampService stampService;
    protected Messages messages;
    protected TimeSource timeSource;

    public StampPreviewer() {
        stampService = AppBeans.get(StampService.class);
        messages = AppBeans.get(Messages.class);
        timeSource = AppBeans.get(TimeSource.class);

        addStyleName("stamp-previewer");
    }

    public StampPreviewer(Stamp stamp, Map<String, String> stampParams) {
        stampService = AppBeans.get(StampService.class);
        messages = AppBeans.get(Messages.class);
        timeSource = AppBeans.get(TimeSource.class);

        setStamp(stamp, stampParams);

        addStyleName("stamp-previewer");
    }

    public void setStamp(Stamp stamp, Map<String, String> stampParams) {
        this.stamp = stamp;
        this.image = stampService.getStampImage(stamp, stampParams).getBufferedImage();
        this.initialImage = image;

        StampConfiguration configuration = stamp.getConfiguration();
        // Both dimensions are required. If either is missing, the service image keeps its own
        // size, and that size becomes the scaling base.
        if (configuration.getWidth() != null && configuration.getHeight() != null) {
            image = Scalr.resize(image, Scalr.Method.QUALITY, configuration.getWidth(), configuration.getHeight());
        }
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();

        updateImage();
    }

    public StampPreviewer clonePreviewer() {
        StampPreviewer stampPreviewer = new StampPreviewer();
        // The one-argument setStamp only assigns the field, so the service is not asked for the
        // image again. The clone refers to the same BufferedImage objects as this previewer.
        stampPreviewer.setStamp(stamp);
        stampPreviewer.setImage(image);
        stampPreviewer.setInitialImage(initialImage);
        stampPreviewer.setPageNumber(pageNumber);
        stampPreviewer.setScale(scale);
        stampPreviewer.setImageWidth(imageWidth);
        stampPreviewer.setImageHeight(imageHeight);

        stampPreviewer.updateImage();

        return stampPreviewer;
    }

    public void scale(double scale) {
        // Example: with a base of 200 by 80 and a factor of 1.5, the original is requested at 300
        // by 120. A factor of 1.0 returns to the base size.
        int width = (int) Math.round(scale * imageWidth);
        int height = (int) Math.round(scale * imageHeight);
        image = Scalr.resize(initialImage, Scalr.Method.QUALITY, width, height);

        updateImage();
    }

    public void updateImage() {
        // The size comes from the image itself, not from the requested dimensions, so the
        // component matches whatever the resize produced.
        setWidth(image.getWidth() + "px");
        setHeight(image.getHeight() + "px");
        Resource resource = createResource(image);
        setSource(resource);
    }

    protected StreamResource createResource(final BufferedImage bufferedImage) {
        StreamResource.StreamSource source = new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] imageInByte;
                try {
                    ImageIO.write(bufferedImage, "png", new MemoryCacheImageOutputStream(outputStream));
                    outputStream.flush();

                    imageInByte = outputStream.toByteArray();
                } catch (IOException e) {
                    throw new CreateResourceException(e);
                } finally {
                    IOUtils.closeQuietly(outputStream);
                }

                return new ByteArrayInputStream(imageInByte);
            }
        };

        try {
            // The current time in milliseconds makes names differ between updates, and the name is
            // URL-encoded for use in the resource address.
            return new StreamResource(source, URLEncoder.encode("stamp" + timeSource.currentTimeMillis() + ".png", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new CreateResourceException(e);
        }
    }

    protected static class CreateResourceException extends RuntimeException {

        public CreateResourceException(String message) {
            super(message);
        }

        public CreateResourceException(String message, Throwable cause) {
            super(message, cause);
        }

        public CreateResourceException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Steps the percentage by 10 within 50 to 170. From 160 a positive step gives 170, and a
     * further positive step is ignored; likewise 50 does not go lower. The bounds are exact
     * matches, reached from the initial 100 in steps of 10.
     */
    public void updateScaleValue(boolean positive) {
        if (scale == 50 && !positive) {
            return;
        }
        if (scale == 170 && positive) {
            return;
        }

        if (positive)
            scale += 10;
        else
            scale -= 10;
    }

    public Stamp getStamp() {
        return stamp;
    }

    public void setStamp(Stamp stamp) {
        this.stamp = stamp;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getInitialImage() {
        return initialImage;
    }

    public void setInitialImage(BufferedImage initialImage) {
        this.initialImage = initialImage;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
