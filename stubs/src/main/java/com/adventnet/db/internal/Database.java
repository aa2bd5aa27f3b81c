/* Part of the stand-in for the host's persistence library: boots the embedded H2 database once per JVM (URL from the system property db.url, default a file database under <server.home>/db), runs the host and module schema scripts from the classpath, reads the table metadata, and holds one connection per thread for a unit of work (the host's persistence library is not available). */
package com.adventnet.db.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Database {

    private static final Logger LOGGER = Logger.getLogger(Database.class.getName());

    /** Schema scripts run at boot, in this order. */
    private static final String[] SCHEMA_FILES = {"conf/host-schema.sql", "conf/ApplicationControl/schema.sql"};

    private static volatile boolean booted;
    private static volatile String url;
    /** Held open for the life of the JVM so that an in-memory or file database stays open between uses. */
    private static Connection keeper;
    private static volatile Map<String, TableDefinition> tables = new HashMap<>();
    /** The connection of the thread's unit of work, between begin and commit or rollback. */
    private static final ThreadLocal<Connection> HELD = new ThreadLocal<>();

    private Database() {
    }

    /**
     * Boots the database once: opens it, runs the schema scripts and reads the metadata. When the db.url
     * system property is later set to another URL (a test switching databases), that database is booted.
     */
    public static void boot() {
        if (booted && !urlChanged()) {
            return;
        }
        synchronized (Database.class) {
            if (booted && !urlChanged()) {
                return;
            }
            if (keeper != null) {
                try {
                    keeper.close();
                } catch (SQLException e) {
                    LOGGER.log(Level.FINE, "Closing the previous database failed", e);
                }
                keeper = null;
            }
            booted = false;
            String u = System.getProperty("db.url");
            if (u == null || u.trim().isEmpty()) {
                File home = new File(System.getProperty("server.home", "server")).getAbsoluteFile();
                u = "jdbc:h2:file:" + new File(home, "db/appctrl").getPath() + ";AUTO_SERVER=TRUE";
            }
            url = u;
            try {
                Class.forName("org.h2.Driver");
                keeper = DriverManager.getConnection(url, "sa", "");
                for (String file : SCHEMA_FILES) {
                    runScript(keeper, file);
                }
                loadMetadata(keeper);
                booted = true;
                LOGGER.log(Level.INFO, "Database booted at {0} with {1} tables", new Object[] {url, tables.size()});
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Database boot failed for " + url, e);
                throw new IllegalStateException("Database boot failed for " + url + ": " + e.getMessage(), e);
            }
        }
    }

    private static boolean urlChanged() {
        String prop = System.getProperty("db.url");
        return prop != null && !prop.trim().isEmpty() && !prop.equals(url);
    }

    /** A new connection, or inside the thread's unit of work its held connection, whose own commit, rollback and close are left to the unit of work. */
    public static Connection getConnection() throws SQLException {
        boot();
        Connection held = HELD.get();
        if (held == null) {
            return DriverManager.getConnection(url, "sa", "");
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "close": case "commit": case "rollback": case "setAutoCommit":
                    return null;
                default:
                    try {
                        return method.invoke(held, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        });
    }

    /** Starts the thread's unit of work: one connection with auto-commit off serves every read and write of the thread. */
    public static void begin() throws SQLException {
        end(false);
        Connection c = getConnection();
        c.setAutoCommit(false);
        HELD.set(c);
    }

    /** Ends the thread's unit of work, committing or rolling back its writes. */
    public static void end(boolean commit) throws SQLException {
        Connection c = HELD.get();
        if (c == null) {
            return;
        }
        HELD.remove();
        try (Connection closing = c) {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
        }
    }

    /** Metadata of a table by name (any case), or null for a table the database does not have. */
    public static TableDefinition getTable(String tableName) {
        if (tableName == null) {
            return null;
        }
        boot();
        return tables.get(tableName.toUpperCase());
    }

    private static void runScript(Connection conn, String resource) throws IOException, SQLException {
        InputStream in = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader().getResourceAsStream(resource) : null;
        if (in == null) {
            in = Database.class.getClassLoader().getResourceAsStream(resource);
        }
        if (in == null) {
            LOGGER.log(Level.WARNING, "Schema script {0} not found on the classpath", resource);
            return;
        }
        String text;
        try (InputStream is = in) {
            text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String sql : splitStatements(text)) {
            try (Statement st = conn.createStatement()) {
                st.execute(sql);
            } catch (SQLException e) {
                throw new SQLException("In " + resource + ": " + e.getMessage() + "\n" + sql, e.getSQLState(), e);
            }
        }
    }

    /** Splits a script on ';' at line ends; lines starting with -- are comments. */
    static List<String> splitStatements(String text) {
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            String t = line.trim();
            if (t.startsWith("--") || (t.isEmpty() && sb.length() == 0)) {
                continue;
            }
            sb.append(line).append('\n');
            if (t.endsWith(";")) {
                String sql = sb.toString().trim();
                sql = sql.substring(0, sql.length() - 1).trim();
                if (!sql.isEmpty()) {
                    list.add(sql);
                }
                sb.setLength(0);
            }
        }
        if (sb.toString().trim().length() > 0) {
            list.add(sb.toString().trim());
        }
        return list;
    }

    private static void loadMetadata(Connection conn) throws SQLException {
        Map<String, TableDefinition> map = new LinkedHashMap<>();
        String colSql = "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, IS_IDENTITY FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME, ORDINAL_POSITION";
        try (PreparedStatement ps = conn.prepareStatement(colSql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String table = rs.getString(1);
                TableDefinition def = map.computeIfAbsent(table.toUpperCase(), k -> new TableDefinition(table));
                def.addColumn(rs.getString(2), rs.getString(3), "YES".equalsIgnoreCase(rs.getString(4)));
            }
        }
        String keySql = "SELECT tc.TABLE_NAME, tc.CONSTRAINT_NAME, tc.CONSTRAINT_TYPE, k.COLUMN_NAME"
                + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
                + " ON k.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = tc.CONSTRAINT_NAME"
                + " WHERE tc.TABLE_SCHEMA = 'PUBLIC' AND tc.CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE')"
                + " ORDER BY tc.TABLE_NAME, tc.CONSTRAINT_NAME, k.ORDINAL_POSITION";
        Map<String, List<String>> uniques = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(keySql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                TableDefinition def = map.get(rs.getString(1).toUpperCase());
                if (def == null) {
                    continue;
                }
                if ("PRIMARY KEY".equals(rs.getString(3))) {
                    def.getPrimaryKey().add(rs.getString(4));
                } else {
                    uniques.computeIfAbsent(rs.getString(1).toUpperCase() + "\u0000" + rs.getString(2), k -> new ArrayList<>())
                            .add(rs.getString(4));
                }
            }
        }
        for (Map.Entry<String, List<String>> e : uniques.entrySet()) {
            map.get(e.getKey().substring(0, e.getKey().indexOf('\u0000'))).getUniqueKeys().add(e.getValue());
        }
        tables = map;
    }
}
