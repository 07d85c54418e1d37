/*
 * Forwards an HTTP request carrying a user, a password and an XML payload to an Oracle PL/SQL
 * procedure, and writes the CLOB text it returns back to the caller. doGet and doPost read the
 * same four parameters. They reply with a fixed XML error unless request_id is "60"; otherwise
 * they call getResponse. getResponse rereads configuration and, while holding the class lock, runs
 * callDatabase. callDatabase opens the static connection through getConnection, executes the
 * procedure, copies the result into g_clobString, and finally calls closeConnection. All
 * connection and result state is static, so the class lock keeps concurrent requests from sharing
 * one connection or result string.
 */
package zaltelix;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdbc.OracleDriver;
import oracle.sql.CLOB;

public class listener extends HttpServlet {
    static String g_db_username = null;
    static String g_db_password = null;
    static String g_db_conn     = null;
    /**
     * Must be non-null before myPrintln runs; getConf sets it and defaults it to "N".
     */
    static String g_debug       = null;    
    /**
     * Holds at most one connection, shared by every servlet instance; getConnection opens it and
     * closeConnection nulls it.
     */
    static Connection conn    = null;
    // The one driver instance that getConnection registers and closeConnection deregisters
    static final OracleDriver g_driver = new OracleDriver();
    
    /**
     * Output of the most recent database call, read back by getResponse under the class lock.
     */
    static CLOB       g_clob       = null;
    static String     g_clobString = null;

