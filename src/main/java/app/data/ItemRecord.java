package app.data;

import app.data.Template.TemplateCache;
import db.Cursor2;
import db.CursorResult;
import db.Database;
import db.Statement;
import app.items.Filter;
import app.items.IndexedValues;
import app.items.ItemStatus;
import app.items.ItemStore;
import app.items.DefaultTemplate;
import app.items.Selection;
import app.items.TagList;
import app.items.Template;
import app.items.Template.Column;
import app.items.Template.ColumnRole;
import app.items.TemplateException;
import app.items.TransferItem;
import app.items.TransferItem.TransferType;
import data.csv.ConversionException;
import data.csv.ValueConverter;

import java.util.Date;
import java.util.Enumeration;

/**
 * This class manages the records of a template.
 */
public class ItemRecord
    implements ItemStore.Record<IndexedValues>, IndexedValues,
        CursorResult.RowMapper<ItemStore.Record<IndexedValues>>
{
  /**
   * Name of the key column
   */
  public static final String nameColumn =
      ColumnRole.KEY.toString();

  public Number rowId;
  public long lastModified;
  public app.data.Template template;
  public Object[] values;
  public ItemStatus syncState;
  public boolean tagsSelected;

  /**
   * Constructor.
   *
   * @param template The template to use.
   * @param tagsSelected Attach labels
   */
  public ItemRecord(app.data.Template template, boolean tagsSelected)
  {
    this(template,null,0L,tagsSelected);
  }

  /**
   * Constructor.
   *
   * @param template The template to use.
   * @param rowId The row identifier.
   * @param lastModified Last modified.
   * @param tagsSelected Select tags
   */
  public ItemRecord(app.data.Template template,Object rowId,long lastModified,
      boolean tagsSelected)
  {
    this.template = template;
    // rowId must be a Number or null; anything else fails the cast.
    this.rowId = (rowId == null)?null:(Number)rowId;
    this.lastModified = lastModified;
    // One slot per template column, indexed the same way as the column indexes used throughout.
    values = new Object[template.get().getColumnCount()];
    this.tagsSelected = tagsSelected;
  }

  /**
   * Gets the value with the specified index.
   *
   * @param index The index.
   * @return The associated value.
   */
  @Override
  public Object get(int index)
  {
    return values[index];
  }

  /**
   * Reads a row in the database.
   *
   * @param template The template to use.
   * @param c The cursor pointing to the row to read.
   * @param tagsSelected Attach labels
   */
  public ItemRecord(app.data.Template template,Cursor2 c,boolean tagsSelected)
  {
    this(template,null,0L,tagsSelected);
    fromCursor(c);
    // The cursor is closed here, so no further rows can be read from it after construction.
    c.close();
  }

  /**
   * Reads a row in the database from a cursor.
   *
   * @param c The cursor pointing to the row.
   * @return The transient record.
   */
  @Override
  public ItemRecord fromCursor(Cursor2 c)
  {
    // Initializes the data
    int count = template.getColumnCount();
    Date timestamp = c.getDate(
        template.columnIndex(ColumnRole.TIMESTAMP_MODIFIED)+1); // Last modified

    // Falls back to the creation time, then to 0 when neither timestamp is set.
    if (timestamp==null) {
      timestamp = c.getDate(
          template.columnIndex(ColumnRole.TIMESTAMP_CREATED)+1); // Created
    }
    lastModified = (timestamp == null)?0:timestamp.getTime();
    // The row identifier is the column right after all template columns, which matches the ",_id"
    // every query here appends. Cursor indexes are 1-based, hence the +1 on every index.
    rowId = c.getNumber(count+1).longValue();

    // Gets transient columns
    int ndx = template.columnIndex(ColumnRole.TOTAL_QUANTITY);
    if (ndx >= 0)
    {
      c.getDecimal(ndx+1); // Qty
    }
    ndx = template.columnIndex(ColumnRole.CHECKS_STATE);
    if (ndx >= 0)
    {
      c.getNumber(ndx+1); // State
    }
    // Non transient
    ndx=template.columnIndex(ColumnRole.TAGS);

    for (int i = 0;i<count;i++)
    {
      // With tagsSelected the tags column is filled from the label tables instead of the cursor;
      // otherwise it is read like any other column.
      if (i == ndx && tagsSelected) {
        if (tagsSelected) {
          Database db = c.getDatabase();
          ndx = template.columnIndex(ColumnRole.TAGS);
          values[i] = Label.getLabelsText(db,template,rowId);
        } else {
          values[i] = null;
        }
        continue;
      }
      switch (template.getColumn(i).getType())
      {
      case IMAGE:
        values[i] = c.getBytes(i+1);
        break;
      case IMAGEFILE:
        values[i] = c.getString(i+1);
        break;
      case INTEGER:
        values[i] = c.getNumber(i+1);
        break;
      case DECIMAL:
      case PRICE:
      case QUANTITY:
        values[i] = c.getDecimal(i+1);
        break;
      case DATE:
      case DATE_EXPIRATION:
      case TIME:
      case TIMESTAMP:
        values[i] = c.getDate(i+1);
        break;
      case BOOLEAN:
        Number n = c.getNumber(i+1);
        // Booleans are stored as numbers; only 1 reads as true, and null stays null.
        values[i] = (n != null)?(n.intValue() == 1):null;
        break;
      default:
        values[i] = c.getString(i+1); // Other types as text
        break;
      }
    }

    // Returns the current object
    return this;
  }

  /**
   * Gets the label of this record.
   *
   * @return Always null.
   */
  public String getLabel()
  {
    return null;
  }

  /**
   * Gets the row identifier.
   *
   * @return The row identifier.
   */
  @Override
  public Number getRowId()
  {
    return rowId;
  }

  /**
   * Gets the timestamp.
   *
   * @return The last modified time stamp.
   */
  @Override
  public long getLastModified()
  {
    return lastModified;
  }

  /**
   * Returns the values.
   *
   * @return This object.
   */
  @Override
  public IndexedValues get()
  {
    return this;
  }

  // **************
  // Static Methods
  // **************

  /**
   * Gets table name for this template.
   *
   * @param tt The template to retrieve.
   * @return The table name.
   */
  public static String tableName(ItemStore.Record<Template> tt)
  {
    // The table name is the prefix plus the template row identifier, so row 7 gives TAB_ITEM7.
    return "TAB_ITEM" + tt.getRowId();
  }

  /**
   * Gets template description.
   *
   * @param tt The template to retrieve.
   * @return Template columns descriptors.
   */
  public static TemplateCache.TemplateColumns getTemplate(
      ItemStore.Record<Template> tt)
  {
    // The cache is keyed by the row identifier as an int.
    int tid = ((Number)tt.getRowId()).intValue();

    // Looks up the cached column descriptors
    TemplateCache.TemplateColumns temp = app.data.Template.cache.find(tid);

    // sneakyThrow lets the checked exception escape without a throws clause; the throw keyword
    // keeps the compiler from requiring a return.
    if (temp == null) throw sneakyThrow(new Exception("Template not cached!"));
    return temp;
  }

  /**
   * Throws a checked exception without declaring it.
   *
   * @param thrown The exception to throw.
   * @return Never returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
      throws T
  {
    // T is inferred as an unchecked type at the call, so the cast does nothing at run time and the
    // original exception is thrown as it is.
    throw (T)thrown;
  }

  /**
   * Creates the table to store the variable items.
   *
   * @param db The database to use.
   * @param tt The template we wish to store.
   */
  public static void createTable(Database db,ItemStore.Record<Template> tt)
  {
    Template t = tt.get();
    StringBuffer sql = new StringBuffer();

    // Gets descriptions
    String[] cols = getTemplate(tt).getNames();
    sql.append("CREATE TABLE "+ItemRecord.tableName(tt)+"(");

    // Adds all columns
    for (int i=0;i<cols.length;i++)
    {
      Column res = t.getColumn(i);

      // UID columns get no table column; rows are keyed by the _id column added last.
      if (res.getContent() != ColumnRole.UID) {
        sql.append(cols[i]+" "+app.data.Template.sqlTypeOf(res));
        sql.append(',');
      }
    }

    // Ends the table with the row identifier column
    sql.append("_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT)");
    db.executeSql(sql.toString());
  }

  /**
   * This method retrieves the values to bind.
   *
   * @param conds The list receiving the value to bind.
   * @param t The template to use.
   * @param vals The object to retrieve.
   * @param col Column number.
   * @param polldate The value bound when the converted value is null.
   * @param list The resulting variable list.
   * @return True if the value can be read.
   * @throws ConversionException
   */
  public static boolean bindValue(ConditionList conds,app.data.Template t,
      IndexedValues vals,int col,Object polldate,Object[] list)
        throws ConversionException
  {
    // The type code sent with each condition is 1 for text, 2 for integers and booleans, 3 for
    // decimals and quantities, 4 to 6 for dates, times and timestamps, and 8 for images.
    int type;
    DefaultTemplate.DefaultColumn res = t.getColumn(col);

    list[col] = vals.get(col);

    // Default value?
    if (list[col] != null && res.getSortOrder() == 1) {
      res.setDefaultValue(ValueConverter.toText(list[col]));
    }
    Object value = null;

    // Compute
    switch (res.getType())
    {
    case IMAGE:
      type = 8;
      // Returning false binds nothing; callers then add a null condition or leave the column out
      // of the UPDATE.
      if (list[col] == "Not yet supported") return false;
      value = ValueConverter.toBytes(list[col]);
      break;
    case IMAGEFILE:
      if (list[col] == "Not yet supported") return false;
      value = ValueConverter.toText(list[col]);
      type = 1;
      break;
    case INTEGER:
      value = ValueConverter.toNumberOrFail(list[col]);
      type = 2;
      break;
    case BOOLEAN:
      // Booleans are written as 1 or 0, matching the read side where only 1 is true.
      value = (list[col] != null)?(ValueConverter.toBoolean(list[col])?1:0):null;
      type = 2;
      break;
    case DECIMAL:
    case QUANTITY:
      value = ValueConverter.toNumberOrFail(list[col]);
      type = 3;
      break;
    case DATE:
    case DATE_EXPIRATION:
      value = ValueConverter.toTimestamp(list[col]);
      type = 4;
      break;
    case TIME:
      value = ValueConverter.toTimestamp(list[col]);
      type = 5;
      break;
    case TIMESTAMP:
      value = ValueConverter.toTimestamp(list[col]);
      type = 6;
      break;
    default:
      value = ValueConverter.toText(list[col]);
      type = 1;
      break;
    }

    // A value that converts to null is replaced by the fallback, which is both bound and stored in
    // the record. Otherwise the converted value is bound while the record keeps the raw input
    // copied above.
    if (value == null) {
      list[col] = polldate;
    } else {
      polldate = value;
    }
    // Updates the value
    conds.addCondition(type,polldate);
    return true;
  }

  /**
   * Finds the item with a key as seen by a transfer record.
   *
   * @param db The database to use.
   * @param sr The transfer record.
   * @param key The item key.
   * @param force True to accept the item whatever its logged event on imports.
   * @return The item found, or null if none matches.
   */
  public static ItemRecord findTransferItem(Database db,
      ItemStore.Record<TransferItem> sr,Object key,boolean force)
  {
    app.data.Template t = (app.data.Template)sr.get().getRecord();
    TemplateCache.TemplateColumns temp = getTemplate(t);
    // The event column follows the columns and the row identifier
    int evtndx = temp.size()+2;
    StringBuffer sql = new StringBuffer();
    ItemRecord rec = null;
    Statement stmt = null;

    try
    {
      stmt = db.prepare(sql.append("SELECT "+temp.joinNames("I")+",I._id").
          append(",IFNULL(L.EVENT,-1) MYEVENT FROM "+tableName(t)).
          append(" I LEFT JOIN "+ItemLog.logTableName(t)).
          append(" L ON I._id=L.ITEM_ID AND L.SYNCHRO_ID=?").
          append(" WHERE I.KEY=?").
          append(" ORDER BY MYEVENT DESC").toString(),2);
      stmt.setObject(1,sr.getRowId());
      stmt.setString(2,key);
      Cursor2 c = stmt.executeQuery();

      // Only the first row counts. Rows are ordered by event descending, and an item with no log
      // for this transfer reads -1, which never equals FLAGGED.
      if (c.next()) {
        boolean flagged = c.getNumber(evtndx).intValue() == ItemStatus.FLAGGED.ordinal();

        // A non-flagged item is returned only on an import with force set.
        if (flagged || (sr.get().getType() == TransferType.IMPORT && force)) {
          rec = new ItemRecord(t,c,true);
        }
      }
      c.close();
    } finally {
      if (stmt != null) {
        stmt.close();
      }
    }
    return rec;
  }

  /**
   * Saves a value in the items table.
   *
   * @param db The database to use.
   * @param tt The template we wish to process.
   * @param vals The object to save.
   * @param filter A function filter to apply.
   * @param rowId The rowId identifying the row to update. Use null for a
   *   new record.
   * @param origin Original source.
   * @param max When not null, a new record is refused with this limit.
   * @param transf The transfer type, or null for a manual save.
   * @return The item saved.
   * @throws Exception
   */
  public static ItemRecord saveItem(Database db,ItemStore.Record<Template> tt,
      IndexedValues vals,Filter filter,Object rowId,String origin,Integer max,
        TransferType transf)
        throws Exception
  {
    TemplateCache.TemplateColumns temp = getTemplate(tt);
    String[] cols = temp.getNames();
    StringBuffer sql = new StringBuffer();
    Statement stmt = null;
    app.data.Template t = (app.data.Template)tt;
    String tl = tableName(tt);
    boolean imp = transf != null && transf == TransferType.IMPORT;
    ItemRecord rec = new ItemRecord(t,rowId,System.currentTimeMillis(),false);
    Object value = null;
    Object tags = null;

    try
    {
      // Gets the special columns
      int ndxdate = t.columnIndex(ColumnRole.TIMESTAMP_CREATED);
      int dndx = t.columnIndex(ColumnRole.TIMESTAMP_MODIFIED);
      int ndxorg = t.columnIndex(ColumnRole.ORIGIN);
      int ndxtag = t.columnIndex(ColumnRole.TAGS);
      int uidndx = t.columnIndex(ColumnRole.UID);

      // A new manual save whose UID value is already stored becomes an update of that row. Imports
      // skip this lookup and always insert.
      if (rec.rowId == null && !imp && uidndx >= 0) {
        value = vals.get(uidndx);

        if (value != null) {
          stmt = db.prepare("SELECT _id FROM "+tl+" WHERE "+cols[uidndx]+"=?",1);
          stmt.setObject(1,value);
          Cursor2 c = stmt.executeQuery();

          if (c.next()) {
            rec.rowId = c.getNumber(1).longValue();
          }
          c.close();
          stmt.close();
          stmt = null;
        }
      }

      // Start the query
      if (rec.rowId != null) {
        ConditionList list = new ConditionList(cols.length-1);
        sql.append("UPDATE "+tl+" SET");

        for (int i=0;i<cols.length;i++)
        {
          // Exclude from main save
          if (i == ndxdate || i == ndxorg || i==uidndx) {
            rec.values[i] = null;
            continue;
          } else if (i==ndxtag) {
            // Tags are not part of the UPDATE; they are applied after the row is saved.
            tags = vals.get(i);
            continue;
          }

          vals.get(i);

          // The modification timestamp is the record's one
          value = (i == dndx)?Long.valueOf(rec.lastModified):null;

          // Bind the value to the statement
          if (bindValue(list,t,vals,i,value,rec.values)) {
            // bindValue adds a condition only when it returns true, so a count of 1 right after it
            // marks the first assignment, which gets a space instead of a comma.
            sql.append((list.getCount()==1)?' ':',');
            sql.append(cols[i]+"=?");
          }
        }
        sql.append(" WHERE _id=?");
        // The row identifier is the last condition, bound with type 2 like integers, matching the
        // trailing WHERE placeholder.
        list.addCondition(2,rec.rowId);

        // Executes the update
        stmt = db.prepare(sql.toString(),list.getCount());

        for (int i=0;i<list.getCount();i++)
        {
          ConditionList.ConditionEntry res = list.getCondition(i);
          stmt.bind(i+1,res.id,res.value);
        }
        stmt.execute();
        rec.syncState = (transf != null)?transf.toStatus(false):ItemStatus.MODIFIED;
      } else {
        // A non-null max refuses any new record, whatever its value.
        if (max != null) throw new TemplateException(max);

        ConditionList list = new ConditionList(cols.length-1);

        sql.append("INSERT INTO "+tl+"("+temp.getJoinedNames());
        sql.append(")VALUES");

        for (int i=0;i<cols.length;i++)
        {
          // Every column gets a placeholder, including tags and UID, so each branch below must add
          // exactly one condition per column or the bind count will not match.
          sql.append((i==0)?"(?":",?");
          // A new row gets the save time as its creation timestamp and, except on import, the
          // given origin when vals carries none.
          value = (i == ndxdate)?Long.valueOf(rec.lastModified):(i == ndxorg && !imp)?origin:null;

          if (i == ndxtag) {
            tags = vals.get(i);
            list.addCondition(1,null);
            rec.values[i] = tags;
          } else if (i==uidndx) {
            list.addCondition(1,null);
            rec.values[i] = null;
          } else if (!bindValue(list,t,vals,i,value,rec.values)) {
            // Empty value
            list.addCondition(1,null);
          }
        }
        sql.append(")");
        stmt = db.prepare(sql.toString(),list.getCount());

        for (int i=0;i<list.getCount();i++)
        {
          ConditionList.ConditionEntry res = list.getCondition(i);
          stmt.bind(i+1,res.id,res.value);
        }
        // executeInsert returns the new row identifier, which the filter and label saves below
        // need.
        rec.rowId = stmt.executeInsert();
        rec.syncState = (transf != null)?transf.toStatus(true):ItemStatus.NEW_MANUAL;
      }
      // Save filter
      if (filter != null) {
        ConditionTable.saveForItem(db,t,rec.rowId,filter,true);
      }

      // New records have no labels to remove
      boolean updauto = (rec.syncState == ItemStatus.NEW_IMPORT ||
          rec.syncState == ItemStatus.NEW_MANUAL);

      // The marker is compared with != rather than equals, so label handling is skipped only when
      // that same string object is passed.
      if (tags != "***IGNORE*ME****") {

        // Remove labels if empty or null
        if (tags == null) {
          if (!updauto) {
            Label.removeItemLabels(db,t,rec.rowId);
          }
        } else if (tags instanceof ItemStore.Record[]) {
          // Array of label records
          Label.replaceItemLabels(db,t,rec,(Object[])tags,!updauto);
        } else {
          // String tags are split by TagList. The first call runs with no labels and the same flag
          // as for label arrays. Each tag is then fetched or created and attached one at a time
          // with the flag false, so tags added earlier in the loop stay.
          TagList list = new TagList(tags.toString());
          Label.replaceItemLabels(db,t,rec,null,!updauto);
          Label[] one = new Label[1];

          // Updates from strings
          for (int i = 0,n=list.size();i<n;i++)
          {
            one[0] = Label.getOrCreate(db,t,list.getTag(i),null);
            Label.replaceItemLabels(db,t,rec,one,false);
          }
        }
      }
      return rec;
    } finally {
      if (stmt != null) {
        stmt.close();
      }
    }
  }

  /**
   * Inserts one or more records.
   *
   * @param db The database to use.
   * @param tt The template to store.
   * @param iter The objects to save.
   * @param origin The item origin.
   * @param max The maximum number of items to import.
   * @param transfer Transfer level.
   * @return The number of items inserted.
   * @throws Exception
   */
  public static int insertItems(Database db,ItemStore.Record<Template> tt,
      Enumeration<Selection> iter,String origin,int max,
        TransferType transfer)
        throws Exception
  {
    TemplateCache.TemplateColumns temp = getTemplate(tt);
    String[] cols = temp.getNames();
    StringBuffer sql = new StringBuffer();
    Statement stmt = null;
    app.data.Template t = (app.data.Template)tt;
    String tl = tableName(tt);
    boolean imp = transfer != null &&  transfer == TransferType.IMPORT;
    ItemRecord rec = new ItemRecord(t,null,System.currentTimeMillis(),false);
    Object value = null;
    Object tags = null;
    int count = 0;

    try
    {
      // Gets the maximum number.
      int maxrecs = (max > 0)?(max-countChecked(db,tt,null)):-1;

      // Gets the special columns
      int ndxdate = t.columnIndex(ColumnRole.TIMESTAMP_CREATED);
      int ndxorg = t.columnIndex(ColumnRole.ORIGIN);
      int ndxtag = t.columnIndex(ColumnRole.TAGS);
      int uidndx = t.columnIndex(ColumnRole.UID);
      ConditionList list = new ConditionList(cols.length-1);

      for (count=0;iter.hasMoreElements();count++)
      {
        // Check maximum records imported
        if (maxrecs >= 0 && (count+1) > maxrecs) {
          throw new TemplateException(max);
        }
        // Get current
        Selection s = iter.nextElement();
        IndexedValues vals = s.getItem();
        Filter filter = s.getFilter();

        // Create all fields
        if (count == 0) {
          sql.append("INSERT INTO "+tl+"("+temp.getJoinedNames());
          sql.append(")VALUES");
        } else {
          // Reset list
          list.clear();
        }
        for (int i=0;i<cols.length;i++)
        {
          if (count == 0) {
            sql.append((i==0)?"(?":",?");
          }
          value = (i == ndxdate)?Long.valueOf(rec.lastModified):(i == ndxorg && !imp)?origin:null;

          if (i == ndxtag) {
            tags = vals.get(i);
            list.addCondition(1,null);
          } else {
            // rec is shared by all items, so its values are cleared before each item is bound.
            rec.values[i] = null;

            if (i==uidndx) {
              list.addCondition(1,null);
            } else if (!bindValue(list,t,vals,i,value,rec.values)) {
              // Empty value
              list.addCondition(1,null);
            }
          }
        }
        if (count == 0) {
          sql.append(")");
          stmt = db.prepare(sql.toString(),list.getCount());
        }
        for (int i=0;i<list.getCount();i++)
        {
          ConditionList.ConditionEntry res = list.getCondition(i);
          stmt.bind(i+1,res.id,res.value);
        }
        rec.rowId = stmt.executeInsert();
        rec.syncState = (transfer != null)?transfer.toStatus(true):ItemStatus.NEW_MANUAL;

        // Save filter
        if (filter != null) {
          ConditionTable.saveForItem(db,t,rec.rowId,filter,false);
        }

        // New records have no labels to remove
        boolean updauto = (rec.syncState == ItemStatus.NEW_IMPORT ||
            rec.syncState == ItemStatus.NEW_MANUAL);

        if (tags != "***IGNORE*ME****") {

          // Remove labels if empty or null
          if (tags == null) {
            if (!updauto) {
              Label.removeItemLabels(db,t,rec.rowId);
            }
          } else if (tags instanceof ItemStore.Record[]) {
            // Array of label records
            Label.replaceItemLabels(db,t,rec,(Object[])tags,!updauto);
          } else {
            TagList lst = new TagList(tags.toString());
            Label.replaceItemLabels(db,t,rec,null,!updauto);
            Label[] one = new Label[1];

            // Updates from strings
            for (int i = 0,n=lst.size();i<n;i++)
            {
              one[0] = Label.getOrCreate(db,t,lst.getTag(i),null);
              Label.replaceItemLabels(db,t,rec,one,false);
            }
          }
        }
      }
    } finally {
      if (stmt != null) {
        stmt.close();
      }
    }
    // Returns how many items were inserted; when the limit is hit an exception is thrown instead.
    return count;
  }

  /**
   * This method deletes a single item.
   *
   * @param db The database to use.
   * @param templ The template to use.
   * @param rowid The row identifier to delete.
   * @return True if successful.
   */
  public static boolean deleteItem(Database db,ItemStore.Record<Template> templ,
      Object rowid)
  {
    String table = tableName(templ);
    StringBuffer sql = new StringBuffer().append("DELETE FROM ").
      append(table).append(" WHERE _id=?");
    Statement stmt = null;

    try
    {
      stmt = db.prepare(sql.toString(),1);
      stmt.setObject(1,rowid);
      // Logs, labels and conditions are removed even when no row matched, and true is always
      // returned.
      stmt.executeUpdate();
    } finally {
      if (stmt != null) {
        stmt.close();
      }
    }

    // Removes the logs, labels and conditions of the item
    ItemLog.deleteLogsForItem(db,templ,rowid);
    Label.removeItemLabels(db,templ,rowid);
    ConditionTable.deleteForItem(db,(app.data.Template)templ,rowid);
    return true;
  }

  /**
   * This method deletes all data in the table.
   *
   * @param db The database to use.
   * @param templ The template to use.
   * @return True if the table has been cleared.
   */
  public static boolean deleteAll(Database db,ItemStore.Record<Template> templ)
  {
    String table = tableName(templ);
    String sql = "DELETE FROM "+table;

    db.executeSql(sql);
    // Passing null as the item removes the logs of every item.
    ItemLog.deleteLogsForItem(db,templ,null);
    Label.clearItemLabels(db,templ);
    return true;
  }

  /**
   * This method count rows of a table.
   *
   * @param db The database to use.
   * @param templ The template to use.
   * @param chk True for checks, null for all, false for
   *   unchecked items.
   * @return The number of matching items.
   */
  public static int countChecked(Database db,ItemStore.Record<Template> templ,Boolean chk)
  {
    String table = tableName(templ);
    int sum=0;
    Cursor2 c = null;

    try
    {
      // CHECKS_STATE null counts as unchecked and any non-null value as checked.
      if (chk == null) {
        c = db.query("SELECT COUNT(*) FROM "+table);
      } else if (chk) {
        c = db.query("SELECT COUNT(*) FROM "+table+
            " WHERE CHECKS_STATE IS NOT NULL");
      } else {
        c = db.query("SELECT COUNT(*) FROM "+table+
        " WHERE CHECKS_STATE IS NULL");
      }

      // Gets the count aggregate column
      if (c.next()) {
        sum = c.getNumber(1).intValue();
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return sum;
  }

  /**
   * This method is responsible of updating the quantity in a DB record.
   *
   * @param db The database to use.
   * @param tt The Template.
   * @param rowId The row to update.
   * @param column The quantity column to be updated.
   * @param oldv Old value.
   * @param newv New value.
   * @param reset True to clear the checks state.
   * @return Modification timestamp.
   * @throws ConversionException
   */
  public static long updateQuantity(Database db,ItemStore.Record<Template> tt,
      Object rowId,int column,double oldv,double newv,boolean reset)
        throws ConversionException
  {
    Statement stmt = null;
    String[] cols = getTemplate(tt).getNames();
    long timest = System.currentTimeMillis();
    StringBuffer sql = new StringBuffer();

    try
    {
      // For the total-quantity column, QUANTITY is set outright. For any other quantity column,
      // the difference is added to QUANTITY, with null counted as 0, and the column takes the new
      // value. For example, oldv 2 and newv 5 add 3.
      if (tt.get().getColumn(column).getContent() == ColumnRole.TOTAL_QUANTITY) {
        stmt = db.prepare(sql.append("UPDATE "+tableName(tt)).
            append(" SET QUANTITY=?").
            append(",TIMESTAMP_MODIFIED=?").
            append(",CHECKS_STATE=?").
            append(" WHERE _id=?").toString(),4);
        stmt.setDouble(1,newv);
        stmt.setLong(2,timest);
        // reset stores null, which countChecked treats as unchecked; otherwise 1 is stored.
        stmt.setObject(3,reset?null:Integer.valueOf(1));
        stmt.setObject(4,rowId);
      } else {
        stmt = db.prepare(sql.append("UPDATE "+tableName(tt)).
            append(" SET QUANTITY=IFNULL(QUANTITY,0)+?").
            append(","+cols[column]+"=?").
            append(",TIMESTAMP_MODIFIED=?").
            append(",CHECKS_STATE=?").
            append(" WHERE _id=?").toString(),5);
        stmt.setDouble(1,newv-oldv);
        stmt.setDouble(2,newv);
        stmt.setLong(3,timest);
        stmt.setObject(4,reset?null:Integer.valueOf(1));
        stmt.setObject(5,rowId);
      }
      stmt.executeUpdate();
    } finally {
      if (stmt != null) {
        stmt.close();
      }
    }
    // The returned timestamp is the same one written to TIMESTAMP_MODIFIED.
    return timest;
  }

  /**
   * This method searches items.
   *
   * @param db The database to search.
   * @param ci Item store to scan.
   * @param mode Search mode: 1 by id, 2 by name, 3 by name or description.
   * @param val Text to search items or null to get all of them.
   * @param oid Comma-separated label identifiers to restrict, or null.
   * @param order The order to list search results.
   * @return A cursor to the filter result, null if no item
   *   were found.
   */
  public static Cursor2 queryItems(Database db,ItemStore.Record<Template> ci,
      int mode,Object val,String oid,String order)
  {
    TemplateCache.TemplateColumns templ = getTemplate(ci);
    String[] cols = templ.getNames();
    int ndx = ci.get().columnIndex(ColumnRole.DESCRIPTION);
    Statement stmt = null;
    StringBuffer sql = new StringBuffer();
    Cursor2 c;

    try
    {
      String cnd = null;

      if (oid != null) {
        // Each identifier is parsed as a long and rejoined, so only numbers reach the IN clause
        // that is concatenated into the SQL. A non-numeric entry throws NumberFormatException.
        oid = labelIds(oid);
      }

      // Start query
      sql.append("SELECT "+templ.getJoinedNames()+",_id");

      switch (mode)
      {
      case 1: // By id
        sql.append(" FROM "+tableName(ci));

        if (oid != null) {
          sql.append(","+Label.itemLabelTableName(ci));
        }
        sql.append(" WHERE _id=?");

        if (oid != null) {
          sql.append(" AND _id IN (SELECT DISTINCT(ID_ITEM) FROM ");
          sql.append(Label.itemLabelTableName(ci));
          sql.append(" WHERE ID_LABEL IN ("+oid+"))");
        }
        break;
      case 2: // By name
        sql.append(" FROM "+tableName(ci));

        if (oid != null) {
          sql.append(","+Label.itemLabelTableName(ci));
        }
        sql.append(" WHERE "+nameColumn+"=?");

        if (oid != null) {
          sql.append(" AND _id IN (SELECT DISTINCT(ID_ITEM) FROM ");
          sql.append(Label.itemLabelTableName(ci));
          sql.append(" WHERE ID_LABEL IN ("+oid+"))");
        }
        break;
      case 3: // By name or description
        if (val == null) {
          sql.append(" FROM "+tableName(ci));

          if (oid != null) {
            sql.append(" WHERE _id IN (SELECT DISTINCT(ID_ITEM) FROM ");
            sql.append(Label.itemLabelTableName(ci));
            sql.append(" WHERE ID_LABEL IN ("+oid+"))");
          }
        } else {
          if (ndx < 0) {
            sql.append(" FROM "+tableName(ci));
            sql.append(" WHERE "+nameColumn+" LIKE ?");

            if (oid != null) {
              sql.append(" AND _id IN (SELECT DISTINCT(ID_ITEM) FROM ");
              sql.append(Label.itemLabelTableName(ci));
              sql.append(" WHERE ID_LABEL IN ("+oid+"))");
            }
          } else {
            cnd = val.toString();
            // Names that start with the search text rank 1 and others rank 2. Parameter 1 is the
            // text's length, so "ab" compares SUBSTR(name,1,2) with "ab".
            sql.append(",CASE WHEN SUBSTR("+nameColumn+",1,?)=? THEN 1 ELSE 2 END AS PRIORITY");
            sql.append(" FROM "+tableName(ci));
            sql.append(" WHERE ("+nameColumn+" LIKE ?");
            sql.append(" OR "+cols[ndx]+" LIKE ?)");

            if (oid != null) {
              sql.append(" AND _id IN (SELECT DISTINCT(ID_ITEM) FROM ");
              sql.append(Label.itemLabelTableName(ci));
              sql.append(" WHERE ID_LABEL IN ("+oid+"))");
            }
          }
        }
        break;
      }

      // Adds the order
      if (order != null && order.length()>0) {
        // The order text is appended to the SQL, so it goes through orderClause first.
        sql.append(" ORDER BY "+orderClause(order));
      }

      switch (mode)
      {
      case 1: // By id
        stmt = db.prepare(sql.toString(),1);
        stmt.setObject(1,val);
        break;
      case 2: // By Name
        stmt = db.prepare(sql.toString(),1);
        stmt.setString(1,val);
        break;
      case 3:
        if (val == null) {
          // All items
          stmt = db.prepare(sql.toString(),0);
        } else if (cnd == null) {
          stmt = db.prepare(sql.toString(),1);
          stmt.setString(1,val);
        } else {
          stmt = db.prepare(sql.toString(),4);

          // Set search string
          stmt.setObject(1,cnd.length());
          stmt.setString(2,cnd);
          stmt.setString(3,"%"+cnd+"%");
          stmt.setString(4,"%"+cnd+"%");
        }
        break;
      }
      // Returns all filtered values (it is not closed!)
      c = stmt.executeQuery();
    } catch (Throwable e) {
      if (stmt != null) {
        stmt.close();
      }
      throw e;
    }
    // A null cursor is returned as null after closing the statement.
    if (c == null) {
      stmt.close();
    }
    return c;
  }

  /**
   * Rebuilds a comma-separated list of label identifiers from its numbers.
   *
   * @param oid Comma-separated label identifiers.
   * @return The identifiers joined by commas.
   */
  private static String labelIds(String oid)
  {
    StringBuilder ids = new StringBuilder();

    for (String id : oid.split(","))
    {
      String s = id.trim();

      // Empty entries are skipped, so " 3,,5" becomes "3,5".
      if (s.isEmpty()) continue;
      if (ids.length() > 0) ids.append(',');
      ids.append(Long.parseLong(s));
    }
    return ids.toString();
  }

  /**
   * Checks an order given as column[ASC|DESC],...
   *
   * @param order The order to check.
   * @return The order.
   */
  private static String orderClause(String order)
  {
    for (String term : order.split(","))
    {
      // Each comma-separated term must be a column name, optionally dotted, with an optional ASC
      // or DESC in any case, e.g. "KEY desc, I._id". Anything else throws.
      if (!term.trim().matches("[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:ASC|DESC))?")) {
        throw new IllegalArgumentException("Invalid order: "+order);
      }
    }
    return order;
  }

  /**
   * Searches items by name or description.
   *
   * @param db The database to use.
   * @param ci Item store to scan.
   * @param val Text to search.
   * @param oid Label identifiers to restrict.
   * @param order Order by column[ASC|DESC],...
   * @return A cursor with the results.
   */
  public static Cursor2 searchItems(Database db,ItemStore.Record<Template> ci,
      Object val,String oid,String order)
  {
    return queryItems(db,ci,3,val,oid,order);
  }

  /**
   * Finds an item by row identifier.
   *
   * @param db The database to use.
   * @param ci Item store to scan.
   * @param val The row identifier.
   * @param order Order by column[ASC|DESC],...
   * @return A cursor with the results.
   */
  public static Cursor2 findItemById(Database db,ItemStore.Record<Template> ci,
      Object val,String order)
  {
    return queryItems(db,ci,1,val,null,order);
  }

  /**
   * Finds items by name.
   *
   * @param db The database to use.
   * @param ci Item store to scan.
   * @param val The name.
   * @param order Order by column[ASC|DESC],...
   * @return A cursor with the results.
   */
  public static Cursor2 findItemByName(Database db,ItemStore.Record<Template> ci,
      Object val,String order)
  {
    return queryItems(db,ci,2,val,null,order);
  }

  /**
   * Lists the items of a template according to the log of a transfer record.
   *
   * @param db The database to search.
   * @param sr Synchronize Record.
   * @param linked Null for all items, otherwise selects by logged state.
   * @return A cursor with the items found.
   */
  public static Cursor2 queryLinkedItems(Database db,
      ItemStore.Record<TransferItem> sr,Boolean linked)
  {
    app.data.Template t = (app.data.Template)sr.get().getRecord();
    TemplateCache.TemplateColumns temp = getTemplate(t);
    StringBuffer sql = new StringBuffer();
    Statement stmt = null;
    Cursor2 c;

    try
    {
      // mode is also the parameter count passed to prepare: 0 when all items are listed, 1 when
      // the transfer row identifier is bound.
      int mode = 1;

      // Start query
      if (sr.get().getType() == TransferType.MANUAL) {
        sql.append("SELECT "+temp.joinNames("I")+",I._id");

        // All items
        if (linked == null) {
          sql.append(" FROM "+tableName(t));
          sql.append(" I");
          mode = 0;
        } else if (linked) {
          // All not stored
          sql.append(" FROM "+tableName(t));
          // With linked true this lists items with no log entry for this transfer; with false,
          // those with at least one.
          sql.append(" I WHERE I._id");
          sql.append(" NOT IN (SELECT L.ITEM_ID FROM "+ItemLog.logTableName(t));
          sql.append(" L WHERE L.SYNCHRO_ID=?)");
        } else {
          // Only those stored
          sql.append(" FROM "+tableName(t));
          sql.append(" I WHERE I._id");
          sql.append(" IN (SELECT DISTINCT(L.ITEM_ID) FROM "+ItemLog.logTableName(t));
          sql.append(" L WHERE L.SYNCHRO_ID=?)");
        }
      } else {
        sql.append("SELECT "+temp.joinNames("I")+",I._id");
        sql.append(" FROM "+tableName(t));

        // All items for this synchronizer
        sql.append(" I, "+ItemLog.logTableName(t));
        // Other transfer types list only logged items, split on whether their event is FLAGGED;
        // linked must be non-null here.
        sql.append(" L WHERE L.SYNCHRO_ID=? AND L.EVENT");
        sql.append(((linked)?"=":"!=")+ItemStatus.FLAGGED.ordinal());
        sql.append(" AND I._id=L.ITEM_ID");
      }
      stmt = db.prepare(sql.toString(),mode);

      // Assigns single parameters
      if (mode > 0) {
        stmt.setObject(1,sr.getRowId());
      }
      // Returns the cursor (it is not closed!)
      c = stmt.executeQuery();
    } catch (Throwable e) {
      if (stmt != null) {
        stmt.close();
      }
      throw e;
    }
    if (c == null) {
      stmt.close();
    }
    return c;
  }
}
