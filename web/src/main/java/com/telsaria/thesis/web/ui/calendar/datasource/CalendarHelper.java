package com.telsaria.thesis.web.ui.calendar.datasource;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.web.ui.tools.CalendarTools;

import java.util.Date;

/**
 * @deprecated  {@link com.telsaria.thesis.web.ui.tools.CalendarTools}
 */
@Deprecated
public class CalendarHelper {

    /**
     * @param date date
     * @return date without time
     * @deprecated This method is deprecated as is moved to {@link com.telsaria.thesis.web.ui.tools.CalendarTools}
     */
    public static Date getDateWithoutTime(Date date) {
        // Kept only as a static shortcut. Each call looks up the CalendarTools bean and delegates
        // to it.
        return AppBeans.get(CalendarTools.class).getDateWithoutTime(date);
    }

    /**
     * @param date date
     * @return date with end time
     * @deprecated This method is deprecated as is moved to {@link com.telsaria.thesis.web.ui.tools.CalendarTools}
     */
    public static Date getEndDateTime(Date date) {
        return AppBeans.get(CalendarTools.class).getEndDateTime(date);
    }

}