    private static final String CONTENT_TYPE = "text/html; charset=windows-1252";

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Runs after super.init so that getServletConfig returns the config passed in here.
    getConf();
  }

    public static void myPrintln(String p_text) {
      // Only the exact value "Y" enables output, so "y" or "yes" stay silent.
      if (g_debug.equals("Y")) {
        System.out.println("zaltelix: "+p_text+" "+System.currentTimeMillis());
      }
    }    
    
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Absent request parameters come back as null, and only request_id is replaced afterwards,
        // so a missing user, password or xmldata reaches the procedure as null.
        String p_request_id = "";
        String p_user = "";
        String p_password = "";
        String p_xmldata = "";
        
        try {
          p_request_id = request.getParameter("request_id");
          p_user = request.getParameter("user");
          p_password = request.getParameter("password");
          p_xmldata = request.getParameter("xmldata");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Defaulting to "0" routes a missing request_id into the error branch instead of calling
        // equals on null.
        if (p_request_id == null) {
          p_request_id = "0";
        }

        String dbResponse = null;
        
        // Only "60" reaches the database; for example "61" gets the error document with code 3940.
        if (p_request_id.equals("60")) {
            dbResponse = getResponse(p_request_id, p_user, p_password, p_xmldata);
        } else {
            myPrintln("No valid reponse string passed");
            dbResponse = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n<error>Invalid or missing request_id</error>\n<error_code>3940</error_code>\n</response>";
        }
        
        // Return response to calling program
        response.setContentType(CONTENT_TYPE);
        PrintWriter out = response.getWriter();
        // When the database call produced nothing, dbResponse is null and println writes the text
        // "null".
        out.println(dbResponse);
        out.close();
  }

  /**
   * Mirrors doGet exactly, so any change to dispatch must be made in both.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String p_request_id = "";
        String p_user = "";
        String p_password = "";
        String p_xmldata = "";

        try {
          p_request_id = request.getParameter("request_id");
          p_user = request.getParameter("user");
          p_password = request.getParameter("password");
          p_xmldata = request.getParameter("xmldata");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (p_request_id == null) {
          p_request_id = "0";
        }

        String dbResponse = null;
        
        if (p_request_id.equals("60")) {
            dbResponse = getResponse(p_request_id, p_user, p_password, p_xmldata);
        } else {
            myPrintln("No valid reponse string passed");
            dbResponse = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n<error>Invalid or missing request_id</error>\n<error_code>3940</error_code>\n</response>";
        }
        
        // Return response to calling program
        response.setContentType(CONTENT_TYPE);
        PrintWriter out = response.getWriter();
        out.println(dbResponse);
        out.close();
  }

    public void getConnection() throws SQLException {

        // Registers the driver on every call; closeConnection deregisters the same instance, which
        // keeps the pairing one-to-one.
        DriverManager.registerDriver(g_driver);

        try {
            conn = DriverManager.getConnection(g_db_conn, 
                                               g_db_username, g_db_password);
        } catch (SQLException sqlex) {
            myPrintln("SQLException while getting db connection: "+sqlex);
            if (conn != null) {
                conn.close();
            }
            // Rethrowing makes callDatabase return before any statement is prepared.
            throw sqlex;
        } catch (Exception ex) {
            myPrintln("Exception while getting db connection: "+ex);
            if (conn != null) {
                conn.close();
            }
        }


    }

    public static void closeConnection() {
        try {
            if (conn != null && !conn.isClosed())
                conn.close();

            //reset connection object
            conn = null;

            // Undoes the registration made in getConnection for this request.
            DriverManager.deregisterDriver(g_driver);

        } catch (SQLException sqlex) {
            myPrintln("SQLException while closing db connection: "+sqlex);
        } catch (Exception ex) {
            myPrintln("Exception while closing db connection: "+ex);
        }
    }


    /**
     * Each of the four init parameters falls back to a built-in default when absent; this runs at
     * init and again on every getResponse.
     */
    public void getConf() {

        // Read servlet init parameters, falling back to defaults
        g_db_username = getServletConfig().getInitParameter("username") == null ? "eft_nom" : getServletConfig().getInitParameter("username");
        g_db_password = getServletConfig().getInitParameter("password") == null ? "DB_PASSWORD_PLACEHOLDER" : getServletConfig().getInitParameter("password");
        g_db_conn =     getServletConfig().getInitParameter("connection") == null ? "jdbc:oracle:thin:@db.example:1521:dev10g" : getServletConfig().getInitParameter("connection");
        g_debug =       getServletConfig().getInitParameter("debug") == null ? "N" : getServletConfig().getInitParameter("debug");
        
        
        // The password is masked here; the other values are printed as read.
        myPrintln("Parameters: "+g_db_username+" ****** "+g_db_conn+" "+g_debug);

    }

  public void callDatabase (String p_username, String p_password, String p_xmldata) {

    try {
        getConnection();
        myPrintln("connection opened");
    } catch (Exception ex) {
        ex.printStackTrace();
        return;
    }

    try {
            myPrintln("Begin call statement");

            // Keeps the procedure's work in one transaction; under JDBC, switching auto-commit
            // back on later commits it.
            conn.setAutoCommit(false);

            CallableStatement cs = null;

            myPrintln("Build statement");
            // An anonymous block with four positional binds: the user, the password, the XML input
            // and a CLOB output.
            cs = conn.prepareCall("begin efno_java_xml_interface.process_60_xml_message(?,?,?,?); end;");
            myPrintln("Statement built");


            myPrintln("Bind Parameters");
            cs.setObject(1, p_username);     //Userid

            cs.setObject(2, p_password);     //Password

            cs.setObject(3, p_xmldata);   //XMLDATA

            cs.registerOutParameter(4, Types.CLOB);  //XMLRETURN
            
            
            myPrintln("Pre execute");
            cs.execute();
            myPrintln("Post execute");
            g_clob = (CLOB) cs.getClob(4);
            myPrintln("Clob Returned");
                    
            // getSubString is 1-based, so a 500-character CLOB is copied as characters 1 through
            // 500.
            g_clobString = g_clob.getSubString(1, (int)g_clob.length());
            myPrintln("Clob converted - length = "+g_clob.length());
                     
            // Releases the locator; the copied string in g_clobString stays valid.
            g_clob.free();            
            myPrintln("Clob Free");

            // make data persistent
            conn.setAutoCommit(true);

        } catch (SQLException sqlex) {
            myPrintln("SQLException in callDatabase method  of given status : "
                 + sqlex.getMessage());
        } finally {
            // Runs on both success and SQLException, so each call opens and closes its own
            // connection.
            closeConnection();
        }
  }

  public String getResponse(String request, String username, String password, String xmldata) {

    // Load configuration parameters during runtime (only when passing config parameters to servlet in web.xml)
    getConf();

    myPrintln("Passed request: "+request);
    myPrintln("Passed username: "+username);
    // The password is masked, but xmldata is logged in full when debug is on.
    myPrintln("Passed password: ******");
    myPrintln("Passed xmldata: "+xmldata);

    String result;
    // Locks the class object rather than this instance because the connection and result fields
    // are static.
    synchronized (listener.class) {
      // Cleared first so that a failed call returns null instead of the previous request's result.
      g_clobString = null;
      callDatabase(username, password, xmldata);
      result = g_clobString;
    }

    return result;    
  }
  
}
