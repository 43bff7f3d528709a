/*
 * Reads the java.version property once and answers version checks with plain string tests on it.
 */
package com.telsaria.thesis.assistant.utils;

public class JavaVersionHelper {
    private static  String javaVersion = System.getProperty("java.version");

    public static String getJavaVersion() {
        return javaVersion;
    }

    public static boolean is8JavaVersion(){
        return javaVersion.contains("1.8");
    }

    /**
     * Non-1.8 versions count only when they start with "1."; for 1.8, the update after "_"
     * decides. For example, 1.8.0_31 gives 31 < 40, so true.
     */
    public static boolean isJavaVersion8AndLess8_40(){
        if (!is8JavaVersion()){
            return javaVersion.startsWith("1.");
        }
        int javaSubVertion = Integer.parseInt(javaVersion.split("_")[1]);
        return  javaSubVertion < 40;
    }
}
