// Stand-in for the Morena scanner library (not served by any registry): a scanner source is an
// ImageProducer that delivers one scanned page each time production is started.
package SK.gnome.morena;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public abstract class MorenaSource implements ImageProducer {

    private final String name;
    private final BlankPage page;

    protected MorenaSource(String name, int resolution, int mode) {
        this.name = name;
        this.page = new BlankPage(resolution, mode);
    }

    @Override
    public void addConsumer(ImageConsumer ic) {
    }

    @Override
    public boolean isConsumer(ImageConsumer ic) {
        return false;
    }

    @Override
    public void removeConsumer(ImageConsumer ic) {
    }

    /** Scans one page and hands it to the consumer before returning. */
    @Override
    public void startProduction(ImageConsumer ic) {
        page.deliver(ic);
    }

    @Override
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        page.deliver(ic);
    }

    @Override
    public String toString() {
        return name;
    }
}
