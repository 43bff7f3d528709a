/*
 * Named periods: day, week, month, year and ALL.
 */
package com.telsaria.thesis.web.ui.reservationnumber;

public enum TimePeriod {
    DAY,
    WEEK,
    MONTH,
    YEAR,
    ALL
}
