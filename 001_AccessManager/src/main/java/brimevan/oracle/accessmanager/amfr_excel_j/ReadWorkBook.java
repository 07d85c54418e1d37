package brimevan.oracle.accessmanager.amfr_excel_j;

import java.sql.SQLException;

/**
 * Does the database's part for readWorkBook, which only the database calls: loads the stored
 * workbook whose docu_id is given into gtt_spreadsheet and prints the spreadsheet_id it returns.
 */
public class ReadWorkBook {

    public static void main(String[] args) throws SQLException {
        System.out.println(amfr_excel_j.readWorkBook(args[0]));
    }
}
