/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.datatypes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Locale;

import javax.annotation.Nullable;

/** Converts values of one Java type to and from strings (and reads them from JDBC). */
public interface Datatype<T> {

    String getName();

    Class getJavaClass();

    String format(@Nullable Object value);

    String format(@Nullable Object value, Locale locale);

    @Nullable
    T parse(@Nullable String value) throws ParseException;

    @Nullable
    T parse(@Nullable String value, Locale locale) throws ParseException;

    @Nullable
    default T read(ResultSet resultSet, int index) throws SQLException {
        return (T) resultSet.getObject(index);
    }

    default int getSqlType() {
        return Types.OTHER;
    }
}
