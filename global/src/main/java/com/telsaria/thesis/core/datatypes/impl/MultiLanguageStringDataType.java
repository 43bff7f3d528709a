/*
 * Adapts MultiLanguageString to the Datatype contract, so such values can be shown as text, parsed
 * from text and read from JDBC result sets. Both format overloads cast the value and pass it to
 * MultiLanguageProvider.getCaption; the locale overload also passes the locale's language code.
 * Parsing and reading both hand the raw string to MultiLanguageString.create, and the SQL type is
 * VARCHAR.
 */
package com.telsaria.thesis.core.datatypes.impl;

import com.telsaria.chile.core.annotations.JavaClass;
import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.thesis.core.app.multi_language.MultiLanguageProvider;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import javax.annotation.Nullable;

@JavaClass(MultiLanguageString.class)
public class MultiLanguageStringDataType implements Datatype<MultiLanguageString> {

    public static final String NAME = "multiLanguageString";

    @Override
    public String getName() {
        return NAME;
    }

    public Class getJavaClass() {
        return MultiLanguageString.class;
    }

    public String format(@Nullable Object value) {
        // The cast throws ClassCastException if the value is not a MultiLanguageString; a null
        // value passes the cast unchanged.
        return MultiLanguageProvider.getCaption((MultiLanguageString) value);
    }

    public String format(@Nullable Object value, Locale locale) {
        // Only the language code is passed, for example "en" for Locale.US, so the country part of
        // the locale has no effect; a null locale throws NullPointerException here.
        return MultiLanguageProvider.getCaption((MultiLanguageString) value, locale.getLanguage());
    }

    @Nullable
    @Override
    public MultiLanguageString parse(String value) {
        return MultiLanguageString.create(value);
    }

    @Nullable
    @Override
    public MultiLanguageString parse(@Nullable String value, Locale locale) {
        return MultiLanguageString.create(value, locale);
    }

    @Nullable
    @Override
    public MultiLanguageString read(ResultSet resultSet, int index) throws SQLException {
        // JDBC returns null for an SQL NULL column, and that null goes to create as it is.
        String value = resultSet.getString(index);
        return MultiLanguageString.create(value);
    }

    public int getSqlType() {
        return Types.VARCHAR;
    }

    @Override
    public String toString() {
        return NAME;
    }

}
