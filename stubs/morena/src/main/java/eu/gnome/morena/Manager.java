// Stand-in for the Morena 7 scanner library (not served by any registry): the device manager
// lists one stand-in scanner.
package eu.gnome.morena;

import java.util.ArrayList;
import java.util.List;

public class Manager {

    private static Manager instance;

    private final List<Device> devices = new ArrayList<>();

    private Manager() {
        devices.add(new Scanner("ICA blank page scanner"));
    }

    public static synchronized Manager getInstance() {
        if (instance == null) {
            instance = new Manager();
        }
        return instance;
    }

    public List<Device> listDevices() {
        return new ArrayList<>(devices);
    }
}
