/*
 * Stand-in for the Oracle thin JDBC driver and the Oracle database behind it, which can't be had
 * here. It takes jdbc:oracle:thin:@HOST:PORT:SID and hands the work on to the PostgreSQL database
 * named SID on the server that the system property oracle.stub.server names (default
 * localhost:5432); HOST and PORT of the URL are never contacted. User and password pass through,
 * so PostgreSQL checks them. Only what the project's code calls is here.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.sql.BLOB;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:@";

    public Connection connect(String url, Properties info) throws SQLException {
        // Anything else, such as jdbc:default:connection:, is not answered: outside the database
        // there is no default connection.
        if (!acceptsURL(url)) {
            return null;
        }
        String sid = url.substring(url.lastIndexOf(':') + 1);
        Properties props = new Properties();
        props.putAll(info);
        // Strings go to the server untyped, so one can be bound where the column is a number.
        props.setProperty("stringtype", "unspecified");
        String server = System.getProperty("oracle.stub.server", "localhost:5432");
        Connection pg = new org.postgresql.Driver().connect("jdbc:postgresql://" + server + "/" + sid, props);
        return (Connection) wrap(pg, Connection.class);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /** Rewrites the Oracle forms that the project's SQL uses into PostgreSQL's. */
    static String translate(String sql) {
        return sql.replaceAll("(?i)(\\w+)\\.NEXTVAL", "nextval('$1')")
                .replaceAll("(?i)\\s+FROM\\s+dual\\b", " ")
                .replaceAll("(?i)EMPTY_BLOB\\(\\)", "lo_create(0)")
                .replaceAll("(?i)(INSERT\\s+INTO\\s+\\w+)\\s+(?!VALUES\\b)(\\w+)\\s*\\(", "$1 AS $2 (");
    }

    /**
     * Wraps a PostgreSQL connection, statement or result set: SQL is translated on its way in,
     * BLOBs come out as oracle.sql.BLOB, prepareCall runs PL/SQL blocks, and close commits what
     * is open, as Oracle's driver does.
     */
    private static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("prepareCall")) {
                return new PlsqlBlock((Connection) target, (String) args[0]).statement();
            }
            if (name.equals("close") && target instanceof Connection c && !c.isClosed() && !c.getAutoCommit()) {
                c.commit();
            }
            if (args != null && args[0] instanceof String sql && (name.startsWith("prepare") || name.startsWith("execute"))) {
                args[0] = translate(sql);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof Blob blob) {
                return new BLOB(blob);
            }
            if (result instanceof Statement || result instanceof ResultSet) {
                return wrap(result, method.getReturnType());
            }
            return result;
        });
    }
}
