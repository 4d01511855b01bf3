package inventory.template;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import app.data.ConditionTable;
import app.data.ItemRecord;
import app.data.Label;
import app.data.Template;
import app.format.RecordList;
import app.items.ItemStore.Record;
import app.items.Filter;
import app.items.FilterBuilder;
import app.items.IndexedValues;
import app.items.ItemLabel2;
import app.items.Labeled;
import app.items.TransferItem;
import app.sqlite.SqliteConnection;

import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.view.TemplateFormView;

import db.Cursor2;
import db.LabelCursor;

/***************************************************************************************************
 * Item controller on the Template store.
 **************************************************************************************************/
public class ItemController extends TransactionalConnection implements TemplateFormView.FieldValidator {

    /**
     * The parent application.
     */
    public ApplicationInventory app;

    /**
     * The template for the associated items.
     */
    public TemplateHolder holder;

    /**
     * Total number of items in the associated table (or subset).
     */
    public Integer itemCount;

    /**
     * Total number of labels in the associated table (or subset).
     */
    public Integer labelCount;

    /**
     * Create an item controller.
     *
     * @param activity the calling activity
     */
    public ItemController(Activity activity) {
        // The superclass constructor opens the connection, so it must run before holder.
        super(activity);
        app = (ApplicationInventory) activity.getApplication();
        holder = TemplateHolder.getInstance(activity);
        // A null count means not yet known. The counts are computed lazily on first use and kept
        // in memory afterwards.
        itemCount = null;
        labelCount = null;
    }

    @Override
    public Template createItem(app.items.Template store, Object rowid) throws Exception {
        Template template = super.createItem(store, rowid);
        // Only RecordList stores carry conditions to save.
        if (store instanceof RecordList) {
            RecordList list = (RecordList) store;

            // Save the conditions of the list
            FilterBuilder conditions = list.buildConditions();
            if (!list.matchesFlags((short) 0)) {
                // matchesFlags((short) 2) decides whether check states are refreshed along with
                // the conditions.
                boolean updateChecks = list.matchesFlags((short) 2);
                saveConditions(conditions, updateChecks);
            }
        }
        return template;
    }

    @Override
    public void afterChange(Record<app.items.Template> group, int items, boolean relative) {
        // A fresh count already includes the change just made, so the delta is not added on top.
        if (this.itemCount == null) {
            this.itemCount = countItems();
        } else if (relative) {
            // Relative changes add to the cached count: 10 items and +1 give 11.
            this.itemCount += items;
        } else {
            this.itemCount = items;
        }
    }

    /**
     * Update the quantity of the designated item.
     */
    public boolean updateQuantity(Object item, int index, double previous, double delta, boolean wrap) {
        // Update the quantity
        boolean done = true;
        try {
            super.insertItem(holder.getTemplate(), item, index, previous, delta, wrap);
        } catch (Throwable exception) {
            logError("Error while updating quantity for #" + item, exception);
            done = false;
        } finally {
            // Commits when the update succeeded and rolls back otherwise.
            finishTransaction(done);
        }
        return done;
    }

    /**
     * Delete all the items of the associated table.
     */
    public boolean clearTemplate() {
        // Delete all the items
        boolean done = true;
        try {
            super.delete(holder.getTemplate());
            // The counts are set directly to 0 without querying the table again.
            this.itemCount = 0;
            this.labelCount = 0;
        } catch (Throwable exception) {
            logError("Error while cleaning template", exception);
            done = false;
        } finally {
            finishTransaction(done);
        }
        // Notify the change
        TemplateHolder.getInstance(null).dirty = true;
        return done;
    }

    /**
     * Retrieve the associated item record which have a specific key.
     *
     * @param key the key part of the item
     * @return a cursor on the item record or <code>null</code>
     */
    public Record<IndexedValues> findItemByKey(String key) {
        // Retrieve the item with this key
        try {
            // Null means either no matching item or a failed query; isKeyUnique treats both the
            // same way.
            return super.selectItems(holder.getTemplate(), key, false);
        } catch (Throwable exception) {
            logError("Error while retrieving the item with key " + key, exception);
            return null;
        }
    }

    /**
     * @return the template holder.
     */
    public TemplateHolder getTemplateHolder() {
        return holder;
    }

    /**
     * Retrieve the associated item record with a specific item id.
     *
     * @param id the id of the requested item
     * @return the single item record
     */
    public Record<IndexedValues> findItemById(long id) {
        // Retrieve this item
        try {
            return super.selectFirstItem(holder.getTemplate(), id);
        } catch (Throwable exception) {
            logError("Error while retrieving the item #" + id, exception);
            return null;
        }
    }

