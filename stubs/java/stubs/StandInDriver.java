/*
 * A STAND-IN, not a product of its own: Oracle, SQL Server and DB2 servers can't be had here, so the H2 database
 * (a served package that does the database work) stands in for them in that server's compatibility mode, behind
 * this JDBC driver. A jdiy.xml names it in <driver>stubs.StandInDriver</driver>, with the url
 * jdbc:standin:<oracle|mssql|db2>:<an H2 database, such as file:/tmp/jdiy-ora or mem:ora;DB_CLOSE_DELAY=-1>.
 * It differs from plain H2 only where the real server or its driver answers otherwise:
 * - a column of a derived table has no table name (H2 names it after the derived table's alias);
 * - DB2's rownumber() is H2's ROW_NUMBER();
 * - SQL Server keeps names in the case they were created with, compares them without case, and answers
 *   IDENT_CURRENT(table);
 * - SQL Server and DB2 read a 'yyyy-MM-dd HH:mm:ss' string compared with a date as that date (H2 refuses to), so such a
 *   literal after a comparison is read as a TIMESTAMP; it is compared at its time of day, where those servers take
 *   only its date part against a DATE column, which is the same for a range from 00:00:00 to 23:59:59.
 */
package stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class StandInDriver implements Driver {
    private static final String PREFIX = "jdbc:standin:";
    private static final List<Class<?>> WRAPPED = Arrays.asList(Statement.class, PreparedStatement.class,
            CallableStatement.class, ResultSet.class, ResultSetMetaData.class);
    private final Driver h2 = new org.h2.Driver();

    static {
        try {
            DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String rest = url.substring(PREFIX.length()), server = rest.substring(0, rest.indexOf(':'));
        String mode = server.equals("oracle") ? ";MODE=Oracle" : server.equals("db2") ? ";MODE=DB2"
                : server.equals("mssql") ? ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE" : null;
        if (mode == null)
            throw new SQLException("No stand-in for " + server + ": oracle, mssql or db2");
        Connection c = h2.connect("jdbc:h2:" + rest.substring(server.length() + 1) + mode, info);
        if (server.equals("mssql"))
            try (Statement s = c.createStatement()) {
                s.execute("CREATE ALIAS IF NOT EXISTS IDENT_CURRENT FOR 'stubs.StandInDriver.identCurrent'");
            }
        return wrap(Connection.class, c, c, !server.equals("oracle"));
    }

    /** A proxy of a JDBC object of the connection: the statements, results and their metadata that it gives are wrapped too. */
    @SuppressWarnings("unchecked")
    private static <T> T wrap(Class<T> type, Object target, Connection c, boolean stampStrings) {
        Map<String, Boolean> tables = new HashMap<>(); // a result's columns mostly share one table: asked once
        return (T) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
            if ((type == Connection.class || Statement.class.isAssignableFrom(type)) && args != null && args.length > 0
                    && args[0] instanceof String) {
                args[0] = ((String) args[0]).replaceAll("(?i)\\brownumber\\(\\)", "ROW_NUMBER()");
                if (stampStrings)
                    args[0] = ((String) args[0]).replaceAll("([<>=])\\s*'(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d)'", "$1 TIMESTAMP '$2'");
            }
            Object r;
            try {
                r = m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (type == ResultSetMetaData.class && m.getName().equals("getTableName")) {
                String schema = ((ResultSetMetaData) target).getSchemaName((Integer) args[0]), key = schema + "." + r;
                if (!tables.containsKey(key))
                    tables.put(key, isTable(c, schema, (String) r));
                return tables.get(key) ? r : "";
            }
            return r != null && WRAPPED.contains(m.getReturnType()) ? wrap(m.getReturnType(), r, c, stampStrings) : r;
        });
    }

    private static boolean isTable(Connection c, String schema, String name) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
            p.setString(1, schema);
            p.setString(2, name);
            try (ResultSet r = p.executeQuery()) {
                return r.next();
            }
        }
    }

    /** SQL Server's IDENT_CURRENT(table): the last identity value given in the table, null for a table without one. */
    public static Long identCurrent(Connection c, String table) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT IDENTITY_BASE - IDENTITY_INCREMENT FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE IS_IDENTITY = 'YES' AND UPPER(TABLE_NAME) = UPPER(?)")) {
            p.setString(1, table);
            try (ResultSet r = p.executeQuery()) {
                return r.next() ? r.getLong(1) : null;
            }
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
