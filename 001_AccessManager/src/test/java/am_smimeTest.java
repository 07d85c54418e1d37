/*
 * Tests am_smime end to end. Once per class, keytool creates a fresh PKCS12 keystore and the
 * configuration and messaging_log rows are written to PostgreSQL. Each test starts its own SMTP
 * server and runs am_smime in a separate JVM. It then checks that a multipart/signed mail arrived
 * with the right sender, recipient and subject, verifies the signature against the keystore's
 * certificate, and inspects the signed content.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class am_smimeTest {

    private static final String URL = "jdbc:oracle:thin:@db.example:1521:dev10g";
    private static Path keystore;
    private GreenMail smtp;

    @BeforeClass
    public static void keystoreAndRows() throws Exception {
        // The BC provider must be registered before send asks for a "BC" keystore and verifies
        // with "BC".
        Security.addProvider(new BouncyCastleProvider());
        keystore = Files.createTempDirectory("am_smime").resolve("signing.p12");
        // The -J option passes keystore.pkcs12.legacy to keytool's own JVM, so the file is written
        // with the older PKCS12 algorithms; the store and key passwords match G_SMIME_PASSWORD
        // below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-J-Dkeystore.pkcs12.legacy", "-genkeypair", "-storetype", "pkcs12", "-keystore", keystore.toString(),
                "-storepass", "secret", "-keypass", "secret", "-alias", "signer", "-dname", "CN=Sender",
                "-keyalg", "RSA").inheritIO().start();
        // A failing keytool stops the class here, before any row is written.
        assertEquals(0, keytool.waitFor());

        // The rows go straight to PostgreSQL; dev10g, the last part of URL, names this same
        // database.
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/dev10g", "db_user", "changeme")) {
            // Rows left by an earlier run are removed first, because the plain INSERTs below would
            // otherwise collide on mslo_id.
            db.createStatement().execute("DELETE FROM messaging_log WHERE mslo_id IN (9001, 9002)");
            // The upsert on item_name replaces an older value, so each run points G_SMIME_KEYSTORE
            // at the temporary keystore it just created.
            PreparedStatement config = db.prepareStatement("INSERT INTO system_configuration VALUES (?, ?) "
                    + "ON CONFLICT (item_name) DO UPDATE SET item_value = EXCLUDED.item_value");
            String[][] items = {{"G_SMIME_KEYSTORE", keystore.toString()}, {"G_SMIME_PASSWORD", "secret"},
                    {"SYSTEM_SMTP_SERVER", "localhost"}};
            for (String[] item : items) {
                config.setString(1, item[0]);
                config.setString(2, item[1]);
                config.execute();
            }
            // Row 9001 carries an attachment name, a MIME type and a four-byte large object, whose
            // bytes the first test compares.
            db.createStatement().execute("INSERT INTO messaging_log VALUES (9001, 'sender@mail.example', "
                    + "'someone@mail.example', 'Report', 'See the attachment', 'report.xls', "
                    + "'application/vnd.ms-excel', lo_from_bytea(0, '\\xd0cf11e0'))");
            // Row 9002 has NULL attachment columns, so its mail should carry the body alone.
            db.createStatement().execute("INSERT INTO messaging_log VALUES (9002, 'sender@mail.example', "
                    + "'someone@mail.example', 'Plain', 'No attachment here', NULL, NULL, NULL)");
        }
    }

    @Before
    public void startSmtp() {
        // Port 25 with localhost as SYSTEM_SMTP_SERVER receives what am_smime sends; a new server
        // for each test means getReceivedMessages holds only that test's mail.
        smtp = new GreenMail(new ServerSetup(25, null, ServerSetup.PROTOCOL_SMTP));
        smtp.start();
    }

    @After
    public void stopSmtp() {
        smtp.stop();
    }

    /** Starts am_smime with the arguments in a JVM of its own, as the README does, and returns its output. */
    private static String run(int status, String... args) throws Exception {
        // The child runs with this JVM's java binary and class path, so am_smime and its libraries
        // are found, and its exit status can be checked.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "am_smime"));
        command.addAll(List.of(args));
        // Standard error is merged into the output, so the failure test can search the error text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // All output is read before waitFor, so the child can't block on a full pipe; the output
        // is the assertion message, so a wrong status shows what was printed.
        assertEquals(output, status, process.waitFor());
        return output;
    }

    /** Sends the row that the arguments name and returns the signed content of the mail that arrived. */
    private Object send(String subject, String... args) throws Exception {
        run(0, args);
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("sender@mail.example", received[0].getFrom()[0].toString());
        assertEquals("someone@mail.example", received[0].getAllRecipients()[0].toString());
        assertEquals(subject, received[0].getSubject());
        assertTrue(received[0].getContentType().startsWith("multipart/signed"));

        // SMIMESigned splits the multipart/signed body into the signed part and its signatures;
        // the first signer is checked against the certificate stored under alias signer.
        SMIMESigned signed = new SMIMESigned((MimeMultipart) received[0].getContent());
        KeyStore ks = KeyStore.getInstance("pkcs12", "BC");
        ks.load(new FileInputStream(keystore.toFile()), "secret".toCharArray());
        SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify((X509Certificate) ks.getCertificate("signer"), "BC"));
        // The signed part's content is a String when only a body was sent and a MimeMultipart when
        // an attachment came with it, so the callers cast accordingly.
        return signed.getContent().getContent();
    }

    @Test
    public void sendsSignedMailWithBodyAndAttachment() throws Exception {
        // The arguments are the message id, database user, password and URL.
        MimeMultipart parts = (MimeMultipart) send("Report", "9001", "db_user", "changeme", URL);
        assertEquals(2, parts.getCount());
        assertEquals("See the attachment", parts.getBodyPart(0).getContent());
        MimeBodyPart attachment = (MimeBodyPart) parts.getBodyPart(1);
        assertEquals("report.xls", attachment.getFileName());
        assertTrue(attachment.isMimeType("application/vnd.ms-excel"));
        // The attachment carries exactly the four bytes stored in row 9001.
        assertArrayEquals(new byte[] {(byte) 0xd0, (byte) 0xcf, 0x11, (byte) 0xe0}, attachment.getInputStream().readAllBytes());
    }

    @Test
    public void sendsBodyAloneWhenThereIsNoAttachment() throws Exception {
        assertEquals("No attachment here", send("Plain", "9002", "db_user", "changeme", URL));
    }

    @Test
    public void messageIdAloneSendsThroughTheBuiltInAccount() throws Exception {
        // With the id as the only argument, the same mail still arrives from the database that the
        // other tests use.
        assertEquals("No attachment here", send("Plain", "9002"));
    }

    @Test
    public void unknownMessageFailsOnTheBuiltInKeystore() throws Exception {
        // For an id with no row the program exits with status 1, reporting a keystore file that
        // can't be found, and no mail reaches the server.
        String output = run(1, "9999", "db_user", "changeme", URL);
        assertTrue(output.contains("Error: Problem loading keystore"));
        assertTrue(output.contains("java.io.FileNotFoundException"));
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
