// Stand-in for the Morena 7 scanner library (not served by any registry).
package eu.gnome.morena;

import java.io.File;

public interface TransferDoneListener {

    void transferDone(File file);

    void transferFailed(int code, String message);
}
