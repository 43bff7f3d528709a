/* Stand-in for the jBPM 4 engine's persistence (not served by any registry), written from the project's callers (the SQL of ThesisWfEngine). */
package org.jbpm.pvm.internal.processengine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the engine's deployments and process executions in the jBPM 4 tables: {@code jbpm4_deployment},
 * {@code jbpm4_lob} (the deployed resources), {@code jbpm4_deployprop} (per process definition: {@code pdid} =
 * "key-version", {@code pdkey}, {@code pdversion}, {@code langid}) and {@code jbpm4_execution} (a row per running
 * process instance: id, process definition id, activity, state) with its variables in {@code jbpm4_variable} (an
 * entity by its class and id, any other serializable value serialized). The tables are created where missing
 * (PostgreSQL DDL); identifiers come from the sequence {@code jbpm4_dbid_seq}.
 */
public class JdbcStore {

    /** Runs work on a JDBC connection of the caller's transaction, or of a transaction of its own; knows entities. */
    public interface Connections {
        <T> T inTransaction(Work<T> work);

        <T> T inNewTransaction(Work<T> work);

        /** The class name and id of an entity value, or null for any other value. */
        String[] entityReference(Object value);

        /** The entity of that class and id (null where there is none). */
        Object findEntity(String className, String id);
    }

    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /** A deployment read back: its id and resources. */
    public static class Deployment {
        public final String id;
        public final Map<String, String> resources = new LinkedHashMap<>();
        public final Map<String, Integer> versions = new LinkedHashMap<>();

        Deployment(String id) {
            this.id = id;
        }
    }

    /** An execution row: process definition id, activity name and state. */
    public static class ExecutionRow {
        public final String processDefinitionId;
        public final String activityName;
        public final String state;

        ExecutionRow(String processDefinitionId, String activityName, String state) {
            this.processDefinitionId = processDefinitionId;
            this.activityName = activityName;
            this.state = state;
        }
    }

    private static final String[] DDL = {
            "create sequence if not exists jbpm4_dbid_seq",
            "create table if not exists jbpm4_deployment (dbid_ bigint primary key, name_ text, timestamp_ bigint, state_ varchar(255))",
            "create table if not exists jbpm4_lob (dbid_ bigint primary key, dbversion_ integer not null default 0,"
                    + " blob_value_ bytea, deployment_ bigint, name_ text)",
            "create table if not exists jbpm4_deployprop (dbid_ bigint primary key, deployment_ bigint, objname_ varchar(255),"
                    + " key_ varchar(255), stringval_ varchar(255), longval_ bigint)",
            "create table if not exists jbpm4_execution (dbid_ bigint primary key, class_ varchar(255) not null,"
                    + " dbversion_ integer not null default 0, activityname_ varchar(255), procdefid_ varchar(255),"
                    + " name_ varchar(255), key_ varchar(255), id_ varchar(255) unique, state_ varchar(255),"
                    + " parent_ bigint, instance_ bigint)",
            "create table if not exists jbpm4_variable (dbid_ bigint primary key, class_ varchar(255) not null,"
                    + " dbversion_ integer not null default 0, key_ varchar(255), execution_ bigint,"
                    + " string_value_ varchar(255), text_value_ text, lob_ bytea)"
    };

    private final Connections connections;
    private volatile boolean tablesReady;

    public JdbcStore(Connections connections) {
        this.connections = connections;
    }

    private <T> T work(Work<T> work) {
        if (!tablesReady) {
            connections.inNewTransaction(connection -> {
                try (Statement statement = connection.createStatement()) {
                    for (String ddl : DDL)
                        statement.execute(ddl);
                }
                return null;
            });
            tablesReady = true;
        }
        return connections.inTransaction(work);
    }

