/*
 * EclipseLink converter between MultiLanguageString attribute values and their stored string form.
 * Writing takes the object's JSON and reading builds an object from the stored string. Null passes
 * through unchanged in both directions.
 */
package com.telsaria.cuba.core.sys.persistence;

import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public class MultiLanguageStringConverter implements Converter {

    private static final long serialVersionUID = 7979468384447389128L;

    @Override
    public Object convertObjectValueToDataValue(Object objectValue, Session session) {
        if (objectValue == null) {
            return null;
        }

        String value;
        if (objectValue instanceof MultiLanguageString) {
            MultiLanguageString source = (MultiLanguageString) objectValue;
            value = source.getJson();
        } else {
            // Any value that is not a MultiLanguageString is cast to String, so a value of another
            // type throws ClassCastException.
            value = (String) objectValue;
        }
        return value;
    }

    @Override
    public Object convertDataValueToObjectValue(Object dataValue, Session session) {
        if (dataValue == null) {
            return null;
        }

        // A value that is already a MultiLanguageString is returned as is instead of being parsed
        // again.
        if (dataValue instanceof MultiLanguageString) {
            return dataValue;
        } else {
            // Any other non-null value is cast to String, so a value of a different type throws
            // ClassCastException.
            return MultiLanguageString.create((String) dataValue);
        }
    }

    @Override
    public boolean isMutable() {
        // Returning false tells EclipseLink to treat values as immutable, so a change is detected
        // only when the attribute gets a new object, not when an existing one is changed in place.
        return false;
    }

    /**
     * No per-mapping setup is needed.
     */
    @Override
    public void initialize(DatabaseMapping mapping, Session session) {

    }
}
