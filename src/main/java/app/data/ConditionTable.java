package app.data;

import app.items.Filter;
import app.items.FilterBuilder;
import app.items.IndexedValues;
import app.items.ItemStore;

import com.milerio.android.TApplication;

import data.csv.ConversionException;

import db.Cursor2;
import db.CursorResult;
import db.Database;
import db.Statement;

import java.util.Enumeration;

/**
 * Conditions live in one table per template, TAB_ITEM<id>_CONDITIONS. A row belongs either to a
 * name (common conditions, NAME set) or to an item (ITEM_ID set).
 */
public class ConditionTable extends FilterBuilder {
	
	public Template tmpl;
	
	// Constructors
	
	public ConditionTable(String name, Template tmpl) {
		this.tmpl = tmpl;
		super.withName(name);
	}

	
	// Look if there are conditions for this item
	public static Filter openConditions(Database db, Template tmpl, String name, Object id) throws ConversionException {
		Filter result = null;
		
		Statement statement = null;
		try {

			// load all condition-rows related to the item/common conditions
			if(name != null)
				statement = queryConditions(db, tmpl, true);
			else
				statement = queryConditions(db, tmpl, false);
			
			// The bound value must match the WHERE column chosen just above: text for NAME, the
			// item id for ITEM_ID.
			if(name != null)
				statement.bindText(1, name);
			else
				statement.bindValue(1, id); // statement expects item-id
			
			Cursor2 cursor = statement.executeQuery();
			
			ConditionTable tempResult = new ConditionTable(name, tmpl);
			// Returns null when no rows exist, so callers receive null rather than an empty
			// filter.
			if(tempResult.loadFromCursor(cursor) != 0)
				result = tempResult;
			
			cursor.close();
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
		
		return result;
	}
	
	
	public static int saveConditions(Database db, Template tmpl, String name, Object id, Filter filter, boolean clearOld) {
	
		// name = null -> save item conditions given by <id>
		// id = null -> save common conditions given by <name>
		
		String tableName = tableName(tmpl.getRowId());

		// A null filter returns before the delete, so old rows survive even when clearOld is true.
		if(filter == null)
			return 0;
		
		int result = 0;
		Statement statement = null;
		try {
			if (clearOld) {
				if(id != null)
					db.execSQL("DELETE FROM " + tableName + " WHERE ITEM_ID=" + id);
				else {
					Statement delete = db.prepare("DELETE FROM " + tableName + " WHERE NAME=?", 1);
					try {
						delete.bindText(1, name);
						delete.executeUpdateDelete();
					} finally {
						delete.close();
					}
				}
			}
	
			// Each column gets at most one row holding its first two criteria, and any further
			// criteria are not saved. result counts criteria, not rows.
			for (int i = 0; i < tmpl.getColumnCount(); ++i) {
				
				Enumeration<Filter.Criterion> filters = filter.getCriteria(i);
				long colId = tmpl.getColumn(i).getId();
				
				if (filters != null) {
					
					int op = -1;
					Object val1 = null;
					Object val2 = null;
					
					for (int j=0; j < 2; ++j) {
						if (filters.hasMoreElements()) {
							Filter.Criterion crit = filters.nextElement();
							if (j == 0) {
								val1 = crit.getValue();
								op = crit.getOperator().ordinal();
							}
							else {
								val2 = crit.getValue();
								// Two operators are packed into one number. For example, ordinals
								// 3 and 5 give 305, which loadFromCursor splits back with / 100
								// and % 100.
								op = 100 * op + crit.getOperator().ordinal();
							}
							
						    ++result;
						}
					}
					
					// op stays -1 when the column's enumeration is empty, so no row is written.
					if (op >= 0) {
						// Prepared once on the first row and reused for every later column, then
						// closed in finally.
						if (statement == null) {
							String sql = "INSERT INTO " + tableName + " VALUES"
									+ "(NULL,?,?,?,?,?,?)";
							statement = db.prepare(sql, 6);
						}
						statement.bindText(1, name);
						statement.bindValue(2, id);
						statement.bindValue(3, colId);
						statement.bindValue(4, op);
						// Values are stored as text. val2 stays null when the column has a single
						// criterion.
						statement.bindText(5, val1);
						statement.bindText(6, val2);
						statement.execute();
					}
					
				}
			}
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
		
		return result;
	}
	
    /**
     * Saves the item filter given for this item.
     * <p>
     * text - Filter compatible with the templates definition. If this parameter
     *             is <code>null</code>, nothing is saved.
     * Returns the number of conditions written to the DB.
     */
	public static int saveForItem(Database db, Template tmpl, Object id, Filter text, boolean clearOld) {
		return saveConditions(db, tmpl, null, id, text, clearOld);
	}
	

	public static int saveForName(Database db, Template tmpl, String name, Filter text) throws Exception {
		if(name == null)
			throw new Exception("Missing name");
		return saveConditions(db, tmpl, name, null, text, true);
	}
	
	public static Filter openForItem(Database db, Template tmpl, Object id) throws ConversionException {
		return openConditions(db, tmpl, null, id);
	}
	
	
	public static Filter openForName(Database db, Template tmpl, String name) throws ConversionException {

		return openConditions(db, tmpl, name, null);

	}
	
	//------------------------------------------------------------------------------------------------
	// SQL Helpers
	//------------------------------------------------------------------------------------------------
	
	public static Statement queryConditions(Database db, Template tmpl, boolean name) {
		// The join maps FIELD_ID to the template's COL_ORDER. Ordering by FIELD_ID keeps each
		// column's rows together.
		return db.prepare(new StringBuffer()
				.append("SELECT S.COL_ORDER,C.TYPE,C.VALUE1,C.VALUE2")
				.append(" FROM " + tableName(tmpl.getRowId()) + " C, TAB_TEMPLATE_COLS S") //
				.append(name ? " WHERE C.NAME=?" : " WHERE C.ITEM_ID=?") //
				.append(" AND S.TEMPLATE_ID=" + tmpl.getRowId()) //
				.append(" AND C.FIELD_ID=S._id") //
				.append(" ORDER BY FIELD_ID").toString(), 1); // collect conditions by FIELD_ID			
	}
	
	
	public static void createTable(Database db, long templ_ref_id) {
		// create table
		StringBuffer columns = new StringBuffer();
		
	    columns.append("CREATE TABLE " + tableName(templ_ref_id));
		columns.append("(_id      INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");
		columns.append(",NAME     TEXT        NULL"); // for common conditions
		columns.append(",ITEM_ID  INTEGER     NULL"); // for item conditions
		columns.append(",FIELD_ID INTEGER NOT NULL");
		columns.append(",TYPE     INTEGER NOT NULL");
		columns.append(",VALUE1   TEXT        NULL");
		columns.append(",VALUE2   TEXT        NULL");
		columns.append(")");
		
		db.execSQL(columns.toString());
	}
	
	/** Creates the conditions table of every stored template (upgrade from version 9). */
	public static void createTables(Database db) {
		for (long id : templateIds(db))
			createTable(db, id);
	}

	/** Indexes the conditions tables on their item, the key that item conditions are read by. */
	public static void createIndexes(Database db) {
		for (long id : templateIds(db))
			db.execSQL("CREATE INDEX " + tableName(id) + "_ITEM ON " + tableName(id) + "(ITEM_ID)");
	}

	private static java.util.List<Long> templateIds(Database db) {
		java.util.List<Long> ids = new java.util.ArrayList<Long>();
		Cursor2 cursor = db.query("SELECT _id FROM TAB_TEMPLATE");
		while (cursor.next())
			ids.add(cursor.getLong(1).longValue());
		cursor.close();
		return ids;
	}

	public static void ensureTable(Database db, Template tmpl) {
		createTable(db, tmpl.getRowId());
	}
	
	public static void deleteForItem(Database db, Template tmpl, Object id) {
		String sql = "DELETE FROM " + tableName(tmpl.getRowId());
		Statement st = null;
		try {
			// A null id deletes the conditions of every item and every name.
			if (id == null) {
				db.execSQL(sql);
			}
			else {
				st = db.prepare(sql + " WHERE ITEM_ID=?", 1);
				st.bindValue(1, id);
				st.executeUpdateDelete();
			}
		} finally {
			if (st != null) {
				st.close();
			}
		}
	}
	
	public static void clearConditions(Database db, Template tmpl) {
		db.execSQL("DELETE FROM " + tableName(tmpl.getRowId()));
		// CHECKS_STATE is derived from conditions, so it is reset for all items once the
		// conditions are gone.
		db.execSQL("UPDATE " + ItemRecord.tableName(tmpl) + " SET CHECKS_STATE=NULL");
	}
	
    // ----------------------------------------------------------------------------------------------------
    // Utilities
    // ----------------------------------------------------------------------------------------------------

	public static boolean deleteFieldConditions(Database db, Template template) {
		db.execSQL("DELETE FROM " + tableName(template.getRowId()) + " WHERE FIELD_ID IS NOT NULL");
		return true;
	}
	
	
	public final int loadFromCursor(Cursor2 cursor) throws ConversionException {
		Filter.Operator[] operators = Filter.Operator.values();
		int result = 0;
		
		// Clears first, so a reused instance holds only the rows of this cursor.
		super.clear();
		
        while (cursor.next()) {
        	//FIRST COLUMN IS THE COL-NO. of a column in the template-File
        	int colno = cursor.getNumber(1).intValue();
        	//SECOND COLUMN: operator ordinal, or two ordinals combined as 100 * first + second
        	int op = cursor.getNumber(2).intValue();
        	
        	// Rows with a negative column number are skipped but still counted in the result.
        	if(colno >= 0) {
        		// A value below the operator count with no second value is a single ordinal. Else it
        		// is a packed pair, so 305 yields operators 3 and 5, and 7 with a second value 0 and 7.
        		if(op < operators.length && cursor.getString(4) == null) {
        			//THIRD COLUMN: VALUE; read depending on column-type
        			Object val = readValue(cursor, 3, tmpl, colno);
        			// Values are parsed with the column's type. A ConversionException aborts the
        			// whole load.
        			super.addClause(colno, operators[op], val);    			
        		}
        		else {
        			Object val = readValue(cursor, 3, tmpl, colno);
        			super.addClause(colno, operators[op / 100], val);

        			//FOURTH COLUMN: VALUE; read depending on column-type
        			val =readValue(cursor, 4, tmpl, colno);
        			super.addClause(colno, operators[op % 100], val);
        		}
        	}
        	++ result; // one more condition
        }

        return result;
	}

	public static int updateCheckStates(Database db, Template tmpl,
			Filter filter) throws ConversionException {
		// the checksColID is the ID which is used to identify an item in CHECKS (or also COMMONS) Filters.
		int checksColID = tmpl.get().columnIndex(app.items.Template.ColumnRole.UID);
		int colCnt = tmpl.getColumnCount();

		int result = 0;

		Statement setState = null;
		Statement getItemConditions = null;
		Cursor2 testItems = null;

		try {

			// this conditionTable is used to temporarily save item-conditions
			ConditionTable temp = new ConditionTable(null, tmpl);

			getItemConditions = ConditionTable.queryConditions(db, tmpl, false);
			setState = db.prepare("UPDATE " + ItemRecord.tableName(tmpl) + " SET CHECKS_STATE=? WHERE _id=?", 2);

			/*
			 * For Check-Conditions we need to filter all Items. Initialize Filter
			 * without conditions - loading one after the other in the next step.
			 */
			testItems = ItemRecord.searchItems(db, tmpl, null, null, null);
			
			while (testItems.next()) {
				Number rowId = testItems.getNumber(checksColID + 1);
				
				// load item conditions for all columns
				getItemConditions.bindValue(1, rowId);
				Cursor2 itemConditions = getItemConditions.executeQuery();
				// temp is reused for every item. loadFromCursor clears it, so conditions never
				// carry over between items.
				temp.loadFromCursor(itemConditions);
				itemConditions.close();
				
				boolean itemCondition = true; // intialized as true, set to false if test is negative
				
				// go over all fields in tmpl
				for (int i = 0; itemCondition && i < colCnt; ++i) {
					boolean checks = false; // was any condition tested at all?
					
					// Item conditions come first. The passed filter applies to a column only when
					// the item tested nothing there.
					for (int checksOrCommons = 0; !checks && checksOrCommons < 2; ++checksOrCommons) {
						
						Enumeration<Filter.Criterion> conditions;
						if (checksOrCommons < 1) {
							// first item conditions
							if(temp.count() > 0)
								conditions = temp.getCriteria(i);
							else
								conditions = null;
						}
						else
							conditions = filter.getCriteria(i); // then checks condition
						
						while (conditions != null && conditions.hasMoreElements()) {
							
							// Assumes searchItems returns template columns in template order,
							// 1-based.
							Object columnValue = readValue(testItems, i+1, tmpl, i);
							boolean match = matchesCriterion(conditions.nextElement(), columnValue);
							
							checks = true;
							// All criteria must match. The column loop stops at the first column
							// that fails.
							itemCondition &= match;
							
						}
					}
				}
				
				if(itemCondition)
					setState.bindValue(1, null);
				else {
					// CHECKS_STATE is null for allowed items and 1 for forbidden ones. result
					// counts the forbidden items.
					setState.bindValue(1, 1); // state=1 => item forbidden
					++ result;
				}
				
				setState.bindValue(2, rowId);
				setState.execute();

			}
		} finally {
			if (getItemConditions != null) {
				getItemConditions.close();
			}
			if (setState != null) {
				setState.close();
			}
			if (testItems != null) {
				testItems.close();
			}
		}
		return result;
	}

	public static Object readValue(Cursor2 cursor, int col, Template tmpl,
			int colno) throws ConversionException {
		String value = cursor.getString(col);
		return tmpl.getColumn(colno).getType().parseValue(value);
	}

	public static void deleteNotIn(Database db, Template tmpl, CharSequence ids) {
		db.execSQL("DELETE FROM " + tableName(tmpl.getRowId()) + " WHERE FIELD_ID NOT IN (" + ids + ")");		
	}
	
	public static String tableName(long id) {
		
		// For example, template id 7 gives TAB_ITEM7_CONDITIONS.
		return "TAB_ITEM" + id + "_CONDITIONS";
	}
	
	public static void insertMissingCommons(Database db) {
		
		TemplateStore tStore = new TemplateStore(db);
		
		try {
			Template template;
			
			// get default-template (the first one returned by listItems)
			CursorResult<ItemStore.Record<app.items.Template>> tmpl_cursor = tStore.listItems();
			
			// Only the first template returned by listItems is handled.
			if(tmpl_cursor.hasMoreElements()) {
				ItemStore.Record<app.items.Template> first =  tmpl_cursor.nextElement();
				template = (Template) first;
			} else {
				template = null;
			}
			tmpl_cursor.close();
			
			if (template != null) {
				
				ConditionTable defaultCommons = (ConditionTable) ConditionTable.openForName(db, template, "commons");
				if (defaultCommons == null) {
					// just create a valid table in memory
					defaultCommons = new ConditionTable(null, template);
				}
		
				for (int columnIndex = 0; columnIndex < template.getColumnCount(); ++columnIndex) {
					app.items.Template.Column column = template.getColumn(columnIndex);
					
					// A column that supports ranges and has no common criterion gets an
					// at-least/at-most pair with null bounds.
					if ( column.getType().isNumericFor(column.getContent())
							&& defaultCommons.getCriteria(columnIndex) == null ) {
						defaultCommons.whereAtLeast(columnIndex, null);
						defaultCommons.whereAtMost(columnIndex, null);
					}
				}
		
				//------------------------------------------------------------------------------------
				// save default conditions, overwriting old conditions
				//------------------------------------------------------------------------------------
				ConditionTable.saveForName(db, template, "commons", defaultCommons);
				
			}
			
		} catch (Exception e) {
			// Any exception is logged and swallowed. Rows already written stay in place.
			TApplication.logException("Error while inserting missing common conditions", e);
		}
	}
	
	/**
	 * Method to insert missing item conditions based on common conditions.
	 * Generate missing values in conditionTable for every item
	 * and save them in DB.
	 */
	public static void insertMissingItemConditions(Database db) {

		TemplateStore tStore = new TemplateStore(db);

		try {
			Template template;

			// get default-template (the first one returned by listItems)
			CursorResult<ItemStore.Record<app.items.Template>> tmpl_cursor = tStore.listItems();

			if(tmpl_cursor.hasMoreElements()) {
				ItemStore.Record<app.items.Template> first =  tmpl_cursor.nextElement();
				template = (Template) first;
			} else {
				template = null;
			}
			tmpl_cursor.close();

			if (template != null) {

				Filter defaultCommons = ConditionTable.openForName(db, template, "commons");

				//------------------------------------------------------------------------------------
				// Fetch item conditions from DB (open conditionTable)
				//------------------------------------------------------------------------------------

				CursorResult<ItemStore.Record<IndexedValues>> itemValues = tStore.listValues(template);
				while (itemValues.hasMoreElements()) {
					ItemStore.Record<IndexedValues> item = itemValues.nextElement();

					Filter current = tStore.buildFilter(template, item);

					//------------------------------------------------------------------------------------
					// Check if existing item conditions contain values for all items as well as for all
					// fields.
					//------------------------------------------------------------------------------------

					for (int columnIndex = 0; columnIndex < template.getColumnCount(); ++columnIndex) {
						Enumeration<Filter.Criterion> commons;
						Enumeration<Filter.Criterion> conditions;

						if(defaultCommons == null)
							commons = null;
						else
							commons = defaultCommons.getCriteria(columnIndex);

						if(current == null)
							conditions = null;
						else
							conditions = current.getCriteria(columnIndex);

						// Common conditions are copied only into columns with no item criteria, so
						// existing item criteria are kept.
						if ( conditions == null
								&& commons != null ) {

							// initialize conditionTable
							if (current == null) {
								// Created only when the item has no filter but a column needs
								// common conditions.
								current = new ConditionTable(null, template);
							}
							// insert missing default conditions
							while (commons.hasMoreElements()) {
								Filter.Criterion crit = commons.nextElement();
								((ConditionTable) current).addClause(columnIndex, crit.getOperator(), crit.getValue());
							}
						}
					}

					//------------------------------------------------------------------------------------
					// save item-conditions, overwriting old conditions
					//------------------------------------------------------------------------------------
					ConditionTable.saveForItem(db, template, item.getRowId(), current, true);

				}
				itemValues.close();
			}
		} catch (Exception e) {
			TApplication.logException("Error while inserting missing item conditions", e);
		}
	}


}
