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

import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FastImportTask — replaces the local items of a template with the rows of
 * the store opened by the provider.
 *
 * Differences from ImportTask:
 *  - The local items of the template are deleted first, then every remote
 *    row is inserted; no row is matched against an existing local item.
 *  - The rows are handed to the local store through an anonymous
 *    Enumeration, so they are read one at a time while being inserted.
 */
public class FastImportTask extends SyncTask {

	private static final Logger logger = Logger.getLogger("FastImportTask");

	private Filter options;

	public FastImportTask(EditableItemStore source, ItemStore.Record<Template> template, Filter options, StoreOpener provider, String owner) {
		super(source, template, provider, owner);
		this.options = options;
	}

	@Override
	public SyncResult createResult(SyncTaskListener context) {
		SyncResult result = new SyncResult();

		CloseableEnumeration<ItemStore.Record<IndexedValues>> rows = null;
		ItemStore store = null;
		try {

			// 1) Register the import, count the local items and delete them.
			ItemStore.Record<TransferItem> transferItem = source.createTransfer( template, "TODO", TransferItem.TransferType.IMPORT);

			// Counted before the delete, so the figure in the final message is the number of local
			// items that were replaced.
			int count = source.countValues( template );

			source.delete(template);

			store = provider.open(true);

			// 2) Look up the matching template in the opened store.
			ItemStore.Record<Template> src = super.findTemplate(store);

			// This early return happens after the template's local items have already been
			// deleted.
			if (src == null || src.get().getColumnCount() <= 0) {
				logger.log( Level.SEVERE, result.buildMessage( 9 ) );
				return result;
			}

			if ( logger.isLoggable( Level.FINER ) ) {
				logger.finer( "src template: " + TemplateFormat.describe(src) );
				logger.finer( "dst template: " + TemplateFormat.describe(template) );
			}

			logger.info( "querying remote items..." );

			rows = store.listValues( src );

			// 3) Stream the remote rows one by one into the local store; each row
			//    is mapped onto the local template before it is handed out.
			final ItemStore.Record<Template> src2 = src;
			// Anonymous classes cannot declare constructors, so start() sets the fields and
			// returns this. A TemplateMismatchException from the RowMapper is raised while the
			// argument is built, before applyUpdates receives anything.
			int updated = source.applyUpdates( transferItem, new Enumeration<Selection>() {

				CloseableEnumeration<ItemStore.Record<IndexedValues>> valueRows;
				ItemStore itemStore;
				ImportTask.RowMapper mapper;

				Enumeration<Selection> start( ItemStore store, CloseableEnumeration<ItemStore.Record<IndexedValues>> rows ) throws TemplateBinder.TemplateMismatchException {
					this.valueRows = rows;
					this.itemStore = store;
					this.mapper    = new ImportTask.RowMapper( template.get(), options, src2.get() );
					return this;
				}

				@Override
				public Selection nextElement() {
					ItemStore.Record<IndexedValues> item = valueRows.nextElement();

					// If the filter build fails, the error is raised and the row is not mapped
					// or handed out.
					Filter options = null;
					try {
						options = itemStore.buildFilter( src2, item );
					} catch ( Exception th ) {
						throw new RuntimeException( th );
					}

					if ( logger.isLoggable( Level.FINER ) ) logger.finer( "Inserting item " + item.getRowId() );
					// A null row id means no local item is matched, which fits the table being
					// emptied above. The mapper is reused, so the consumer must finish with each
					// row before requesting the next.
					mapper.assign( item, options, null );

					return mapper;
				}

				public boolean hasMoreElements() {
					// Returning false on cancellation ends applyUpdates early; rows already
					// applied stay applied.
					if ( cancelled) return false;
					return valueRows.hasMoreElements();
				}
			}.start( store, rows ) );

			// Condition rows are added only after a full, uncancelled import.
			if (!cancelled) {
				// 4) Add the missing common and item conditions.
				TemplateStore templateStore = (TemplateStore) source;
				ConditionTable.insertMissingCommons( templateStore.getConnection() );

				ConditionTable.insertMissingItemConditions( templateStore.getConnection() );
			}

			if ( cancelled ) {
				logger.info( result.buildMessage( -1 ) );
			} else {
				logger.info( result.formatMessage( 0, count, updated, 0 ) );
			}
		} catch( Throwable th ) {
			logError( th, result, 0, logger );
		} finally {
			if (rows != null) rows.close();
			
			try {
				store.close2();
			} catch ( Throwable th ) {
				logger.log( Level.SEVERE, "Error while finalizing the changes", th );
			}
						
			try {
				if ( source != null ) {
					// Which call the local store gets depends on the result code.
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
	
	
}
