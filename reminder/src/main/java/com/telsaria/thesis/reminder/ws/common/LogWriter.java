/*
 * Builds per-user folder paths under the home directory: a hidden dot folder on Unix and Mac, and
 * AppData\Local on Windows. getFilePath creates the assistant folder chain on disk and returns its
 * path. getOldFilesPath and getNewFilesPath only compute the reminder and assistant paths and do
 * not touch the disk. Every returned path ends with the separator, so callers can append a file
 * name directly.
 */
package com.telsaria.thesis.reminder.ws.common;

import com.telsaria.thesis.reminder.ws.utils.FileUtils;

import java.io.File;

public class LogWriter {
    private static final String ASSISTANT = "assistant";
    private static final String REMINDER = "reminder";
    private static final String TELSARIA = "telsaria";
    private static final String USER_HOME = "user.home";
    private static final String APP_DATA = "AppData";
    private static final String FS = File.separator;

    /**
     * Creates each parent folder in turn before the leaf, for example ~/.telsaria and then
     * ~/.telsaria/assistant.
     */
    public static String getFilePath() {

        // Stays null when no branch below matches, in which case the return statement throws a
        // NullPointerException.
        File dir = null;
        // Unix and Mac use a hidden ".telsaria" folder; Windows uses AppData\Local\haulmont.
        if (OSValidator.isUnix() || OSValidator.isMac()) {
            FileUtils.createDirectory(System.getProperty(USER_HOME) + FS + "." + TELSARIA);
            dir = FileUtils.createDirectory(System.getProperty(USER_HOME) + FS + "." + TELSARIA + FS + ASSISTANT);
        } else if (OSValidator.isWindows()) {
            FileUtils.createDirectory(System.getProperty(USER_HOME) + FS + APP_DATA);
            FileUtils.createDirectory(System.getProperty(USER_HOME) + FS + APP_DATA + FS + "Local");
            FileUtils.createDirectory(System.getProperty(USER_HOME) + FS + APP_DATA + FS + "Local" + FS + TELSARIA);
            dir = FileUtils.createDirectory(System.getProperty(USER_HOME) + FS + APP_DATA + FS + "Local" + FS + TELSARIA + FS + ASSISTANT);
        }

        return dir.getPath() + FS;
    }

    public static String getOldFilesPath() {

        String FS = File.separator;
        if (OSValidator.isUnix() || OSValidator.isMac()) {
            return System.getProperty(USER_HOME) + FS + "." + TELSARIA + FS + REMINDER + FS;
        }

        // Any system not detected as Unix or Mac lands here with the Windows layout, whereas
        // getFilePath tests isWindows explicitly.
        return System.getProperty(USER_HOME) + FS + APP_DATA + FS + "Local" + FS + TELSARIA + FS + REMINDER + FS;
    }

    public static String getNewFilesPath() {

        String FS = File.separator;
        if (OSValidator.isUnix() || OSValidator.isMac()) {
            return System.getProperty(USER_HOME) + FS + "." + TELSARIA + FS + ASSISTANT + FS;
        }

        return System.getProperty(USER_HOME) + FS + APP_DATA + FS + "Local" + FS + TELSARIA + FS + ASSISTANT + FS;
    }
}
