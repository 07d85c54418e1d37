/*
 * Runs the listener servlet in an embedded Jetty server shared by every test. Requests go by GET
 * and by POST, and the raw XML replies are compared. The tests cover request 60 answered from the
 * database, the error for a missing request_id, the reply when the database refuses the login, and
 * whether the set of registered JDBC drivers survives repeated requests.
 */
package zaltelix;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.Collections;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class listenerTest {

    /**
     * xmldata is URL-encoded because it holds quotes, spaces and angle brackets.
     */
    private static final String REQUEST = "request_id=60&user=alice&password=secret&xmldata="
            + URLEncoder.encode("<order id=\"7\"/>", StandardCharsets.UTF_8);
    /**
     * The reply echoes the user and the received xmldata, with its angle brackets escaped as
     * entities.
     */
    private static final String REPLY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<response><user>alice</user><received>&lt;order id=\"7\"/&gt;</received></response>\n";

    private static Server server;
    private static String address;

    /** Starts the servlet in Jetty with the project's own web.xml, and at /refused with a wrong database password. */
    @BeforeClass
    public static void startJetty() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // A second mapping of the same servlet class, whose password init parameter is set to
        // "wrong" so that the database login fails there.
        ServletHolder refused = context.addServlet(listener.class, "/refused");
        refused.setInitParameter("password", "wrong");
        server.setHandler(context);
        server.start();
        // The address uses the port that the connector actually bound.
        address = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/listener";
    }

    @AfterClass
    public static void stopJetty() throws Exception {
        server.stop();
    }

    private static String get(String query) throws IOException {
        return read((HttpURLConnection) new URL(address + "?" + query).openConnection());
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // Replies are decoded as windows-1252 and CRLF is turned into LF, so the expected strings
        // can use plain newlines.
        return new String(connection.getInputStream().readAllBytes(), "windows-1252").replace("\r\n", "\n");
    }

    @Test
    public void request60ByGetReturnsTheProcedureReply() throws IOException {
        assertEquals(REPLY, get(REQUEST));
    }

    @Test
    public void request60ByPostReturnsTheProcedureReply() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Writing a body turns the request into a POST, and the same parameters in the body must
        // give the same reply as the GET.
        connection.setDoOutput(true);
        connection.getOutputStream().write(REQUEST.getBytes(StandardCharsets.UTF_8));
        assertEquals(REPLY, read(connection));
    }

    @Test
    public void missingRequestIdReturnsError3940() throws IOException {
        // Without request_id, the reply is an error element with code 3940 instead of a procedure
        // reply.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n<error>Invalid or missing request_id</error>\n"
                + "<error_code>3940</error_code>\n</response>\n", get("user=alice&password=secret&xmldata=x"));
    }

    @Test
    public void refusedDatabaseLoginAnswersNull() throws IOException {
        URL url = new URL(address.replace("/listener", "/refused") + "?" + REQUEST);
        // When the login is refused, the reply body is just the text null followed by a line end.
        assertEquals("null\n", read((HttpURLConnection) url.openConnection()));
    }

    @Test
    public void requestsLeaveTheRegisteredDriversAsTheyWere() throws IOException {
        int drivers = Collections.list(DriverManager.getDrivers()).size();
        get(REQUEST);
        get(REQUEST);
        // An equal count after two requests shows that each request leaves no extra registered
        // driver behind.
        assertEquals(drivers, Collections.list(DriverManager.getDrivers()).size());
    }
}
