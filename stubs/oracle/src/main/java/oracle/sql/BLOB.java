/*
 * Part of the Oracle stand-in: a BLOB read from PostgreSQL (a large object). getBinaryStream reads
 * the bytes as they stood when the row was read; getBinaryOutputStream writes into the stored
 * large object itself.
 */
package oracle.sql;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

public class BLOB extends SerialBlob {

    public BLOB(Blob stored) throws SQLException {
        super(stored);
    }

    private BLOB() throws SQLException {
        super(new byte[0]);
    }

    /** An empty BLOB that is stored nowhere. */
    public static BLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new BLOB();
    }

    public OutputStream getBinaryOutputStream() throws SQLException {
        return setBinaryStream(1);
    }
}
