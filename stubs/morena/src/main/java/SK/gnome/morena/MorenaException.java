// Stand-in for the Morena scanner library (not served by any registry).
package SK.gnome.morena;

public class MorenaException extends Exception {

    public MorenaException(String message) {
        super(message);
    }
}
