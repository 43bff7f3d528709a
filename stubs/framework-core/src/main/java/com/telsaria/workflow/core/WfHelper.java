/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.workflow.core.app.WfEngineAPI;
import org.jbpm.api.ExecutionService;

/** Static access to the process engine for code that is not a bean (activities, timers). */
public final class WfHelper {

    private WfHelper() {
    }

    public static WfEngineAPI getEngine() {
        return AppBeans.get(WfEngineAPI.NAME);
    }

    public static ExecutionService getExecutionService() {
        return getEngine().getProcessEngine().getExecutionService();
    }

    public static com.telsaria.workflow.core.app.TimerManager getTimerManager() {
        return AppBeans.get(com.telsaria.workflow.core.app.TimerManager.NAME);
    }

    /**
     * Milliseconds of an interval written as numbers with units, e.g. "2d 4h", "30 minutes", "1 week":
     * s/sec/second(s), m/min/minute(s), h/hour(s), d/day(s), w/week(s); a number without unit is in
     * milliseconds.
     */
    public static long getTimeMillis(String interval) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\d+)\\s*([a-zA-Z]*)").matcher(interval == null ? "" : interval.trim());
        long result = 0;
        boolean found = false;
        while (m.find()) {
            found = true;
            long n = Long.parseLong(m.group(1));
            String unit = m.group(2).toLowerCase();
            if (unit.isEmpty() || unit.equals("ms")) {
                result += n;
            } else if (unit.startsWith("s")) {
                result += n * 1000L;
            } else if (unit.startsWith("m")) {
                result += n * 60_000L;
            } else if (unit.startsWith("h")) {
                result += n * 3_600_000L;
            } else if (unit.startsWith("d")) {
                result += n * 86_400_000L;
            } else if (unit.startsWith("w")) {
                result += n * 7 * 86_400_000L;
            } else {
                throw new IllegalArgumentException("Unknown time unit in " + interval);
            }
        }
        if (!found) {
            throw new IllegalArgumentException("Not a time interval: " + interval);
        }
        return result;
    }
}
