// Stand-in for the Morena scanner library (not served by any registry): the TWAIN manager lists
// the stand-in device; it loads no native library.
package SK.gnome.twain;

import SK.gnome.morena.MorenaSource;

import java.io.File;

public class TwainManager {

    protected static String userHome = System.getProperty("user.home");
    protected static String os = System.getProperty("os.name").toLowerCase();

    private static final String DEVICE_NAME = "TWAIN blank page scanner";

    /** The stand-in ships no native library, so there is nothing to install. */
    protected static void installLibrary(String libraryName, File libraryFile) throws Exception {
    }

    public static MorenaSource[] listSources() throws TwainException {
        return new MorenaSource[]{new TwainSource(DEVICE_NAME)};
    }

    public static void close() throws TwainException {
    }
}
