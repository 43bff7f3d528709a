/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.datatypes;

import java.text.DecimalFormatSymbols;

/** Date and number format patterns of one locale. */
public class FormatStrings {

    private final DecimalFormatSymbols formatSymbols;
    private final String dateFormat;
    private final String timeFormat;
    private final String dateTimeFormat;

    public FormatStrings(DecimalFormatSymbols formatSymbols, String dateFormat, String timeFormat, String dateTimeFormat) {
        this.formatSymbols = formatSymbols;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }
}
