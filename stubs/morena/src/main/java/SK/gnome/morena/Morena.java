// Stand-in for the Morena scanner library (not served by any registry).
package SK.gnome.morena;

public class Morena {

    /** Releases the devices; the stand-in holds no native resources, so there is nothing to free. */
    public static void close() throws MorenaException {
    }
}
