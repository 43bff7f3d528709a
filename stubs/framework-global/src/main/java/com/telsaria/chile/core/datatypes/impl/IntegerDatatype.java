/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.datatypes.impl;

import com.telsaria.chile.core.datatypes.Datatype;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Element;

/** Integer datatype; the element of its declaration may give a "format" pattern. */
public class IntegerDatatype extends NumberDatatype<Integer> {

    public static final String NAME = "int";

    protected String formatPattern;

    public IntegerDatatype(@Nullable Element element) {
        super(NAME, Integer.class, Integer::valueOf);
        if (element != null) {
            formatPattern = element.attributeValue("format");
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class getJavaClass() {
        return Integer.class;
    }

    @Nonnull
    protected DecimalFormat createFormat() {
        return formatPattern != null ? new DecimalFormat(formatPattern) : new DecimalFormat("#,##0");
    }

    @Nonnull
    @Override
    public String format(@Nullable Object value) {
        return value == null ? "" : createFormat().format(value);
    }

    @Override
    public String format(@Nullable Object value, Locale locale) {
        if (value == null) {
            return "";
        }
        DecimalFormat format = createFormat();
        format.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(locale));
        return format.format(value);
    }

    @Override
    public Integer parse(@Nullable String value) throws ParseException {
        return parse(value, createFormat());
    }

    @Override
    public Integer parse(@Nullable String value, Locale locale) throws ParseException {
        DecimalFormat format = createFormat();
        format.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(locale));
        return parse(value, format);
    }

    protected Integer parse(String value, NumberFormat format) throws ParseException {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(value.trim(), position);
        if (number == null || position.getIndex() != value.trim().length()) {
            throw new ParseException(value, position.getErrorIndex());
        }
        return number.intValue();
    }

    @Override
    public Integer read(ResultSet resultSet, int index) throws SQLException {
        int value = resultSet.getInt(index);
        return resultSet.wasNull() ? null : value;
    }

    @Override
    public int getSqlType() {
        return Types.INTEGER;
    }
}
