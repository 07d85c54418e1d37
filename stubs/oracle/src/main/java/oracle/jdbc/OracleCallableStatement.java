/* Part of the Oracle stand-in: what prepareCall returns (see oracle.jdbc.driver.PlsqlBlock). */
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement {
}
