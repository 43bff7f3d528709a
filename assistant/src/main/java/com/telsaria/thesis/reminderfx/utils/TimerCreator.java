/*
 * Deletes old log files once an hour. startLogCleaner starts a Timer whose task passes LogWriter's
 * folder and its logs subfolder to removeOldLogs, which removes matching files created more than
 * 31 days ago.
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.reminder.ws.common.LogWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TimerCreator {
    private static Logger log = LogManager.getLogger(TimerCreator.class);


    public static void startLogCleaner() {
        Timer timer = new Timer();
        // Delay 0 and period 3600 * 1000 ms mean a first run right away, then one every hour.
        timer.schedule(new TimerTask() {
            public void run() {
                removeOldLogs(LogWriter.getFilePath());
                removeOldLogs(LogWriter.getFilePath() + "/logs");
            }
        }, 0, 3600 * 1000);
    }

    protected static void removeOldLogs(String path){
        File settingFolder = new File(path);
        if (settingFolder.exists()) {
            File[] files = settingFolder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // matches must fit the whole name, so reminder-1.log is picked but
                    // reminder.log.1 is not.
                    return name.matches("reminder.*\\.log");
                }
            });
            Date today = Calendar.getInstance().getTime();
            if (files != null) {
                for (File file : files) {
                    try {
                        BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                        // Age in fractional days since creation; the test is strictly above 31, so
                        // 31.5 days stays and 32 days is deleted.
                        double days = (today.getTime() - (attr.creationTime().to(TimeUnit.MILLISECONDS))) / 24.0 / 60.0 / 60.0 / 1000.0;
                        if (days > 31) {
                            file.delete();
                        }
                    } catch (IOException e) {
                        // A file whose attributes cannot be read is logged and skipped, and the
                        // loop goes on.
                        log.debug(e.getMessage(), e);
                    }
                }
            }
        }
    }
}
