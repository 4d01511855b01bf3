package app.transfer;

import app.data.ConditionTable;
import app.data.TemplateStore;
import app.items.EditableItemStore;
import app.items.Filter;
import app.items.IndexedValues;
import app.items.ItemStore;
import app.items.Selection;
import app.items.StoreOpener;
import app.items.Template;
import app.items.TemplateBinder;
import app.items.TemplateFormat;
import app.items.TransferItem;
import data.csv.CloseableEnumeration;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ImportTask — reads the rows of the store opened by the provider and merges
 * them into the local store.
 *
 *     For each remote row we ask: "is there a local item with the same key?"
 *       - If yes: -> update it (only if updateExisting is set).
 *       - If no:  -> insert it as a new local item (only if insertLocal is set).
 *     Then, if removeMissing is set, the local items still listed as
 *     unsynchronized for this transfer are removed.
 *
 * Lifecycle:
 *   1. Create one transfer record for the operation on the LOCAL store.
 *   2. Open the remote store, load the matching template, stream rows one at a time.
 *   3. For each row: map it onto the local template, then insert/update/skip depending on flags.
 *   4. Remove the unsynchronized local items (removeMissing flag).
 *   5. Add the missing common and item conditions.
 *   6. Close both stores on success; reopen the local store otherwise.
 */
public class ImportTask extends SyncTask {

    private static final Logger logger = Logger.getLogger("ImportTask");

    private Filter filter;
    private boolean updateExisting2;

    public ImportTask(EditableItemStore source, ItemStore.Record<Template> template, Filter filter, StoreOpener provider, String owner, boolean updateExisting2) {
        super(source, template, provider, owner);
        this.filter = filter;
        this.updateExisting2 = updateExisting2;
    }

    @Override
    public SyncResult createResult(SyncTaskListener context) {
        SyncResult result = new SyncResult();

        int count = 0;
        CloseableEnumeration<ItemStore.Record<IndexedValues>> rows = null;
        ItemStore store = null;

        try {

            // 1) Register the import with the local store and open the remote store.
            ItemStore.Record<TransferItem> transferItem = source.createTransfer( template , "TODO", TransferItem.TransferType.IMPORT );
            store = provider.open(true);

            // 2) Look up the matching template in the remote store.
            ItemStore.Record<Template> src = super.findTemplate(store);

            if ( src == null || src.get().getColumnCount() <= 0 ) {
                logger.log( Level.SEVERE, result.buildMessage( 9 ) );
                return result;
            }

            // 3) Build the row mapper and collect the column differences
            //    between the two templates.
            RowMapper mapper = new RowMapper(template.get(), filter, src.get());
            // fillColumns fills srcColumns through its `add` parameter and dstColumns through its
            // `remove` parameter. The message prints dstColumns first.
            ArrayList<String> srcColumns = new ArrayList<String>();
            ArrayList<String> dstColumns = new ArrayList<String>();

            mapper.fillColumns(srcColumns, dstColumns);

            if ( logger.isLoggable( Level.FINER ) ) {
                logger.finer( "src template: " + TemplateFormat.describe(src) );
                logger.finer( "dst template: " + TemplateFormat.describe(template) );
            }

            logger.info( "querying remote items..." );

            // 4) Read the remote rows one at a time.
            rows = store.listValues( src );
            int inserted = 0;
            int updated  = 0;
            int removed  = 0;
            // When listValues returns null, no rows are read, count stays 0, and the insert and
            // update totals stay 0.
            if ( rows != null ) {
                while ( !cancelled) {
                    if ( ! rows.hasMoreElements() ) break;
                    // Counts every row read, including rows skipped by the flags below. logError
                    // receives this number if a later step throws.
                    count++;

                    ItemStore.Record<IndexedValues> item = rows.nextElement();
                    Filter options = store.buildFilter( src, item );
                    // applyRow maps the row and reports whether a local item
                    // with the same key exists (update) or not (insert).
                    boolean matched = mapper.applyRow(item, options, source, transferItem, updateExisting2);

                    if ( matched ) {
                        if ( updateExisting ) {
                            if ( logger.isLoggable( Level.FINER ) ) logger.finer( "Updating item " + item.getRowId() );
                            source.storeValues( transferItem, mapper.getItem(), mapper.getFilter(), mapper.getRowId() );
                            updated++;
                        }
                    } else if ( insertLocal ) {
                        if ( logger.isLoggable( Level.FINER ) ) logger.finer( "Inserting item " + item.getRowId() );
                        // Here getRowId() is null because no local item matched the key.
                        source.storeValues( transferItem, mapper.getItem(), mapper.getFilter(), mapper.getRowId()  );
                        inserted++;
                    }
                }

                rows.close();
                // Nulling the variable stops the finally block from closing this enumeration a
                // second time. The variable is reused for the removal pass below.
                rows = null;
            }

            // 5) Remove the local items still listed as unsynchronized for this transfer.
            if ( removeMissing ) {
                logger.info( "querying unsynchronizated local items..." );
                // Lists the local items this transfer flagged with TRUE; they are only read after
                // the import loop has finished.
                rows = source.listValuesOf( transferItem, Boolean.TRUE );

                while ( !cancelled) {
                    if ( ! rows.hasMoreElements() ) break;

                    ItemStore.Record<IndexedValues> item = rows.nextElement();
                    if ( logger.isLoggable( Level.FINER ) ) logger.finer( "Remove local item " + item.getRowId() );

                    source.matches( template, item.getRowId() );
                    // Counts every listed row handed to source.matches, whether or not anything
                    // was removed.
                    removed++;
                }

                rows.close();
                // Nulled for the same reason as above, so the finally block does not close it
                // twice.
                rows = null;
            }

            if ( !cancelled ) {
                // 6) Add the missing common and item conditions.
                TemplateStore templateStore = (TemplateStore) source;
                ConditionTable.insertMissingCommons( templateStore.getConnection() );

                ConditionTable.insertMissingItemConditions( templateStore.getConnection() );
            }

            if ( cancelled ) {
                logger.info( result.buildMessage( -1 ) );
            } else {
                if ( count >= 0 ) {
                    logger.info( result.formatMessage( 0, removed, inserted, updated, join( dstColumns ), join( srcColumns ) ) );
                } else {
                    logger.log( Level.SEVERE, result.buildMessage( 9 ) );
                }
            }
        } catch( Throwable th ) {
            // count holds the rows read before the failure, not the rows written.
            logError(th,  result, count, logger );
        } finally {
            if (rows != null) rows.close();

            try {
                store.close2();
            } catch ( Throwable th ) {
                logger.log( Level.SEVERE, "Error while finalizing the changes", th );
            }

            try {
                if ( source != null ) {
                    if ( result.getCode() == 0 ) {
                        source.close2();
                    } else {
                        source.open();
                    }
                }
            } catch ( Throwable th ) {
                logger.log( Level.SEVERE, "Error while finalizing the changes", th );
            }
        }
        return result;
    }

