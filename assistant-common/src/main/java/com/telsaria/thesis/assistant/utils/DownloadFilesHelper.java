package com.telsaria.thesis.assistant.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * File-system helpers for the files the assistant downloads.
 */
public class DownloadFilesHelper {

    private static Logger log = LogManager.getLogger(DownloadFilesHelper.class);

    /**
     * Characters that may not stand in a local file name.
     */
    public static final String[] SPECIAL_CHARS = {
            "/", "*", ":", "@", "\\", " ", "\"", "'", "&"
    };

    /**
     * Replaces each special character with "_", so the name can be used as a local file name.
     */
    public static String replaceSpecialChars(String name) {
        if (name == null) {
            return null;
        }
        String result = name;
        for (String specialChar : SPECIAL_CHARS) {
            result = result.replace(specialChar, "_");
        }
        return result;
    }

    /**
     * Deletes everything inside the directory and keeps the directory; failures are logged.
     */
    public static void clearDirectory(File directory) {
        try {
            FileUtils.cleanDirectory(directory);
        } catch (IOException | IllegalArgumentException e) {
            log.debug(e.getMessage(), e);
        }
    }
}
