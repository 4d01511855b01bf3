package app.transfer;

import app.items.EditableItemStore;
import app.items.Filter;
import app.items.IndexedValues;
import app.items.ItemStore;
import app.items.Selection;
import app.items.StoreOpener;
import app.items.Template;
import app.items.TransferItem;
import data.csv.CloseableEnumeration;
import sheets.SheetsDataSource;

import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ExportTask2 — exports the local items of a template into the store opened
 * by the provider, one row at a time.
 *
 * The rows are pulled lazily through ExportIterator, so the target store asks
 * for the next item only when it is ready to write it.
 */
public class ExportTask2 extends SyncTask {

	/**
	 * The logger name differs from the class name, so log configuration for this task has to
	 * target "ExportTask".
	 */
	private static final Logger logger = Logger.getLogger("ExportTask");

	public ExportTask2(EditableItemStore source, ItemStore.Record<Template> template, StoreOpener provider) {
		// The template's name is passed to the base task as its fourth argument.
		super( source, template, provider, template.get().getName() );
	}

	@Override
	public SyncResult createResult( SyncTaskListener context ) {
		SyncResult result = new SyncResult();

		ExportIterator iterator = null;
		ItemStore targetStore = null;

		try {
			// 1) Register the export with the local store; the transfer record
			//    names the template whose items are exported.
			ItemStore.Record<TransferItem> transferItem = ( source ).createTransfer( template , "TODO", TransferItem.TransferType.EXPORT );
			// Rows are read and counted through the template held by the transfer record, not
			// through the `template` field directly.
			ItemStore.Record<Template> exportTemplate = transferItem.get().getRecord();

			targetStore = provider.open(false);

			// 2) Write the rows to the target store as they are read from the
			//    local store.
			iterator = new ExportIterator( source, exportTemplate );
			// The total is counted before any row is pulled, so it reflects the local items at the
			// start of the export.
			int total = source.countValues( exportTemplate );
			// Any store other than SheetsDataSource fails this cast, and the catch block then logs
			// the failure with code 1.
			int written = ( ( SheetsDataSource ) targetStore ).writeRows( exportTemplate, total, iterator );
			// Counts the rows fetched by the iterator, including one whose filter build threw.
			int read = iterator.getCount();

			if ( cancelled ) {
				logger.info( result.buildMessage( -1 ) );
			} else {
				if ( read >= 0 ) {
					logger.info( result.formatMessage( 0, written, read, 0 ) );
				} else {
					logger.log( Level.SEVERE, result.buildMessage( 9 ) );
				}
			}
		} catch ( Throwable th ) {
			logError( th, result, 1, logger );
		} finally {
			// The local row enumeration is released before the target store is finalized.
			if ( iterator != null ) iterator.close();

			if ( targetStore != null ) {
				try {
					// Close the target store on success, reopen it otherwise.
					if ( result.getCode() == 0 ) {
						targetStore.close2();
					} else {
						targetStore.open();
					}
				} catch ( Throwable thx ) {
					logger.log( Level.SEVERE, "Error while finalizing the changes", thx );
				}
			}
		}
		return result;
	}

	/**
	 * ExportItem — one row handed to the target store: the row's values and
	 * the filter built for them.
	 */
	static class ExportItem implements Selection {

		private ItemStore.Record<IndexedValues> holder;
		private Filter context;

		@Override
		public Filter getFilter() {
			return context;
		}

		@Override
		public IndexedValues getItem() {
			return holder.get();
		}
	}

	/**
	 * ExportIterator — enumerates the local rows of a template.
	 *
	 * hasMoreElements() fetches one row ahead and holds it in `pending`, so
	 * the following nextElement() call hands out that row. No further rows
	 * are fetched once the task is cancelled.
	 */
	class ExportIterator implements CloseableEnumeration<Selection> {

		private ItemStore store;
		private ItemStore.Record<Template> template;
		private ExportItem pending;
		private CloseableEnumeration<ItemStore.Record<IndexedValues>> rows;
		private int count;

		public ExportIterator( ItemStore store, ItemStore.Record<Template> template ) throws Exception {
			this.store = store;
			this.template = template;
			this.pending = null;
			this.count = 0;
			this.rows = store.listValues( template );
		}

		public int getCount() {
			return count;
		}

		@Override
		public Selection nextElement() {
			// Calling hasMoreElements here fetches a row even when the caller skipped it; with
			// nothing pending, or after cancellation with nothing pending, this throws
			// NoSuchElementException.
			if ( !hasMoreElements() ) {
				throw new NoSuchElementException();
			}
			ExportItem pending = this.pending;
			// Clearing the field makes the next hasMoreElements fetch a new row instead of handing
			// out this one again.
			this.pending = null;
			return pending;
		}

		@Override
		public boolean hasMoreElements() {
			// Repeated calls do not fetch again while a row is pending. After cancellation, a row
			// that was already fetched is still reported and handed out.
			if ( pending != null || ExportTask2.this.cancelled ) return pending != null;
			if ( rows.hasMoreElements() ) {
				try {
					// Counted before the fetch, so the message is 1-based; a failure on the third
					// row reports "#3".
					count++;
					pending = new ExportItem();
					pending.holder = rows.nextElement();
					pending.context = store.buildFilter( template, pending.holder );
					return true;
				} catch ( Exception ex ) {
					throw new RuntimeException( "Error while retrieving data item #" + count );
				}
			}
			return false;
		}

		@Override
		public void close() {
			this.rows.close();
		}
	}
}
