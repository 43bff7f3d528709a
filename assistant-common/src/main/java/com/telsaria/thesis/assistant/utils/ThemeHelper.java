/*
 * Resolves the JavaFX stylesheet URL for the running OS and loads two application icons once when
 * the class is initialized.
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
     * On Java 1.8, each theme points at its "_fx8" stylesheet variant.
     */
    private static URL linuxTheme = ThemeHelper.class.getResource("/com/telsaria/thesis/reminderfx/resources/themes/linuxTheme" + (JavaVersionHelper.is8JavaVersion()?"_fx8":"") + ".css");
    private static URL windowsTheme = ThemeHelper.class.getResource("/com/telsaria/thesis/reminderfx/resources/themes/windowsTheme" + (JavaVersionHelper.is8JavaVersion()?"_fx8":"") + ".css");

    public static URL getThemeByOS(){
        // Unix and macOS share the Linux theme; every other OS gets the Windows theme.
        return  OSValidator.isUnix() || OSValidator.isMac()?linuxTheme:windowsTheme;
    }


    public static Image appImage = null;
    public static Image appImageBig = null;
	
	static{
        // macOS reads its icons from its own subfolder. If reading fails, the error is logged and
        // the icons that were not read stay null.
        String iconsPath = "/com/telsaria/thesis/reminderfx/resources/bigIcons/" + (OSValidator.isMac() ? "mac/": "");

		try {
			appImage = ImageIO.read(ThemeHelper.class.getResourceAsStream(iconsPath+"thesis_main-16.png"));
			appImageBig = ImageIO.read(ThemeHelper.class.getResourceAsStream(iconsPath+"thesis_main-128.png"));
			appImage.flush();
			appImageBig.flush();
		} catch (IOException e) {
            log.error(e.getMessage(), e);
		}
	}

}
