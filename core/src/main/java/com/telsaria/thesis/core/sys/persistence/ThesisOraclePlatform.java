package com.telsaria.thesis.core.sys.persistence;

import com.telsaria.cuba.core.sys.persistence.CubaOraclePlatform;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.persistence.internal.sessions.AbstractSession;

/**
 * Stores MultiLanguageString as its JSON text and rebuilds it from strings read from Oracle.
 */
public class ThesisOraclePlatform extends CubaOraclePlatform {
    @Override
    public Object convertObject(Object sourceObject, Class javaClass) {
        // Only String sources are converted; other values go to the base platform.
        if (javaClass == MultiLanguageString.class && sourceObject instanceof String) {
            return MultiLanguageString.create((String) sourceObject);
        }

        return super.convertObject(sourceObject, javaClass);
    }

    @Override
    public Object convertToDatabaseType(Object value) {
        if (value instanceof MultiLanguageString) {
            return ((MultiLanguageString) value).getJson();
        }

        return super.convertToDatabaseType(value);
    }

    @Override
    public void setParameterValueInDatabaseCall(Object parameter, PreparedStatement statement, int index, AbstractSession session) throws SQLException {
        if (parameter instanceof MultiLanguageString) {
            // Bound as a plain string so the driver never receives the object itself.
            statement.setString(index, ((MultiLanguageString) parameter).getJson());
        } else {
            super.setParameterValueInDatabaseCall(parameter, statement, index, session);
        }
    }
}
