package com.telsaria.thesis.web.ui.diagramreports;

/**
 * Period for which the report will be generated.
 */
public enum TemporalPeriod {
    DAY,
    WEEK,
    MONTH,
    YEAR,

    THIS_DAY,
    THIS_WEEK,
    THIS_MONTH,
    THIS_YEAR;
}
