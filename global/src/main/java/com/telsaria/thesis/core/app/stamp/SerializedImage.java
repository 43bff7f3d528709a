package com.telsaria.thesis.core.app.stamp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.ImageIO;

/**
 * A {@link BufferedImage} that can cross tiers: it is kept as PNG bytes and decoded on demand.
 */
public class SerializedImage implements Serializable {

    private static final long serialVersionUID = 1466318322947283571L;

    protected byte[] data;

    /**
     * A null image gives an empty SerializedImage whose image is null.
     */
    public SerializedImage(BufferedImage image) {
        if (image != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                data = out.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException("Unable to serialize image", e);
            }
        }
    }

    public BufferedImage getBufferedImage() {
        if (data == null)
            return null;
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw new RuntimeException("Unable to deserialize image", e);
        }
    }
}
