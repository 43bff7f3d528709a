/*
 * Holds shared constants: popup menu counts, autostart entry locations for Linux and macOS, and a
 * text fill colour. The full autostart paths are built once, at class load, from the user.home
 * property plus the folder and the file name.
 */
package com.telsaria.thesis.reminderfx.utils;

public class ReminderConstants {

    public static final int COUNT_SERVERS_FOR_CREATE_PUPUP_MENU = 3;
    public static final int COUNT_CARD_TYPES_FOR_CREATE_PUPUP_MENU = 0;

    public static final String LINUX_AUTOSTART_FOLDER               = "/.config/autostart";
    public static final String LINUX_REMINDER_DESKTOP_FILE_NAME     = "tezis-assistant.desktop";
    public static final String LINUX_REMINDER_OLD_DESKTOP_FILE_NAME = "reminder.desktop";

    public static final String MAC_AUTOSTART_FOLDER                 = "/Library/LaunchAgents";
    public static final String MAC_REMINDER_DESKTOP_FILE_NAME       = "com.TezisAssistant.agent.plist";

    /**
     * With user.home set to /home/u, this gives /home/u/.config/autostart/tezis-assistant.desktop.
     */
    public static final String PATH_FOR_LINUX_AUTOSTART             =   System.getProperty("user.home") + LINUX_AUTOSTART_FOLDER +
            "/" + LINUX_REMINDER_DESKTOP_FILE_NAME;

    /**
     * Points at the older desktop file name, in the same autostart folder.
     */
    public static final String PATH_FOR_LINUX_AUTOSTART_OLD         =   System.getProperty("user.home") + LINUX_AUTOSTART_FOLDER +
            "/" + LINUX_REMINDER_OLD_DESKTOP_FILE_NAME;

    /**
     * With user.home set to /Users/u, this gives
     * /Users/u/Library/LaunchAgents/com.TezisAssistant.agent.plist.
     */
    public static final String PATH_FOR_MAC_AUTOSTART               =   System.getProperty("user.home") + MAC_AUTOSTART_FOLDER +
            "/" + MAC_REMINDER_DESKTOP_FILE_NAME;
	
    public static final String TEXT_FILL_COLOR                      =   "424554";
}
