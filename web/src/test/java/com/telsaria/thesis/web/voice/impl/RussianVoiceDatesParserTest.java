/*
 * Checks that the Russian voice date parser reads spoken text against a given current date: a
 * dashed time keeps the day, a spoken negative day count keeps the time, and a dotted date keeps
 * the current time.
 */
package com.telsaria.thesis.web.voice.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Spoken dates and times read into a date field by voice (Russian). */
class RussianVoiceDatesParserTest {

    private final RussianVoiceDatesParser parser = new RussianVoiceDatesParser();

    /**
     * Months are zero-based, hence the Calendar constants; seconds and milliseconds are zero in
     * the default time zone.
     */
    private static Date date(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month, day, hour, minute).getTime();
    }

    @Test
    void aTimeWithADashIsSetOnTheSameDay() {
        Date current = date(2024, Calendar.JANUARY, 15, 9, 0);
        assertEquals(date(2024, Calendar.JANUARY, 15, 14, 30), parser.doParseDate(current, "14-30"));
    }

    @Test
    void minusTwoDaysGoesBackTwoDaysExactly() {
        Date current = date(2024, Calendar.JANUARY, 15, 12, 0);
        assertEquals(date(2024, Calendar.JANUARY, 13, 12, 0), parser.doParseDate(current, "минус два дня"));
    }

    @Test
    void aDateWithATwoDigitYearTakesTheDayFromTheFirstPart() {
        Date current = date(2024, Calendar.JANUARY, 15, 12, 0);
        // Traced: "10.05.25" gives day 10, May, year 2025, while 12:00 comes from current.
        assertEquals(date(2025, Calendar.MAY, 10, 12, 0), parser.doParseDate(current, "10.05.25"));
    }
}
