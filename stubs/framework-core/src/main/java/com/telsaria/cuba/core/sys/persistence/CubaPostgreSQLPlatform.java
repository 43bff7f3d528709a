/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

import org.eclipse.persistence.internal.sessions.AbstractSession;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

/** PostgreSQL with UUIDs bound as the native uuid type (a null one too: an untyped null, not a varchar). */
public class CubaPostgreSQLPlatform extends org.eclipse.persistence.platform.database.PostgreSQLPlatform {

    @Override
    public void setParameterValueInDatabaseCall(Object parameter, PreparedStatement statement, int index,
                                                AbstractSession session) throws SQLException {
        if (parameter instanceof UUID) {
            statement.setObject(index, parameter, java.sql.Types.OTHER);
        } else {
            super.setParameterValueInDatabaseCall(parameter, statement, index, session);
        }
    }

    @Override
    public int getJDBCTypeForSetNull(org.eclipse.persistence.internal.helper.DatabaseField field) {
        return field != null && field.getType() == UUID.class ? java.sql.Types.OTHER : super.getJDBCTypeForSetNull(field);
    }

    @Override
    public Object convertObject(Object sourceObject, Class javaClass) {
        if (javaClass == UUID.class && sourceObject instanceof String) {
            return UUID.fromString((String) sourceObject);
        }
        return super.convertObject(sourceObject, javaClass);
    }
}
