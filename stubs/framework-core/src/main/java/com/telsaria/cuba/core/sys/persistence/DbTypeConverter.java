/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

import java.sql.ResultSet;

/** Converts values between Java and the database's own types (a UUID column differs between DBMSs). */
public interface DbTypeConverter {

    /** The value as the JDBC driver takes it as a parameter. */
    Object getSqlObject(Object value);

    /** The value of a result-set column as Java sees it. */
    Object getJavaObject(ResultSet resultSet, int columnIndex);

    /** The SQL type of a parameter of the value's class. */
    int getSqlType(Class<?> javaClass);
}
