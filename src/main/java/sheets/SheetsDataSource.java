/*
 * Implements the item store over one named spreadsheet, where each sheet holds one template: its
 * first row is the header naming the slots, and each later row is one item. The spreadsheet id
 * starts empty and is looked up by name when first needed; while it stays empty, the spreadsheet
 * is treated as not yet existing. Templates are SheetRow objects bound to a spreadsheet key and
 * sheet name. Rows come back as RowItem objects carrying their sheet row number, which saveValues
 * and matches use to address that row, and both methods pause one second after writing.
 */
package sheets;

import app.compat2.Strings;
import app.items.Filter;
import app.items.IndexedValues;
import app.items.ItemStore;
import app.items.Selection;
import app.items.Template;
import app.sheets.GoogleSheetsProvider;
import app.sheets.SheetsException;
import app.sheets.SheetsService;
import data.csv.CloseableEnumeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class SheetsDataSource implements ItemStore {

    public SheetsDataSource( String accountName, String spreadsheetName ) {
        super( );
        this.database = new GoogleSheetsProvider( accountName );
        this.spreadsheetName = spreadsheetName;
        this.documentId = "";
    }

    public static SheetsService getDatabase( SheetsDataSource dataSource ) {
        return dataSource.database;
    }

    public SheetsService database;

    public String spreadsheetName;

    public String documentId;

    @Override
    public void open( ) {
        System.err.println( "Google documents rollback not implemented!!!!" );
    }

    @Override
    public Record<Template> createItem( Template template, Object mode ) throws Exception {
        // Only a null mode is accepted; any other value means an update, which this store rejects.
        if (mode != null)
            // Only new item supported
            throw new Exception( "No update mode" );

        // Find Document
        if (documentId.isEmpty()) {
            documentId = database.findSpreadsheetId( spreadsheetName );
        }

        // Build header
        SheetRow sheetDef;
        // Three cases follow. With no spreadsheet yet, one is created with this template's header
        // on its first sheet. If the sheet exists, its header is reused, or written if blank. If
        // the sheet is missing, it is added with a fresh header.
        if (documentId.isEmpty()) {
            sheetDef = new SheetRow( template );
            // New Document, including first sheet
            List<List<Object>> blank = new ArrayList<>();
            blank.add( new ArrayList<>( Arrays.asList( sheetDef.getSlotNames() ) ) );
            // The returned id is kept so later calls reuse the new spreadsheet.
            documentId = database.createSpreadsheet( spreadsheetName, template.getName(), blank );
        }
        else if (database.containsSheet( documentId, template.getName() )) {
            List<Object> header = database.getHeaderRow( documentId, template.getName() );
            if (header == null || header.isEmpty()) {
                sheetDef = new SheetRow( template );
                database.appendRow( documentId, template.getName(),
                        new ArrayList<>( Arrays.asList( sheetDef.getSlotNames() ) ) );
            }
            else {
                // An existing header takes precedence over the given template, so the returned
                // row's columns match the sheet as it stands.
                sheetDef = new SheetRow( template.getName(), header.toArray( new String[0] ) );
            }
        }
        else {
            // New sheet within existing document
            sheetDef = new SheetRow( template );
            database.addSheet( documentId, template.getName() );
            database.appendRow( documentId, template.getName(), new ArrayList<>( Arrays.asList( sheetDef.getSlotNames() ) ) );
        }
        // Result
        return sheetDef.bind( documentId, template.getName() );
    }

    @Override
    public CloseableEnumeration<Record<Template>> listItems( ) throws SheetsException {
        // If the lookup still yields no id, the enumeration is empty.
        if ( documentId.isEmpty() ) {
            this.documentId = database.findSpreadsheetId( spreadsheetName );
        }
        return new TemplateEnumeration( documentId );
    }

    @Override
    public boolean matches( Record<Template> template, Object item ) throws Exception {
        SheetRow sheetDef = requireTemplate( template );

        // Deletes exactly one row, at the sheet row number the RowItem carries, then pauses and
        // returns true in every case. The item must be a RowItem or the cast fails.
        database.deleteRowsByTitle( sheetDef.getSpreadsheetKey(), sheetDef.getSheetName(), RowItem.getRowIndex( (RowItem)item ), 1 );
        Thread.sleep( 1000 ); // Wait 1 sec.

        return true;
    }

    @Override
    public Filter buildFilter( Record<Template> template, Record<IndexedValues> item ) throws Exception {
        // A null item yields no filter; a record other than a RowItem is rejected.
        if ( item == null ) return null;

        Filter filter = null;

        if ( item instanceof RowItem ) {
            Selection entry = RowItem.getRowEntry( (RowItem) item );
            filter = entry.getFilter();
        }
        else
            throw new Exception( "Invalid item instance " + item.getClass().getSimpleName() );

        return filter;
    }

    @Override
    public CloseableEnumeration<Record<IndexedValues>> listValues( Record<Template> template ) throws Exception {
        SheetRow sheetDef = requireTemplate(template);

        return new RowIterator( sheetDef );
    }

    @Override
    public Record<IndexedValues> saveValues( Record<Template> template, IndexedValues value, Filter filter, Object mode ) throws Exception {
        SheetRow sheetDef = requireTemplate(template);

        // The row is wrapped in a one-row list because the service calls take a list of rows.
        List<Object> row = Arrays.asList( sheetDef.buildValues(value, filter) );

        List<List<Object>> data = new ArrayList<>();
        data.add( row );

        Record<IndexedValues> result;

        // Passing an existing RowItem as mode updates that row in place; anything else appends a
        // new row.
        if ( mode instanceof RowItem ) {
            RowItem record = (RowItem)mode;
            // Update Row
            String sheetRange = String.format( "%s!%s:%s",
                    sheetDef.getSheetName(), record.getIndex(), record.getIndex() );
            // The range names the whole row in sheet notation; for sheet Items and row 5 it is
            // Items!5:5.
            database.updateValues( sheetDef.getSpreadsheetKey(), sheetRange, data );
            result = record;
        }
        else {
            // Append Row
            RowItem record = new RowItem( sheetDef, row );
            // An appended record keeps row index -1, because its sheet row number is not known
            // here.
            database.appendRows( sheetDef.getSpreadsheetKey(), sheetDef.getSheetName(), data );
            result = record;
        }
        Thread.sleep( 1000 ); // Wait 1 sec.

        return result;
    }

    @Override
    public void close2( ) {
        // Nothing to do
    }

    public final SheetRow requireTemplate( Record<Template> template ) throws Exception {
        SheetRow sheetDef = (template instanceof  SheetRow) ? (SheetRow) template : null;
        if (sheetDef == null) throw new Exception( "Invalid template instance: " + template );
        // Both checks throw, so callers never receive a SheetRow without columns.
        if (sheetDef.getColumnCount() <= 0) throw new Exception( "Template with no columns" );

        return sheetDef;
    }

    public class TemplateEnumeration implements CloseableEnumeration<Record<Template>> {

        public List<SheetRow>      templates ;

        public ListIterator<SheetRow> iterator;

        public TemplateEnumeration( String spreadsheetId ) throws SheetsException {
            super( );

            this.templates = new ArrayList<>();

            // With no spreadsheet id the list stays empty; otherwise every sheet is read up front,
            // and sheets without a header row are left out.
            if ( ! Strings.isEmpty( spreadsheetId ) ) {
                for ( String title : getDatabase( SheetsDataSource.this ).listSheetTitles( spreadsheetId ) ) {
                    SheetRow sheetDef = loadTemplate( spreadsheetId, title );
                    if (sheetDef != null) templates.add( sheetDef );
                }
            }
            this.iterator = this.templates.listIterator();
        }

        @Override
        public Record<Template> nextElement( ) {
            if ( ! hasMoreElements() ) throw new NoSuchElementException();

            return iterator.next();
        }

        @Override
        public boolean hasMoreElements( ) {
            return iterator.hasNext();
        }

        @Override
        public void close( ) {
            // Nothing to do
        }
    }

    public class RowIterator implements CloseableEnumeration<Record<IndexedValues>> {

        public SheetRow template;

        public List<List<Object>> rows;

        public ListIterator<List<Object>> iterator;

        public RowIterator( SheetRow template ) throws SheetsException {
            super( );
            this.template = template;
            // Start building rows
            this.rows = getDatabase( SheetsDataSource.this ).getValues2( template.getSpreadsheetKey(), template.getSheetName() );
            // The first returned row is the header and is not an item.
            this.rows.remove( 0 ); // Remove header
            this.iterator = this.rows.listIterator();
        }

        @Override
        public Record<IndexedValues> nextElement( ) {
            if ( ! hasMoreElements() ) throw new NoSuchElementException();

            // List index 0 is the first data row, which sits on sheet row 2: one row for the
            // header, and one because sheet rows count from 1.
            int rowIdx = iterator.nextIndex() + 2; // +1 header, +1 sheet starts with 1
            return new RowItem( template, rowIdx, iterator.next() );
        }

        @Override
        public boolean hasMoreElements( ) {
            return iterator.hasNext();
        }

        @Override
        public void close( ) {
            // Nothing to do
        }
    }

    public class RowItem implements Record<IndexedValues> {

        public SheetRow template;

        public List<Object> values;

        public int rowIndex;

        public Selection item;

        public RowItem( SheetRow template, int index, List<Object> values ) {
            super( );
            this.template = template;
            this.rowIndex = index;
            this.values = values;
            // Sizing the array to the slot count pads short rows with nulls; for 3 values and 5
            // slots the view gets v1, v2, v3, null, null.
            this.item = template.createView( values.toArray( new Object[template.getSlotNames().length] ) );
        }

        public RowItem( SheetRow template, List<Object> values ) {
            super( );
            this.template = template;
            this.values = values;
            this.rowIndex = -1;
            // Here the array has exactly as many entries as there are values.
            this.item = template.createView( values.toArray() );
        }

        public static int getRowIndex( RowItem item ) {
            return item.rowIndex;
        }

        public static Selection getRowEntry( RowItem item ) {
            return item.item;
        }

        @Override
        public Object getRowId( ) {
            return this;
        }

        @Override
        public IndexedValues get() {
            return item.getItem();
        }

        @Override
        public long getLastModified( ) {
            return template.getLastModified();
        }

        public int getIndex() {
            return rowIndex;
        }

        @Override
        public String toString() {
            return "GDOCS " + values;
        }
    }

    public SheetRow loadTemplate( String spreadsheetKey, String sheetName ) throws SheetsException {
        // Build header
        List<Object> headerRow = getDatabase( this ).getHeaderRow( spreadsheetKey, sheetName );
        // A sheet whose header row comes back null is not treated as a template.
        if ( headerRow == null ) return null; // Sheet has no header
        String[] header = headerRow.toArray( new String[0] );
        // Header => template
        return new SheetRow( sheetName, header ).bind( spreadsheetKey, sheetName );
    }

    @Override
    public SheetRow findByKey( String key ) throws SheetsException {
        // Find Document
        if ( documentId.isEmpty() ) {
            this.documentId = database.findSpreadsheetId( spreadsheetName );
        }
        if ( documentId.isEmpty() ) return null; // Document not found

        // The key is used as a sheet name; a missing spreadsheet or sheet gives null rather than
        // an exception.
        if ( ! database.containsSheet( documentId, key ) ) return null; // Sheet not found

        return loadTemplate( documentId, key );
    }

    public int writeRows( Record<Template> template, int active, Enumeration<Selection> selection ) throws SheetsException {
        SheetRow sheetDef = new SheetRow( template.get() );

        // The sheet is named after the template.
        TemplateNamer namer = new TemplateNamer( template, active, selection );
        String sheetName = namer.getSheetName();

        // Build data.
        List<List<Object>> values = new ArrayList<>();
        // The first row of the written data is the template's header, followed by one row per
        // selection entry, in order.
        List<Object> header = new ArrayList<>( Arrays.asList( sheetDef.getSlotNames() ) );
        values.add( header );
        while (selection.hasMoreElements()) {
            Selection entry = selection.nextElement();
            List<Object> row = Arrays.asList( sheetDef.buildValues( entry.getItem(), entry.getFilter() ) );
            values.add( row );
        }

        // Document
        if (documentId.isEmpty()) {
            documentId = database.findSpreadsheetId( spreadsheetName );
        }

        // Write to Google Spreadsheet document
        int result = 0;
        // With no spreadsheet, a new one is created holding all rows, and the result stays 0.
        if (documentId.isEmpty()) {
            database.createSpreadsheet( spreadsheetName, sheetName, values );
        }
        else {
             // Ensure Sheet
            if (!database.containsSheet( documentId, sheetName ))
                database.addSheet( documentId, sheetName );
            else
                result = active;
            // Delete all data
            database.clearValues( documentId, sheetName );
            // Append new values
            database.appendRows( documentId, sheetName, values );
        }
        // Returns active only when the sheet already existed, and 0 when the sheet or the
        // spreadsheet was created. An existing sheet is cleared before the rows are appended, so
        // its old data is replaced.
        return result;
    }

    public class TemplateNamer {

        public SheetRow template;

        public TemplateNamer( Record<Template> template, int active, Enumeration<Selection> selection ) {
            super( );

            // The sheet name is taken from a SheetRow copy of the template, so it follows the
            // template's name.
            this.template = new SheetRow( template.get() );
        }

        public String getSheetName() {
            return template.getName();
        }
    }


    /**
     * Not supported: sheets are not deleted.
     */
    @Override
    public void delete( Record<Template> record ) {
        throw new UnsupportedOperationException( "Not supported" );
    }
}