    /**
     * RowMapper — maps one row of the source template onto the destination
     * template.
     *
     * It binds the row's values to the destination columns, wraps the row's
     * filter and remembers the id of the matching local row, if one exists.
     */
    public static class RowMapper implements Selection {

        private TemplateBinder mapper;
        private TemplateBinder.BoundRow item;
        private Object rowId;
        /**
         * This is the position, within the source row, of the column bound to the destination's
         * KEY column. applyRow reads the lookup key from it.
         */
        private int keyIndex;
        private Filter target;

        public RowMapper( Template dstTemplate, Filter options, Template srcTemplate ) throws TemplateBinder.TemplateMismatchException {
            this.mapper   = new TemplateBinder( srcTemplate, dstTemplate, options );
            int keyColumn = dstTemplate.columnIndex( Template.ColumnRole.KEY );
            this.keyIndex = mapper.getSourceIndex(keyColumn);
        }

        @Override
        public Filter getFilter() {
            return target;
        }

        public Object getRowId() {
            return rowId;
        }

        public void fillColumns( List<String> add, List<String> remove ) {
            mapper.computeDifferences( add, remove );
        }

        /**
         * applyRow: looks up the local item with the row's key value and
         *           assigns the row together with that item's row id.
         *           Returns true when a local item was found.
         */
        public boolean applyRow(ItemStore.Record<IndexedValues> dataRecord, Filter options, EditableItemStore srcStore, ItemStore.Record<TransferItem> transferItem, boolean updateExisting) {
            // With no local match, dataItem is null and the row is assigned with a null row id,
            // which means insert.
            ItemStore.Record<IndexedValues> dataItem = srcStore.findValues(transferItem, dataRecord.get().get(keyIndex), updateExisting);
            return assign(dataRecord, options, (dataItem == null) ? null : dataItem.getRowId());
        }

        /**
         * assign: binds the row and its filter and keeps the given local
         *         row id. Returns true when a row id was given.
         */
        public boolean assign( ItemStore.Record<IndexedValues> dataRecord, Filter options, Object rowId ) {

            // Every call overwrites item, target and rowId, so the getters always describe only
            // the most recently assigned row.
            this.item  = mapper.bindRow( dataRecord.get() );
            this.target = this.mapper.wrapFilter(options);
            this.rowId = rowId;
            item.matches( target );

            return rowId != null;
        }

        @Override
        public IndexedValues getItem() {
            return this.item;
        }
    }

}
