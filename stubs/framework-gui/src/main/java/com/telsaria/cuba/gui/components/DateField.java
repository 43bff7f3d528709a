/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.Date;
import java.util.TimeZone;

/** A date (and time) field with a resolution. */
public interface DateField<V> extends Field<V> {

    String NAME = "dateField";

    Resolution getResolution();

    void setResolution(Resolution resolution);

    String getDateFormat();

    void setDateFormat(String dateFormat);

    TimeZone getTimeZone();

    void setTimeZone(TimeZone timeZone);

    void setRangeStart(Date value);

    void setRangeEnd(Date value);

    enum Resolution {
        SEC, MIN, HOUR, DAY, MONTH, YEAR
    }
}
