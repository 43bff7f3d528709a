package com.telsaria.thesis.reminder.ui.utils;

public class JavaVersionHelper {


    private static String javaVersion = System.getProperty("java.version");

    public static String getJavaVersion() {
        return javaVersion;
    }

    public static boolean is8JavaVersion() {
        // Only checks that "1.8" is in the version string.
        return javaVersion.contains("1.8");
    }

    /**
     * Returns true if the java version is older than 8, or if it is 8 with an update number below 40.
     */
    public static boolean isJavaVersion8AndLess8_40() {
        if (!is8JavaVersion())
            return javaVersion.startsWith("1.");
        // Expects a form like "1.8.0_45", giving 45; without an underscore the update
        // number is taken as 0.
        String[] versionParts = javaVersion.split("_");
        if (versionParts.length < 2)
            return true;
        int javaSubVertion = Integer.parseInt(versionParts[1]);
        return javaSubVertion < 40;
    }
}
