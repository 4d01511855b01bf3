/*
 * Keeps a per-template event log table. The methods create this table, insert single rows, copy
 * every item of a template into it at once, and delete rows by item or by synchronization id. A
 * template is reached from a transfer record through svr.get().getRecord(). The template's row id
 * names the table, so every method goes through logTableName. Inserts bind values in the
 * seven-column order laid down by createLogTable, and each prepared statement is closed in a
 * finally block.
 */
package app.data;

import app.items.ItemStatus;
import app.items.ItemStore;
import app.items.Template;
import app.items.TransferItem;
import db.Cursor2;
import db.CursorResult.RowMapper;
import db.Database;
import db.Statement;

public class ItemLog implements RowMapper<Object>, ItemStore.Record
{	
	/**
	 * Resolves the template from the transfer record and delegates to insertLogRow, using the
	 * transfer record's row id as the synchronization id. It returns the value produced by
	 * executeInsert.
	 */
	public static Object insertLog(Database db, ItemStore.Record<TransferItem> svr, 
		Object recid, long timestamp, ItemStatus evt, String note) 
		throws Exception
	{
		ItemStore.Record<Template> tpl = svr.get().getRecord();
		
		return (insertLogRow(db, tpl, recid, timestamp, evt, note, svr.getRowId()));
	}
	
	public static Object insertLogRow(Database db, ItemStore.Record<Template> tpl, 
		Object recid, long timestamp, ItemStatus evt, String note, Object synchroId) 
		throws Exception
	{
		Statement sq = null;
		try
		{
			// The seven placeholders follow createLogTable's column order: _id, ITEM_ID,
			// LOG_TIMESTAMP, EVENT, QUANTITY, NOTE, SYNCHRO_ID.
			sq = db.prepare(
				"INSERT INTO " + ItemLog.logTableName(tpl) + 
				" VALUES(?,?,?,?,?,?,?)", 7);
			// A null _id lets the AUTOINCREMENT primary key assign the row id.
			sq.setObject(1, null);
			sq.setObject(2, recid);
			sq.setLong(3, timestamp);
			// The event is stored as its enum ordinal, so reordering the ItemStatus constants
			// changes the meaning of rows already written.
			sq.setObject(4, evt.ordinal());
			sq.setDecimal(5, null);
			sq.setString(6, note);
			sq.setObject(7, synchroId);
			
			return (sq.executeInsert());
		}
		catch (Exception e)
		{
			throw (e);
		}
		finally
		{
			if (sq != null) sq.close();
		}
	}

	/**
	 * Writes one log row for each row of the template's item table in a single INSERT ... SELECT.
	 * All the rows share the record's last-modified time, the given event and the record's row id
	 * as SYNCHRO_ID, while QUANTITY and NOTE are left null.
	 */
	public static void copyToLog(Database db, ItemStore.Record<TransferItem> svr, ItemStatus evt) 
	{
		StringBuffer sb = new StringBuffer();
		Statement sq = null;
		
		try
		{
			ItemStore.Record<Template> tpl = svr.get().getRecord();
			
			sb.append("INSERT INTO " + ItemLog.logTableName(tpl));
			// The event ordinal is concatenated into the SQL text instead of being bound, so only
			// two parameters are prepared.
			sb.append(" SELECT NULL,_id,?," + evt.ordinal() + ",NULL,NULL,? from ");
			sb.append(ItemRecord.tableName(tpl));
			
			sq = db.prepare(sb.toString(), 2);
			sq.setLong(1, svr.getLastModified());
			sq.setObject(2, svr.getRowId());
			sq.execute();
		}
		catch (Exception e)
		{
			throw (e);
		}
		finally
		{
			if (sq != null) sq.close();
		}
	}
	
	public static void createLogTable(Database db, ItemStore.Record<Template> tpl)
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("CREATE TABLE " + logTableName(tpl) + "(");
		sb.append("_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");
		sb.append(",ITEM_ID       INTEGER NOT NULL");
		sb.append(",LOG_TIMESTAMP INTEGER NOT NULL");
		sb.append(",EVENT         INTEGER NOT NULL");
		sb.append(",QUANTITY      DECIMAL     NULL");
		sb.append(",NOTE          TEXT        NULL"); // Comment
		sb.append(",SYNCHRO_ID    INTEGER     NULL"); // Used while synchronization
		sb.append(")");
		
		db.execute(sb.toString());
	}
	
	/**
	 * A template whose row id is 5 gives TAB_ITEM5_LOG.
	 */
	public static String logTableName(ItemStore.Record<Template> tpl)
	{
		return ("TAB_ITEM" + tpl.getRowId() + "_LOG");
	}
	
	/**
	 * A null itemId empties the whole log table with an unprepared statement. Otherwise only that
	 * item's rows are removed.
	 */
	public static void deleteLogsForItem(Database db, ItemStore.Record<Template> tpl, Object itemId) 
	{
		Statement sq = null;
		String sql;
		
		sql = "DELETE FROM " + logTableName(tpl);
		try
		{
			if (itemId == null)
				db.execute(sql);
			else
			{
				sq = db.prepare(sql + " WHERE ITEM_ID=?", 1);
				sq.setObject(1, itemId);
				sq.executeUpdate();
			}	
		}
		catch (Exception e)
		{
			throw (e);
		}
		finally
		{
			if (sq != null) sq.close();
		}
	}
	
	/**
	 * Removes every log row tagged with this transfer record's row id, for all items.
	 */
	public static void clearLogs(Database db, ItemStore.Record<TransferItem> svr) 
	{
		deleteLogsForSynchro(db, svr, null);
	}
	
	public static void deleteLogsForSynchro(Database db, 
		ItemStore.Record<TransferItem> svr, Object itemId) 
	{
		StringBuffer sb = new StringBuffer();
		
		Statement sq = null;
		
		int arg = 1;
		
		try
		{
			ItemStore.Record<Template> tpl = svr.get().getRecord();
			
			sb.append("DELETE FROM ").append(ItemLog.logTableName(tpl));
			sb.append(" WHERE SYNCHRO_ID=?");
			if (itemId != null)
			{
				// The parameter count rises from 1 to 2 only when the ITEM_ID filter is appended,
				// which keeps the prepare count and the bound indexes in step with the WHERE
				// clause.
				arg = 2;
				sb.append(" AND ITEM_ID=?");
			}
			
			sq = db.prepare(sb.toString(), arg);
			sq.setObject(1, svr.getRowId());
			if (arg > 1)
				sq.setObject(2, itemId);
			sq.executeUpdate();
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (sq != null) sq.close();
		}
	}
	
	//==========================================================================
	// ItemStore.Record
	//==========================================================================
	
	@Override
	public Object getRowId() {
		return null;
	}

	@Override
	public Object get() {
		return null;
	}

	@Override
	public long getLastModified() {
		return 0;
	}
	
	//==========================================================================
	// RowMapper
	//==========================================================================

	public Object fromCursor(Cursor2 row)
	{
		// Returns the cursor itself, so callers read the row through it and not through a mapped
		// object.
		return (row);
	}
}
