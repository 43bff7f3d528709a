// Stand-in for the Morena 7 scanner library (not served by any registry): a flatbed scanner
// whose transfer writes a blank A4 page in the set mode and resolution to a file.
package eu.gnome.morena;

import SK.gnome.morena.BlankPage;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class Scanner implements Device {

    private static final int FLATBED_UNIT = 0;
    /** The stand-in has no document feeder. */
    private static final int FEEDER_UNIT = -1;

    private final String name;
    private int functionalUnit = FLATBED_UNIT;
    private int mode = BlankPage.RGB;
    private int resolution = 150;

    Scanner(String name) {
        this.name = name;
    }

    public List<Integer> getSupportedModes() {
        return Arrays.asList(BlankPage.RGB, BlankPage.GRAY, 1);
    }

    public List<Integer> getSupportedResolutions() {
        return Arrays.asList(150, 300);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getFunctionalUnit() {
        return functionalUnit;
    }

    public void setFunctionalUnit(int functionalUnit) {
        this.functionalUnit = functionalUnit;
    }

    public int getFlatbedFunctionalUnit() {
        return FLATBED_UNIT;
    }

    public int getFeederFunctionalUnit() {
        return FEEDER_UNIT;
    }

    public boolean isDuplexSupported() {
        return false;
    }

    public boolean isDuplexEnabled() {
        return false;
    }

    /** Scans one page on a worker thread and reports the file it was written to. */
    public void startTransfer(final TransferDoneListener listener, final int unit) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (unit != FLATBED_UNIT) {
                    listener.transferFailed(-9933, "Feeder is empty");
                    return;
                }
                try {
                    File file = File.createTempFile("morena_", ".png");
                    ImageIO.write(new BlankPage(resolution, mode).toImage(), "png", file);
                    listener.transferDone(file);
                } catch (Exception e) {
                    listener.transferFailed(-1, e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public String toString() {
        return name;
    }
}
