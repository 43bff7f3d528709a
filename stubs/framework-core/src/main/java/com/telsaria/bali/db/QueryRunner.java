/* Stand-in for the framework (bali), written from the project's callers; not the maker's code. */
package com.telsaria.bali.db;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Runs parameterized JDBC statements, on a given connection or on one taken from the data source. */
public class QueryRunner {

    private final DataSource dataSource;

    public QueryRunner() {
        this(null);
    }

    public QueryRunner(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected Connection prepareConnection() throws SQLException {
        if (dataSource == null)
            throw new SQLException("QueryRunner has no DataSource");
        return dataSource.getConnection();
    }

    protected void fillStatement(PreparedStatement stmt, Object[] params, int[] types) throws SQLException {
        if (params == null)
            return;
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null)
                stmt.setNull(i + 1, types != null ? types[i] : java.sql.Types.NULL);
            else if (types != null)
                stmt.setObject(i + 1, params[i], types[i]);
            else
                stmt.setObject(i + 1, params[i]);
        }
    }

    public int update(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            fillStatement(stmt, params, null);
            return stmt.executeUpdate();
        }
    }

    public int update(String sql, Object... params) throws SQLException {
        try (Connection conn = prepareConnection()) {
            return update(conn, sql, params);
        }
    }

    public <T> T query(Connection conn, String sql, Object[] params, ResultSetHandler<T> rsh) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            fillStatement(stmt, params, null);
            try (ResultSet rs = stmt.executeQuery()) {
                return rsh.handle(rs);
            }
        }
    }

    public <T> T query(Connection conn, String sql, ResultSetHandler<T> rsh) throws SQLException {
        return query(conn, sql, null, rsh);
    }

    public <T> T query(String sql, Object[] params, ResultSetHandler<T> rsh) throws SQLException {
        try (Connection conn = prepareConnection()) {
            return query(conn, sql, params, rsh);
        }
    }

    public <T> T query(String sql, ResultSetHandler<T> rsh) throws SQLException {
        return query(sql, null, rsh);
    }

    public int[] batch(Connection conn, String sql, Object[][] params, int[] paramTypes) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (Object[] row : params) {
                fillStatement(stmt, row, paramTypes);
                stmt.addBatch();
            }
            return stmt.executeBatch();
        }
    }

    public int[] batch(Connection conn, String sql, Object[][] params) throws SQLException {
        return batch(conn, sql, params, null);
    }
}
