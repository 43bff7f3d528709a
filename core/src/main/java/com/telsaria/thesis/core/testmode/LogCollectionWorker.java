/*
 * Keeps timestamped log lines in memory in date order and returns the lines in a range as
 * formatted text. Both methods are synchronized on the worker, so the map and the shared formatter
 * are used by one thread at a time.
 */
package com.telsaria.thesis.core.testmode;

import com.telsaria.cuba.core.sys.ConditionalOnAppProperty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component(LogCollectionWorker.NAME)
@ConditionalOnAppProperty(property = "cuba.testMode", value = "true")
public class LogCollectionWorker implements LogCollectionApi {

    public static final String NAME = "thesis_LogCollectionWorker";

    /**
     * Keyed by entry time, so an entry posted with an existing date replaces the earlier line.
     */
    protected SortedMap<Date, String> logsMap = new TreeMap<>();

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is used only inside the
     * synchronized getLogs.
     */
    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public synchronized void collectLog(Date date, String log) {

        logsMap.put(date, log);

        // once the oldest entry is over 20 minutes old, keep only the last 10 minutes
        if (logsMap.firstKey().before(DateUtils.addMinutes(date, -20))) {
            // Example: entries from 10:00 to 10:25 and a new date of 10:25. Because 10:00 is
            // before 10:05, only entries at or after 10:15 are kept.
            logsMap = new TreeMap<>(logsMap.tailMap(DateUtils.addMinutes(date, -10)));
        }
    }

    public synchronized String getLogs(Date startDate, Date endDate) {
        StringBuilder result = new StringBuilder();
        // subMap includes startDate and excludes endDate. Each entry adds a line that starts with
        // a newline, so any non-empty result begins with a newline.
        logsMap.subMap(startDate, endDate).forEach((date, log) ->
                result.append("\n").append(DATE_FORMAT.format(date)).append(" | ").append(log));
        return result.toString();
    }
}
