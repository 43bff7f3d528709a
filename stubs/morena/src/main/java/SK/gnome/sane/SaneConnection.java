// Stand-in for the Morena scanner library (not served by any registry): a connection to a SANE
// daemon; the stand-in answers locally with one blank-page device.
package SK.gnome.sane;

import SK.gnome.morena.MorenaSource;

public class SaneConnection {

    private final String host;
    private boolean open = true;

    private SaneConnection(String host) {
        this.host = host;
    }

    public static SaneConnection connect(String host) throws Exception {
        return new SaneConnection(host);
    }

    public MorenaSource[] listSources() {
        if (!open) {
            throw new IllegalStateException("SANE connection to " + host + " is closed");
        }
        return new MorenaSource[]{new SaneSource("blank page scanner@" + host)};
    }

    public void close() throws Exception {
        open = false;
    }
}
