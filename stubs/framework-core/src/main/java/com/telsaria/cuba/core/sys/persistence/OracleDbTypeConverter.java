/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/** Oracle: a UUID goes to and comes from the database as its string. */
public class OracleDbTypeConverter extends PostgresDbTypeConverter {

    @Override
    public Object getSqlObject(Object value) {
        if (value instanceof UUID)
            return value.toString();
        return super.getSqlObject(value);
    }

    @Override
    public Object getJavaObject(ResultSet resultSet, int columnIndex) {
        return super.getJavaObject(resultSet, columnIndex);
    }
}
