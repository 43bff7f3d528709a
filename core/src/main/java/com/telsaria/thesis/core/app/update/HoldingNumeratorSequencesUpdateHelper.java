/*
 * Converts an existing database sequence name for a numerator into a new naming form. It strips
 * the underscores from the transliterated numerator code inside the name and, for day, month or
 * quarter periodicity, from the current period postfix. The postfix comes from today's date, so a
 * periodic sequence is converted only when its name holds the postfix of the period in which the
 * call runs.
 */
package com.telsaria.thesis.core.app.update;

import com.google.common.collect.Lists;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.enums.PeriodicityType;
import com.telsaria.workflow.core.app.WfUtils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class HoldingNumeratorSequencesUpdateHelper {

    public static String getNewDbSequenceName(Numerator numerator, String dbSequenceName) {

        // Upper-casing here and on the transliterated code lets the literal matches below ignore
        // case differences in the stored name.
        dbSequenceName = dbSequenceName.toUpperCase();

        String oldSequenceName = WfUtils.Translit.toTranslit(numerator.getCode()).toUpperCase().
                replaceAll("VHODYASHII__KONST__", "VHODYASHII__KONSTR__");

        // YEAR and other periodicities skip this step, so their year postfix is left unchanged.
        if (Lists.newArrayList(
                PeriodicityType.DAY, PeriodicityType.MONTH, PeriodicityType.QUARTER).
                contains(numerator.getPeriodicity())) {

            String periodicityPostfix = getPeriodicityPostfix(numerator.getPeriodicity());
            String postfixWithoutUnderscore = periodicityPostfix.replace("_", "");

            // A periodic sequence from a different period than now does not contain today's
            // postfix, and the empty string is returned for it.
            if (!dbSequenceName.contains(periodicityPostfix)) {
                return "";
            }

            // For a MONTH numerator in March, the postfix "02_" followed by the four-digit year
            // loses its underscore in the name.
            dbSequenceName = dbSequenceName.replace(periodicityPostfix, postfixWithoutUnderscore);
        }

        // The old name is matched literally, so special characters in the transliterated code do
        // not change matching.
        dbSequenceName = dbSequenceName.replace(oldSequenceName,
                oldSequenceName.replaceAll("_", "").replaceAll("VHODYASHIIKONSTR", "VHODYASHIIKONST"));

        return dbSequenceName;
    }

    public static String getPeriodicityPostfix(PeriodicityType periodicityType) {
        // The postfix depends on the call time in the default time zone, so two calls around a
        // period boundary can differ.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        DecimalFormat dformat = new DecimalFormat("00");
        DecimalFormat ddformat = new DecimalFormat("0000");
        String postfix = null;

        switch (periodicityType) {
            case DAY:
                // Calendar.MONTH is zero-based, so March gives "02". On the 5th of March the
                // result is "05_02_" followed by the four-digit year, each part zero-padded by the
                // formats.
                postfix = dformat.format(calendar.get(Calendar.DAY_OF_MONTH))
                        + "_" + dformat.format(calendar.get(Calendar.MONTH))
                        + "_" + ddformat.format(calendar.get(Calendar.YEAR));
                break;
            case MONTH:
                postfix = dformat.format(calendar.get(Calendar.MONTH))
                        + "_" + ddformat.format(calendar.get(Calendar.YEAR));
                break;
            case QUARTER:
                // Months map to quarters 1 to 4; for example, August gives "3" and the result is
                // "3_" followed by the year. Every month is covered, so postfix is never null
                // before the year is appended.
                switch (calendar.get(Calendar.MONTH)) {
                    case Calendar.JANUARY:
                    case Calendar.FEBRUARY:
                    case Calendar.MARCH:
                        postfix = "1";
                        break;
                    case Calendar.APRIL:
                    case Calendar.MAY:
                    case Calendar.JUNE:
                        postfix = "2";
                        break;
                    case Calendar.JULY:
                    case Calendar.AUGUST:
                    case Calendar.SEPTEMBER:
                        postfix = "3";
                        break;
                    case Calendar.OCTOBER:
                    case Calendar.NOVEMBER:
                    case Calendar.DECEMBER:
                        postfix = "4";
                        break;
                }
                postfix += "_" + ddformat.format(calendar.get(Calendar.YEAR));
                break;
            case YEAR:
                postfix = ddformat.format(calendar.get(Calendar.YEAR));
                break;
            // Any other periodicity gets an empty postfix.
            default:
                postfix = "";
        }

        return postfix;
    }

}
