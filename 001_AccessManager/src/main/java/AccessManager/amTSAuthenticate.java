package AccessManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;

/**
 * Signs a user in to the Access Manager database. Construction is the whole program: it asks for a
 * user name and a password on standard input, opens a connection with them, prints whether access
 * is granted or refused with the database's reason, and closes the connection.
 */
public class amTSAuthenticate {

    private static final String CONNECTION = "jdbc:oracle:thin:@db.example:1521:dev10g";

    public amTSAuthenticate() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            System.out.print("User name: ");
            String username = in.readLine();
            // An empty user name is refused before any connection is tried.
            if (username == null || username.isEmpty()) {
                System.out.println("Access refused: no user name given");
                return;
            }
            System.out.print("Password: ");
            String password = in.readLine();

            DriverManager.registerDriver(new OracleDriver());
            Connection conn = DriverManager.getConnection(CONNECTION, username, password == null ? "" : password);
            System.out.println("Access granted to " + username);
            conn.close();
        } catch (SQLException ex) {
            System.out.println("Access refused: " + ex.getMessage());
        } catch (IOException ex) {
            System.out.println("Access refused: " + ex.getMessage());
        }
    }
}
