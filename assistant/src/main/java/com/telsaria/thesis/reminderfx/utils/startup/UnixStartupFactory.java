/*
 * Manages a desktop autostart entry for Linux sessions. switchOnStartup writes a Desktop Entry
 * file at ReminderConstants.PATH_FOR_LINUX_AUTOSTART only when none exists there, switchOffStartup
 * deletes that file, and updateOldStartupFile removes a file at the older path and writes a fresh
 * entry in its place.
 */
package com.telsaria.thesis.reminderfx.utils.startup;

import com.telsaria.thesis.reminderfx.utils.ReminderConstants;
import com.telsaria.thesis.reminderfx.utils.UTF8Control;
import com.telsaria.thesis.reminderfx.utils.WriterController;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class UnixStartupFactory extends StartupFactory {
    private Logger log = LogManager.getLogger(UnixStartupFactory.class);


    @Override
    public void switchOnStartup() {
        try {
            File linuxAutoStartDir = new File(System.getProperty("user.home") + "/.config/autostart");
            if (!linuxAutoStartDir.exists()) {
                // mkdir makes only the last folder; if .config is missing it fails quietly, and
                // the PrintWriter below then throws FileNotFoundException, which the catch logs.
                linuxAutoStartDir.mkdir();
            }
            // An existing file is left as it is, so its content is not refreshed here.
            if (!(new File(ReminderConstants.PATH_FOR_LINUX_AUTOSTART)).exists()) {
                PrintWriter writer = new PrintWriter(ReminderConstants.PATH_FOR_LINUX_AUTOSTART, "UTF-8");
                writer.println("[Desktop Entry]");
                writer.println("Name=Tezis Assistant");
                // The localized name comes from the settings bundle under the key tezisReminder,
                // in the locale set in the reminder config.
                writer.println("Name[ru]=" +
                        ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.settings.messages",
                                new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                                new UTF8Control()).getString("tezisReminder"));
                writer.println("Comment=");
                writer.println("GenericName=");
                writer.println("Keywords=Tezis; Assistant; Tezis Assistant;");
                // Launches assistant.jar from the folder of the running jar; getParentJarFolder
                // ends without a separator, so one is put before the file name. The folder comes
                // from a URL, so its %20 become spaces, and the quotes keep it one argument.
                writer.println("Exec=java -Xmx110m -XX:+UseCodeCacheFlushing -XX:MaxPermSize=42m -jar \"" +
                        WriterController.getParentJarFolder().replace("%20", " ") + File.separator + "assistant.jar\"");
                writer.println("Terminal=false");
                writer.println("Type=Application");
                writer.println("Icon=tezis_main-128");
                writer.println("Categories=");
                writer.println("NoDisplay=false");
                writer.close();
            }

        } catch (IOException e) {
            // FileNotFoundException and UnsupportedEncodingException from the writer are both
            // IOExceptions and are logged here at debug level.
            log.debug(e.getMessage(), e);
        }
    }

    @Override
    public void switchOffStartup() {
        File shortcut = new File(ReminderConstants.PATH_FOR_LINUX_AUTOSTART);
        if (shortcut.exists()) {
            shortcut.delete();
        }
    }

    public void updateOldStartupFile() {
        File shortcut = new File(ReminderConstants.PATH_FOR_LINUX_AUTOSTART_OLD);
        // Acts only when the old file exists, then writes the entry at the current path.
        if (shortcut.exists()) {
            shortcut.delete();
            switchOnStartup();
        }
    }
}