    /**
     * Retrieve the conditions for a item.
     *
     * @param item the item to query
     * @return the item conditions or <code>null</code>
     */
    public Filter getItemConditions(Record<IndexedValues> item) {
        // Retrieve the conditions of the item
        try {
            final SqliteConnection connection = getConnection();
            final Template template = holder.getTemplate();
            final Long rowid = (Long) item.getRowId();
            return ConditionTable.openForItem(connection, template, rowid);
        } catch (Throwable exception) {
            logError("Error while executing getItemConditions", exception);
            return null;
        }
    }

    /**
     * Retrieve the item labels.
     *
     * @param filter selects which of the two label queries is used
     * @return a cursor on item labels
     */
    public Cursor selectItemLabels(boolean filter) {
        // Retrieve the item labels for this table
        Cursor cursor = null;
        try {
            final SqliteConnection connection = super.getConnection();
            final Template template = holder.getTemplate();
            final Cursor2 query = (filter ? Label.queryLabelsWithCounts(connection, template)
                    : Label.queryItemLabels(connection, template, null, true));
            // The returned cursor is left open for the caller.
            cursor = connection.unwrapCursor(query);
            // The label count comes from whichever query ran, including the one with counts.
            labelCount = cursor.getCount();
        } catch (Throwable exception) {
            logError("Error while selecting item labels", exception);
        }
        return cursor;
    }

    /**
     * Select the labels for a specific text.
     */
    public Record[] selectLabels(String text) {
        // Retrieve the list of labels for the specified text
        ItemLabel2[] labels = null;
        try {
            final SqliteConnection connection = super.getConnection();
            final Template template = holder.getTemplate();
            final LabelCursor query = (LabelCursor) Label.queryLabelsByIds(connection, template, text);
            // On error the result can be null, or an array whose trailing entries are still null.
            labels = new ItemLabel2[query.getCount()];
            for (int l = 0; l < labels.length; l++) {
                query.next();
                labels[l] = new ItemLabel2(query.getLong(1), query.getString(2));
            }
            query.close();
        } catch (Throwable exception) {
            logError("Error while selecting item labels", exception);
        }
        return labels;
    }

    /**
     * Select the existing labels for a specific item.
     */
    public Record[] selectLabelsFor(Record record) {
        // Retrieve the list of labels of this item
        ItemLabel2[] labels = null;
        try {
            final SqliteConnection connection = super.getConnection();
            final Template template = holder.getTemplate();
            final Object itemId = record.getRowId();
            final LabelCursor query =
                    (LabelCursor) Label.queryItemLabels(connection, template, itemId, true);
            // No labels gives null rather than an empty array.
            if (query.getCount() > 0) {
                labels = new ItemLabel2[query.getCount()];
                for (int l = 0; l < labels.length; l++) {
                    query.next();
                    labels[l] = new ItemLabel2(query.getLong(1), query.getString(2));
                }
            }
            query.close();
        } catch (Throwable exception) {
            logError("Error while selecting item labels", exception);
        }
        return labels;
    }

    /**
     * Count the existing item labels for the associated table.
     */
    public int countLabels() {
        // retrieve the item labels count for this table
        if (labelCount == null) {
            try {
                final SqliteConnection connection = super.getConnection();
                final Template template = holder.getTemplate();
                final Cursor2 cursor = Label.queryItemLabels(connection, template, null, true);
                labelCount = connection.unwrapCursor(cursor).getCount();
                cursor.close();
            } catch (Throwable exception) {
                logError("Error while selecting item labels", exception);
                // An error returns 0 without caching it, so the next call queries again.
                return 0;
            }
        }
        return labelCount;
    }

    /**
     * Query the items associated to the table.
     *
     * @param condition optional condition for items selection
     * @param filter    optional item filter
     * @return a cursor on item records
     */
    public Cursor searchItems(CharSequence condition, String filter) {
        // Retrieve the items of the associated template
        String from = holder.getTemplate().getSqlOrder();
        Cursor cursor = null;
        // retry once without the sort order if no cursor was obtained
        for (boolean done = false; !done; from = null) {
            done = true;
            try {
                final SqliteConnection connection = super.getConnection();
                final Template template = holder.getTemplate();
                // do no search for an empty condition
                if (condition != null && condition.length() == 0) {
                    condition = null;
                }
                cursor = connection.unwrapCursor(
                        ItemRecord.searchItems(connection, template, condition, filter, from));
                // Only an unrestricted search updates the cached item count.
                if ((condition == null || condition.length() == 0) && filter == null) {
                    // update the count for a simple query
                    itemCount = cursor.getCount();
                }
                done = cursor != null || from == null;
            } catch (Throwable exception) {
                logError("Error while selecting items", exception);
                done = cursor != null || from == null;
            }
        }
        return cursor;
    }

