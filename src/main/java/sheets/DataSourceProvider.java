/*
 * Opens a spreadsheet-backed item store for an account key and spreadsheet name. It creates the
 * SheetsDataSource on first use and returns that same instance on later calls, whatever the update
 * flag.
 */
package sheets;

import app.items.StoreOpener;

public class DataSourceProvider implements StoreOpener {

    public String key;

    public String name;

    public SheetsDataSource source;

    public DataSourceProvider( ) {
        super();
    }

    public DataSourceProvider( String accountKey, String spreadsheetName ) {
        super();
        this.name = spreadsheetName;
        this.key = accountKey;
    }

    @Override
    public SheetsDataSource open( boolean update ) {
        return getSource();
    }

    public SheetsDataSource getSource() {
        if (source == null) {
            this.source = new SheetsDataSource( key, name );
        }
        return source;
    }

    public String getName() {
        return name;
    }
}