    /**
     * Draws ids from a PostgreSQL sequence, whereas jBPM 4 hands out database ids from a counter
     * it keeps in its own property table.
     */
    private static long nextId(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select nextval('jbpm4_dbid_seq')")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Stores a deployment, its resources and, per process definition (name, key, version), its properties. */
    public String insertDeployment(String name, Map<String, String> resources, List<String[]> definitions) {
        return work(connection -> {
            long id = nextId(connection);
            try (PreparedStatement ps = connection.prepareStatement(
                    "insert into jbpm4_deployment (dbid_, name_, timestamp_, state_) values (?, ?, ?, ?)")) {
                ps.setLong(1, id);
                ps.setString(2, name);
                ps.setLong(3, System.currentTimeMillis());
                ps.setString(4, "active");
                ps.executeUpdate();
            }
            try (PreparedStatement ps = connection.prepareStatement(
                    "insert into jbpm4_lob (dbid_, blob_value_, deployment_, name_) values (?, ?, ?, ?)")) {
                for (Map.Entry<String, String> resource : resources.entrySet()) {
                    ps.setLong(1, nextId(connection));
                    ps.setBytes(2, resource.getValue().getBytes(StandardCharsets.UTF_8));
                    ps.setLong(3, id);
                    ps.setString(4, resource.getKey());
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = connection.prepareStatement(
                    "insert into jbpm4_deployprop (dbid_, deployment_, objname_, key_, stringval_, longval_) values (?, ?, ?, ?, ?, ?)")) {
                for (String[] definition : definitions) {
                    String[][] props = {
                            {"pdid", definition[1] + "-" + definition[2], null},
                            {"pdkey", definition[1], null},
                            {"pdversion", null, definition[2]},
                            {"langid", "jpdl-4.4", null}};
                    for (String[] prop : props) {
                        ps.setLong(1, nextId(connection));
                        ps.setLong(2, id);
                        ps.setString(3, definition[0]);
                        ps.setString(4, prop[0]);
                        ps.setString(5, prop[1]);
                        if (prop[2] != null)
                            ps.setLong(6, Long.parseLong(prop[2]));
                        else
                            ps.setNull(6, java.sql.Types.BIGINT);
                        ps.executeUpdate();
                    }
                }
            }
            return String.valueOf(id);
        });
    }

    /** Every stored deployment with its resources and the version of each process definition (by name). */
    public List<Deployment> loadDeployments() {
        return work(connection -> {
            Map<String, Deployment> result = new LinkedHashMap<>();
            try (Statement statement = connection.createStatement()) {
                try (ResultSet rs = statement.executeQuery("select dbid_ from jbpm4_deployment order by dbid_")) {
                    while (rs.next())
                        result.put(String.valueOf(rs.getLong(1)), new Deployment(String.valueOf(rs.getLong(1))));
                }
                try (ResultSet rs = statement.executeQuery("select deployment_, name_, blob_value_ from jbpm4_lob order by dbid_")) {
                    while (rs.next()) {
                        Deployment deployment = result.get(String.valueOf(rs.getLong(1)));
                        if (deployment != null)
                            deployment.resources.put(rs.getString(2), new String(rs.getBytes(3), StandardCharsets.UTF_8));
                    }
                }
                try (ResultSet rs = statement.executeQuery(
                        "select deployment_, objname_, longval_ from jbpm4_deployprop where key_ = 'pdversion'")) {
                    while (rs.next()) {
                        Deployment deployment = result.get(String.valueOf(rs.getLong(1)));
                        if (deployment != null)
                            deployment.versions.put(rs.getString(2), (int) rs.getLong(3));
                    }
                }
            }
            return new ArrayList<>(result.values());
        });
    }

    /** Writes the process instance's row; an ended one has none. */
    public void saveExecution(String id, String key, String processDefinitionId, String activityName, String state, boolean ended) {
        work(connection -> {
            if (ended) {
                deleteExecution(connection, id);
                return null;
            }
            try (PreparedStatement ps = connection.prepareStatement(
                    "update jbpm4_execution set procdefid_ = ?, activityname_ = ?, state_ = ?, dbversion_ = dbversion_ + 1 where id_ = ?")) {
                ps.setString(1, processDefinitionId);
                ps.setString(2, activityName);
                ps.setString(3, state);
                ps.setString(4, id);
                if (ps.executeUpdate() > 0)
                    return null;
            }
            // Writes a single row per process instance, with instance_ pointing at itself and
            // parent_ left empty; jBPM 4 also stores child executions as rows of their own linked
            // by parent_.
            long dbid = nextId(connection);
            try (PreparedStatement ps = connection.prepareStatement(
                    "insert into jbpm4_execution (dbid_, class_, activityname_, procdefid_, key_, id_, state_, instance_)"
                            + " values (?, 'pvm', ?, ?, ?, ?, ?, ?)")) {
                ps.setLong(1, dbid);
                ps.setString(2, activityName);
                ps.setString(3, processDefinitionId);
                ps.setString(4, key);
                ps.setString(5, id);
                ps.setString(6, state);
                ps.setLong(7, dbid);
                ps.executeUpdate();
            }
            return null;
        });
    }

    public void deleteExecution(String id) {
        work(connection -> {
            deleteExecution(connection, id);
            return null;
        });
    }

    private static void deleteExecution(Connection connection, String id) throws SQLException {
        deleteVariables(connection, id);
        try (PreparedStatement ps = connection.prepareStatement("delete from jbpm4_execution where id_ = ?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        }
    }

    private static void deleteVariables(Connection connection, String executionId) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "delete from jbpm4_variable where execution_ in (select dbid_ from jbpm4_execution where id_ = ?)")) {
            ps.setString(1, executionId);
            ps.executeUpdate();
        }
    }

    /** Replaces the stored variables of the execution; a value neither entity nor serializable is left out. */
    public void saveVariables(String executionId, Map<String, Object> variables) {
        work(connection -> {
            deleteVariables(connection, executionId);
            try (PreparedStatement ps = connection.prepareStatement(
                    "insert into jbpm4_variable (dbid_, class_, key_, execution_, string_value_, text_value_, lob_)"
                            + " values (?, ?, ?, (select dbid_ from jbpm4_execution where id_ = ?), ?, ?, ?)")) {
                for (Map.Entry<String, Object> variable : variables.entrySet()) {
                    Object value = variable.getValue();
                    String[] reference = value != null ? connections.entityReference(value) : null;
                    byte[] bytes = null;
                    if (value != null && reference == null) {
                        // Serialized values go inline into the variable's own bytea lob_ column
                        // under this stub's class_ codes null, ent and ser, whereas jBPM 4 keeps
                        // serialized values in jbpm4_lob and has the variable row refer to them.
                        bytes = serialize(value);
                        if (bytes == null)
                            continue;
                    }
                    ps.setLong(1, nextId(connection));
                    ps.setString(2, value == null ? "null" : reference != null ? "ent" : "ser");
                    ps.setString(3, variable.getKey());
                    ps.setString(4, executionId);
                    ps.setString(5, reference != null ? reference[0] : null);
                    ps.setString(6, reference != null ? reference[1] : null);
                    ps.setBytes(7, bytes);
                    ps.executeUpdate();
                }
            }
            return null;
        });
    }

    private static byte[] serialize(Object value) {
        if (!(value instanceof Serializable))
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            return null;
        }
        return bytes.toByteArray();
    }