    /**
     * Count the items in the table.
     *
     * @return the number of items in the current template
     */
    public int countItems() {
        return refreshItemCount(false);
    }

    /**
     * Count the items in the table.
     *
     * @param force refresh data instead of retrieving stored count
     * @return the number of items in the current template
     */
    public int refreshItemCount(boolean force) {
        // count the items
        try {
            // A stored count is reused unless force is set.
            if (force || itemCount == null) {
                itemCount = super.countValues(holder.getTemplate());
            }
        } catch (Throwable exception) {
            logError("Error while counting", exception);
            // The 0 stored after an error stays cached until a forced refresh.
            itemCount = 0;
        }
        return itemCount;
    }

    /**
     * Compute the number of items which can still be added, or -1 if there is no limit.
     */
    public int getRemainingCapacity() {
        int maxSize = app.getSizeLimit();
        // A negative size limit means unlimited.
        if (maxSize < 0) {
            return -1;
        } else {
            int count = countItems();
            int capacity = maxSize - count;
            // The result is clamped at 0: a limit of 100 with 120 items gives 0, not -20.
            return (capacity < 0) ? 0 : capacity;
        }
    }

    /**
     * Return <code>true</code> if there is still place in the table for 1 more item.
     */
    public boolean hasRemainingCapacity() {
        int remaining = getRemainingCapacity();
        // True for unlimited (-1) or for any space left. False only when exactly 0 remain.
        return (remaining < 0) || (remaining > 0);
    }

    /**
     * Retrieve the modification state of the template.
     *
     * @param reset reset the modification states
     * @return whether the template has been modified recently or not
     */
    public boolean consumeModifiedFlag(boolean reset) {
        // When reset is set, this reads the flag and clears it in one call.
        final boolean changed = holder.dirty;
        if (reset) {
            holder.dirty = false;
        }
        return changed;
    }

    /**
     * Check that no other item uses the given key.
     */
    @Override
    public boolean isKeyUnique(Object id, String key) {
        Record<IndexedValues> existingItem = findItemByKey(key);
        // An item found under its own rowid still counts as unique, so editing an item keeps its
        // key.
        return (existingItem == null) || existingItem.getRowId().equals(id);
    }

    /**
     * Delete a designed item in the items set.
     *
     * @param item the single item to delete
     * @return <strong>true</strong> if the item was found and deleted
     */
    public boolean deleteItem(Object item) {
        // Delete the item
        boolean done = true;
        try {
            // The result of matches also decides the transaction: false rolls back.
            done = super.matches(holder.getTemplate(), item);
        } catch (Throwable exception) {
            logError("Error while deleting #" + item, exception);
            done = false;
        } finally {
            finishTransaction(done);
        }
        return done;
    }

    /**
     * Save a complete item.
     *
     * @param values   the DefaultColumn values of the item to save
     * @param settings optional item settings
     * @return the saved item or <code>null</code>
     */
    public Record<IndexedValues> saveItem(IndexedValues values, Filter settings, Object id) {
        //- Insert a new item or update the DefaultColumn of an already existing one
        ItemRecord item = null;
        boolean done = true;
        try {
            // Returns null when saving threw, after the rollback.
            item = storeItem(super.getConnection(), values, settings, id);
        } catch (Throwable exception) {
            logError("Error while saving item " + values, exception);
            done = false;
        } finally {
            finishTransaction(done);
        }
        return item;
    }

    /**
     * Save a complete item.
     *
     * @param connection the database connection, which is common to multiple items
     * @param values     the DefaultColumn values of the item to save
     * @param settings   optional item settings
     * @param rowid      the item rowid or <code>null</code> for insertion
     * @return the saved item or <code>null</code>
     */
    public ItemRecord storeItem(SqliteConnection connection, IndexedValues values, Filter settings, Object rowid) throws Exception {
        final Template template = holder.getTemplate();
        ItemRecord item = ItemRecord.saveItem(connection, template, values, settings, rowid,
                app.getInventory().getCreator(), defaultOrder(template), getSyncDescription());
        // Only insertions (rowid null) change the count, by +1; updates add 0.
        afterChange(template, (rowid == null) ? 1 : 0, true);
        return item;
    }

