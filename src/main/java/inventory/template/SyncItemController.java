package inventory.template;

import android.app.Activity;

import app.data.ItemLog;
import app.data.ItemRecord;
import app.items.ItemStore.Record;
import app.items.Filter;
import app.items.IndexedValues;
import app.items.TransferItem;
import app.sqlite.SqliteConnection;

/***************************************************************************************************
 * Item controller logging the saved items for a synchronization.
 **************************************************************************************************/
public class SyncItemController extends ItemController {

    /**
     * The description for the associated synchronization.
     */
    public TransferItem.TransferType syncDescription;

    /**
     * The synchronization entry, retrieved or created when the controller is initialized.
     */
    public Record<TransferItem> syncEntry;

    /**
     * Create an item controller.
     *
     * @param activity     the calling activity
     * @param syncSettings the settings describing this synchronization
     */
    public SyncItemController(Activity activity, TransferItem.TransferType syncSettings) {
        super(activity);
        this.syncDescription = syncSettings;
        try {
            // The last synchronization with the same description is reused when one exists.
            this.syncEntry = super.findLastSync(getTemplateHolder().getTemplate(), syncDescription);
            if (syncEntry == null) {
                // A new entry is made only when none was found. If creating it fails, syncEntry
                // stays null.
                this.syncEntry = createSynchronization("TODO: missing automatic synchro description");
            }
        } catch (Throwable e) {
            super.logError("Error while creating a synchronization", e);
        }
    }

    @Override
    public TransferItem.TransferType getSyncDescription() {
        // Makes ItemRecord.saveItem receive this synchronization's type instead of the default
        // null.
        return syncDescription;
    }

    @Override
    public ItemRecord storeItem(SqliteConnection connection, IndexedValues values, Filter settings, Object rowid)
            throws Exception {
        final ItemRecord item = super.storeItem(connection, values, settings, rowid);
        // The log uses the same connection as the save, so the commit or rollback that ends
        // saveItem covers both.
        if (item != null) {
            ItemLog.insertLog(connection, syncEntry, item.getRowId(), item.getLastModified(), item.syncState,
                    item.getLabel());
        }
        return item;
    }

    /**
     * Create a synchronization.
     *
     * @param text the synchronization description
     * @return the created synchronization or <code>null</code>
     */
    public Record<TransferItem> createSynchronization(String text) {
        // Create a new synchronization for this template or clear the logs of the existing one
        Record<TransferItem> created = null;
        boolean done = true;
        try {
            // Null is returned both on failure and when an existing entry only had its logs
            // cleared. The result alone does not show success.
            if (syncEntry == null) {
                created = super.createTransfer(getTemplateHolder().getTemplate(), text, syncDescription);
                syncEntry = created;
            } else {
                ItemLog.clearLogs(getConnection(), syncEntry);
            }
        } catch (Throwable exception) {
            super.logError("Error while creating a synchronization", exception);
            done = false;
        } finally {
            // Either way the transaction is ended here, committing on success.
            super.finishTransaction(done);
        }
        return created;
    }
}
