/*
 * Records import and export events in the TAB_SYNCHRO table and reads them back as transfer
 * records tied to a template. createSynchroTable defines the five columns. insertSynchro fills
 * them by position, and readSynchro reads them back from a SELECT * cursor by the same positions.
 * querySynchro returns an open cursor over one template's events of one type, newest first, and
 * the caller must close it.
 */
package app.data;

import app.items.ItemStore;
import app.items.Template;
import app.items.TransferItem;
import app.items.TransferRecord;
import db.Cursor2;
import db.Database;
import db.Statement;

/**
 * Table for synchronization tasks. Contains data import and export events.
 */
public class SynchroLog extends TransferRecord {
	/**
	 * The template is held by reference and is not looked up again; the row id and time come from
	 * the stored row.
	 */
	public SynchroLog(Object rowId,long lastModified,ItemStore.Record<Template> template) {
		super(rowId,lastModified,template);
	}

	/**
	 * Writes one row and returns a SynchroLog that matches it without reading it back: the
	 * generated key becomes the row id, and the same millisecond time is used for both DATE_INSERT
	 * and lastModified.
	 */
	public static ItemStore.Record<TransferItem> insertSynchro(Database connection,
																														 ItemStore.Record<Template> template,String info,
																														 TransferItem.TransferType type) throws Exception {
		long timeStamp = System.currentTimeMillis();
		Statement st = null;
		try {
			st = connection.prepare("INSERT INTO TAB_SYNCHRO VALUES(?,?,?,?,?)",
																								5);
			// Binding null to the AUTOINCREMENT key lets the database assign the id, which
			// executeInsert then returns.
			st.setLong(1,null);
			st.setLong(2,template.getRowId());
			st.setString(3,info);
			// IS_IMPORT holds the transfer type's ordinal, so reordering the TransferType
			// constants changes what existing rows mean.
			st.setLong(4,type.ordinal());
			st.setObject(5,timeStamp);
			long syId = st.executeInsert();
			TransferRecord sync = new SynchroLog(syId,
																														timeStamp,template);
			sync.setLabel(info);
			sync.setType(type);
			return sync;
		} finally {
			// Closing in finally releases the statement even when binding or the insert throws.
			if (st != null) st.close();
		}
	}

	public static void createSynchroTable(Database connection) {
		StringBuffer b = new StringBuffer();
		// Create a table for synchronizations
		b.append("CREATE TABLE TAB_SYNCHRO(");
		// The column order must stay as is, because the insert binds five positional values and
		// readSynchro reads columns 1 to 5.
		b.append(  "_id INTEGER   NOT NULL PRIMARY KEY AUTOINCREMENT");
		b.append(",ID_TEMPLATE INTEGER   NOT NULL");
		b.append(",INFO        TEXT          NULL");
		b.append(",IS_IMPORT   INTEGER   NOT NULL");
		// Creation time
		b.append(",DATE_INSERT TIMESTAMP NOT NULL");
		b.append(")");
		connection.execute(b.toString());
	}

	/**
	 * Creates a synchronization object from the current cursor position.
	 */
	public static ItemStore.Record<TransferItem> readSynchro(Cursor2 cursor,ItemStore.Record<Template> importRecord) throws Exception {
		// SELECT * positions are 1 _id, 3 INFO, 4 IS_IMPORT and 5 DATE_INSERT; ID_TEMPLATE (2) is
		// skipped and the caller's template is used in its place.
		SynchroLog log = new SynchroLog(cursor.getInt(1),cursor.getTimestamp(5).getTime(),importRecord);
		log.setLabel(cursor.getString(3));
		log.setType(TransferItem.TransferType.fromIndex(cursor.getInt(4)));
		return log;
	}

	public static Cursor2 querySynchro(Database con,ItemStore.Record<Template> temp,TransferItem.TransferType type) {
		Statement st = null;
		Cursor2 res = null;
		try {
			st = con.prepare(
									"SELECT * FROM TAB_SYNCHRO"+
									" WHERE ID_TEMPLATE=?"+
									" AND IS_IMPORT=?"+
									" ORDER BY _id DESC",
									2);
			st.setLong(1,temp.getRowId());
			st.setLong(2,type.ordinal());
			res = st.executeQuery();
		} finally {
			// The statement is closed here only when no cursor was produced; on success it stays
			// open with the returned cursor, which the caller must close.
			if (res == null && st != null) st.close();
		}
		return res;
	}
}
