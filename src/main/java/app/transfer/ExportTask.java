/*
 * Exports the items of one local template to a destination store in up to three passes that share
 * one ExportItem binder. First, destination rows are matched by key against the source and are
 * updated or removed. Next, local items are inserted. Last, deferred spreadsheet deletions run.
 * The cancelled flag is checked before each row. The outcome is recorded in a SyncResult whose
 * code decides, in the finally block, whether the destination gets close2 or open.
 */
package app.transfer;

import app.items.DefaultTemplate;
import app.items.EditableItemStore;
import app.items.Filter;
import app.items.IndexedValues;
import app.items.ItemStore;
import app.items.ItemStore.Record;
import app.items.StoreOpener;
import app.items.Template;
import app.items.TemplateBinder;
import app.items.TemplateFormat;
import app.items.TransferItem;
import data.csv.CloseableEnumeration;
import sheets.SheetsDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportTask extends SyncTask
{
    public static final Logger logger =
        Logger.getLogger("ExportTask");

    public ExportTask(EditableItemStore source, Record<Template> template, StoreOpener provider, String templateName)
    {
        super(source, template, provider, templateName);
    } // ExportTask

    @Override
    public SyncResult createResult(SyncTaskListener syncContext)
    {
        // These are declared outside the try so the finally block can close an unfinished
        // enumeration and finish the destination store.
        CloseableEnumeration<Record<IndexedValues>> remoteRows = null;
        ArrayList<Object> deletedRowIds = null;
        ArrayList<String> extraColumns = null;
        ArrayList<String> invalidColumns = null;
        SyncResult result = new SyncResult();
        // Counts the rows read across both passes. It is handed to logError as the item count when
        // an exception ends the export.
        int rowId = 0;
        ExportItem item = null;
        boolean hasTemplate =  false;
        Record<TransferItem> srcTemplate = null;
        Record<Template> dstTemplate = null;
        ItemStore dst = null;

        try {
            // The transfer record is what matchRow uses to look up source values by key and what
            // the insert pass lists local values from.
            srcTemplate = getSource().createTransfer(super.template, "TODO",
                TransferItem.TransferType.EXPORT);

            dst = super.provider.open(false);

            // spreadsheet rows are removed after all other changes, last row first
            if (dst instanceof SheetsDataSource) {
                // A non-null list switches removals to deferred mode. For other stores,
                // deletedRowIds stays null and rows are deleted as they are found.
                deletedRowIds = new ArrayList<Object>();
            }

            dstTemplate = super.findTemplate(dst);
            // When findTemplate returns null, a copy of the source template named templateName is
            // created in the destination. hasTemplate marks it as new, which skips the matching
            // pass below.
            if (dstTemplate == null) {
                logger.finer("creating the export dst template");

                DefaultTemplate tpl = new DefaultTemplate(super.template.get(), true);
                tpl.setName(super.templateName);

                dstTemplate = dst.createItem(tpl, null);

                hasTemplate = true;
            }

            // The binder throws TemplateMismatchException when the two templates can't be paired,
            // and logError reports that as RESULT_NO_MATCH_COLUMNS.
            item = new ExportItem(super.template.get(), dstTemplate.get());
            extraColumns = new ArrayList<String>();
            invalidColumns = new ArrayList<String>();
            // Both lists are joined into the OK message's fourth and fifth arguments, so they end
            // up in the result args.
            item.collectColumns(extraColumns, invalidColumns);

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("src template: " + TemplateFormat.describe(super.template));
                logger.finer("dst template: " + TemplateFormat.describe(dstTemplate));
            }

            int updatedItems = 0;
            int removedItems = 0;

            if (!hasTemplate) {
                logger.info("querying remote items...");

                remoteRows = dst.listValues(dstTemplate);

                while ((!this.cancelled) && remoteRows.hasMoreElements()) {
                    rowId++;

                    Record<IndexedValues> row = remoteRows.nextElement();

                    // A row with no key column, an empty key, or no source item for its key counts
                    // as missing.
                    if (!item.matchRow(row, super.getSource(), srcTemplate)) {
                        if (super.removeMissing) {
                            if (deletedRowIds == null) {
                                if (logger.isLoggable(Level.FINER))
                                    logger.finer("removing remote item " + item.getRowId());

                                item.deleteRow(dst, dstTemplate);

                                removedItems++;
                            }
                            else {
                                // Inserting at index 0 reverses read order: row ids 2, 5 and 7 are
                                // stored as 7, 5, 2, so the deletion loop below works from the
                                // last row up.
                                deletedRowIds.add(0, ExportItem.getRowIdOf(item));
                            }
                        }
                        // Missing rows are never updated, whether or not they were removed.
                        continue;
                    }
                    else if (!super.updateExisting) {
                        // A matched row is left untouched when updateExisting is off.
                        continue;
                    }

                    if (logger.isLoggable(Level.FINER))
                        logger.finer("updating remote item " + item.getRowId());

                    // This writes the source values found by matchRow into the destination row
                    // whose id matchRow recorded.
                    item.updateRow(super.getSource(), super.template, dst, dstTemplate);

                    updatedItems++;
                }

                remoteRows.close();
                // Nulling the reference keeps the finally block from closing the same enumeration
                // twice.
                remoteRows = null;
            }

            int insertedItems = 0;
            if (super.insertLocal) {
                logger.info("querying unsynchronizated local items...");

                remoteRows =
                    super.getSource().listValuesOf(srcTemplate, Boolean.TRUE);

                while ((!this.cancelled) && remoteRows.hasMoreElements()) {
                    rowId++;

                    Record<IndexedValues> row = remoteRows.nextElement();

                    // setRow clears the row id, so updateRow hands a null row id to saveValues for
                    // each of these local items.
                    item.setRow(row);

                    if (logger.isLoggable(Level.FINER))
                        logger.finer("Insert remotely new local item " + row.getRowId());

                    item.updateRow(super.getSource(), super.template, dst, dstTemplate);

                    insertedItems++;
                }

                remoteRows.close();
                remoteRows = null;
            }

            Iterator<Object> deletedIds =
                (deletedRowIds != null) ? deletedRowIds.iterator() : null;
            // Deferred removals are counted here, after updates and inserts, and they stop early
            // if the task is cancelled.
            while ((deletedIds != null) && deletedIds.hasNext() && (!this.cancelled)) {
                // This is the same call deleteRow makes, applied to the stored row ids in reverse
                // read order.
                dst.matches(dstTemplate, deletedIds.next());

                removedItems++;
            }

            if (this.cancelled) {
                // buildMessage sets the result code to RESULT_CANCELLED, so the finally block
                // takes the open branch.
                logger.info(result.buildMessage(RESULT_CANCELLED));
            }
            else if (rowId >= 0) {
                // The arguments fill the format in order. For example, 1 removed, 4 inserted and 2
                // updated give "Deleted items: 1", "Inserted items: 4" and "Updated items: 2".
                logger.info(result.formatMessage(
                    RESULT_OK,
                    removedItems, insertedItems, updatedItems,
                    join(extraColumns), join(invalidColumns)));
            }
            else {
                logger.log(
                    Level.SEVERE,
                    result.buildMessage(RESULT_MISSING_DATA));
            }
        }
        catch (Throwable throwable) {
            // Every branch of logError records a code other than RESULT_OK, so any exception here
            // leads to dst.open rather than close2 in the finally block.
            logError(throwable, result, rowId, logger);
        }
        finally {
            // Not null only when an exception left one of the two passes unfinished.
            if (remoteRows != null) {
                remoteRows.close();
            }

            if (dst != null) {
                try {
                    // SyncResult starts at RESULT_OK, so close2 runs only when the export finished
                    // uncancelled and no exception replaced the code.
                    if (result.getCode() == RESULT_OK) {
                        dst.close2();
                    }
                    else {
                        dst.open();
                    }
                }
                catch (Throwable throwable) {
                    // A failure while finishing is only logged. The result returned keeps the code
                    // already set.
                    logger.log(
                        Level.SEVERE,
                        "Error while finalizing the changes", throwable);
                }
            }
        }

        return result;
    } // createResult

    /**
     * Pairs the source and destination templates and holds the state of the row in hand: the
     * destination row id and the source values to write there. One instance is reused for every
     * row, so each matchRow or setRow call overwrites the previous row's state.
     */
    public static class ExportItem
    {
        public int columnIndex;
        public Record<IndexedValues> remoteRow;
        public TemplateBinder sheetRow;
        public Object rowId;

        public ExportItem(Template srcTemplate, Template dstTemplate)
            throws TemplateBinder.TemplateMismatchException
        {
            this.sheetRow = new TemplateBinder(srcTemplate, dstTemplate);
            // A negative key index means the binder found no key column, and matchRow then never
            // finds a match.
            this.columnIndex = this.sheetRow.getKeyIndex();
        } // ExportItem

        public Object getRowId()
        {
            return this.rowId;
        } // getRowId

        public void collectColumns(List<String> extraColumns,
            List<String> invalidColumns)
        {
            this.sheetRow.computeDifferences(extraColumns, invalidColumns);
        } // collectColumns

        public void deleteRow(ItemStore dst,
            Record<Template> dstTemplate) throws Exception
        {
            dst.matches(dstTemplate, this.rowId);
        } // deleteRow

        public void updateRow(ItemStore src, Record<Template> srcTemplate,
            ItemStore dst, Record<Template> dstTemplate)
                throws Exception
        {
            // The search filter is built from the source values and wrapped by the binder. It is
            // passed with rowId, which is null for rows set through setRow.
            Filter searchFilter = src.buildFilter(srcTemplate, this.remoteRow);

            dst.saveValues(dstTemplate,
                this.sheetRow.bindRow(this.remoteRow.get()),
                this.sheetRow.wrapFilter(searchFilter),
                this.rowId);
        } // updateRow

        public void setRow(Record<IndexedValues> row)
        {
            this.remoteRow = row;
            this.rowId = null;
        } // setRow

        public boolean matchRow(Record<IndexedValues> row,
            EditableItemStore src, Record<TransferItem> srcTemplate)
        {
            Object key =
                (this.columnIndex < 0) ? null : row.get().get(this.columnIndex);

            this.remoteRow =
                (key != null) ? src.findValues(srcTemplate, key, true) : null;
            // The row id is kept even when there is no match, so deleteRow and getRowIdOf can
            // target the unmatched row.
            this.rowId = row.getRowId();

            return (this.remoteRow != null);
        } // matchRow

        public static Object getRowIdOf(ExportItem item)
        {
            return item.rowId;
        } // getRowIdOf
    } // ExportItem
} // ExportTask
