/*
 * Implements the editable item store over one Database connection and passes most work to
 * ItemRecord, Label, ConditionTable, ItemLog and SynchroLog. migrate upgrades the schema by
 * recursing through version cases. Saves, inserts and deletes report a change in item count to the
 * afterChange hook. Transfers are created as SynchroLog rows. For IMPORT and EXPORT transfers,
 * item logs are copied when a transfer is created, and an item's logs for that transfer are
 * deleted when findValues finds it. The connection field is shared by every method and is null
 * after closeConnection.
 */
package app.data;

import app.items.DefaultColumns;
import app.items.EditableItemStore;
import app.items.Filter;
import app.items.IndexedValues;
import app.items.ItemStatus;
import app.items.ItemStore;
import app.items.Selection;
import app.items.TransferItem;
import db.Cursor2;
import db.CursorResult;
import db.Database;
import data.csv.CloseableEnumeration;
import data.csv.ConversionException;

import java.util.Enumeration;

public class TemplateStore implements EditableItemStore {
	/**
	 * Public and mutable; every method reads it at call time, so setConnection or closeConnection
	 * changes which database later calls use.
	 */
	public Database connection;
	/**
	 * Passed through unchanged to ItemRecord.saveItem and insertItems.
	 */
	public String	label;

	public TemplateStore(Database connection) {
		this.connection = connection;
	}

	/**
	 * Migrates the database model starting from the given version.
	 */
	public static void migrate(Database connection,int ver) {
		// Each case ends by calling migrate with next, so a call applies every later step in turn;
		// for example ver 7 runs cases 7, 8 and 9.
		int next = ver+1;
		try {
			switch(ver) {
				case 1: // Data synchronization support
					connection.execute("ALTER TABLE TAB_ITEM1_LOG ADD COLUMN SYNCHRO_ID INTEGER NULL");
					migrate(connection,next);
					break;
				case 2:
					SynchroLog.createSynchroTable(connection);
					migrate(connection,next);
					break;
				case 3:
					// Add a default column
					DefaultColumns.Column col = DefaultColumns.defaultColumn(4);
					connection.execute("INSERT INTO TAB_TEMPLATE_COLS VALUES"+
									  "(1,NULL,'"+col.getName()+"','"+col.getDescription()+"','TEXT',0,0,'"+col.getContent()+"')");
					connection.execute("UPDATE TAB_TEMPLATE SET COL_COUNT=COL_COUNT+1 WHERE _id=1");
					// Add labels support
					connection.execute("ALTER TABLE TAB_ITEM1 ADD COLUMN TAGS TEXT NULL");
					Label.createTables(connection,1);
					migrate(connection,next);
					break;
				case 4:
					// Add ordering for search results
					connection.execute("ALTER TABLE TAB_TEMPLATE ADD COLUMN SQL_ORDER TEXT NULL");
					migrate(connection,next);
					break;
				case 5:
					// Add ordering column
					connection.execute("ALTER TABLE TAB_TEMPLATE_COLS ADD COLUMN COL_ORDER INTEGER NOT NULL DEFAULT _id");
					connection.execute("UPDATE TAB_TEMPLATE_COLS SET COL_ORDER=_id");
					migrate(connection,next);
					break;
				case 6:
					// Add modification date
					connection.execute("ALTER TABLE TAB_TEMPLATE ADD COLUMN DATE_MODIFIED LONG NULL");
					// Add value description for columns
					connection.execute("ALTER TABLE TAB_TEMPLATE_COLS ADD COLUMN COL_VALUES TEXT NULL");
					// Add synchronization preferences for columns
					connection.execute("ALTER TABLE TAB_TEMPLATE_COLS ADD COLUMN COL_SYNCHRO TEXT NULL");
					migrate(connection,next);
					break;
				case 7:
					// Replace sub-quantity type by generic quantity type
					connection.execute("UPDATE TAB_TEMPLATE_COLS SET COL_TYPE='QUANTITY',"+
											"COL_FIELD='GENERIC' WHERE COL_TYPE='SUB_QUANTITY'");
					connection.execute("UPDATE TAB_TEMPLATE_COLS SET COL_TYPE='QUANTITY',"+
											"COL_FIELD='GENERIC' WHERE COL_FIELD='QUANTITY'");
					// Add total-quantity column
					connection.execute("ALTER TABLE TAB_ITEM1 ADD COLUMN COL3 DECIMAL");
					connection.execute("UPDATE TAB_ITEM1 SET COL3=QUANTITY");
					// The new column's order value is the row count taken before it is inserted.
					connection.execute("INSERT INTO TAB_TEMPLATE_COLS VALUES (1,NULL,'Total quantity','Total quantity','DECIMAL',0,1,'TOTAL_QUANTITY',(SELECT COUNT(*) FROM TAB_TEMPLATE_COLS),NULL,NULL)");
					// Add default values to columns
					connection.execute("ALTER TABLE TAB_TEMPLATE_COLS ADD COLUMN COL_DEFAULT      TEXT    NULL");
					connection.execute("ALTER TABLE TAB_TEMPLATE_COLS ADD COLUMN COL_DEFAULT_TYPE INTEGER NULL");
					connection.execute("ALTER TABLE TAB_TEMPLATE_COLS ADD COLUMN COL_COLOR        TEXT    NULL");
					connection.execute("UPDATE TAB_TEMPLATE_COLS SET COL_DEFAULT='1' WHERE COL_TYPE='QUANTITY'");
					connection.execute("DELETE FROM TAB_ITEM1_LOG");
					migrate(connection,next);
					break;
				case 8:
					// Conditions table
					ConditionTable.createTable(connection,1L);
					// Checks state column
					connection.execute("ALTER TABLE TAB_ITEM1 ADD COLUMN CHECKS_STATE INTEGER NULL");
					// The literal values must match the full column count of TAB_TEMPLATE_COLS
					// after the columns added in steps 5 to 7.
					connection.execute("INSERT INTO TAB_TEMPLATE_COLS VALUES (1,NULL,'_Checks','Checks state','INTEGER',0,1,'CHECKS_STATE',9,NULL,NULL,NULL,0,NULL)");
					// COL_COUNT is recomputed from all column rows instead of being incremented.
					connection.execute("UPDATE TAB_TEMPLATE SET COL_COUNT=(SELECT COUNT(*) FROM TAB_TEMPLATE_COLS) WHERE _id=1");
					migrate(connection,next);
					break;
				// The chain stops here: this case does not recurse, so case 10 runs only when
				// migrate is called with 10 directly.
				case 9:
					ConditionTable.createTables(connection);
					ConditionTable.createIndexes(connection);
					break;
				case 10:
					Template.createTables(connection);
					SynchroLog.createSynchroTable(connection);
					break;
				// Versions 0, negative and above 10 end here, and the resulting exception is
				// rethrown by the catch below.
				default:
					throw new Exception("Unsupported version "+ver);
			}
		} catch (Throwable ex) {
			// Every Throwable, including checked SQL errors, leaves this method unwrapped through
			// sneakyThrow, even though migrate declares no checked exceptions.
			throw sneakyThrow(ex);
		}
	}

