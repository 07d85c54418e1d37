/* Part of the Oracle stand-in: the type code that the project registers an OUT parameter with. */
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes {
    public static final int NUMBER = Types.NUMERIC;
}
