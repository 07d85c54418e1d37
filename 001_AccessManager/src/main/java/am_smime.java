/*
 * Sends one S/MIME-signed email. main may replace the message id and database settings, then
 * sendmsg opens an Oracle connection through getConnection. When an id is given, sendmsg reads the
 * addresses, text, attachment, keystore settings and SMTP host from messaging_log; otherwise the
 * built-in values are used. It then signs the message with SHA1 using the private key from a
 * PKCS12 keystore and sends it through JavaMail. The static conn is shared: getConnection reuses
 * it while non-null, and sendmsg closes and nulls it only after Transport.send returns.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import oracle.jdbc.driver.OracleDriver;
import oracle.sql.BLOB;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

public class am_smime {

	static int serialNo = 1;
	private static Authenticator authenticator = null;
	/**
	 * Shared by getConnection and sendmsg; null means the next getConnection call opens a new
	 * connection.
	 */
	private static Connection conn = null;
	/**
	 * Database credentials and thin JDBC URL, used only when getConnection's in-database
	 * connection attempt yields nothing.
	 */
	private static String username = "db_user";
	private static String password = "changeme";
	private static String connection = "jdbc:oracle:thin:@dbhost.example:1521:dev10g";
	/**
	 * Key of the messaging_log row to send; when null, sendmsg skips the database lookup.
	 */
	private static String mslo_id = null;

	static {
		// Registers Bouncy Castle at provider position 2 when the class loads, so the "BC" lookups
		// in sendmsg can find it.
		Security.insertProviderAt(new BouncyCastleProvider(), 2);
	}

	public am_smime() {
	}

	public static void main(String[] args)
			throws Exception {

		new am_smime();
		// The arguments are read in turn: message id, database user, database password and JDBC
		// URL; the built-in values stay for any not given. With no arguments, mslo_id stays null
		// and the built-in values below are sent.
		if (args.length >= 1) {
			mslo_id = args[0];
			username = args.length >= 2 ? args[1] : username;
			password = args.length >= 3 ? args[2] : password;
			connection = args.length >= 4 ? args[3] : connection;
		}
		sendmsg(mslo_id);
	}

	/**
	 * Formats the current time to millisecond precision; used only to timestamp the progress
	 * lines.
	 */
	public static String Sysdate() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date sysdate = new Date();
		return dateFormat.format(sysdate);
	}

	/**
	 * The order is fixed: connect, read row and attachment, register handlers, load key, sign,
	 * send, and close the connection last. Any exception thrown before the end leaves conn open.
	 */
	public static void sendmsg(String mslo_id) throws Exception {

		try {
			conn = getConnection();
			System.out.println("am_smime: connection opened: " + Sysdate());
		} catch (SQLException ex) {
			ex.printStackTrace();
			throw ex;
		}  // get connection

		String mailFrom = "\"Sample Sender\"<sender@mail.example>";
		String mailTo = "\"Sample Sender\"<sender@mail.example>";
		String mailSubject = "Mail Subject";
		String mailBody = "Mail Body";
		String fileName = "attachment.txt";
		String fileMimeType = "application/vnd.ms-excel";
		String keystoreFile = "c:\\signing.pfx";
		// The keystore password, which also unlocks the private key.
		String keystorePassword = "password";
		String smtpServerHost = "mailhost.example";

		// Starts as an empty temporary BLOB, so without a lookup the message still gets an
		// attachment part, empty and named by fileName.
		BLOB pBlob = BLOB.createTemporary(conn, false, 1);

		// Values from the row replace the built-in defaults; if no row matches, every default
		// stays.
		if (mslo_id != null) {
			// get details
			PreparedStatement stmt = conn.prepareStatement("SELECT mslo_id " +
					"      ,from_name " +
					"      ,to_names " +
					"      ,subject " +
					"      ,message " +
					"      ,filename " +
					"      ,file_mime_type " +
					"      ,cout_system_configuration.get_configuration_item('G_SMIME_KEYSTORE') keystore " +
					"      ,cout_system_configuration.get_configuration_item('G_SMIME_PASSWORD') password " +
					"      ,cout_system_configuration.get_configuration_item('SYSTEM_SMTP_SERVER') mailserver " +
					"FROM   messaging_log " +
					"WHERE  mslo_id = ?");
			stmt.setString(1, mslo_id);
			System.out.println("am_smime: retrieving message: " + Sysdate());
			ResultSet rset = stmt.executeQuery();
			// Each matching row overwrites the variables, so with duplicate ids the last row read
			// wins.
			while (rset.next()) {
				mailFrom = rset.getString("from_name");
				mailTo = rset.getString("to_names");
				mailSubject = rset.getString("subject");
				mailBody = rset.getString("message");
				fileName = rset.getString("filename");
				fileMimeType = rset.getString("file_mime_type");
				keystoreFile = rset.getString("keystore");
				keystorePassword = rset.getString("password");
				smtpServerHost = rset.getString("mailserver");

				// FOR UPDATE locks the row; because getConnection turns auto-commit off, the lock
				// lasts as long as the open transaction.
				PreparedStatement stmtb = conn.prepareStatement("SELECT filecontents " +
						"FROM   messaging_log " +
						"WHERE   mslo_id = ?" +
						"  FOR UPDATE ");
				stmtb.setString(1, mslo_id);
				System.out.println("am_smime: retrieving attachment: " + Sysdate());
				ResultSet blobdetails = stmtb.executeQuery();

				// If the filecontents column is null, getBlob returns null and the message below
				// is sent as plain text without an attachment.
				if (blobdetails.next()) {
					pBlob = (BLOB) blobdetails.getBlob(1);
					stmtb.close();
				}
			}
			rset.close();
			stmt.close();
		}


		//
		// setup the capabilities of our application
		//
		System.out.println("am_smime: setup security: " + Sysdate());
		// Adds content handlers for the PKCS7 and multipart/signed types, so JavaMail can write
		// out the signed multipart produced by the generator.
		MailcapCommandMap mailcap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		mailcap.addMailcap("application/pkcs7-signature;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.pkcs7_signature");
		mailcap.addMailcap("application/pkcs7-mime;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.pkcs7_mime");
		mailcap.addMailcap("application/x-pkcs7-signature;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.x_pkcs7_signature");
		mailcap.addMailcap("application/x-pkcs7-mime;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.x_pkcs7_mime");
		mailcap.addMailcap("multipart/signed;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.multipart_signed");

		CommandMap.setDefaultCommandMap(mailcap);

		// The SMTP user and password are empty strings.
		String smtpUser = "";
		String smtpPassword = "";
		String defaultCharset = "iso-8859-2";

		// The provider was already installed by the static block, so this call has no effect;
		// addProvider returns -1 for an installed provider.
		Security.addProvider(new BouncyCastleProvider());

		//
		// open the Keystore and get the signing certificate
		//
		KeyStore ks = KeyStore.getInstance("pkcs12", "BC");
		System.out.println("am_smime: load keystore and apply password: " + Sysdate());
		try {
			ks.load(new FileInputStream(keystoreFile), keystorePassword.toCharArray());
		} catch (Exception ex) {
			System.out.println("Error: Problem loading keystore");
			throw ex;
		}

		System.out.println("am_smime: loaded, extract certificates: " + Sysdate());
		//
		// extract the private key and certificate chain
		//
		Enumeration e = ks.aliases();
		String keyAlias = null;
		String alias = null;

		// Scans every alias and keeps the last one that holds a key; with several key entries,
		// enumeration order decides which key signs.
		while (e.hasMoreElements()) {
			alias = (String) e.nextElement();
			if (ks.isKeyEntry(alias)) {
				keyAlias = alias;
			}
		}
		if (keyAlias == null) {
			System.err.println("can't find a private key!");
			// Exits the JVM with status 0, so callers cannot tell this case from success by the
			// exit code.
			System.exit(0);
		}

		// The keystore password also serves as the key password, so both must match.
		PrivateKey smimeSigningKey = (PrivateKey) ks.getKey(keyAlias, keystorePassword.toCharArray());

		Certificate[] smimeCertChain = ks.getCertificateChain(keyAlias);

		//
		// create some smime capabilities in case someone wants to respond
		//
		ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
		SMIMECapabilityVector caps = new SMIMECapabilityVector();

		// Advertises triple-DES, 128-bit RC2 and DES as algorithms the sender accepts for
		// encrypted replies; the list goes into the signed attributes.
		caps.addCapability(SMIMECapability.dES_EDE3_CBC);
		caps.addCapability(SMIMECapability.rC2_CBC, 128);
		caps.addCapability(SMIMECapability.dES_CBC);

		signedAttrs.add(new SMIMECapabilitiesAttribute(caps));

		//
		// create the generator for creating an smime/signed message
		//
		System.out.println("am_smime: init SMIME generator: " + Sysdate());
		SMIMESignedGenerator gen = new SMIMESignedGenerator();

		//
		// add a signer to the generator - this specifies we are using SHA1 and
		// adding the smime attributes above to the signed attributes that
		// will be generated as part of the signature.
		//
		gen.addSigner(smimeSigningKey, (X509Certificate) smimeCertChain[0], SMIMESignedGenerator.DIGEST_SHA1, new AttributeTable(signedAttrs), null);

		//
		// add our pool of certs and cerls (if any) to go with the signature
		//
		ArrayList certList = new ArrayList();

		// The whole chain goes with the signature so that recipients can build the path to the
		// issuer.
		for (int i = 0; i != smimeCertChain.length; i++) {
			certList.add(smimeCertChain[i]);
		}

		CertStore certsAndcrls = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");

		gen.addCertificatesAndCRLs(certsAndcrls);

		//
		// create the base for our message
		//

		System.out.println("am_smime: build message: " + Sysdate());

		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setText(mailBody, defaultCharset);

		MimeBodyPart attachmentPart = new MimeBodyPart();
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart msg = new MimeBodyPart();
		// With an attachment, the text part comes first and the file second in a multipart/mixed
		// body; otherwise the body is plain text alone.
		if (pBlob != null) {
			InputStream inputstream = pBlob.getBinaryStream();
			// ByteArrayDataSource reads the whole BLOB stream into memory at this point.
			DataHandler dh = new DataHandler(new ByteArrayDataSource(inputstream, fileMimeType));
			attachmentPart.setDataHandler(dh);
			attachmentPart.setFileName(fileName);

			mp.addBodyPart(textPart);
			mp.addBodyPart(attachmentPart);

			msg.setContent(mp);
		} else {
			msg.setText(mailBody, defaultCharset);
		}

		//
		// extract the multipart object from the SMIMESigned object.
		//
		MimeMultipart mm = gen.generate(msg, "BC");

		//
		// Get a Session object with the default properties.
		//
		authenticator = new DefaultAuthenticator(smtpUser, smtpPassword);
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpServerHost);
		props.put("mail.smtp.user", smtpUser);
		// getDefaultInstance returns a session shared across the JVM; the properties apply only
		// when it is first created.
		Session session = Session.getDefaultInstance(props, authenticator);
		Address fromUser = new InternetAddress(mailFrom);
		Address toUser = new InternetAddress(mailTo);
		MimeMessage body = new MimeMessage(session);
		body.setFrom(fromUser);
		body.setRecipient(Message.RecipientType.TO, toUser);
		body.setSubject(mailSubject, defaultCharset);

		//
		// create a new MimeMessage object using the session created above
		// and load it with the generated multipart containing the message.
		//

		body.setContent(mm, mm.getContentType());

		// Updates the message headers, such as Message-ID and MIME headers, before sending.
		body.saveChanges();
		System.out.println("am_smime: send message: " + Sysdate());
		Transport.send(body);

		// Runs only after a successful send; nulling conn makes the next getConnection call open a
		// fresh connection.
		if (conn != null && !conn.isClosed()) {
			conn.close();
			conn = null;
			System.out.println("am_smime: connection closed: " + Sysdate());
		}


	}


	///////////////////////////
	// Get a connection
	///////////////////////////  
	public static Connection getConnection() throws SQLException {
		// Reuses an existing connection as it is. Otherwise it first tries the server-side default
		// connection, which exists only when running inside the database; any failure there is
		// ignored.
		if (conn == null) {
			// Load Oracle driver
			DriverManager.registerDriver(new OracleDriver());

			try {
				// First try - inside database
				conn = DriverManager.getConnection("jdbc:default:connection:");
			}

			catch (Exception e) {

			}

		}
		// Reached with conn still null when the default connection failed; this attempt's
		// SQLException passes to the caller.
		if (conn == null) {  // Did first try fail?

			// Second try - outside database
			conn = DriverManager.getConnection
					(connection, username, password);

		}
		// Auto-commit is off, and the code here never commits; the FOR UPDATE lock in sendmsg
		// depends on this.
		conn.setAutoCommit(false);
		return conn;
	} // getConnection


	/**
	 * Returns the same fixed credentials every time JavaMail asks for them.
	 */
	private static class DefaultAuthenticator extends javax.mail.Authenticator {

		private PasswordAuthentication auth;

		private void init() {
			auth = null;
		}

		public DefaultAuthenticator(String username, String password) {
			init();
			auth = new PasswordAuthentication(username, password);
		}

		public PasswordAuthentication getPasswordAuthentication() {
			return auth;
		}
	}


}
