// Stand-in bootstrap: the one in-memory H2 database behind DB, built from schema.sql on the classpath.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInDatabase {
    private static final String URL = "jdbc:h2:mem:kdstandin;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static Connection connection;
    private static final Map<String, List<String>> COLUMNS = new ConcurrentHashMap<>();

    private StandInDatabase() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                runSchema();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table and view and builds the database again from schema.sql. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            if (!connection.getAutoCommit()) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
            st.execute("DROP ALL OBJECTS");
            COLUMNS.clear();
            runSchema();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void runSchema() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
        }
    }

    /** The default values schema.sql gives the columns of a table (none when there is no such table). */
    public static Map<String, Object> columnDefaults(String table) {
        Map<String, Object> defaults = new java.util.LinkedHashMap<>();
        try (PreparedStatement ps = connection().prepareStatement("select column_name, column_default from information_schema.columns"
                + " where lower(table_name) = ? and column_default is not null order by ordinal_position")) {
            ps.setString(1, table.toLowerCase());
            try (ResultSet rs = ps.executeQuery(); Statement st = connection().createStatement()) {
                while (rs.next()) {
                    try (ResultSet v = st.executeQuery("select " + rs.getString(2))) {
                        v.next();
                        defaults.put(rs.getString(1).toLowerCase(), v.getObject(1));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return defaults;
    }

    /** Lower-case column names of a table or view, in order. */
    public static List<String> columns(String table) {
        return COLUMNS.computeIfAbsent(table.toLowerCase(), t -> {
            try (Statement st = connection().createStatement();
                 ResultSet rs = st.executeQuery("select * from \"" + t + "\" where 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                List<String> cols = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    cols.add(md.getColumnLabel(i).toLowerCase());
                }
                return cols;
            } catch (SQLException e) {
                throw new IllegalArgumentException("no table or view for entity " + t, e);
            }
        });
    }

    /** The platform dialect writes "insert t (...)"; H2 needs "insert into t (...)". */
    static String dialect(String sql) {
        return sql.replaceFirst("(?is)^(\\s*insert)\\s+(?!into\\s)", "$1 into ");
    }

    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(dialect(sql));
        bind(ps, params);
        return ps;
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof kd.bos.dataentity.SqlParameter) {
                v = ((kd.bos.dataentity.SqlParameter) v).getValue();
            }
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }
}
