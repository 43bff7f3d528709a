/*
 * Holds the "showResolutions" key as a shared string constant.
 */
package com.telsaria.thesis.gui.app;

public class GuiConstants {

    public static final String SHOW_RESOLUTIONS = "showResolutions";
}
