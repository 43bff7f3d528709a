package com.telsaria.thesis.reminder.ws.utils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Folder and file helpers for the assistant's own files.
 */
public class FileUtils {

    private static Logger log = Logger.getLogger(FileUtils.class);

    /**
     * Creates the folder if it does not exist yet and returns it.
     */
    public static File createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                log.debug("Can not create directory " + path);
            }
        }
        return dir;
    }

    /**
     * Creates the file, with its parent folders, if it does not exist yet and returns it.
     */
    public static File createFile(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            file.createNewFile();
        }
        return file;
    }

    /**
     * The name of the file with its extension, without the folders of the path.
     */
    public static String getFileName(String path) {
        return new File(path).getName();
    }
}
