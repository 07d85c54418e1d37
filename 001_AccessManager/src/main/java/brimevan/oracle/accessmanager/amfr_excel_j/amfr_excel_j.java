package brimevan.oracle.accessmanager.amfr_excel_j;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.jdbc.driver.OracleDriver;
import oracle.sql.BLOB;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

public class amfr_excel_j {
  
   public static void main(String[] args) throws SQLException{
       // Runs one export of spreadsheet "1" into a sheet named "Sheet 1".
       new amfr_excel_j();
       amfr_excel_j.writeWorkBook("1", "Sheet 1");
    }
    
    private static Connection conn = null; 
  
    public static Connection getConnection() throws  SQLException{
	   // The connection is shared through a static field and reused until a caller closes it and
	   // sets the field to null.
	   if (conn == null) {
		   DriverManager.registerDriver(new OracleDriver());
		   try{
        	   // The server-side default connection only exists when running inside the database's
        	   // Java VM; outside it this fails and the thin driver connection below is used
        	   // instead.
        	   conn = DriverManager.getConnection("jdbc:default:connection:");
		   }catch(Exception e){
	    	}
		   if (conn == null) {
			   conn = DriverManager.getConnection("jdbc:oracle:thin:@db.example:1521:dev10g","appuser","PASSWORD");
				   }
	   }
	   // Auto-commit is switched off on every call, including when an existing connection is
	   // reused.
	   conn.setAutoCommit(false);
	 return conn;
   }
    
