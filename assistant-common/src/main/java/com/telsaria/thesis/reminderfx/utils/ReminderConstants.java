/*
 * Holds fixed values for popup-menu sizing and the paths of the autostart entry files on Linux and
 * macOS. The three full paths are built from the user.home system property once, when the class
 * loads.
 */
package com.telsaria.thesis.reminderfx.utils;

public class ReminderConstants {
  public final static int COUNT_SERVERS_FOR_CREATE_PUPUP_MENU = 3;
  public final static int COUNT_CARD_TYPES_FOR_CREATE_PUPUP_MENU = 0;
  public static final String LINUX_AUTOSTART_FOLDER = "/.config/autostart";
  public static final String LINUX_REMINDER_DESKTOP_FILE_NAME = "thesis-assistant.desktop";
  public static final String LINUX_REMINDER_OLD_DESKTOP_FILE_NAME = "reminder.desktop";
  public static final String MAC_AUTOSTART_FOLDER = "/Library/LaunchAgents";
  public static final String MAC_REMINDER_DESKTOP_FILE_NAME = "com.ThesisAssistant.agent.plist";
  /**
   * For a home of "/home/u" this gives "/home/u/.config/autostart/thesis-assistant.desktop".
   */
  public static final String PATH_FOR_LINUX_AUTOSTART = System.getProperty("user.home") + LINUX_AUTOSTART_FOLDER + "/" + LINUX_REMINDER_DESKTOP_FILE_NAME;
  /**
   * Same folder as above, but with the older file name "reminder.desktop".
   */
  public static final String PATH_FOR_LINUX_AUTOSTART_OLD = System.getProperty("user.home") + LINUX_AUTOSTART_FOLDER + "/" + LINUX_REMINDER_OLD_DESKTOP_FILE_NAME;
  /**
   * For a home of "/Users/u" this gives
   * "/Users/u/Library/LaunchAgents/com.ThesisAssistant.agent.plist".
   */
  public static final String PATH_FOR_MAC_AUTOSTART = System.getProperty("user.home") + MAC_AUTOSTART_FOLDER + "/" + MAC_REMINDER_DESKTOP_FILE_NAME;
  public static final String TEXT_FILL_COLOR = "424554";

}
