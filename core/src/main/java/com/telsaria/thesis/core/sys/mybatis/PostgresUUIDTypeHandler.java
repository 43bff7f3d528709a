/*
 * Registered for PostgresUUID values, it binds each such parameter to a prepared statement as its
 * wrapped value with JDBC type OTHER.
 */
package com.telsaria.thesis.core.sys.mybatis;

import com.telsaria.cuba.core.sys.persistence.PostgresUUID;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedTypes;
import org.apache.ibatis.type.TypeHandler;

@MappedTypes(PostgresUUID.class)
public class PostgresUUIDTypeHandler implements TypeHandler<PostgresUUID> {

    @Override
    public void setParameter(PreparedStatement ps, int i, PostgresUUID parameter, JdbcType jdbcType) throws SQLException {
        // Types.OTHER passes the value as a driver-specific object rather than as a string or
        // number.
        ps.setObject(i, parameter.getValue(), Types.OTHER);
    }

    @Override
    public PostgresUUID getResult(ResultSet rs, String columnName) throws SQLException {
        return null;
    }

    @Override
    public PostgresUUID getResult(ResultSet rs, int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public PostgresUUID getResult(CallableStatement cs, int columnIndex) throws SQLException {
        return null;
    }
}
