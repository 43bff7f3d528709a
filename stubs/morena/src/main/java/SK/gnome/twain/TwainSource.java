// Stand-in for the Morena scanner library (not served by any registry): a TWAIN source with a
// flatbed only, so one page per scan.
package SK.gnome.twain;

import SK.gnome.morena.BlankPage;
import SK.gnome.morena.MorenaSource;

public class TwainSource extends MorenaSource {

    public TwainSource(String name) {
        super(name, 150, BlankPage.GRAY);
    }

    public boolean hasMoreImages() {
        return false;
    }
}
