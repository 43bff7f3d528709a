// Stand-in for the Morena scanner library (not served by any registry).
package SK.gnome.twain;

import SK.gnome.morena.MorenaException;

public class TwainException extends MorenaException {

    public TwainException(String message) {
        super(message);
    }
}