	@Override
	public Template createItem(app.items.Template rec,Object tag) throws Exception {
		return Template.save(connection,rec,tag);
	}

	/**
	 * Returns the result of Label.removeLabel for the given template and item id.
	 */
	public boolean hasItem(ItemStore.Record<app.items.Template> rec,Object itemId) {
		return Label.removeLabel(connection,rec,itemId);
	}

	/**
	 * Closes the connection if it was open before and causes the store not opened.
	 */
	public void closeConnection() {
		// The field is cleared in finally, so the store counts as closed even if close throws; a
		// second call does nothing.
		if (connection != null)
			try {
				connection.close();
			} finally {
				connection = null;
			}
	}

	public Label findTemplateRow(ItemStore.Record<app.items.Template> tem,String string,Long recordId) throws Exception {
		return Label.getOrCreate(connection,tem,string,recordId);
	}

	@Override
	public ItemRecord saveValues(ItemStore.Record<app.items.Template> tem,
																	IndexedValues rec,
																	Filter filter,Object tag) throws Exception {
		// defaultOrder returns null unless a subclass overrides it.
		Integer order = defaultOrder(tem);
		ItemRecord ret = ItemRecord.saveItem(connection,tem,rec,filter,
																					tag,label,order,
																					TransferItem.TransferType.MANUAL);
		// afterChange gets 1 when tag is null and 0 otherwise, and the same rule is used in
		// storeValues.
		afterChange(tem,(tag == null) ? 1 : 0,true);
		return ret;
	}

