/*
 * Manages per-template labels in two tables: one holds label text keyed by _id, the other pairs
 * ID_LABEL with ID_ITEM. Static helpers create these tables, insert, rename and delete labels, and
 * replace or clear an item's associations. Other helpers return cursors over one item's labels,
 * over a set of ids, or over all labels with their item counts; the caller must close the returned
 * cursor, as getLabelsText does. Table names come from the template's row id, or from the object
 * itself when it is not a record. An instance also acts as a RowMapper that fills its own id and
 * text from a cursor row.
 */
package app.data;

import app.items.ItemLabel2;
import app.items.ItemStore;
import app.items.IndexedValues;
import app.items.Labeled;
import app.items.Template;
import db.Cursor2;
import db.CursorResult.RowMapper;
import db.Database;
import db.Statement;

public class Label extends ItemLabel2 implements RowMapper<ItemStore.Record<Labeled>>
{
	/**
	 * getOrCreate sets this to true when it inserted or renamed a label, and to false when a label
	 * with that text already existed.
	 */
	public boolean enabled = true;

	public Label(long rowId, String label, boolean enabled)
	{
		super(rowId, label);
		this.enabled = enabled;
		
	}
	
	/**
	 * tpl may be a record or a raw id; both table names are derived from it in the same way. The
	 * association table declares no key or uniqueness constraint, so the same pair can be stored
	 * twice.
	 */
	public static void createTables(Database db, Object tpl)
	{
		StringBuffer sbNewTab = new StringBuffer();
		
		//---------------------------------
		// - Table des labels
		//---------------------------------
		sbNewTab.append("CREATE TABLE " + labelTableName(tpl));
		sbNewTab.append("(_id   INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");
		sbNewTab.append(",LABEL TEXT NOT NULL");
		sbNewTab.append(")");
		db.execute(sbNewTab.toString());
				
		// Empties the buffer so the second CREATE statement does not carry the first one's text.
		sbNewTab.delete(0, sbNewTab.length());
		
		//---------------------------------
		// - Table des associations
		//---------------------------------
		sbNewTab.append("CREATE TABLE " + itemLabelTableName(tpl));
		sbNewTab.append("(ID_LABEL INTEGER NOT NULL");
		sbNewTab.append(",ID_ITEM  INTEGER NOT NULL");
		sbNewTab.append(")");
		db.execute(sbNewTab.toString());
	}
	
	/**
	 * Unwraps a record to its row id, then takes a Long directly, any other Number through
	 * longValue, and anything else by parsing its string form. For example the string "42" yields
	 * 42, a non-numeric string throws NumberFormatException, and null throws NullPointerException
	 * at toString.
	 */
	public static long toLongId(Object oid)
	{
		if (oid instanceof ItemStore.Record)
			oid = ((ItemStore.Record<?>) oid).getRowId();
		
		if (oid instanceof Long)
			return (Long) oid;
		
		if (oid instanceof Number)
			return ((Number) oid).longValue();
		
		return (Long.parseLong(oid.toString()));
	}
	
	public static String itemLabelTableName(Object tpl)
	{
		// A template record with row id 3 gives TAB_ITEMLABELS3, and a non-record such as the Long
		// 3 gives the same name.
		return ("TAB_ITEMLABELS" + ((tpl instanceof ItemStore.Record) ? 
			((ItemStore.Record<?>) tpl).getRowId() : tpl));
	}
	
	public static String labelTableName(Object tpl)
	{
		return ("TAB_LABELS" + ((tpl instanceof ItemStore.Record) ? 
			((ItemStore.Record<?>) tpl).getRowId() : tpl));
	}
	
