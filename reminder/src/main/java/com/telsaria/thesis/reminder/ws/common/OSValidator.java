package com.telsaria.thesis.reminder.ws.common;

/**
 * Tells which operating system the assistant runs on, from the "os.name" system property.
 */
public class OSValidator {

    private static String getOsName() {
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isWindows() {
        return getOsName().contains("win");
    }

    public static boolean isMac() {
        return getOsName().contains("mac");
    }

    public static boolean isUnix() {
        String os = getOsName();
        return os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("sunos")
                || os.contains("bsd");
    }
}
