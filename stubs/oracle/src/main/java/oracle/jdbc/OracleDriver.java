/* Part of the Oracle stand-in: the driver under its other name, as Oracle's own jar has it. */
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver {
}
