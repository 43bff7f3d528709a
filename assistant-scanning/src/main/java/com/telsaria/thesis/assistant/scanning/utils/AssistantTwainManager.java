/*
 * Extends the TWAIN manager to set its static user home and to install the native library named by
 * getTwainLibName, but only when the inherited os string contains "windows".
 */
package com.telsaria.thesis.assistant.scanning.utils;

import SK.gnome.twain.TwainManager;

import java.io.File;

public class AssistantTwainManager extends TwainManager {

    public static void setUserHome(String userHome) {
        AssistantTwainManager.userHome = userHome;
    }

    public static void installTwainLibrary(File libraryFile) throws Exception{
        if(os.contains("windows"))
            installLibrary(AbstractScanningManager.getTwainLibName(), libraryFile);
    }
}
