// Stand-in for the Morena scanner library (not served by any registry): the page a stand-in
// device "scans" - a blank white sheet of the requested size, resolution and colour mode.
package SK.gnome.morena;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.IndexColorModel;

public class BlankPage {

    /** Colour modes by the ids the scanning code uses: 8/16 colour, -8/-16 gray, 1/-1 black and white. */
    public static final int RGB = 8;
    public static final int GRAY = -8;
    public static final int BLACK_AND_WHITE = -1;

    /** A4 in millimetres. */
    private static final double WIDTH_MM = 210.0;
    private static final double HEIGHT_MM = 297.0;

    private final int width;
    private final int height;
    private final int mode;

    public BlankPage(int resolution, int mode) {
        this.width = (int) Math.round(WIDTH_MM / 25.4 * resolution);
        this.height = (int) Math.round(HEIGHT_MM / 25.4 * resolution);
        this.mode = mode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private boolean isBlackAndWhite() {
        return mode == 1 || mode == -1;
    }

    private boolean isGray() {
        return mode == -8 || mode == -16;
    }

    private ColorModel colorModel() {
        if (isBlackAndWhite()) {
            byte[] bw = {0, (byte) 0xff};
            return new IndexColorModel(1, 2, bw, bw, bw);
        }
        if (isGray()) {
            byte[] gray = new byte[256];
            for (int i = 0; i < gray.length; i++) {
                gray[i] = (byte) i;
            }
            return new IndexColorModel(8, 256, gray, gray, gray);
        }
        return new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff);
    }

    /** Hands the page to the consumer row by row, then reports a finished static image. */
    public void deliver(ImageConsumer consumer) {
        ColorModel model = colorModel();
        consumer.setDimensions(width, height);
        consumer.setColorModel(model);
        consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
        if (model instanceof IndexColorModel) {
            byte[] row = new byte[width];
            java.util.Arrays.fill(row, (byte) (((IndexColorModel) model).getMapSize() - 1));
            for (int y = 0; y < height; y++) {
                consumer.setPixels(0, y, width, 1, model, row, 0, width);
            }
        } else {
            int[] row = new int[width];
            java.util.Arrays.fill(row, 0xffffff);
            for (int y = 0; y < height; y++) {
                consumer.setPixels(0, y, width, 1, model, row, 0, width);
            }
        }
        consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
    }

    /** The same page as an image, for devices that hand back files. */
    public BufferedImage toImage() {
        int type = isBlackAndWhite() ? BufferedImage.TYPE_BYTE_BINARY
                : isGray() ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
        BufferedImage image = new BufferedImage(width, height, type);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }
}
