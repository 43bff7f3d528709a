// Stand-in for the Morena scanner library (not served by any registry): a SANE device that
// scans a blank A4 page, 8-bit gray at 150 dpi.
package SK.gnome.sane;

import SK.gnome.morena.BlankPage;
import SK.gnome.morena.MorenaSource;

public class SaneSource extends MorenaSource {

    SaneSource(String name) {
        super(name, 150, BlankPage.GRAY);
    }
}