    /** The stored variables of the execution. */
    public Map<String, Object> loadVariables(String executionId) {
        return work(connection -> {
            Map<String, Object> result = new LinkedHashMap<>();
            try (PreparedStatement ps = connection.prepareStatement("select v.class_, v.key_, v.string_value_, v.text_value_, v.lob_"
                    + " from jbpm4_variable v join jbpm4_execution e on e.dbid_ = v.execution_ where e.id_ = ?")) {
                ps.setString(1, executionId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Object value = null;
                        if ("ent".equals(rs.getString(1))) {
                            value = connections.findEntity(rs.getString(3), rs.getString(4));
                        } else if ("ser".equals(rs.getString(1))) {
                            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(5)))) {
                                value = in.readObject();
                            } catch (IOException | ClassNotFoundException e) {
                                throw new SQLException("Variable " + rs.getString(2) + " of " + executionId + " unreadable", e);
                            }
                        }
                        result.put(rs.getString(2), value);
                    }
                }
            }
            return result;
        });
    }

    /** The row of the execution, or null. */
    public ExecutionRow loadExecution(String id) {
        return work(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "select procdefid_, activityname_, state_ from jbpm4_execution where id_ = ?")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? new ExecutionRow(rs.getString(1), rs.getString(2), rs.getString(3)) : null;
                }
            }
        });
    }

    /** Moves the running executions of the process key to the process definition; how many rows moved. */
    public int moveExecutions(String key, String processDefinitionId) {
        return work(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "update jbpm4_execution set procdefid_ = ? where procdefid_ like ?")) {
                ps.setString(1, processDefinitionId);
                ps.setString(2, key + "-%");
                return ps.executeUpdate();
            }
        });
    }
}
