/*
 * Checks the sign-in console program by feeding Main a scripted standard input and comparing its
 * printed output for three cases: a granted login, a refusal that carries the database's own
 * message, and an empty user name.
 */
package AccessManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

    /** Starts AccessManager.Main with the given standard input and returns what it printed. */
    static String run(String input) {
        // Both streams are saved so that the finally block can restore them even when main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void signIn() {
        assertTrue(run("appuser\nPASSWORD\n").endsWith("Access granted to appuser" + System.lineSeparator()));
        assertTrue(run("appuser\nwrong\n").contains("Access refused: FATAL: password authentication failed"));
        // The prompt is printed without a line end, so the refusal follows it on the same line,
        // and no password prompt appears.
        assertEquals("User name: Access refused: no user name given" + System.lineSeparator(), run("\n"));
    }
}