	/**
	 * Deletes the label row and then every association pointing to it. It returns true whenever no
	 * exception escapes.
	 */
	public static boolean removeLabel(Database db, ItemStore.Record<Template> tpl, Object labelId) 
	{
		StringBuffer sb = new StringBuffer();
		Statement sq = null;
		
		try
		{
			//---------------------------------
			// - Destruction du label lui-même
			//---------------------------------
			sb.setLength(0);
			sb.append("DELETE FROM ").append(Label.labelTableName(tpl));
			sb.append(" WHERE _id=?");
			
			sq = db.prepare(sb.toString(), 1);
			sq.setObject(1, labelId);
			sq.execute();
			// Closing and nulling sq here, before it is reassigned, leaves the finally block to
			// close only the second statement.
			sq.close();
			sq = null;
	
			//---------------------------------
			// - Mise à jour des associations
			//---------------------------------
			sb.setLength(0);
			sb.append("DELETE FROM ").append(Label.itemLabelTableName(tpl));
			sb.append(" WHERE ID_LABEL=?");
			
			sq = db.prepare(sb.toString(), 1);
			sq.setObject(1, labelId);
			sq.execute();
			
			return (true);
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
	
	public static boolean removeItemLabels(Database db, ItemStore.Record<Template> tpl, Object itemId) 
	{
		Statement sq = null;
			
		try
		{
			sq = db.prepare("DELETE FROM " + Label.itemLabelTableName(tpl) + 
				" WHERE ID_ITEM=?", 1);
			sq.setObject(1, itemId);
			sq.execute();
			return (true);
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
	 * Removes every item-label association of the template but keeps the labels themselves.
	 */
	public static boolean clearItemLabels(Database db, ItemStore.Record<Template> tpl) 
	{	
		db.execute("DELETE FROM " + Label.itemLabelTableName(tpl));
		return (true);
	}
	
	/**
	 * With deleteExisting, the item's current associations are removed first. Then, if labelIds is
	 * non-null, one row is inserted per entry; an entry may be a record, whose row id is used, or
	 * a raw id. An empty array inserts nothing.
	 */
	public static void replaceItemLabels(Database db, 
		ItemStore.Record<Template> tpl, ItemStore.Record<IndexedValues> itemRec, 
		Object[] labelIds, boolean deleteExisting)
	{
		StringBuffer sb = new StringBuffer();
		
		String labelTable = Label.itemLabelTableName(tpl);
		
		//---------------------------------
		// - Suppression des labels exitants
		//---------------------------------
		if (deleteExisting)
		{
			sb.setLength(0);
			sb.append("DELETE FROM ").append(labelTable);
			sb.append(" WHERE ID_ITEM=?");
			
			Statement sqDelete = null;
			try
			{
				sqDelete = db.prepare(sb.toString(), 1);
				sqDelete.setObject(1, itemRec.getRowId());
				sqDelete.execute();
			}
			catch (Exception e)
			{
				throw (e);
			}
			finally
			{
				if (sqDelete != null) sqDelete.close();
			}
		}
		
		//---------------------------------
		// - Insert des nouveaux labels
		//---------------------------------
		if (labelIds != null)
		{
			Statement sq = null;
			try
			{
				// One prepared statement serves every pair and both parameters are rebound on each
				// pass. The VALUES order must match the ID_LABEL, ID_ITEM columns from
				// createTables.
				sq = db.prepare("INSERT INTO " + labelTable +
					" VALUES(?,?)", 2);
				for (int i = 0 ; i < labelIds.length ; i++)
				{
					Object lid = labelIds[i];
					if (labelIds[i] instanceof ItemStore.Record)
						lid = ((ItemStore.Record<?>) lid).getRowId();
					
					sq.setObject(1, lid);
					sq.setObject(2, itemRec.getRowId());
					sq.execute();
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
	}
	
	/**
	 * Looks up a label by exact text; if it is found, its stored id replaces labelId and nothing
	 * is written. If it is not found and labelId is null, a new row is inserted and its generated
	 * id is used; if labelId is given, that row is renamed instead. Example: asking for "red" with
	 * labelId 7 when no "red" exists renames row 7 to "red" and returns enabled=true.
	 */
	public static Label getOrCreate(Database db, ItemStore.Record<Template> tpl, String label, Long labelId)
		throws Exception
	{
		StringBuffer sb = new StringBuffer();
		boolean exists = false;
		Statement sq = null;
		
		String labelTable = Label.labelTableName(tpl);

		//---------------------------------
		// - Extraction du label
		//---------------------------------
		sb.append("SELECT _id FROM ").append(labelTable);
		sb.append(" WHERE LABEL=?");
		
		try
		{
			sq = db.prepare(sb.toString(), 1);
			sq.setString(1, label);
			Cursor2 cur = sq.executeQuery();
			
			// Only the first matching row is read, so when several rows share the text the first
			// one returned wins.
			if (cur.next())
			{
				exists = true;
				labelId = cur.getLong(1).longValue();
			}
			
			cur.close();
		}
		catch (Exception e)
		{
			throw (e);
		}
		finally
		{
			if (sq != null) sq.close();
		}
		
		if (!exists)
		{
			// The lookup statement was already closed in the finally above, and resetting sq keeps
			// the second finally from closing it again.
			sq = null;
			try
			{
				if (labelId == null)
				{
					//---------------------------------
					// - Insertion du label
					//---------------------------------
					sq = db.prepare("INSERT INTO " + labelTable + " VALUES(NULL,?)", 1);
					sq.setString(1, label);
					labelId = sq.executeInsert();
				}
				else
				{
					sq = db.prepare("UPDATE " + labelTable + " SET LABEL=? WHERE _id=?", 2);
					sq.setString(1, label);
					sq.setObject(2, labelId);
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
		
		return (new Label(labelId, label, !exists));
	}
	
	
	/**
	 * A null itemId returns every label sorted by text and ignores order. Otherwise only the
	 * labels joined to that item through the association table are returned, sorted only when
	 * order is true.
	 */
	public static Cursor2 queryItemLabels(Database db, ItemStore.Record<Template> tpl, Object itemId, boolean order)
	{
		Cursor2 cur = null;
		Statement sq = null;
		StringBuffer sb = new StringBuffer();
		
		try
		{
			if (itemId == null)
			{
				cur = db.query("SELECT _id,LABEL FROM " + 
					Label.labelTableName(tpl) + " ORDER BY LABEL");
			}
			else
			{
				sb.append("SELECT L._id,L.LABEL");
				sb.append(" FROM " + Label.labelTableName(tpl) + " L");
				sb.append("," + Label.itemLabelTableName(tpl) + " IL");
				sb.append(" WHERE L._id=IL.ID_LABEL AND IL.ID_ITEM=?");
				if (order) sb.append(" ORDER BY LABEL");
				
				sq = db.prepare(sb.toString(), 1);
				sq.setObject(1, itemId);
				cur = sq.executeQuery();
			}
		}
		catch (Throwable e)
		{
			if (sq != null) sq.close();
			throw (e);
		}
		
		// The statement stays open as long as the cursor is in use
		if (cur == null && sq != null)
			sq.close();
		return (cur);
	}

	/**
	 * ids is a comma-separated list such as "4, 9", which becomes WHERE _id IN (?,?) bound to 4
	 * and 9 after trimming. A null or empty string drops the WHERE clause and returns all labels.
	 * A non-numeric part throws NumberFormatException before the query runs.
	 */
	public static Cursor2 queryLabelsByIds(Database db, ItemStore.Record<Template> tpl, String ids)
	{
		StringBuffer sb = new StringBuffer();
		Statement sq = null;
		Cursor2 cur = null;

		try
		{
			sb.append("SELECT _id,LABEL");
			sb.append(" FROM ").append(Label.labelTableName(tpl));
			
			String[] idParts = (ids != null && ids.length() > 0) ? ids.split(",") : new String[0];
			if (idParts.length > 0)
			{
				sb.append(" WHERE _id IN (");
				for (int i = 0 ; i < idParts.length ; i++)
					sb.append((i == 0) ? "?" : ",?");
				sb.append(")");
			}
			sb.append(" ORDER BY LABEL");
	
			// The placeholder count equals the number of ids, and it is zero when no filter was
			// added.
			sq = db.prepare(sb.toString(), idParts.length);
			for (int i = 0 ; i < idParts.length ; i++)
				sq.setLong(i + 1, Long.parseLong(idParts[i].trim()));
			cur = sq.executeQuery();
		}
		catch (Throwable e)
		{
			if (sq != null) sq.close();
			throw (e);
		}
		
		// The statement stays open as long as the cursor is in use
		if (cur == null)
			sq.close();
		return (cur);
	}
	
	/**
	 * Joins the item's label texts with "; " in query order, for example "a; b". It returns null,
	 * not an empty string, when the item has no labels.
	 */
	public static String getLabelsText(Database db, ItemStore.Record<Template> tpl, Object itemId)
	{
		StringBuffer sbLabels = new StringBuffer();
		Cursor2 curLabels = null;
		String labels = null;

		curLabels = Label.queryItemLabels(db, tpl, itemId, false);
		if (curLabels.next())
		{
			do
			{
				// The separator is added only once the buffer already holds text, so the result
				// never starts with "; ".
				sbLabels.append((sbLabels.length() == 0) ? "" : "; ");
				sbLabels.append(curLabels.getString(2));
			}
			while (curLabels.next());
			
			labels = sbLabels.toString();
		}
		
		curLabels.close();
		return (labels);
	}
	
	/**
	 * Each row carries _id, LABEL and ITEMS. ITEMS is the number of association rows referencing
	 * that label, computed by a correlated subquery, so a label with no items gets 0.
	 */
	public static Cursor2 queryLabelsWithCounts(Database db, ItemStore.Record<Template> tpl)
	{
		StringBuffer sb = new StringBuffer();
		Statement sq = null;
		Cursor2 cur = null;
			
		try
		{
			sb.append("SELECT _id,LABEL");
				
			sb.append(",(SELECT COUNT(*) FROM " +
				Label.itemLabelTableName(tpl) + " WHERE ID_LABEL=_id" +
				") AS ITEMS");
				
			sb.append(" FROM " + Label.labelTableName(tpl));
			sb.append(" ORDER BY LABEL");
				
			sq = db.prepare(sb.toString(), 0);
			cur = sq.executeQuery();
		}
		catch (Throwable e)
		{
			if (sq != null) sq.close();
			throw (e);
		}
		
		// The statement stays open as long as the cursor is in use
		if (cur == null)
			sq.close();
		return (cur);
	}

	/**
	 * Returns null, not an empty array, when the input is null or empty; each element is converted
	 * through toLongId.
	 */
	public static long[] toLongIds(Object[] oids)
	{
		long[] lids = null;
		if (oids != null && oids.length != 0)
		{
			lids = new long[oids.length];
			for (int i = 0 ; i < oids.length ; i++)
				lids[i] = toLongId(oids[i]);
		}
		return (lids);
	}
	
	//==========================================================================
	// Implémentation de l'interface RowMapper
	//==========================================================================

	
	@Override
	public ItemStore.Record<Labeled> fromCursor(Cursor2 row)
	{
		// Reads column 1 as the id and column 2 as the text, matching the _id,LABEL order selected
		// by the query methods. The instance itself is changed and returned, so reusing one mapper
		// for several rows overwrites the earlier results.
		rowId = row.getLong(1+0);
		label = row.getString(2);
		return (this);
	}

	public boolean isEnabled() {
		return enabled;
	}

	//==========================================================================
	// Implémentation de l'interface Object
	//==========================================================================

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return (label);
	}
}
