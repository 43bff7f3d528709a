/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.UUID;

/** PostgreSQL: UUIDs are native, dates go as timestamps. */
public class PostgresDbTypeConverter implements DbTypeConverter {

    @Override
    public Object getSqlObject(Object value) {
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp))
            return new Timestamp(((Date) value).getTime());
        if (value instanceof Enum)
            return value.toString();
        return value;
    }

    @Override
    public Object getJavaObject(ResultSet resultSet, int columnIndex) {
        try {
            Object value = resultSet.getObject(columnIndex);
            if (value instanceof String && ((String) value).length() == 36) {
                try {
                    return UUID.fromString((String) value);
                } catch (IllegalArgumentException e) {
                    return value;
                }
            }
            return value;
        } catch (SQLException e) {
            throw new RuntimeException("Error reading column " + columnIndex, e);
        }
    }

    @Override
    public int getSqlType(Class<?> javaClass) {
        if (javaClass == Date.class || javaClass == Timestamp.class)
            return Types.TIMESTAMP;
        if (javaClass == UUID.class)
            return Types.OTHER;
        if (javaClass == Boolean.class)
            return Types.BOOLEAN;
        if (javaClass == Integer.class)
            return Types.INTEGER;
        if (javaClass == Long.class)
            return Types.BIGINT;
        return Types.VARCHAR;
    }
}
