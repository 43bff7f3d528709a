// Stand-in for the Morena 7 scanner library (not served by any registry).
package eu.gnome.morena;

public interface Device {
}
