/*
 * A template tied to one sheet of a spreadsheet, which also serves as its own store record and
 * converts slot values to and from sheet text. bind ties it to a spreadsheet key and sheet name
 * and stamps the current time, which getLastModified reports.
 */
package sheets;

import app.items.ItemStore;
import app.items.ParamTemplate;
import app.items.Template;

public class SheetRow extends ParamTemplate implements ItemStore.Record<Template> {

    public String spreadsheetKey;

    public String sheetName;

    public long lastModified;

    public SheetRow( Template template ) {
        super( template );
    }

    public SheetRow( String sheetName, String[] columns ) {
        super( sheetName, columns );
    }

    @Override
    public Object getRowId() {
        return this;
    }

    @Override
    public Template get() {
        return this;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public Object decodeValue( Slot slot, Object value ) {
        Template.Column column = slot.getSourceParam();
        Template.ColumnType type;
        // A slot with no source column is treated as plain text.
        if ( column == null )
            type = Template.ColumnType.TEXT;
        else
            type = column.getType();
        if ( type == Template.ColumnType.IMAGE ) {
            // Image cells are not converted: any value shows as the placeholder text, and a null
            // shows as an empty string.
            return ( value != null ) ? "Not yet supported" : "";
        }
        String text = type.formatValue( value );
        return ( text != null ) ? text : "";
    }

    @Override
    public Object encodeValue( Slot slot, Object value ) {
        String textValue = (String)value;
        // Empty text maps back to null, the reverse of decodeValue, which yields an empty string
        // for missing values.
        if ( textValue == null || textValue.length() == 0 )
            return null;
        if ( textValue.equals( "Not yet supported" ) )
            return "Not yet supported";
        // Nothing else yet supported
        return textValue;
    }

    public String getSpreadsheetKey() {
        return spreadsheetKey;
    }

    public String getSheetName() {
        return sheetName;
    }

    public SheetRow bind( String spreadsheetKey, String sheetName ) {
        this.spreadsheetKey = spreadsheetKey;
        this.sheetName = sheetName;
        this.lastModified = System.currentTimeMillis();
        return this;
    }
}
