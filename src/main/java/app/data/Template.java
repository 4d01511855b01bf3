/*
 * Stores item templates and their columns in TAB_TEMPLATE and TAB_TEMPLATE_COLS, and rebuilds a
 * Template from the joined rows. save inserts or updates the template row and writes one column
 * row per column through prepared statements that are reused across columns. It also records each
 * column's SQL name in the static TemplateCache, and for a new template it creates the item, log,
 * condition and label tables. queryTemplates returns a cursor that fromCursor reads nCols rows at
 * a time. The cache is keyed by template row id and shared by all instances; setSortOrder,
 * findSortIndex and the index getters read it, so the template must have been saved or loaded
 * first.
 */
package app.data;

import app.items.DefaultColumns;
import app.items.DefaultTemplate;
import app.items.DefaultTemplate.DefaultColumn;
import app.items.ItemStore;
import app.items.SimpleOption;
import app.items.Template.Column;
import app.items.Template.ColumnAccess;
import app.items.Template.ColumnOption;
import app.items.Template.ColumnRole;
import app.items.Template.ColumnType;
import db.Cursor2;
import db.CursorResult;
import db.Database;
import db.Statement;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own row mapper: fromCursor refills this instance and returns it, so each mapped
 * record is the same object, reset by clearColumns.
 */
