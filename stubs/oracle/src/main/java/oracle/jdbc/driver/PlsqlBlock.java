/*
 * Part of the Oracle stand-in: runs an anonymous PL/SQL block given to prepareCall on PostgreSQL.
 * "BEGIN <dml> RETURNING col INTO ?; END;" runs as "<dml> RETURNING col"; "BEGIN proc(?,...); END;"
 * runs as "CALL proc(?,...)", with the OUT parameters passed as NULL to the procedure's INOUT ones.
 * The returned row gives the OUT parameters in order. Only the members the project calls are here.
 */
package oracle.jdbc.driver;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.CLOB;

class PlsqlBlock {

    private final Connection pg;
    private final String sql;
    private final Map<Integer, Object> in = new HashMap<>();
    private final TreeMap<Integer, Object> out = new TreeMap<>();

    PlsqlBlock(Connection pg, String block) {
        this.pg = pg;
        String body = block.replaceAll("(?is)^\\s*begin\\s+(.*?)\\s*;\\s*end\\s*;\\s*$", "$1");
        String dml = body.replaceAll("(?is)(\\s+RETURNING\\s+.+?)\\s+INTO\\s+[?,\\s]+$", "$1");
        this.sql = OracleDriver.translate(dml.equals(body) ? "CALL " + body : dml);
    }

    OracleCallableStatement statement() {
        return (OracleCallableStatement) Proxy.newProxyInstance(PlsqlBlock.class.getClassLoader(),
                new Class<?>[] {OracleCallableStatement.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "setString":
                case "setObject":
                    in.put((Integer) args[0], args[1]);
                    return null;
                case "registerOutParameter":
                    out.put((Integer) args[0], null);
                    return null;
                case "execute":
                    return execute();
                case "getLong":
                    Object n = out.get(args[0]);
                    return n == null ? 0L : ((Number) n).longValue();
                case "getClob":
                    Object s = out.get(args[0]);
                    return s == null ? null : new CLOB(s.toString());
                case "close":
                    return null;
                default:
                    throw new SQLFeatureNotSupportedException(method.getName());
            }
        });
    }

    private boolean execute() throws SQLException {
        try (PreparedStatement ps = pg.prepareStatement(sql)) {
            int marks = sql.length() - sql.replace("?", "").length();
            for (int i = 1; i <= marks; i++) {
                if (out.containsKey(i)) {
                    ps.setNull(i, Types.VARCHAR);
                } else {
                    ps.setObject(i, in.get(i));
                }
            }
            ps.execute();
            ResultSet rs = ps.getResultSet();
            if (rs != null && rs.next()) {
                int column = 1;
                for (Integer index : out.keySet()) {
                    out.put(index, rs.getObject(column++));
                }
            }
            return rs != null;
        }
    }
}
