/* Stand-in for the framework (chile metadata layer), written from the project's callers; the date datatype. */
package com.telsaria.chile.core.datatypes.impl;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates (no time), formatted with the date pattern of the locale. */
public class DateDatatype implements Datatype<Date> {

    public static final String NAME = "date";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class getJavaClass() {
        return Date.class;
    }

    @Override
    public String format(Object value) {
        return format(value, Locale.getDefault());
    }

    @Override
    public String format(Object value, Locale locale) {
        return value == null ? "" : new SimpleDateFormat(Datatypes.getFormatStrings(locale).getDateFormat(), locale).format(value);
    }

    @Override
    public Date parse(String value) throws ParseException {
        return parse(value, Locale.getDefault());
    }

    @Override
    public Date parse(String value, Locale locale) throws ParseException {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(Datatypes.getFormatStrings(locale).getDateFormat(), locale);
        format.setLenient(false);
        return format.parse(value.trim());
    }

    @Override
    public Date read(ResultSet resultSet, int index) throws SQLException {
        Timestamp timestamp = resultSet.getTimestamp(index);
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    @Override
    public int getSqlType() {
        return Types.DATE;
    }
}
