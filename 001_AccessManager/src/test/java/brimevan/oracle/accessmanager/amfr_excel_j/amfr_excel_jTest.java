/*
 * Tests both directions between gtt_spreadsheet and stored .xls files in PostgreSQL. writeWorkBook
 * turns the cells of one spreadsheet_id into a workbook with a named sheet, stores it in documents
 * as "<id>.xls" and returns its docu_id. readWorkBook loads a stored workbook back into new
 * gtt_spreadsheet rows and returns their spreadsheet_id. Tests that write cells use negative ids
 * and delete those rows first, so reruns start from the same state.
 */
package brimevan.oracle.accessmanager.amfr_excel_j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;
import org.junit.Test;

public class amfr_excel_jTest {

    /**
     * Midnight in the default time zone; it is compared with the Date that POI reads back.
     */
    private static final Date DAY = new GregorianCalendar(2026, Calendar.DECEMBER, 16).getTime();

    private static Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/dev10g", "appuser", "PASSWORD");
    }

    /**
     * Counts the stored documents, so a test can show that a call added no row.
     */
    private static long documents(Connection db) throws SQLException {
        ResultSet rs = db.createStatement().executeQuery("SELECT count(*) FROM documents");
        rs.next();
        return rs.getLong(1);
    }

    /** Returns the workbook stored under docu_id, after checking its name. */
    private static HSSFWorkbook stored(Connection db, long docu_id, String name) throws Exception {
        // lo_get returns the whole large object that blob_content refers to as bytea, so getBytes
        // yields the complete file.
        PreparedStatement stmt = db.prepareStatement("SELECT name, lo_get(blob_content) FROM documents WHERE docu_id = ?");
        stmt.setLong(1, docu_id);
        ResultSet rs = stmt.executeQuery();
        assertTrue(rs.next());
        assertEquals(name, rs.getString(1));
        return new HSSFWorkbook(new ByteArrayInputStream(rs.getBytes(2)));
    }

    @Test
    public void writesEveryCellWithItsFormatting() throws Exception {
        HSSFWorkbook wb;
        try (Connection db = db()) {
            // Clears rows left under -1 by an earlier run, which would otherwise add cells to this
            // sheet.
            db.createStatement().execute("DELETE FROM gtt_spreadsheet WHERE spreadsheet_id = -1");
            // x_axis is the column letter and y_axis the zero-based row. A0 sets border,
            // background, font, size, alignment, column width and row height; B0 is numeric ('N')
            // with a mask and wrap 'Y'; A1 is a date ('d'); B1 has cell_merge 1.
            db.createStatement().execute("INSERT INTO gtt_spreadsheet (spreadsheet_id, x_axis, y_axis, cell_value, "
                    + "cell_datatype, cell_format_mask, cell_border, cell_background, cell_merge, cell_font, "
                    + "cell_fontsize, cell_align, col_width, row_height, cell_wrap) VALUES "
                    + "(-1, 'A', 0, 'Name', NULL, NULL, 'black', 'YELLOW', NULL, 'Courier New', 14, 'center', 5120, 400, NULL),"
                    + "(-1, 'B', 0, '1234567.25', 'N', '#,##0.000', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'Y'),"
                    + "(-1, 'A', 1, '2026-12-16', 'd', 'm/d/yy', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),"
                    + "(-1, 'B', 1, 'end', NULL, NULL, NULL, NULL, 1, NULL, NULL, NULL, NULL, NULL, NULL)");
            // writeWorkBook takes the spreadsheet id as text and the sheet name, and names the
            // document after the id.
            wb = stored(db, amfr_excel_j.writeWorkBook("-1", "Report"), "-1.xls");
        }

        HSSFSheet sheet = wb.getSheet("Report");
        HSSFCell name = sheet.getRow(0).getCell((short) 0);
        assertEquals("Name", name.getStringCellValue());
        HSSFCellStyle style = name.getCellStyle();
        // The background name becomes the fill colour, and cell_border 'black' becomes a thin
        // border drawn in black.
        assertEquals(HSSFColor.YELLOW.index, style.getFillForegroundColor());
        assertEquals(HSSFCellStyle.BORDER_THIN, style.getBorderTop());
        assertEquals(HSSFColor.BLACK.index, style.getLeftBorderColor());
        assertEquals(HSSFCellStyle.ALIGN_CENTER, style.getAlignment());
        HSSFFont font = wb.getFontAt(style.getFontIndex());
        assertEquals("Courier New", font.getFontName());
        assertEquals(14, font.getFontHeightInPoints());
        // Column width is in 1/256 of a character (5120 is 20 characters) and row height in
        // twentieths of a point (400 is 20 points).
        assertEquals(5120, sheet.getColumnWidth((short) 0));
        assertEquals(400, sheet.getRow(0).getHeight());

        HSSFCell number = sheet.getRow(0).getCell((short) 1);
        // Because its datatype is 'N', the text '1234567.25' is stored as the exact number, hence
        // a delta of 0.
        assertEquals(1234567.25, number.getNumericCellValue(), 0);
        // The mask from cell_format_mask is stored as the cell's data format.
        assertEquals("#,##0.000", wb.createDataFormat().getFormat(number.getCellStyle().getDataFormat()));
        assertTrue(number.getCellStyle().getWrapText());

        HSSFCell date = sheet.getRow(1).getCell((short) 0);
        assertTrue(HSSFDateUtil.isCellDateFormatted(date));
        // The date text of A1 is parsed back into the same instant as DAY.
        assertEquals(DAY, date.getDateCellValue());
        assertEquals("end", sheet.getRow(1).getCell((short) 1).getStringCellValue());
        assertEquals(1, sheet.getNumMergedRegions());
        Region merge = sheet.getMergedRegionAt(0);
        // cell_merge 1 on B1 (row 1, column 1) gives a region reaching column 2, so B1 merges with
        // the one cell to its right.
        assertEquals("1:1-1:2", merge.getRowFrom() + ":" + merge.getColumnFrom() + "-" + merge.getRowTo() + ":" + merge.getColumnTo());
    }

    @Test
    public void cellsOfOneFormattingShareOneStyle() throws Exception {
        HSSFWorkbook wb;
        try (Connection db = db()) {
            db.createStatement().execute("DELETE FROM gtt_spreadsheet WHERE spreadsheet_id = -2");
            // generate_series(0, 4099) gives 4100 rows in column A, all with the same background.
            db.createStatement().execute("INSERT INTO gtt_spreadsheet (spreadsheet_id, x_axis, y_axis, cell_value, "
                    + "cell_background) SELECT -2, 'A', y, 'row', 'YELLOW' FROM generate_series(0, 4099) y");
            wb = stored(db, amfr_excel_j.writeWorkBook("-2", "Many"), "-2.xls");
        }
        // A last row index of 4099 means all 4100 rows were written.
        assertEquals(4099, wb.getSheet("Many").getLastRowNum());
        // An .xls holds at most 4000 styles
        assertTrue(wb.getNumCellStyles() < 4000);
    }

    @Test
    public void readsStoredWorkbookIntoNewSpreadsheet() throws Exception {
        // Builds the input workbook in memory: text, a whole number and a fraction in row 0; two
        // dates and a styled cell in column 27 in row 1.
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("Data");
        HSSFRow top = sheet.createRow(0);
        top.createCell((short) 0).setCellValue("Name");
        top.createCell((short) 1).setCellValue(1234567);
        top.createCell((short) 2).setCellValue(0.12345);
        HSSFRow next = sheet.createRow(1);
        HSSFCellStyle dateStyle = wb.createCellStyle();
        // Built-in format 14 is Excel's short date format, which makes these numeric cells count
        // as dates.
        dateStyle.setDataFormat((short) 14);
        HSSFCell date = next.createCell((short) 0);
        date.setCellValue(DAY);
        date.setCellStyle(dateStyle);
        HSSFCell before2000 = next.createCell((short) 1);
        before2000.setCellValue(new GregorianCalendar(1998, Calendar.MARCH, 5).getTime());
        before2000.setCellStyle(dateStyle);
        // Column index 27 has the two-letter name AB, which exercises names beyond Z.
        HSSFCell end = next.createCell((short) 27);
        end.setCellValue("end");
        HSSFCellStyle endStyle = wb.createCellStyle();
        endStyle.setFillForegroundColor(HSSFColor.RED.index);
        endStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        endStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        endStyle.setBottomBorderColor(HSSFColor.BLUE.index);
        endStyle.setWrapText(true);
        end.setCellStyle(endStyle);
        // Only column 27 gets a width, so only that cell should report col_width.
        sheet.setColumnWidth((short) 27, (short) 5120);
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        wb.write(xls);

        try (Connection db = db()) {
            // lo_from_bytea(0, ?) stores the file as a new large object, and RETURNING hands back
            // the docu_id that readWorkBook needs.
            PreparedStatement store = db.prepareStatement("INSERT INTO documents (name, blob_content) "
                    + "VALUES ('in.xls', lo_from_bytea(0, ?)) RETURNING docu_id");
            store.setBytes(1, xls.toByteArray());
            ResultSet stored = store.executeQuery();
            stored.next();

            // Both the docu_id argument and the returned spreadsheet_id are strings, so the id is
            // parsed before binding.
            String spreadsheet_id = amfr_excel_j.readWorkBook(stored.getString(1));

            // Each cell with its background, border, font size, column width and wrap, in the
            // form that writeWorkBook reads
            PreparedStatement cells = db.prepareStatement("SELECT x_axis || y_axis || '=' || cell_value, cell_background, "
                    + "cell_border, cell_fontsize, col_width, cell_wrap FROM gtt_spreadsheet "
                    + "WHERE spreadsheet_id = ? ORDER BY y_axis, x_axis");
            cells.setLong(1, Long.parseLong(spreadsheet_id));
            ResultSet rs = cells.executeQuery();
            StringBuilder found = new StringBuilder();
            while (rs.next()) {
                for (int column = 1; column <= 6; column++) {
                    // The six columns are joined with spaces and each cell ends with a newline;
                    // NULL columns print as "null".
                    found.append(rs.getString(column)).append(column == 6 ? "\n" : " ");
                }
            }
            // Numbers come back without a fraction when whole, dates as day/month/year without
            // leading zeros, and every cell gets font size 10 and wrap N or Y. The bottom border
            // colour lands in cell_border. Sorting x_axis as text puts AB1 before B1.
            assertEquals("A0=Name null null 10 null N\n"
                    + "B0=1234567 null null 10 null N\n"
                    + "C0=0.12345 null null 10 null N\n"
                    + "A1=16/12/2026 null null 10 null N\n"
                    + "AB1=end RED BLUE 10 5120 Y\n"
                    + "B1=5/3/1998 null null 10 null N\n", found.toString());
        }
    }

    @Test
    public void nullSpreadsheetStoresNothing() throws Exception {
        try (Connection db = db()) {
            long before = documents(db);
            // A null spreadsheet id returns 0 as the docu_id.
            assertEquals(0, amfr_excel_j.writeWorkBook(null, "Sheet 1"));
            // An equal count shows that nothing was stored.
            assertEquals(before, documents(db));
        }
    }
}