   /**
    * Maps a POI colour name to its palette index; any unrecognised name gives WHITE. The argument
    * must not be null.
    */
   public static short getcolorindex(String colour){
      
      short coloridx;
      if(colour.equals("AQUA")){
         coloridx = HSSFColor.AQUA.index;
      }else if(colour.equals("BLACK")){
         coloridx = HSSFColor.BLACK.index;
      }else if(colour.equals("BLUE")){
         coloridx = HSSFColor.BLUE.index;
      }else if(colour.equals("BLUE_GREY")){
         coloridx = HSSFColor.BLUE_GREY.index;
      }else if(colour.equals("BRIGHT_GREEN")){
         coloridx = HSSFColor.BRIGHT_GREEN.index;
      }else if(colour.equals("BROWN")){
         coloridx = HSSFColor.BROWN.index;
      }else if(colour.equals("CORAL")){
         coloridx = HSSFColor.CORAL.index;
      }else if(colour.equals("CORNFLOWER_BLUE")){
         coloridx = HSSFColor.CORNFLOWER_BLUE.index;
      }else if(colour.equals("DARK_BLUE")){
         coloridx = HSSFColor.DARK_BLUE.index;
      }else if(colour.equals("DARK_GREEN")){
         coloridx = HSSFColor.DARK_GREEN.index;
      }else if(colour.equals("DARK_RED")){
         coloridx = HSSFColor.DARK_RED.index;
      }else if(colour.equals("DARK_TEAL")){
         coloridx = HSSFColor.DARK_TEAL.index;
      }else if(colour.equals("DARK_YELLOW")){
         coloridx = HSSFColor.DARK_YELLOW.index;
      }else if(colour.equals("GOLD")){
         coloridx = HSSFColor.GOLD.index;
      }else if(colour.equals("GREEN")){
         coloridx = HSSFColor.GREEN.index;
      }else if(colour.equals("GREY_25_PERCENT")){
         coloridx = HSSFColor.GREY_25_PERCENT.index;
      }else if(colour.equals("GREY_40_PERCENT")){
         coloridx = HSSFColor.GREY_40_PERCENT.index;
      }else if(colour.equals("GREY_50_PERCENT")){
         coloridx = HSSFColor.GREY_50_PERCENT.index;
      }else if(colour.equals("GREY_80_PERCENT")){
         coloridx = HSSFColor.GREY_80_PERCENT.index;
      }else if(colour.equals("INDIGO")){
         coloridx = HSSFColor.INDIGO.index;
      }else if(colour.equals("LAVENDER")){
         coloridx = HSSFColor.LAVENDER.index;
      }else if(colour.equals("LEMON_CHIFFON")){
         coloridx = HSSFColor.LEMON_CHIFFON.index;
      }else if(colour.equals("LIGHT_BLUE")){
         coloridx = HSSFColor.LIGHT_BLUE.index;
      }else if(colour.equals("LIGHT_CORNFLOWER_BLUE")){
         coloridx = HSSFColor.LIGHT_CORNFLOWER_BLUE.index;
      }else if(colour.equals("LIGHT_GREEN")){
         coloridx = HSSFColor.LIGHT_GREEN.index;
      }else if(colour.equals("LIGHT_ORANGE")){
         coloridx = HSSFColor.LIGHT_ORANGE.index;
      }else if(colour.equals("LIGHT_TURQUOISE")){
         coloridx = HSSFColor.LIGHT_TURQUOISE.index;
      }else if(colour.equals("LIGHT_YELLOW")){
         coloridx = HSSFColor.LIGHT_YELLOW.index;
      }else if(colour.equals("LIME")){
         coloridx = HSSFColor.LIME.index;
      }else if(colour.equals("MAROON")){
         coloridx = HSSFColor.MAROON.index;
      }else if(colour.equals("OLIVE_GREEN")){
         coloridx = HSSFColor.OLIVE_GREEN.index;
      }else if(colour.equals("ORANGE")){
         coloridx = HSSFColor.ORANGE.index;
      }else if(colour.equals("ORCHID")){
         coloridx = HSSFColor.ORCHID.index;
      }else if(colour.equals("PALE_BLUE")){
         coloridx = HSSFColor.PALE_BLUE.index;
      }else if(colour.equals("PINK")){
         coloridx = HSSFColor.PINK.index;
      }else if(colour.equals("PLUM")){
         coloridx = HSSFColor.PLUM.index;
      }else if(colour.equals("RED")){
         coloridx = HSSFColor.RED.index;
      }else if(colour.equals("ROSE")){
         coloridx = HSSFColor.ROSE.index;
      }else if(colour.equals("ROYAL_BLUE")){
         coloridx = HSSFColor.ROYAL_BLUE.index;
      }else if(colour.equals("SEA_GREEN")){
         coloridx = HSSFColor.SEA_GREEN.index;
      }else if(colour.equals("SKY_BLUE")){
         coloridx = HSSFColor.SKY_BLUE.index;
      }else if(colour.equals("TAN")){
         coloridx = HSSFColor.TAN.index;
      }else if(colour.equals("TEAL")){
         coloridx = HSSFColor.TEAL.index;
      }else if(colour.equals("TURQUOISE")){
         coloridx = HSSFColor.TURQUOISE.index;
      }else if(colour.equals("VIOLET")){
         coloridx = HSSFColor.VIOLET.index;
      }else if(colour.equals("WHITE")){
         coloridx = HSSFColor.WHITE.index;
      }else if(colour.equals("YELLOW")){
         coloridx = HSSFColor.YELLOW.index;
      }else{
         coloridx = HSSFColor.WHITE.index;
      }
      
      return coloridx;
      
   }
   
   /**
    * Maps a palette index back to a colour name that getcolorindex takes; null for an index
    * outside the palette.
    */
   public static String getcolorname(short coloridx){
      HSSFColor colour = (HSSFColor) HSSFColor.getIndexHash().get(Integer.valueOf(coloridx));
      return colour == null ? null : colour.getClass().getSimpleName();
   }
   
   /**
    * Maps an alignment name to a POI alignment constant; any unrecognised name gives
    * ALIGN_GENERAL. The argument must not be null.
    */
   public static short getalignindex(String alignment){
      short alignidx;
      if(alignment.equals("LEFT")){
         alignidx = HSSFCellStyle.ALIGN_LEFT;
      }else if(alignment.equals("RIGHT")){
         alignidx = HSSFCellStyle.ALIGN_RIGHT;
      }else if(alignment.equals("CENTER")){
         alignidx = HSSFCellStyle.ALIGN_CENTER;
      }else if(alignment.equals("JUSTIFY")){
         alignidx = HSSFCellStyle.ALIGN_JUSTIFY;
      }else if(alignment.equals("SELECTION")){
         alignidx = HSSFCellStyle.ALIGN_CENTER_SELECTION;
      }else{
         alignidx = HSSFCellStyle.ALIGN_GENERAL;
      }
      
      return alignidx;
   }
   