	@Override
	public ItemRecord storeValues(ItemStore.Record<TransferItem> synchro,
																	IndexedValues rec,
																	Filter filter,Object tag) throws Exception {
		// The template comes from the transfer record, and the item is saved with the transfer's
		// type in place of MANUAL.
		ItemStore.Record<app.items.Template> tem = synchro.get().getRecord();
		Integer order = defaultOrder(tem);
		ItemRecord ret = ItemRecord.saveItem(connection,tem,rec,filter,
																					tag,label,order,
																					synchro.get().getType());
		// A log row links the saved item's id, time, sync state and label to this transfer.
		ItemLog.insertLog(connection,synchro,ret.getRowId(),ret.getLastModified(),ret.syncState,ret.getLabel());
		afterChange(tem,(tag == null) ? 1 : 0,true);
		return ret;
	}

	@Override
	public CursorResult<ItemStore.Record<IndexedValues>> listValues(ItemStore.Record<app.items.Template> tem) throws Exception {
		// Select all records of the template
		Template templ = requireTemplate(tem);
		// Both null arguments pass no filter, so every row of the template is returned in the
		// template's SQL order; the cursor is owned by the returned CursorResult.
		Cursor2 st = ItemRecord.searchItems(connection,templ,
																											null,null,
																											templ.getSqlOrder());
		return new CursorResult<>(st,new ItemRecord(templ,true));
	}

	/**
	 * Returns the item records which are linked to the given data set.
	 */
	@Override
	public CloseableEnumeration<ItemStore.Record<IndexedValues>> listValuesOf(ItemStore.Record<TransferItem> exp,Boolean inv) {
		// The cast throws ClassCastException if the transfer's record is not a Template.
		Template templ = (Template)exp.get().getRecord();
		Cursor2 st = ItemRecord.queryLinkedItems(connection,exp,inv);
		return new CursorResult<>(st,new ItemRecord(templ,true));
	}

	@Override
	public CursorResult<ItemStore.Record<app.items.Template>> listItems() {
		return Template.loadTemplates(connection);
	}

	@Override
	public ItemStore.Record<app.items.Template> findByKey(String defaultName) {
		CursorResult<ItemStore.Record<app.items.Template>> res = Template.loadTemplates(connection);
		ItemStore.Record<app.items.Template> ret = null;
		// The loop stops at the first template whose name equals defaultName; on a mismatch ret is
		// reset so it stays null when nothing matches.
		for (; (ret == null) && res.hasMoreElements(); ) {
			ret = res.nextElement();
			if (!ret.get().getName().equals(defaultName))
				ret = null;
		}
		res.close();
		return ret;
	}

	@Override
	public boolean matches(ItemStore.Record<app.items.Template> tem,Object itemId) {
		// afterChange gets -1 when a row was deleted and 0 when none was.
		boolean deleted = ItemRecord.deleteItem(connection,tem,itemId);
		afterChange(tem,deleted ? -1 : 0,true);
		return deleted;
	}

	public ItemStore.Record<IndexedValues> selectFirstItem(ItemStore.Record<app.items.Template> templ,Object itemId) throws Exception {
		Cursor2 st = ItemRecord.findItemById(connection,templ,itemId,null);
		ItemRecord res = null;
		// Only the first row is read, and logState is always false here; the result is null when
		// no row matches.
		if (st.next())
			res = new ItemRecord(requireTemplate(templ),st,false);
		st.close();
		return res;
	}

	public ItemStore.Record<IndexedValues> selectItems(ItemStore.Record<app.items.Template> templ,Object name,boolean logState) throws Exception {
		Cursor2 st = ItemRecord.findItemByName(connection,templ,name,null);
		ItemRecord res = null;
		if (st.next())
			res = new ItemRecord(requireTemplate(templ),st,logState);
		st.close();
		return res;
	}

	@Override
	public int countValues(ItemStore.Record<app.items.Template> rec) {
		// Passing null to countChecked gives the count for the whole template.
		return ItemRecord.countChecked(connection,rec,null);
	}

	@Override
	public int applyUpdates(ItemStore.Record<TransferItem> importRecord,
																 Enumeration<Selection> matches) throws Exception {
		ItemStore.Record<app.items.Template> templ = importRecord.get().getRecord();
		// count is the number of inserted items and is also the change passed to afterChange;
		// defaultMode gives -1 unless overridden.
		int count = ItemRecord.insertItems(connection,templ,matches,label,defaultMode(),
																							 importRecord.get().getType());
		afterChange(templ,count,true);
		return count;
	}

