/*
 * Picks the CSS theme and window icons from classpath resources by operating system and Java
 * version. The theme URLs and both icons are all resolved once, when the class loads, and are then
 * shared by every caller.
 */
package com.telsaria.thesis.assistant.utils;

import com.telsaria.thesis.reminder.ws.common.OSValidator;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ThemeHelper {
    private static Logger log = LogManager.getLogger(ThemeHelper.class);

    /**
     * The _fx8 suffix is added only when JavaVersionHelper reports Java 8, so on Java 8 this looks
     * up linuxTheme_fx8.css; getResource gives null if no such resource exists.
     */
    private static URL linuxTheme = ThemeHelper.class
            .getResource(
                    "/com/telsaria/thesis/reminderfx/resources/themes/"
                            + "linuxTheme" + (JavaVersionHelper.is8JavaVersion() ? "_fx8" : "") + ".css");

    private static URL windowsTheme = ThemeHelper.class
            .getResource(
                    "/com/telsaria/thesis/reminderfx/resources/themes/"
                            + "windowsTheme" + (JavaVersionHelper.is8JavaVersion() ? "_fx8" : "") + ".css");

    /**
     * Unix and macOS share the Linux stylesheet, and every other OS gets the Windows one.
     */
    public static URL getThemeByOS() {
        return (OSValidator.isUnix() || OSValidator.isMac()) ? linuxTheme : windowsTheme;
    }

    public static Image appImage = null;
    public static Image appImageBig = null;

    static {
        // On macOS the icons come from a mac/ subfolder of bigIcons.
        String iconsPath = "/com/telsaria/thesis/reminderfx/resources/bigIcons/" + (OSValidator.isMac() ? "mac/" : "");
        try {
            appImage = ImageIO.read(ThemeHelper.class.getResourceAsStream(iconsPath+"tezis_main-16.png"));
            appImageBig = ImageIO.read(ThemeHelper.class.getResourceAsStream(iconsPath+"tezis_main-128.png"));
            appImage.flush();
            appImageBig.flush();
        } catch (IOException e) {
            // A read failure is only logged, so any icon not yet read stays null.
            log.error(e.getMessage(), e);
        }


    }
}