    /**
     * Builds a workbook from the gtt_spreadsheet records for spreadsheet_id, stores it as a new
     * row in documents and returns its docu_id.
     */
    public static long writeWorkBook(String spreadsheet_id, String worksheet_name){
        
      short current_row = 0;
      // Stays 0 when spreadsheet_id is null or when an error occurs before the OUT parameter is
      // read, so 0 is the caller's sign that no document was stored.
      long docu_id = 0;
      // "N" means no per-cell style has been started for the current record; "Y" means one is
      // being built.
      String got_style = "N";
      
      //  Open for connection
      try{
         conn = getConnection();
      }catch(SQLException ex){
         ex.printStackTrace();
         return docu_id;
      }
      
      // Check value of spreadsheet_id and continue if set
      if(spreadsheet_id != null){
          
            try{
                
                //Create new workbook object and add worksheet with the given name
                HSSFWorkbook wb = new HSSFWorkbook();
                HSSFSheet sheet1 = wb.createSheet(worksheet_name);
 
                // Create a row at row number 0
                HSSFRow row = sheet1.createRow(current_row);
 
                //Create cell styles at a workbook level
				HSSFCellStyle style = wb.createCellStyle();
				// These are only placeholders; a new style and font replace them whenever a record
				// carries formatting.
				HSSFFont font =  wb.createFont();
 
				HSSFCellStyle defaultStyle = wb.createCellStyle(); 
                HSSFFont defaultFont = wb.createFont();
                // Records with the same formatting share one style and font, as a workbook holds
                // at most 4000 styles.
                HashMap<String, HSSFCellStyle> styles = new HashMap<String, HSSFCellStyle>();
                
                // Create prepared statement to read data from the gtt_spreadsheet temporary table
                PreparedStatement stmt = conn.prepareStatement(  
                     "SELECT amfr_excel.convert_x(x_axis) AS x_axis "+
                            ",amfr_excel.convert_y(y_axis) AS y_axis "+                            
                            ",cell_value "+
                            ",cell_datatype "+
                            ",cell_format_mask "+
                            ",cell_border "+
                            ",cell_background "+
                            ",cell_merge "+
                            ",cell_font "+
                            ",cell_fontsize "+ 
                            ",cell_align "+ 
                            ",col_width "+ 
                            ",row_height "+ 
                            ",cell_wrap "+ 
                     "FROM   gtt_spreadsheet gtsp "+
                            "WHERE  gtsp.spreadsheet_id = ? "+
                     "ORDER BY x_axis, y_axis "
                     );
       
                stmt.setString(1, spreadsheet_id);
                
                // Open result set for cycling through
                ResultSet rset = stmt.executeQuery();
                
                // Loop through result set    
                while(rset.next()){
                    
                    // Move to the row of the y axis when it changes. The cells come a column at
                    // a time, so an earlier column may have made that row already
                    if(current_row != rset.getShort("y_axis")){
                    
                        current_row = rset.getShort("y_axis");
                 
                        // Go on with the row at row number = current_row, or create it
                        row = sheet1.getRow(current_row);
                        if(row == null){
                            row = sheet1.createRow(current_row);
                        }
                    }
                    
                   // create the cell
                   HSSFCell cell = row.createCell(rset.getShort("x_axis"));
                 
                   // set encoding to unicode
                   cell.setEncoding(HSSFCell.ENCODING_UTF_16);
                  
                   // Populate the cell according to its datatype
                   if (rset.getString("cell_datatype") != null){
                       String datatype = rset.getString("cell_datatype");
                       // The datatype code is matched case-insensitively; "N" reads the value as a
                       // double, "D" as a SQL date, and anything else, including null, as text.
                       if (datatype.toUpperCase().equals("N")){
                           cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                           cell.setCellValue(rset.getDouble("cell_value"));
                       }else if(datatype.toUpperCase().equals("D")){
                           cell.setCellType(HSSFCell.CELL_TYPE_STRING);
                           cell.setCellValue(rset.getDate("cell_value"));
                       }else{
                           cell.setCellType(HSSFCell.CELL_TYPE_STRING);
                           cell.setCellValue(rset.getString("cell_value"));
                       }
                   }else{
                       cell.setCellType(HSSFCell.CELL_TYPE_STRING);
                       cell.setCellValue(rset.getString("cell_value"));
                   }
                
                    if(rset.getString("col_width") != null){
                       // Width is in 1/256 of a character, e.g. 2560 is about ten characters; as
                       // this runs per record, the last record for a column sets its width.
                       sheet1.setColumnWidth(rset.getShort("x_axis") ,rset.getShort("col_width"));
                    }
                    if(rset.getString("row_height") != null){
                       // Height is in twentieths of a point, e.g. 300 is 15 points.
                       row.setHeight(rset.getShort("row_height"));
                    }
                
                    if(rset.getString("cell_merge") != null){  
                       // Merges across the same row from x_axis to x_axis plus cell_merge, e.g.
                       // x_axis 2 with cell_merge 3 covers columns 2 to 5.
                       sheet1.addMergedRegion(new Region ( current_row 
                                              ,rset.getShort("x_axis") 
                                              ,current_row
                                              ,(short) (rset.getShort("x_axis")+rset.getShort("cell_merge")) ));
                    }
                
                    // Takes up the style and font of an earlier record with the same formatting.
                    String style_key = rset.getString("cell_format_mask") + "|" + rset.getString("cell_background")
                            + "|" + rset.getString("cell_fontsize") + "|" + rset.getString("cell_font")
                            + "|" + rset.getString("cell_border") + "|" + rset.getString("cell_align")
                            + "|" + rset.getString("cell_wrap");
                    if(styles.containsKey(style_key)){
                        style = styles.get(style_key);
                        font = wb.getFontAt(style.getFontIndex());
                        got_style = "Y";
                    }
                
				  	/*
					+  Formatting cell contents. 
					+
					+  Find the format you want by pulling up the Format cells dialog box in 
                    +  Excel (i.e. - control +1).  Then go to the Number tab.  After you select a
                    +  format, the 'formatCode' for the format will be shown in the Format Code: box.
              
					+  Set the format mask in the style.
					++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
					*/ 
                
                    if(rset.getString("cell_format_mask") != null){ 
                    
                        // The first formatting column present on a record creates a fresh style
                        // and font, and every later formatting column on the same record adds to
                        // that pair. The flag is reset after the style is applied, so each
                        // formatted cell gets a style and font of its own, unless an earlier
                        // record had the same formatting and its pair was taken up above.
                        if(got_style == "N"){
                            style = wb.createCellStyle();
                            font  = wb.createFont(); 
                            got_style = "Y";
                        }
                       
                       // The mask is looked up among the built-in format codes by its exact text;
                       // any other mask is added to the workbook as a format of its own.
                       style.setDataFormat( wb.createDataFormat().getFormat(rset.getString("cell_format_mask")) );
                    
                    }
                
                    /*
					+  Setting background colour.
					++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
					*/ 
                
                    if(rset.getString("cell_background") != null){ 

                        if(got_style == "N"){
                            style = wb.createCellStyle();
                            font = wb.createFont();
                            got_style = "Y";
                        }
                      
                       // The name is upper-cased first so the colour lookup ignores case.
                       short coloridx = getcolorindex (rset.getString("cell_background").toUpperCase());
                       
                       style.setFillForegroundColor(coloridx);
					   style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
                    
                    }
                
                    /*
					+  Setting font properties.
					++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
					*/  
                
                    if(rset.getString("cell_fontsize") != null){ 
                        
                         if(got_style == "N"){
                            style = wb.createCellStyle();
                            font  = wb.createFont();
                            got_style = "Y";
                         }
                        // The size must parse as a short; a non-numeric value raises
                        // NumberFormatException, which the handlers below do not catch, so it
                        // leaves the method after the finally block has closed the connection.
                        font.setFontHeightInPoints(Short.parseShort(rset.getString("cell_fontsize")));
                     
                    }
                
                    if(rset.getString("cell_font") != null){ 
                        
                         if(got_style == "N"){
                            style = wb.createCellStyle();
                            font  = wb.createFont();
                            got_style = "Y";
                         }
                        font.setFontName(rset.getString("cell_font"));
                     
                    }
                
                    /*
					+  Setting border properties.
					++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
					*/  
                
                    if(rset.getString("cell_border") != null){ 
                        
                        if(got_style == "N"){
                            style = wb.createCellStyle();
                            font = wb.createFont();
                            got_style = "Y";
                         }
                         
                        // One colour is applied to all four thin borders.
                        short coloridx = getcolorindex (rset.getString("cell_border").toUpperCase());
                        
                        style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
                        style.setBorderTop(HSSFCellStyle.BORDER_THIN);
                        style.setBorderLeft(HSSFCellStyle.BORDER_THIN);
                        style.setBorderRight(HSSFCellStyle.BORDER_THIN);
                        style.setBottomBorderColor(coloridx);
                        style.setTopBorderColor(coloridx);
                        style.setLeftBorderColor(coloridx);
                        style.setRightBorderColor(coloridx);
                     
                    }
                    
                    /*
					+  Setting alignment properties.
					++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
					*/  
                
                    if(rset.getString("cell_align") != null){ 
                        
                            if(got_style == "N"){
                                style = wb.createCellStyle();
                                font = wb.createFont();
                                got_style = "Y";
                         }
                         
                          short alignidx = getalignindex (rset.getString("cell_align").toUpperCase());
                          style.setAlignment(alignidx);
                        
                    }
                    
                    /*
					+  Setting word wrap.
					++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
					*/  
                
                    if(rset.getString("cell_wrap") != null){ 
                        
                            if(got_style == "N"){
                                style = wb.createCellStyle();
                                font = wb.createFont();
                                got_style = "Y";
                         }
                         
                        // Only "Y", in any case, turns wrapping on; any other non-null value turns
                        // it off.
                        if(rset.getString("cell_wrap").toUpperCase().equals("Y")){
                                style.setWrapText(Boolean.TRUE); 
                            }else{
                                style.setWrapText(Boolean.FALSE); 
                            }
                    
                    }    
                    
                    // A record with any formatting column set gets the style built or taken up
                    // above; records with none all share the single default style and font.
                    if (got_style == "Y"){ 
                         styles.put(style_key, style);
                         style.setFont(font);
                         cell.setCellStyle(style);
                         got_style = "N";
                    }else{
                         defaultStyle.setFont(defaultFont);
		                 cell.setCellStyle(defaultStyle);
                    }
                }
                
                //Close prepared statement and result set
                rset.close();
                stmt.close();
            	
                // Oracle Blob
                // Insert empty blob record into documents table
                String insblobquery = "BEGIN INSERT INTO documents (name, blob_content, content_type, mime_type ) VALUES (?, EMPTY_BLOB(), 'BLOB', 'application/vnd.ms-excel') RETURNING docu_id INTO ?;" +
						  "END;";
                
                // using callable statement as register out parameter is neccessary in this situation
                OracleCallableStatement cs = (OracleCallableStatement) conn.prepareCall(insblobquery);
             
                // The document name is the spreadsheet id plus ".xls", e.g. "1" becomes "1.xls".
                cs.setString(1, spreadsheet_id+".xls");
                cs.registerOutParameter(2,OracleTypes.NUMBER);
                cs.execute();
                
                docu_id = cs.getLong(2);
                cs.close();   
                 
                // Retrieve blob
                Statement stmtb = conn.createStatement();
                // Locks the row just inserted so the locator returned is writable; docu_id is a
                // number read back from the database, so it is concatenated directly.
                ResultSet blobdetails = stmtb.executeQuery("SELECT blob_content FROM documents WHERE docu_id = "+ docu_id +"  FOR UPDATE ");
                 
                // If result set is returned write spreadsheet object to blob column
                if (blobdetails.next()){
                    BLOB spreadblob = (BLOB) blobdetails.getBlob(1);
				    OutputStream output_stream = spreadblob.getBinaryOutputStream();
				    wb.write(output_stream);
				    output_stream.flush();
                    output_stream.close();
                    stmtb.close();
                 }
                
            }catch(IOException ioex){
                ioex.printStackTrace();
            }catch(SQLException ex) {
                ex.printStackTrace();
            }finally{
                // The connection is closed and the shared field set to null, so the next call to
                // getConnection opens a new one.
                try{
                    if (conn == null || conn.isClosed()) {
                        // do nothing
                    }else{
                          conn.close();
                    }
                    conn = null;
                }catch(SQLException ex){
                     ex.printStackTrace();
                }
             }
        }    
      
      return docu_id; 
            
    }
    
   
  /**
   * Loads the first sheet of the stored workbook into gtt_spreadsheet under a new sequence id and
   * returns that id as text, or "0" if the sequence gave no value.
   */
  public static String readWorkBook(String docu_id)throws SQLException{
	
     // open database connection
     try{
        conn = getConnection();
      }catch(SQLException ex){
        ex.printStackTrace();
        throw ex;
     }
     
    int spreadsheet_id = 0;
	 
	// Retrieve blob
     PreparedStatement stmt = conn.prepareStatement("SELECT blob_content FROM documents WHERE docu_id = ?");
     stmt.setString(1, docu_id);
     ResultSet rs = stmt.executeQuery();
     
     // Retrieve blob data from result set
	 rs.next();
     BLOB blob = (BLOB)rs.getBlob(1);
     InputStream is = blob.getBinaryStream();

    
	try{
		   //Create workbook object from the blob stream
		   HSSFWorkbook wb = new HSSFWorkbook(is);
		   
		   //Get first sheet from the workbook
		   HSSFSheet  ws = wb.getSheetAt(0);
            
    	   int fr = ws.getFirstRowNum();
		   int lr = ws.getLastRowNum();
		   
		   Statement seqstmt = conn.createStatement();
           ResultSet seqrset = seqstmt.executeQuery( "SELECT gtsp_seq.NEXTVAL FROM dual" );
           while (seqrset.next()){
              // Takes a fresh sequence value so the loaded cells go under their own spreadsheet
              // id.
              spreadsheet_id = seqrset.getInt(1);
           }
           seqrset.close();
           seqstmt.close();
                          
           PreparedStatement inspstmt = conn.prepareStatement("INSERT INTO gtt_spreadsheet gtsp (spreadsheet_id, x_axis, y_axis, cell_value, cell_background, cell_border, cell_merge, cell_font, cell_fontsize, col_width, row_height, cell_wrap ) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" );
		   
		   HSSFRow rw;
	  // Cycle through spreadsheet and populate temporary table
           String cellval =  null;
           String cell_border =  null;
           String cell_merge =  null;
           String cell_font =  null;
           String cell_fontsize =  null;
           String col_width =  null;
           String row_height =  null;
           String cell_wrap =  null;
           
	   for(int r = fr; r <= lr; r++) {
		   rw = ws.getRow(r);
            if ( rw != null) {
               int fc = rw.getFirstCellNum();
               // In this POI version getLastCellNum is the index of the last cell, not one past
               // it; where a file gives one past it, getCell below returns null for that index.
               int lc = rw.getLastCellNum();
			   
              for(int c = fc; c <= lc; c++) {
                 HSSFCell cell = rw.getCell((short) c);
                 // Column index becomes its letters: 0 gives "A", 25 gives "Z", 26 gives "AA".
                 int colcode = c % 26 + 65;
                 String col = (c < 26 ? "" : Character.toString((char) (c / 26 + 64))) + (char) colcode;
			   	                
                if (cell != null) {                  
                     switch (cell.getCellType() ){
                            case HSSFCell.CELL_TYPE_NUMERIC: 
     
                                double d = cell.getNumericCellValue();
                    			if (HSSFDateUtil.isCellDateFormatted(cell)){
                        				Calendar cal = Calendar.getInstance();
                        				cal.setTime(HSSFDateUtil.getJavaDate(d));
                        				
                                        // Writes day/month/year without zero padding, e.g. 5
                                        // March 2007 becomes "5/3/2007". Calendar months start
                                        // at 0, hence the +1.
                                        cellval = String.valueOf(cal.get(Calendar.YEAR));
                        				
                                        cellval = cal.get(Calendar.DATE) + "/"
                        				            + (cal.get(Calendar.MONTH) + 1)+ "/"
                        						    + cellval;
       			    			}else{
       			    				// Format the number without grouping
                                    NumberFormat format = NumberFormat.getNumberInstance() ;
                                    // No thousands separators, so a value like 1234567 is written
                                    // "1234567"; every decimal place is kept, with the default
                                    // locale's decimal separator.
                                    format.setMaximumIntegerDigits(99);
                                    format.setMaximumFractionDigits(99);
                                    format.setGroupingUsed(false);
                                    cellval = format.format(d);     			    				
                                }
                            break;
                 
                            case HSSFCell.CELL_TYPE_STRING: 
                              cellval = cell.getStringCellValue();
                            break;
                 
                            case HSSFCell.CELL_TYPE_BOOLEAN: 
                              cellval = Boolean.toString(cell.getBooleanCellValue());
                            break;
                 
                            // Any other cell type, such as blank or formula, leaves cellval null,
                            // so no record is inserted for it.
                            default:
                            break;
                     }
				

                // Get format for the cell

                     // Colours are kept by name, as writeWorkBook reads them, and only where the
                     // cell has a fill or a bottom border; only the bottom border colour is kept.
                     String cellcolor = cell.getCellStyle().getFillPattern() == HSSFCellStyle.NO_FILL ? null : getcolorname(cell.getCellStyle().getFillForegroundColor());
                     cell_border = cell.getCellStyle().getBorderBottom() == HSSFCellStyle.BORDER_NONE ? null : getcolorname(cell.getCellStyle().getBottomBorderColor());
                     // Merges are not read back; every cell is stored with merge "0".
                     cell_merge = "0";
                     HSSFFont hf = wb.getFontAt(cell.getCellStyle().getFontIndex());
                     cell_font = hf.getFontName();
                     // Font size in points, e.g. a 10-point font is stored as "10".
                     cell_fontsize = Short.toString(hf.getFontHeightInPoints());
                     // A column without a width of its own gives the sheet's default width in
                     // characters, not in 1/256 of a character, so it is stored as null.
                     col_width = ws.getColumnWidth((short) c) == ws.getDefaultColumnWidth() ? null : Short.toString((ws.getColumnWidth((short) c)));
                     row_height = Short.toString(rw.getHeight());
                     // Stored as "Y" or "N", as writeWorkBook reads it.
                     cell_wrap = cell.getCellStyle().getWrapText() ? "Y" : "N";
			   
                   // Insert into gtt_spreadsheet temporary table.
                     if (cellval != null){
                        inspstmt.setInt(1, spreadsheet_id);
                        inspstmt.setString(2, col);
                        // The row index is stored as-is, while the column is stored as its letters.
                        inspstmt.setInt(3, r);
                        inspstmt.setString(4, cellval);
                        inspstmt.setString(5, cellcolor);
                        inspstmt.setString(6, cell_border);
                        inspstmt.setString(7, cell_merge);
                        inspstmt.setString(8, cell_font);
                        inspstmt.setString(9, cell_fontsize);
                        inspstmt.setString(10, col_width);
                        inspstmt.setString(11, row_height);
                        inspstmt.setString(12, cell_wrap);                       
         				inspstmt.executeUpdate();
                     } 
                     // Cleared after every cell so a value cannot carry over into a following cell
                     // that yields none.
                     cellval = null;
                }
             }
          }  
       }
       inspstmt.close();
     }catch(IOException e){
           System.err.println("ERROR: " + e.toString());
     }
      
	  // Closes the shared connection and clears the field so the next getConnection call opens a
	  // new one.
	  conn.close();
	  conn = null;
	  
      return String.valueOf(spreadsheet_id);
   }
  
}
