/*
 * Feeds pixel arrays through MemoryImageSource into AssistantImage and checks which buffer type
 * and quality value each kind of palette produces.
 */
package com.telsaria.thesis.assistant.scanning.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

import org.junit.jupiter.api.Test;

class AssistantImageTest {

    /**
     * Height is the pixel count divided by width, so {0, 255, 128, 0} at width 2 gives a 2x2
     * image.
     */
    private static AssistantImage scan(IndexColorModel model, byte[] pixels, int width) {
        return new AssistantImage(new MemoryImageSource(width, pixels.length / width, model, pixels, 0, width));
    }

    /**
     * Entries spread evenly from 0 to 255: size 2 gives 0 and 255, and size 16 gives 0, 17 and so
     * on up to 255. Gray palettes set r = g = b, while the others lower green as red rises.
     */
    private static IndexColorModel palette(int bits, int size, boolean gray) {
        byte[] r = new byte[size], g = new byte[size], b = new byte[size];
        for (int i = 0; i < size; i++) {
            int v = i * 255 / (size - 1);
            r[i] = (byte) v;
            g[i] = (byte) (gray ? v : 255 - v);
            b[i] = (byte) (gray ? v : 0);
        }
        return new IndexColorModel(bits, size, r, g, b);
    }

    @Test
    void opaqueGrayPaletteGivesGrayImageAtLowQuality() {
        AssistantImage image = scan(palette(8, 256, true), new byte[]{0, (byte) 255, (byte) 128, 0}, 2);

        assertEquals(BufferedImage.TYPE_BYTE_GRAY, image.getBimg().getType());
        assertEquals(0.3f, image.getImgQuality());
        // Pixel (1, 0) is index 255, the white entry of the gray palette.
        assertEquals(0xffffffff, image.getBimg().getRGB(1, 0));
        assertEquals(0xff000000, image.getBimg().getRGB(0, 0));
    }

    @Test
    void twoColourPaletteGivesBinaryImageAtFullQuality() {
        AssistantImage image = scan(palette(1, 2, true), new byte[]{1, 0, 0, 1}, 2);

        assertEquals(BufferedImage.TYPE_BYTE_BINARY, image.getBimg().getType());
        assertEquals(0.7f, image.getImgQuality());
        // Pixel (1, 1) is the fourth value, 1, which maps to entry 255, white.
        assertEquals(0xffffffff, image.getBimg().getRGB(1, 1));
    }

    @Test
    void colourPaletteGivesIndexedImage() {
        // Sixteen non-gray entries are neither two colors nor opaque gray, so the indexed branch
        // is chosen.
        AssistantImage image = scan(palette(8, 16, false), new byte[]{15, 0}, 2);

        assertEquals(BufferedImage.TYPE_BYTE_INDEXED, image.getBimg().getType());
        assertEquals(0.5f, image.getImgQuality());
    }
}
