/* Part of the Oracle stand-in: a CLOB holding the text of an OUT parameter. */
package oracle.sql;

import java.sql.SQLException;

import javax.sql.rowset.serial.SerialClob;

public class CLOB extends SerialClob {

    public CLOB(String text) throws SQLException {
        super(text.toCharArray());
    }
}
