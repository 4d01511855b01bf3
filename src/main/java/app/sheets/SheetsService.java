package app.sheets;

import java.util.List;

/**
 * Spreadsheets of one account: documents found by name, each holding titled sheets of rows.
 * Sheet rows are numbered from 1, the header being row 1.
 */
public interface SheetsService {

    /** Returns the id of the named spreadsheet, or "" when there is none. */
    String findSpreadsheetId(String name) throws SheetsException;

    /** Creates a spreadsheet whose first sheet holds the given rows and returns its id. */
    String createSpreadsheet(String name, String firstSheetTitle, List<List<Object>> rows) throws SheetsException;

    boolean containsSheet(String documentId, String title) throws SheetsException;

    void addSheet(String documentId, String title) throws SheetsException;

    List<String> listSheetTitles(String documentId) throws SheetsException;

    /** Returns the first row of the sheet, empty when the sheet is empty. */
    List<Object> getHeaderRow(String documentId, String title) throws SheetsException;

    /** Returns a modifiable copy of all the rows, header included. */
    List<List<Object>> getValues2(String documentId, String title) throws SheetsException;

    void appendRow(String documentId, String title, List<Object> row) throws SheetsException;

    void appendRows(String documentId, String title, List<List<Object>> rows) throws SheetsException;

    /** Replaces the rows from the first row of an A1 range such as "Sheet!5:5". */
    void updateValues(String documentId, String range, List<List<Object>> rows) throws SheetsException;

    void deleteRowsByTitle(String documentId, String title, int firstRow, int count) throws SheetsException;

    void clearValues(String documentId, String title) throws SheetsException;
}
