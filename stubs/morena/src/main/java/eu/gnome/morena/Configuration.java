// Stand-in for the Morena 7 scanner library (not served by any registry).
package eu.gnome.morena;

import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration {

    private static final Map<String, Boolean> deviceTypes = new LinkedHashMap<>();

    /** Registers a device name pattern and whether such devices are scanners. */
    public static void addDeviceType(String namePattern, boolean scanner) {
        deviceTypes.put(namePattern, scanner);
    }
}