    /**
     * The synchronization type of the saved items, none by default.
     */
    public TransferItem.TransferType getSyncDescription() {
        return null;
    }

    /**
     * Save a generic label in the associated template.
     *
     * @param text the text of the label to add
     * @param id   the optional label id
     * @return the associated item record or <code>null</code>
     */
    public Record<Labeled> addItemLabel(String text, Long id) {
        // Insert the label and update the counter for a new label
        Label item = null;
        try {
            item = super.findTemplateRow(holder.getTemplate(), text, id);
            // Only new labels (no id) that are enabled are counted, and only when the count is
            // already known.
            if (labelCount != null && id == null) {
                labelCount += item.isEnabled() ? 1 : 0;
            }
        } catch (Throwable exception) {
            logError("Error while saving item label", exception);
        }
        return item;
    }

    /**
     * Delete a generic label of the associated template.
     *
     * @param id the label id
     * @return <strong>true</strong> if the label was deleted
     */
    public boolean saveLabel(Object id) {
        // Delete the specified label
        boolean deleted = false;
        try {
            deleted = super.hasItem(holder.getTemplate(), id);
            if (labelCount != null) {
                // The cached count drops only when a label was actually deleted.
                labelCount -= (deleted ? 1 : 0);
            }
        } catch (Throwable exception) {
            logError("Error while saving item label", exception);
        }
        return deleted;
    }

    /**
     * Revert the template to its default settings.
     *
     * @param context the calling context for default override
     * @return the default DefaultColumn template
     */
    public RecordList revertTemplate(Context context) {
        TemplateHolder previous = TemplateHolder.getInstance(context);
        // The snapshot keeps the current rowid, so the createItem below updates the stored
        // template. It does not insert a second one.
        RecordList defaults = previous.snapshot();
        boolean done = true;
        try {
            ConditionTable.clearConditions(super.getConnection(), holder.getTemplate());
            defaults.mergeFrom(new TemplateHolder.DefaultTemplate(context));
            // A non-null rowid routes through the holder refresh in
            // TransactionalConnection.createItem, and the RecordList path may save the list's
            // conditions again.
            createItem(defaults, defaults.getRowId());
            // Clears the in-memory conditions to match the stored ones removed above.
            previous.setConditions(null);
        } catch (Throwable exception) {
            logError("Error while reverting template", exception);
            done = false;
        } finally {
            finishTransaction(done);
        }
        return defaults;
    }

    /**
     * Assign as sortable the column having the specified index.
     */
    public void setSortableColumn(int index, boolean enableSort) {
        try {
            Template.setSortOrder(super.getConnection(), holder.getTemplate(), index, !enableSort);
        } catch (Exception exception) {
            logError("Error while setting sortable column", exception);
        }
    }

    /**
     * Save the active conditions in the store and in related tables instances.
     *
     * @param settings the conditions to set on the table
     * @param refine   whether the checked states are updated too
     */
    public void saveConditions(Filter settings, boolean refine) {
        //- Save them in the database
        try {
            final Template template = holder.getTemplate();
            final String name = "commons";
            // The name "commons" must match the one read by TemplateHolder.getInstance.
            ConditionTable.saveForName(super.getConnection(), holder.getTemplate(), name, settings);
            // The holder takes the new conditions as soon as they are stored, even if a later step
            // below fails.
            holder.setConditions(settings);

            ConditionTable.insertMissingCommons(super.getConnection());
            ConditionTable.insertMissingItemConditions(super.getConnection());
            if (refine) {
                // Update checked states
                ConditionTable.updateCheckStates(super.getConnection(), template, settings);
            }
        } catch (Throwable e) {
            logError("Error while saving item conditions", e);
        }
    }

    /**
     * @return the maximum number of items, negative if there is no limit
     */
    @Override
    public int defaultMode() {
        return app.getSizeLimit();
    }

    @Override
    public Integer defaultOrder(Record<app.items.Template> template) {
        int maximum = app.getSizeLimit();
        // Returns null when unlimited or below the limit, and the limit once reached. With a limit
        // of 50: 49 items give null, 50 give 50.
        return (maximum < 0) ? null : (countItems() < maximum) ? null : maximum;
    }
}