	@Override
	public void open() {
		connection.open();
	}

	@Override
	public void close2() {
		connection.release();
	}

	@Override
	public void delete(ItemStore.Record<app.items.Template> parent) {
		// The cast throws ClassCastException for any other record type.
		Template templ = (Template)parent;
		ItemRecord.deleteAll(connection,templ);
		Label.clearItemLabels(connection,templ);
		ConditionTable.deleteFieldConditions(connection,templ);
		// The false flag marks a removal of the whole template's items rather than a single save.
		afterChange(templ,0,false);
	}

	/**
	 * Used where a Template's own methods or constructors are needed; any other record type,
	 * including null, raises a checked exception.
	 */
	public final Template requireTemplate(ItemStore.Record<app.items.Template> templ) throws Exception {
		if (templ instanceof Template)
			return (Template)templ;
		else
			throw new Exception("Invalid template instance: "+templ);
	}

	@Override
	public ItemStore.Record<IndexedValues> findValues(ItemStore.Record<TransferItem> transferRecord,Object id,boolean logState) {
		ItemStore.Record<IndexedValues> res = ItemRecord.findTransferItem(connection,transferRecord,id,logState);
		TransferItem.TransferType type = transferRecord.get().getType();
		// For IMPORT and EXPORT transfers, finding the item also deletes its log rows for this
		// transfer; other types and a null result leave the logs unchanged.
		if ((res != null) && (type == TransferItem.TransferType.IMPORT || type == TransferItem.TransferType.EXPORT))
			ItemLog.deleteLogsForSynchro(connection,transferRecord,res.getRowId());
		return res;
	}

	/**
	 * Opens the filter of the given item record.
	 */
	@Override
	public Filter buildFilter(ItemStore.Record<app.items.Template> templ,ItemStore.Record<IndexedValues> rec) throws ConversionException {
		return ConditionTable.openForItem(connection,(Template)templ,rec.getRowId());
	}

	/**
	 * Commits what the current operation wrote, as close2 does for a transfer.
	 */
	public void commitAndClose() {
		// Calls close2, which releases the connection.
		close2();
	}

	/**
	 * Discards what the current operation wrote, as open does for a transfer.
	 */
	public void rollbackAndClose() {
		// Calls open, which opens the connection.
		open();
	}

	public Database getConnection() {
		return connection;
	}

	public void setConnection(Database con) {
		this.connection = con;
	}

	public ItemStore.Record<TransferItem> findLastSync(ItemStore.Record<app.items.Template> importRecord,
																					TransferItem.TransferType type) throws Exception {
		// querySynchro orders rows by _id descending, so the first row is the most recent event of
		// this type; null is returned when there is none.
		Cursor2 st = SynchroLog.querySynchro(connection,importRecord,type);
		ItemStore.Record<TransferItem> res = null;
		if (st.next())
			res = SynchroLog.readSynchro(st,importRecord);
		st.close();
		return res;
	}

	@Override
	public ItemStore.Record<TransferItem> createTransfer(ItemStore.Record<app.items.Template> tem,String info,
																					TransferItem.TransferType type) throws Exception {
		// The transfer row is written first, so copyToLog can refer to its generated id.
		ItemStore.Record<TransferItem> synchro = SynchroLog.insertSynchro(connection,tem,info,type);
		if (type == TransferItem.TransferType.IMPORT || type == TransferItem.TransferType.EXPORT)
			ItemLog.copyToLog(connection,synchro,ItemStatus.FLAGGED);
		return synchro;
	}

	/**
	 * This method is called with TRUE parameter after saving.
	 */
	public void afterChange(ItemStore.Record<app.items.Template> tem,int count,boolean after) {

	}

	public long insertItem(ItemStore.Record<app.items.Template> templ,Object itemId,int field,double itemCount,double quantity,boolean logState) throws ConversionException {
		// The result is the long returned by ItemRecord.updateQuantity.
		return ItemRecord.updateQuantity(connection,templ,itemId,field,itemCount,quantity,logState);
	}

	public Integer defaultOrder(ItemStore.Record<app.items.Template> templ) { return null; }

	public int defaultMode() { return -1; }

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at run time, so the original throwable is thrown unchanged;
		// the RuntimeException return type only lets callers write throw sneakyThrow(ex).
		throw (T) thrown;
	}
}
