/*
 * Integer codes for the download state: 0 not started, 1 finished, 2 running, 3 canceled.
 */
package com.telsaria.thesis.reminder.ui.utils;

public class DownloadStatuses {

    public static Integer DOWNLOAD_NOT_STARTED = 0;
    public static Integer DOWNLOADED = 1;
    public static Integer DOWNLOAD_IN_PROCESS = 2;
    public static Integer DOWNLOAD_CANCELED = 3;
}
