/*
 * Keeps every account's spreadsheets in static in-memory maps that all instances share and that
 * vanish with the process, unlike the real service, which stores them in the account; ids come
 * from one counter.
 */
package app.sheets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Sheets service, which cannot be reached here: the spreadsheets of each
 * account live in this process's memory, so imports and exports run against them as they would
 * against the account's documents.
 */
public class GoogleSheetsProvider implements SheetsService {

    private static final Map<String, Map<String, Map<String, List<List<Object>>>>> ACCOUNTS = new HashMap<>();
    private static final Map<String, String> NAMES = new HashMap<>();
    private static int nextId = 1;

    private final String accountName;

    public GoogleSheetsProvider(String accountName) {
        this.accountName = accountName;
    }

    private Map<String, Map<String, List<List<Object>>>> documents() {
        synchronized (ACCOUNTS) {
            Map<String, Map<String, List<List<Object>>>> docs = ACCOUNTS.get(accountName);
            if (docs == null) {
                docs = new HashMap<>();
                ACCOUNTS.put(accountName, docs);
            }
            return docs;
        }
    }

    private Map<String, List<List<Object>>> document(String documentId) throws SheetsException {
        Map<String, List<List<Object>>> doc = documents().get(documentId);
        if (doc == null) {
            throw new SheetsException("Spreadsheet not found: " + documentId);
        }
        return doc;
    }

    private List<List<Object>> sheet(String documentId, String title) throws SheetsException {
        List<List<Object>> rows = document(documentId).get(title);
        if (rows == null) {
            throw new SheetsException("Sheet not found: " + title);
        }
        return rows;
    }

    @Override
    public synchronized String findSpreadsheetId(String name) {
        for (String id : documents().keySet()) {
            if (name.equals(NAMES.get(id))) {
                return id;
            }
        }
        return "";
    }

    @Override
    public synchronized String createSpreadsheet(String name, String firstSheetTitle, List<List<Object>> rows) {
        String id;
        synchronized (ACCOUNTS) {
            id = "sheet-" + nextId++;
        }
        Map<String, List<List<Object>>> doc = new LinkedHashMap<>();
        doc.put(firstSheetTitle, copy(rows));
        documents().put(id, doc);
        NAMES.put(id, name);
        return id;
    }

    @Override
    public synchronized boolean containsSheet(String documentId, String title) {
        Map<String, List<List<Object>>> doc = documents().get(documentId);
        return doc != null && doc.containsKey(title);
    }

    @Override
    public synchronized void addSheet(String documentId, String title) throws SheetsException {
        Map<String, List<List<Object>>> doc = document(documentId);
        if (!doc.containsKey(title)) {
            doc.put(title, new ArrayList<List<Object>>());
        }
    }

    @Override
    public synchronized List<String> listSheetTitles(String documentId) throws SheetsException {
        return new ArrayList<>(document(documentId).keySet());
    }

    @Override
    public synchronized List<Object> getHeaderRow(String documentId, String title) throws SheetsException {
        List<List<Object>> rows = sheet(documentId, title);
        return rows.isEmpty() ? new ArrayList<Object>() : new ArrayList<>(rows.get(0));
    }

    @Override
    public synchronized List<List<Object>> getValues2(String documentId, String title) throws SheetsException {
        return copy(sheet(documentId, title));
    }

    @Override
    public synchronized void appendRow(String documentId, String title, List<Object> row) throws SheetsException {
        sheet(documentId, title).add(new ArrayList<>(row));
    }

    @Override
    public synchronized void appendRows(String documentId, String title, List<List<Object>> rows) throws SheetsException {
        sheet(documentId, title).addAll(copy(rows));
    }

    @Override
    public synchronized void updateValues(String documentId, String range, List<List<Object>> rows) throws SheetsException {
        // Only the number between '!' and ':' is read, as the first row, so the range names rows
        // as in Data!3:4. Missing rows are padded, and each given row replaces the whole stored
        // row.
        int bang = range.lastIndexOf('!');
        String title = range.substring(0, bang);
        String first = range.substring(bang + 1).split(":")[0];
        List<List<Object>> sheet = sheet(documentId, title);
        int index = Integer.parseInt(first) - 1;
        for (List<Object> row : rows) {
            while (sheet.size() <= index) {
                sheet.add(new ArrayList<Object>());
            }
            sheet.set(index++, new ArrayList<>(row));
        }
    }

    @Override
    public synchronized void deleteRowsByTitle(String documentId, String title, int firstRow, int count) throws SheetsException {
        List<List<Object>> sheet = sheet(documentId, title);
        for (int i = 0; i < count && firstRow - 1 < sheet.size(); i++) {
            sheet.remove(firstRow - 1);
        }
    }

    @Override
    public synchronized void clearValues(String documentId, String title) throws SheetsException {
        sheet(documentId, title).clear();
    }

    private static List<List<Object>> copy(List<List<Object>> rows) {
        List<List<Object>> result = new ArrayList<>();
        if (rows != null) {
            for (List<Object> row : rows) {
                result.add(new ArrayList<>(row));
            }
        }
        return result;
    }
}
