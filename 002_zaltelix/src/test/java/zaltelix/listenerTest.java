package zaltelix;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class listenerTest {

    private static final String REQUEST = "request_id=60&user=alice&password=secret&xmldata="
            + URLEncoder.encode("<order id=\"7\"/>", StandardCharsets.UTF_8);
    private static final String REPLY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<response><user>alice</user><received>&lt;order id=\"7\"/&gt;</received></response>\n";

    private static Server server;
    private static String address;

    /** Starts the servlet in Jetty with the project's own web.xml. */
    @BeforeClass
    public static void startJetty() throws Exception {
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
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
        return new String(connection.getInputStream().readAllBytes(), "windows-1252").replace("\r\n", "\n");
    }

    @Test
    public void request60ByGetReturnsTheProcedureReply() throws IOException {
        assertEquals(REPLY, get(REQUEST));
    }

    @Test
    public void request60ByPostReturnsTheProcedureReply() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(REQUEST.getBytes(StandardCharsets.UTF_8));
        assertEquals(REPLY, read(connection));
    }

    @Test
    public void missingRequestIdReturnsError3940() throws IOException {
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n<error>Invalid or missing request_id</error>\n"
                + "<error_code>3940</error_code>\n</response>\n", get("user=alice&password=secret&xmldata=x"));
    }
}