public class Template extends DefaultTemplate
                       implements CursorResult.RowMapper<ItemStore.Record<app.items.Template>>
{
  /**
   * Used only as the mapper instance passed to CursorResult in loadTemplates.
   */
  public Template()
  {
  }

  /**
   * Save the template to the DB: a new one is inserted, an existing one is updated
   * @param db          database instance
   * @param templ       template to save
   * @param rowIdStore  row id of the stored template, null for a new template
   * @return the saved template
   * @throws Exception
   */
  public static Template save(Database db, app.items.Template templ, Object rowIdStore)
                                    throws Exception
  {
    // These stay null until prepared, so the finally block closes only what was opened; stInsert
    // and stUpdate are prepared on first use and rebound for every later column.
    Statement st = null;
    Statement stInsert = null;
    Statement stUpdate = null;
    try
    {
      // The same timestamp is the template's modification time and the DATE_MODIFIED value written
      // to the row.
      long           dateMilis = System.currentTimeMillis();
      Template       t;
      DefaultColumn templColumn;
      String        tableName;
      int nColumns = templ.getColumnCount();
      // Whether the template is new depends only on rowIdStore being null.
      boolean isNew = (rowIdStore == null);
      TemplateCache.TemplateColumns columns;
      long columnId;
      if (isNew)
      {
        // The -1 row id holds only until executeInsert returns the real id below.
        t = new Template(-1, dateMilis, templ);
        // Add the default columns that the template lacks
        ColumnRole[] defaultRoles = {ColumnRole.UID,
                                     ColumnRole.TIMESTAMP_CREATED,
                                     ColumnRole.TIMESTAMP_MODIFIED,
                                     ColumnRole.ORIGIN,
                                     ColumnRole.TOTAL_QUANTITY,
                                     ColumnRole.CHECKS_STATE};
        // Roles already present (columnIndex not negative) are skipped, so a template that already
        // has a UID column does not get a second one.
        for (int iRole=0; iRole<defaultRoles.length; iRole++)
        {
          if (t.columnIndex(defaultRoles[iRole]) < 0)
          {
            t.addColumnFrom(DefaultColumns.columnFor(defaultRoles[iRole])).setContent(defaultRoles[iRole]);
          }
        }

        //Insert the template row
        st = db.prepare("INSERT INTO TAB_TEMPLATE VALUES(?,?,?,NULL,?)", 4);
        // Binding null to the AUTOINCREMENT _id lets the database assign it; SQL_ORDER stays NULL
        // until setSortOrder writes it.
        st.setObject(1, null);//ID
        st.setText (2, t.getName());
        st.setObject (3, t.getColumnCount());
        st.setLong(4, dateMilis);
        // The returned row id becomes TEMPLATE_ID for every column row and the key of the cache
        // entry.
        long tId = st.executeInsert();
        t.setRowId(tId);

        // Re-read because default columns may have been added after the count was taken at the
        // top; the old count would skip them.
        nColumns     = t.getColumnCount();
        // The cache entry's names array is sized to nColumns and filled in column order by
        // addColumn.
        columns = cache.create(tId, nColumns);
        for (int iCol=0; iCol<nColumns; iCol++)
        {
          templColumn = t.getColumn(iCol);
          stInsert    = bindColumnInsert(db, stInsert, tId, iCol, templColumn);
          columnId    = stInsert.executeInsert();
          // Writing the new id back gives the column an id in the stored range, so the next save
          // updates it instead of inserting it again.
          t.setId(templColumn, columnId);
          columns.addColumn(columnId, templColumn);
        }
        // The per-template tables are created only after every column has its id, since GENERIC
        // column names are built from those ids.
        ItemRecord.createTable(db, t);
        ItemLog   .createLogTable(db, t);
        ConditionTable.ensureTable(db, t);
        Label.createTables(db, t);
      }
      else
      {
        // rowIdStore must be a Number here; any other type throws ClassCastException.
        long rowId = ((Number)rowIdStore).longValue();
        t = new Template(rowId, dateMilis, templ);
        st = db.prepare("UPDATE TAB_TEMPLATE SET NAME=?,COL_COUNT=?,DATE_MODIFIED=?"+
                                          " WHERE _id=?", 4);
        st.setText (1, templ.getName());
        st.setObject (2, templ.getColumnCount());
        st.setObject (3, dateMilis);
        st.setObject(4, rowId);
        st.execute();
        // Closed and set to null so the finally block does not close it again and st can be reused
        // for the DELETE.
        st.close();
        st = null;
        // Replaces any earlier cache entry, so the cached names follow the column list being
        // saved.
        columns = cache.create(rowId, nColumns);

        // clauseSet recomputes QUANTITY as the sum of all QUANTITY-type columns, treating NULL as
        // 0; for example, columns COL12 and COL15 give "UPDATE <items table> SET
        // QUANTITY=0+IFNULL(COL12,0)+IFNULL(COL15,0)". newIds collects the ids kept, such as
        // "3,4,9".
        StringBuffer clauseSet = new StringBuffer();
        StringBuffer newIds    = new StringBuffer();
        clauseSet.append("UPDATE "+ItemRecord.tableName(t)+" SET QUANTITY=0");
        for (int iCol=0; iCol<nColumns; iCol++)
        {
          String columnName;
          templColumn = t.getColumn(iCol);
          columnId    = templColumn.getId();
          // Ids outside 0..1000000 belong to columns not stored yet
          if (columnId < 0 || columnId > 1000000)
          {
            // A new column is inserted and gets its id; setting tableName marks that the items
            // table needs a matching SQL column.
            stInsert = bindColumnInsert(db, stInsert, rowId, iCol, templColumn);
            columnId = stInsert.executeInsert();
            t.setId(templColumn, columnId);
            tableName = ItemRecord.tableName(t);
          }
          else
          {
            stUpdate = bindColumnUpdate(db, stUpdate, iCol, templColumn);
            stUpdate.execute();
            // A null tableName means the column already exists in the items table, so no ALTER is
            // run.
            tableName = null;
            columnId   = templColumn.getId();
          }
          newIds.append((iCol==0 ? "" : ",")+columnId);

          columnName = columns.addColumn(columnId, templColumn);
          if (templColumn.getType() == ColumnType.QUANTITY)
          {
            clauseSet.append("+IFNULL("+columnName+",0)");
          }
          // Only GENERIC columns get names starting with "COL", so new columns with any other role
          // get no ALTER TABLE.
          if (tableName != null && columnName.startsWith("COL"))
          {
            //Add new column in items table
            db.execSQL("ALTER TABLE "+tableName
                      +" ADD COLUMN "+columnName
                      +" "+sqlTypeOf(templColumn));
          }
        }
        // This runs after the loop, so newly added columns already exist and count as 0 through
        // IFNULL; with no QUANTITY columns every row's QUANTITY becomes 0.
        db.execUpdate(clauseSet.toString());

        //Remove columns
        st = db.prepare("DELETE FROM TAB_TEMPLATE_COLS"+
                            " WHERE TEMPLATE_ID=?"+" AND _id NOT IN (" + newIds + ")", 1);
        // Column rows of this template whose ids are not among those just written or updated are
        // deleted.
        st.setObject(1, rowIdStore);
        st.executeUpdate();
        st.close();
        st = null;
        // The same id list drives the cleanup of the template's condition data.
        ConditionTable.deleteNotIn(db, t, newIds);
      }

      return t;
    }
    catch (Exception e)
    {
      // The exception is rethrown unchanged; the finally block still closes any open statements.
      throw e;
    }
    finally
    {
      if (st       != null) st.close();
      if (stInsert != null) stInsert.close();
      if (stUpdate != null) stUpdate.close();
    }
  }
  
  /**
   * Queries every template and wraps the cursor with a fresh mapper instance.
   */
  public static CursorResult<ItemStore.Record<app.items.Template>> loadTemplates(Database db)
  {
    Cursor2 cu = queryTemplates(db, null);
    return new CursorResult<>(cu, new Template());
  }
  /**
   * The inner join drops any template that has no column rows; when _idSpecific is null, no WHERE
   * filter on the template id is added.
   */
  public static Cursor2 queryTemplates(Database db, Long _idSpecific)
  {
    Statement st = null;
    Cursor2 cursor = null;
    StringBuffer b = new StringBuffer();
    b.append("SELECT T._id,T.NAME,T.COL_COUNT,T.SQL_ORDER,T.DATE_MODIFIED");
    // Positions in this SELECT match the 1-based indexes read in fromCursor: 1 to 5 for the
    // template, 6 to 17 for the column.
    b.append(",C._id,C.COL_NAME,C.COL_DESC,C.COL_TYPE,C.COL_VALUES,C.COL_REQUIRED,COL_HIDDEN,COL_FIELD,C.COL_SYNCHRO");
    b.append(",C.COL_DEFAULT,C.COL_DEFAULT_TYPE,C.COL_COLOR");
    b.append(" FROM TAB_TEMPLATE T, TAB_TEMPLATE_COLS C");
    b.append(" WHERE T._id=C.TEMPLATE_ID");
    if (_idSpecific != null)
    {
      b.append(" AND T._id=?");
    }
    b.append(" ORDER BY C.COL_ORDER");
    try
    {
      if (_idSpecific != null)
      {
        st = db.prepare(b.toString(), 1);
        st.setObject(1, _idSpecific);
      }
      else
      {
        st = db.prepare(b.toString(), 0);
      }
      cursor = st.executeQuery();
    }
    catch(Exception e)
    {
      throw e;
    }
    finally
    {
      // When a cursor was returned, st is left open for it; it is closed here only if executeQuery
      // failed.
      if (cursor == null && st != null) st.close();
    }
    return cursor;
  }

  /**
   * Set the sort order and store its SQL ORDER BY clause in TAB_TEMPLATE
   * @param db          database instance
   * @param t           template
   * @param sortIndex   sort index in template columns
   * @param descending  true for descending order, false for ascending
   */
  public static void setSortOrder(Database db, Template t, int sortIndex, boolean descending)
  {
    Statement st = null;
    // Any negative index clears the order and stores an empty SQL_ORDER.
    if (sortIndex < 0)
    {
      t.sqlOrder  = "";
      t.sortIndex = -1; // = No ORDER
    }
    else
    {
      // Needs a cache entry for the row id. For example, sortIndex 2 with names
      // {"_id","COL5","COL7"} and descending true gives "COL7 DESC".
      String[] templColumnNames = cache.find((Long)t.getRowId()).getNames();
      t.sqlOrder  = templColumnNames[sortIndex] + (descending ? " DESC" : " ASC");
      t.sortIndex = sortIndex;
    }
    try
    {
      st = db.prepare("UPDATE TAB_TEMPLATE SET SQL_ORDER=? WHERE _id=?", 2);
      st.setText(1, t.sqlOrder);
      st.setObject( 2, t.getRowId());
      st.executeUpdate();
    }
    finally
    {
      if (st != null) st.close();
    }
  }
  
  // Create the tables TAB_TEMPLATE and TAB_TEMPLATE_COLS
  public static void createTables(Database db)
  {
    // One buffer builds both CREATE statements.
    StringBuffer b = new StringBuffer();
    b.append("CREATE TABLE TAB_TEMPLATE");
    b.append("(_id           INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");//0
    b.append(",NAME          TEXT    NOT NULL");                          //1
    b.append(",COL_COUNT     INTEGER NOT NULL");                          //2
    b.append(",SQL_ORDER     TEXT        NULL");                          //3
    b.append(",DATE_MODIFIED LONG        NULL");                          //4
    b.append(")");
    db.execSQL(b.toString());
    
    b.delete(0, b.length());
    b.append("CREATE TABLE TAB_TEMPLATE_COLS");
    // TEMPLATE_ID comes first and _id second; bindColumnInsert relies on this order, binding
    // TEMPLATE_ID to parameter 1 and NULL to _id.
    b.append("(TEMPLATE_ID  INTEGER NOT NULL");                //0
    b.append(",_id          INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"); //1
    b.append(",COL_NAME     TEXT    NOT NULL");                //2
    b.append(",COL_DESC     TEXT        NULL");                //3
    b.append(",COL_TYPE     TEXT    NOT NULL");                //4
    b.append(",COL_REQUIRED INTEGER NOT NULL");                //5
    b.append(",COL_HIDDEN   INTEGER NOT NULL");                //6
    b.append(",COL_FIELD    TEXT        NULL");                //7
    b.append(",COL_ORDER    INTEGER NOT NULL");                //8
    b.append(",COL_VALUES   TEXT        NULL");                //9
    b.append(",COL_SYNCHRO  TEXT        NULL");                //10
    b.append(",COL_DEFAULT      TEXT    NULL");                //11
    b.append(",COL_DEFAULT_TYPE INTEGER NULL");                //12
    b.append(",COL_COLOR        TEXT    NULL");                //13
    b.append(")");
    db.execSQL(b.toString());
  }

  /**
   * Returns the declaration used when a column is added to the items table. Date, time, boolean
   * and integer types map to INTEGER, DECIMAL and QUANTITY to DECIMAL, IMAGE to BLOB. Other text
   * stays TEXT unless its content role is set and not GENERIC, in which case only a collation is
   * returned.
   */
  public static String sqlTypeOf(Column templColumn)
  {
    String res = "TEXT";
    switch (templColumn.getType())
    {
      case DATE_EXPIRATION:
      case TIMESTAMP:
      case DATE:
      case TIME:
      case BOOLEAN:
      case INTEGER:
        res = "INTEGER";
        break;
      case DECIMAL:
      case QUANTITY:
        res = "DECIMAL";
        break;
      case IMAGE:
        res = "BLOB";
        break;
      case IMAGEFILE:
        res = "TEXT";
        break;
      default:
        ColumnRole content = templColumn.getContent();
        // "make" the text column case insensitive
        // in order to avoid many records with the same text but different case
        if (content != null && (content != ColumnRole.GENERIC))
        {
          res = "COLLATE NOCASE";
        }
    }
    return res;
  }
  /**
   * Binds by position into all 14 table columns, with NULL for _id. The names do not match the
   * stored values: COL_SYNCHRO holds the help text, COL_HIDDEN the access ordinal,
   * COL_DEFAULT_TYPE the sort order and COL_COLOR the pattern.
   */
  public static Statement bindColumnInsert(Database db, Statement st, Object tId, int iCol, DefaultColumn templColumn)
  {
    if (st == null)
    {
      st = db.prepare("INSERT INTO TAB_TEMPLATE_COLS"+" VALUES(?,NULL,?,?,?,?,"+
                                                        "?,?,?,?,?,"+
                                                        "?,?,?)", 13);
    }
    ColumnOption[] options = templColumn.getOptions();
    ColumnRole content = templColumn.getContent();
    st.setObject( 1, tId);
    st.setText ( 2, templColumn.getName());                         //0: NAME
    st.setText ( 3, templColumn.getDescription());                  //1: DESC
    st.setText ( 4, templColumn.getType().name());                  //2: TYPE
    st.setBoolean(5, templColumn.isRequired());                     //3: REQUIRED
    // The access enum is stored by ordinal, and fromCursor reads it back through
    // values()[ordinal], so reordering ColumnAccess changes the meaning of stored rows.
    st.setObject (6, templColumn.getAccess().ordinal());            //4: HIDDEN
    st.setText ( 7, content == null ? null : content.toString());   //5: FIELD
    st.setObject ( 8, iCol);                                        //6: ORDER
    // The flag tells joinOptions whether the column is a PRICE column.
    String strOptions = SimpleOption.joinOptions(options, templColumn.getType()==ColumnType.PRICE);
    st.setText ( 9, strOptions);                                    //7: VALUES
    st.setText (10, templColumn.getHelpText());                     //8: SYNCHRO
    st.setText (11, templColumn.getDefaultValue());                 //9: COL_DEFAULT
    st.setObject (12, templColumn.getSortOrder());                  //10:COL_DEFAULT_TYPE
    st.setText (13, templColumn.getPattern());                      //11:COL_COLOR

    return st;
  }
  /**
   * COL_TYPE and COL_FIELD are not updated, so an existing column keeps its type and content role
   * from when it was inserted.
   */
  public static Statement bindColumnUpdate(Database db, Statement st, int iCol, DefaultColumn templColumn)
  {
    if (st == null)
    {
      st = db.prepare("UPDATE TAB_TEMPLATE_COLS"+
                 " SET COL_NAME=?,COL_SYNCHRO=?,COL_DESC=?,"+
                     "COL_REQUIRED=?,COL_HIDDEN=?,COL_ORDER=?,COL_VALUES=?,"+
                     "COL_DEFAULT=?,COL_DEFAULT_TYPE=?,COL_COLOR=?"+
                 " WHERE _id=?", 11);
    }
    ColumnOption[] options = templColumn.getOptions();
    st.setText ( 1, templColumn.getName());                 //NAME
    st.setText ( 2, templColumn.getHelpText());             //SYNCHRO
    st.setText ( 3, templColumn.getDescription());          //DESC
    st.setBoolean(4, templColumn.isRequired());             //REQUIRED
    st.setObject (5, templColumn.getAccess().ordinal());    //HIDDEN
    st.setObject ( 6, iCol);                                //ORDER
    String strOptions = SimpleOption.joinOptions(options, templColumn.getType()==ColumnType.PRICE);
    st.setText ( 7, strOptions);                            //VALUES
    st.setText ( 8, templColumn.getDefaultValue());         //COL_DEFAULT
    st.setObject (9, templColumn.getSortOrder());           //COL_DEFAULT_TYPE
    st.setText(10, templColumn.getPattern());               //COL_COLOR
    // The WHERE key is the column's stored id, so this is only called for ids in the stored range.
    st.setObject   (11, templColumn.getId());               //_id
    return st;
  }
  @Override
  public ItemStore.Record<app.items.Template> fromCursor(Cursor2 cursor)
  {
    long          _id;
    String        name;
    int           nCols;
    Number  lastModified;
    String        content;
    
    // The mapper instance is reused, so the previous template's columns must be dropped first.
    super.clearColumns();
    // Cursor columns are 1-based, in the order of the SELECT in queryTemplates
    _id     = cursor.getNumber(1).intValue();
    name    = cursor.getString(2);
    nCols   = cursor.getNumber(3).intValue();
    sqlOrder = cursor.getString(4);
    lastModified = cursor.getNumber(5);
    // Column names are only cached when the template is not cached yet
    TemplateCache.TemplateColumns columns = cache.find(_id) == null ? cache.create(_id, nCols) : null;
    super.setRowId(_id);
    super.setLastModified(lastModified == null ? 0 : lastModified.longValue());
    super.setName(name);

    DefaultColumn colAtt;
    for (int iCols=0; iCols<nCols; iCols++)
    {
      // Each pass reads the current row; column fields start at index 6, and index 14
      // (COL_SYNCHRO) is passed as the column's help text.
      long columnId = cursor.getNumber(6).longValue();
      colAtt = 
        super.addColumn(columnId,
                        cursor.getString(7),
                        cursor.getString(14),
                        cursor.getString(8),
                        Enum.valueOf(ColumnType.class, cursor.getString(9)),
                        parseOptions(cursor.getString(10)),
                        cursor.getBoolean(11),
                        ColumnAccess.values()[cursor.getNumber(12).intValue()]);
      content = cursor.getString(13);
      colAtt.setDefaultValue(cursor.getString(15));
      colAtt.setSortOrder(cursor.getNumber(16));
      colAtt.setPattern(cursor.getString(17));
      // A NULL COL_FIELD maps to GENERIC; any other text must name a ColumnRole constant, or
      // valueOf throws.
      colAtt.setContent(content == null ? ColumnRole.GENERIC : Enum.valueOf(ColumnRole.class, content));
      // Columns without a help text fall back to their name.
      if (colAtt.getHelpText() == null)
      {
        colAtt.setHelpText(colAtt.getName());
      }
      if (columns != null)
      {
        columns.addColumn(columnId,colAtt);
      }
      // The cursor moves only between columns, so it stays on this template's last row and the
      // caller's next() reaches the following template.
      if (iCols != nCols-1) cursor.next();
    }
    return this;
  }
  
  /**
   * Null or empty text gives null; a parse failure is printed and also gives null, so a bad stored
   * value does not stop loading.
   */
  public final ColumnOption[] parseOptions(String strReq)
  {
    try
    {
      return strReq == null || strReq.length() == 0 ? null : SimpleOption.parseOptions(strReq);
    }
    catch(Throwable th)
    {
      th.printStackTrace();
      return null;
    }
  }
  /**
   * Needs a cache entry for this row id; the result is null when the template has no
   * DATE_EXPIRATION column.
   */
  public int[] getDateExpirationIndexes() 
  {
    long id = ((Long)super.getRowId()).longValue();
    TemplateCache.TemplateColumns columns = cache.find(id);
    return columns.getDateExpirationIndexes();
  }
  public int[] getQuantityIndexes() 
  {
    long id = ((Long)super.getRowId()).longValue();
    TemplateCache.TemplateColumns columns = cache.find(id);
    return columns.getQuantityIndexes();
  }
  @Override
  public Long getRowId()                  {return (Long)rowId;}
  public Template(long _id, long dateNow, app.items.Template templ)
  {
    super(Long.valueOf(_id), dateNow, templ);
  }
  /**
   * The index is computed lazily and kept in sortIndex. An empty order gives -1. Otherwise the
   * first cached name that sqlOrder starts with is used, for example "COL7 DESC" matching "COL7".
   * When no name matches, -2 is stored.
   */
  public int              findSortIndex() 
  {
    if (sqlOrder == null || sqlOrder.length() == 0) sortIndex = -1;
    if (sortIndex != null) return sortIndex.intValue();
    String names[]= cache.find((Long)rowId).getNames();
    int i = 0;
    while (sortIndex == null && i<names.length)
    {
      if (sqlOrder.startsWith(names[i])) sortIndex = Integer.valueOf(i);
      i++;
    }
    if (sortIndex == null) sortIndex = -2;
    return sortIndex.intValue();
  }
  public String           getSqlOrder()               {return sqlOrder;}
  /**
   * Order clause as stored in SQL_ORDER, such as "COL7 DESC"; null or empty means no order.
   */
  public String sqlOrder;
  /**
   * Null means not computed yet; -1 means no order and -2 means the order matched no column.
   */
  public Integer sortIndex;
  /**
   * Shared by every Template, keyed by template row id.
   */
  public static TemplateCache cache = new TemplateCache();

  public static class TemplateCache
  {
    public TemplateCache()
    {
      columnsByRowId = new HashMap<>(1);
    }

    public TemplateColumns find(long rowId)
    {
      return columnsByRowId.get(rowId);
    }

    /**
     * Replaces any existing entry for the row id with an empty one.
     */
    public TemplateCache.TemplateColumns create(long rowId, int nCols)
    {
      TemplateColumns columns = new TemplateColumns(nCols);
      columnsByRowId.put(rowId, columns); return columns;
    }

    public HashMap<Long, TemplateColumns> columnsByRowId;
    /**
     * Holds the SQL names of a template's columns in column order, plus the positions of its
     * QUANTITY and DATE_EXPIRATION columns.
     */
    public class TemplateColumns
    {
      public TemplateColumns(int nCols)
      {
        names = new String[nCols];
        joinedNames = null;
        filled  = 0;
        quantityIndexes = null;
        quantityIndexList = new ArrayList<>(3);
        dateExpirationIndexes = null;
        dateExpirationIndexList = new ArrayList<>(3);
      }
      /**
       * Names come from the content role: UID gives "_id" when hidden, else the role's string;
       * GENERIC gives "COL"+id, e.g. id 12 gives "COL12"; TOTAL_QUANTITY gives "QUANTITY"; any
       * other role gives its enum name.
       */
      public String addColumn(long id, Column templColumn)
      {
        String columnName = null;
        switch (templColumn.getContent())
        {
          case UID: columnName = (templColumn.getAccess() == ColumnAccess.HIDDEN ? "_id" : ColumnRole.UID.toString()); break;
          case GENERIC   : columnName = ("COL"+id);                                               break;
          case TOTAL_QUANTITY: columnName = "QUANTITY";                                               break;
          default          : columnName = templColumn.getContent().name(); break;
        }
        if (templColumn.getType() == ColumnType.QUANTITY)
        {
          quantityIndexList.add(filled);
        }
        else
        if (templColumn.getType() == ColumnType.DATE_EXPIRATION)
        {
          dateExpirationIndexList.add(filled);
        }
        // The names array has a fixed size, so calling this more than nCols times throws
        // ArrayIndexOutOfBoundsException.
        names[filled++] = columnName;
        return columnName;
      }
      public int      size               () {return names.length;}
      public String[] getNames           () {return names;}
      public String   getJoinedNames     () {return joinNames(null);}
      /**
       * Gives a comma-separated list, prefixed with "table." when a table is passed; only the
       * unprefixed result is kept for reuse.
       */
      public String   joinNames          (String table)
      {
        if (joinedNames != null && table == null)
        {
          return joinedNames;
        }
        StringBuffer b= new StringBuffer();
        for (int i=0; i<names.length; i++)
        {
          b.append((i==0 ? "" : ",")+(table == null ? "" : table+".")+names[i]);
        }
        if (table == null)
        {
           joinedNames = b.toString();
        }
        return b.toString();
      }
      /**
       * The list is turned into an array on the first call and then dropped, so later calls return
       * the same array, or null if there were no such columns; addColumn must not be called after
       * this.
       */
      public int[] getDateExpirationIndexes() 
      {
        if (dateExpirationIndexList == null) return dateExpirationIndexes;
        if (dateExpirationIndexList.size()>0)
        {
          dateExpirationIndexes = new int[dateExpirationIndexList.size()];
          for (int i=0; i<dateExpirationIndexes.length; i++)
          {
            dateExpirationIndexes[i] = dateExpirationIndexList.get(i);
          }
        }
        dateExpirationIndexList = null;
        return dateExpirationIndexes;
      }
      /**
       * Same one-time conversion as for expiration dates; a QUANTITY column added afterwards would
       * fail because the list is gone.
       */
      public int[] getQuantityIndexes() 
      {
        if (quantityIndexList == null) return quantityIndexes;
        if (quantityIndexList.size()>0)
        {
          quantityIndexes = new int[quantityIndexList.size()];
          for (int i=0; i<quantityIndexes.length; i++)
          {
            quantityIndexes[i] = quantityIndexList.get(i);
          }
        }
        quantityIndexList = null;
        return quantityIndexes;
      }

      /**
       * Count of columns added so far, and the next free slot in names.
       */
      public int    filled;
      public String   []names;
      public int     []quantityIndexes;
      public ArrayList<Integer> quantityIndexList;
      public int     []dateExpirationIndexes;
      public ArrayList<Integer> dateExpirationIndexList;
      public String   joinedNames;
    };
  };
}
