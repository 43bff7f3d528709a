/*
 * Writes a launchd property list whose Label is the file name without ".plist". It runs java -jar
 * on assistant.jar next to the running jar and sets RunAtLoad so the job starts when loaded.
 * switchOffStartup deletes that file.
 */
package com.telsaria.thesis.reminderfx.utils.startup;

import com.telsaria.thesis.reminderfx.utils.ReminderConstants;
import com.telsaria.thesis.reminderfx.utils.WriterController;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Enables autostart on macOS by writing a launch agent property list into the user's
 * ~/Library/LaunchAgents folder; launchd runs it at login.
 */
public class MacOSStartupFactory extends StartupFactory {
    private Logger log = LogManager.getLogger(MacOSStartupFactory.class);

    @Override
    public void switchOnStartup() {
        try {
            // The folder is taken relative to user.home and created if it is missing.
            File macAutoStartDir = new File(System.getProperty("user.home") + ReminderConstants.MAC_AUTOSTART_FOLDER);
            if (!macAutoStartDir.exists()) {
                macAutoStartDir.mkdirs();
            }
            // An existing agent is left untouched, as on Linux.
            if (!(new File(ReminderConstants.PATH_FOR_MAC_AUTOSTART)).exists()) {
                // The label is the file name cut before its last ".plist", for example
                // "agent.plist" gives "agent".
                String label = ReminderConstants.MAC_REMINDER_DESKTOP_FILE_NAME.substring(0,
                        ReminderConstants.MAC_REMINDER_DESKTOP_FILE_NAME.lastIndexOf(".plist"));
                // This PrintWriter constructor creates the file, replacing any content, and writes
                // UTF-8 to match the XML declaration.
                PrintWriter writer = new PrintWriter(ReminderConstants.PATH_FOR_MAC_AUTOSTART, "UTF-8");
                writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                writer.println("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
                writer.println("<plist version=\"1.0\">");
                writer.println("<dict>");
                writer.println("    <key>Label</key>");
                writer.println("    <string>" + label + "</string>");
                writer.println("    <key>ProgramArguments</key>");
                writer.println("    <array>");
                writer.println("        <string>java</string>");
                writer.println("        <string>-jar</string>");
                // Builds the jar path from the folder that holds the running jar, so the agent
                // starts the same installation.
                writer.println("        <string>" + WriterController.getParentJarFolder() + File.separator + "assistant.jar</string>");
                writer.println("    </array>");
                // With RunAtLoad true, launchd starts the program as soon as it loads the agent,
                // which happens at login.
                writer.println("    <key>RunAtLoad</key>");
                writer.println("    <true/>");
                writer.println("</dict>");
                writer.println("</plist>");
                writer.close();
            }
        } catch (IOException e) {
            // A write failure is only logged at debug level, and autostart then stays off.
            log.debug(e.getMessage(), e);
        }
    }

    @Override
    public void switchOffStartup() {
        File agent = new File(ReminderConstants.PATH_FOR_MAC_AUTOSTART);
        // Removing the file is all that turns autostart off. Nothing happens if the file is
        // absent.
        if (agent.exists()) {
            agent.delete();
        }
    }
}
