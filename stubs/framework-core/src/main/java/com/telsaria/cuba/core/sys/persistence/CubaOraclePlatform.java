/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

import org.eclipse.persistence.internal.sessions.AbstractSession;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

/** Oracle with UUIDs kept as 32 hex digits (no dashes). */
public class CubaOraclePlatform extends org.eclipse.persistence.platform.database.OraclePlatform {

    @Override
    public void setParameterValueInDatabaseCall(Object parameter, PreparedStatement statement, int index,
                                                AbstractSession session) throws SQLException {
        if (parameter instanceof UUID) {
            statement.setString(index, parameter.toString().replace("-", ""));
        } else {
            super.setParameterValueInDatabaseCall(parameter, statement, index, session);
        }
    }

    @Override
    public Object convertObject(Object sourceObject, Class javaClass) {
        if (javaClass == UUID.class && sourceObject instanceof String) {
            String s = (String) sourceObject;
            if (s.length() == 32)
                s = s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-" + s.substring(16, 20) + "-" + s.substring(20);
            return UUID.fromString(s);
        }
        return super.convertObject(sourceObject, javaClass);
    }
}
