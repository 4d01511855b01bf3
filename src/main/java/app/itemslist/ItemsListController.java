/*
 * Drives a preference list of four entries: the columns used as item title, summary and quantity,
 * and the sort column with its direction. The constructor registers one preference per key in
 * preferenceMap and adds a row for each to a PreferenceAdapter shown in the ListView. updateItems
 * must run before any row is clicked, since onItemClick reads the template. A click opens an
 * ItemListDialog listing eligible column names. Confirming passes the chosen name to the
 * preference's saveSelection, which selects the column, stores its id in SharedPreferences,
 * updates the row summary, and records lastChangeTime.
 */
package app.itemslist;

import app.items.DefaultTemplate;
import app.items.Template;
import app.items.Template.Column;
import app.items.Template.ColumnRole;
import app.items.Template.ColumnType;
import app.ids.StringIds;
import app.prefs.PreferenceAdapter;
import app.prefs.PreferenceAdapter.Item;
import inventory.template.TemplateHolder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.milerio.inventory.android.activity.ItemsListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Manages and displays the items list preferences of the currently displayed {@link TemplateHolder}: the columns
 * shown as title, summary and quantity of the items list, and the column and direction by which the items are
 * sorted.
 */
public class ItemsListController implements PreferenceAdapter.ItemListener
  {
    /**
     * Template whose columns are offered and selected; null until updateItems is first called.
     */
    public TemplateHolder                      items;
    /**
     * Preferences keyed by the same key strings used for the adapter rows, so a clicked row's key
     * leads straight to its preference.
     */
    public HashMap<String, ItemListPreference> preferenceMap    = new HashMap<String, ItemListPreference>();
    public PreferenceAdapter                   adapter;
    /**
     * Wall-clock milliseconds of the last committed dialog choice, 0 until one is made; read
     * through getLastChangeTime.
     */
    public long                                lastChangeTime;

    public ItemsListController( ItemsListActivity context, ListView listView )
      {
        super();
        // Rows are added in this order: display header, title, summary, quantity, then sort header
        // and sort; each preference's addTo adds its own labelled row under its key.
        PreferenceAdapter.Builder builder = new PreferenceAdapter.Builder( context );
        ItemListPreference        pref;

        builder.addTitleRes( StringIds.itemListDisplayHeader );
        pref = new ItemListPreference( "ITEM_LIST_TITLE" );
        this.preferenceMap.put( ItemListPreference.key( pref ), pref );
        pref.addTo( builder );

        pref = new ItemListPreference( "ITEM_LIST_SUMMARY" );
        this.preferenceMap.put( ItemListPreference.key( pref ), pref );
        pref.addTo( builder );

        pref = new ItemListPreference( "ITEM_LIST_QUANTITY" );
        this.preferenceMap.put( ItemListPreference.key( pref ), pref );
        pref.addTo( builder );

        builder.addTitleRes( StringIds.itemListSortHeader );
        pref = new SortPreference( "ITEM_LIST_SORT" );
        this.preferenceMap.put( ItemListPreference.key( pref ), pref );
        pref.addTo( builder );

        this.adapter = builder.build();
        this.adapter.setListener( this );
        listView.setAdapter( this.adapter );
        this.lastChangeTime = 0L;
      }

    @Override // PreferenceAdapter.ItemListener
    public boolean onItemClick( Item item )
      {
        // Display the item list configuration dialog
        String     id   = item.getKey();
        // Items without a key cannot be matched to a preference, so the click is reported as not
        // handled.
        if( id == null ) return false;

        ItemListPreference pref = this.preferenceMap.get( id );
        ItemListDialog     dialog = new ItemListDialog( pref );
        SortedNameList     list = new SortedNameList();

        // Build the list of columns from which to select; not all our columns are supported, depending on what purpose
        // this dialog is being used for
        final Context context = this.adapter.getContext2();
        if( id == "ITEM_LIST_QUANTITY" )
          {
            // Quantity choices are the QUANTITY-typed columns; the total-quantity column is held
            // back and appended only after sorting, so it ends up last.
            Column totalQuantityColumn = null;

            for( int index = 0; index < this.items.getColumnCount(); index++ )
              {
                Column column = this.items.getColumn( index );

                if( column.getContent() == ColumnRole.TOTAL_QUANTITY )
                  {
                    totalQuantityColumn = column;
                  }
                else if( column.getType() == ColumnType.QUANTITY )
                  {
                    list.addName( column );
                  }
              }

            list.sort();

            // If there are at least two columns in the list and we have a total quantity column, add total quantity
            // to the list
            if( list.size() >= 2 && totalQuantityColumn != null )
              {
                list.addName( totalQuantityColumn );
              }
          }
        else
          {
            // For the other keys every column qualifies except image columns and those whose role
            // is checks state, tags or UID.
            for( int index = 0; index < this.items.getColumnCount(); index++ )
              {
                Column     column = this.items.getColumn( index );
                ColumnType type   = column.getType();

                if( type == ColumnType.IMAGE || type == ColumnType.IMAGEFILE )
                  {
                    continue;
                  }

                switch( column.getContent() )
                  {
                    case CHECKS_STATE:
                    case TAGS:
                    // continue here applies to the enclosing for loop, not the switch, so these
                    // columns are skipped rather than added.
                    case UID: continue;
                  }
                list.addName( column );
              }

            list.sort();
          }

        // Create the dialog and display it
        dialog.createDialog( context, list ).show();
        return true;
      }

    public long getLastChangeTime()
      {
        return this.lastChangeTime;
      }

    /**
     * Sets the template whose columns are offered and refreshes the preferences from the stored values. A stored
     * description mode flag, if set, selects the description column as title and the key column as summary; the flag
     * is removed afterwards.
     *
     * @param items  the template being displayed
     * @param first  true to refresh all preferences; always done when no template was set before
     */
    public void updateItems( TemplateHolder items, boolean first )
      {
        first = first || this.items == null;
        this.items = items;
        SharedPreferences prefs = this.adapter.getPreferences();

        // If present, handle the description mode flag
        if( prefs.contains( "DESCRIPTION_MODE" ) )
          {
            SharedPreferences.Editor editor = prefs.edit();
            if( prefs.getBoolean( "DESCRIPTION_MODE", false ) )
              {
                // select passes each index through resolveIndex, which for the title key calls
                // setKeyIndex and for the summary key setDescriptionIndex on the template; the
                // returned index is the one kept.
                ItemListPreference.selectIndex( this.preferenceMap.get( "ITEM_LIST_TITLE" ),
                                                items,
                                                items.columnIndex( ColumnRole.DESCRIPTION ) );
                ItemListPreference.selectIndex( this.preferenceMap.get( "ITEM_LIST_SUMMARY" ),
                                                items,
                                                items.columnIndex( ColumnRole.KEY ) );
                // persist with a null extra stores the selected column's id, or -1 when none,
                // through its own editor separate from the one that removes the flag.
                this.preferenceMap.get( "ITEM_LIST_TITLE" ).persist( prefs, null );
                this.preferenceMap.get( "ITEM_LIST_SUMMARY" ).persist( prefs, null );
              }

            // Remove the flag
            editor.remove( "DESCRIPTION_MODE" );
            // commit writes synchronously; the flag is removed whether it was true or false, so
            // description mode takes effect only once.
            editor.commit();
          }

        // Update the preferences for the new template
        for( ItemListPreference pref : this.preferenceMap.values() )
          {
            // With first false the loop stops on its first pass, so no preference is refreshed and
            // the stored selections are left as they were.
            if( first )
              {
                pref.refresh( this.items, this.adapter );
              }
            else
              {
                break;
              }
          }
      }

    /**
     * Sort entry: besides the column it stores the direction under key + "_ORDER", and when a
     * choice is saved it hands the column index and direction to the activity's inventory.
     */
    public static class SortPreference extends ItemListPreference
      {
        public boolean ascending;

        public SortPreference( String key )
          {
            super( key );
            // Stays ascending only until loadValue reads the stored flag, whose default there is
            // false.
            this.ascending = true;
          }

        @Override // ItemListPreference
        public String getSummary( Context context )
          {
            final String name = this.getSelectedName();
            // With no column selected the summary says so; otherwise the direction picks the
            // string and the column name fills it in.
            if( name == null ) return context.getString( StringIds.itemListSortSummaryNone );
            else if( this.ascending ) return context.getString( StringIds.itemListSortSummaryAscending, name );
            else return context.getString( StringIds.itemListSortSummaryDescending, name );
          }

        @Override // ItemListPreference
        public long loadValue( SharedPreferences preferences )
          {
            this.ascending = preferences.getBoolean( key( this ) + "_ORDER", false );
            return preferences.getLong( key( this ), -1L );
          }

        @Override // ItemListPreference
        public boolean saveSelection( TemplateHolder items,
                                      PreferenceAdapter adapter,
                                      String name,
                                      Object extra )
          {
            // The base method selects and persists; persist here casts extra to Boolean, so extra
            // must be TRUE or FALSE, which onClick supplies for this key.
            boolean changed = super.saveSelection( items, adapter, name, extra );
            // Only after a successful commit is the inventory given the new sort column index and
            // direction.
            if( changed )
              {
                ( (ItemsListActivity)adapter.getContext2() ).getInventory()
                    .setSortableColumn( selectedIndex( this ), this.ascending );
              }
            return changed;
          }

        @Override // ItemListPreference
        public boolean persist( SharedPreferences preferences, Object extra )
          {
            this.ascending = (Boolean)extra;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean( key( this ) + "_ORDER", this.ascending );
            // -1 marks no sort column, the same default that loadValue falls back to.
            editor.putLong( key( this ), this.selected( this ) == null ? -1L : this.selected( this ).getId() );

            return editor.commit();
          }

        @Override // ItemListPreference
        public PreferenceAdapter.Builder addTo( PreferenceAdapter.Builder builder )
          {
            return builder.addItemRes( key( this ), StringIds.itemListSortLabel );
          }

        @Override // ItemListPreference
        public int resolveIndex( TemplateHolder items, int index )
          {
            // Unlike the base class, no template setter is called; the index is returned as given.
            return index;
          }
      }

    /**
     * One list preference: it holds the selected column and its index, loads and stores the column
     * id in SharedPreferences under its key, and shows the choice as the row summary. Behaviour
     * that differs per key is chosen by branching on the key string.
     */
    public static class ItemListPreference
      {
        public String                         key;
        public DefaultTemplate.DefaultColumn selected;
        /**
         * -1 when no column is selected.
         */
        public int                            selectedIndex;

        public ItemListPreference( String key )
          {
            super();
            this.key = key;
            this.selected = null;
            this.selectedIndex = -1;
          }

        public static String key( final ItemListPreference preference )
          {
            return preference.key;
          }

        public static void selectIndex( final ItemListPreference preference, TemplateHolder items, int index )
          {
            preference.select( items, index );
          }

        public static DefaultTemplate.DefaultColumn selected( final ItemListPreference preference )
          {
            return preference.selected;
          }

        public static int selectedIndex( final ItemListPreference preference )
          {
            return preference.selectedIndex;
          }

        public String getSelectedName()
          {
            return this.selected == null ? null : this.selected.getName();
          }

        public String getSummary( Context context )
          {
            // Each display key has its own summary string with the selected column name filled in;
            // that name is null when nothing is selected.
            if( "ITEM_LIST_TITLE" == this.key )
              {
                return context.getString( StringIds.itemListTitleSummary, this.getSelectedName() );
              }
            else if( "ITEM_LIST_SUMMARY" == this.key )
              {
                return context.getString( StringIds.itemListSummarySummary, this.getSelectedName() );
              }
            else if( "ITEM_LIST_QUANTITY" == this.key )
              {
                return context.getString( StringIds.itemListQuantitySummary, this.getSelectedName() );
              }
            else
              {
                throw new RuntimeException( "Unsupported preference " + this.key );
              }
          }

        public void refresh( TemplateHolder items, PreferenceAdapter adapter )
          {
            Integer index = null;
            // loadValue gives the stored column id, or -1 when absent; a negative id sets index to
            // -1, which skips the search and selects nothing.
            long    id    = this.loadValue( adapter.getPreferences() );
            if( id < 0L )
              {
                index = -1;
              }

            // Look for a column with that ID (if we already know it's invalid skip this step)
            for( int search = 0; index == null && search < items.getColumnCount(); search += 1 )
              {
                DefaultTemplate.ExtendedColumn column = items.getColumn( search );
                // Matching is by stored column id rather than position; the first match ends the
                // loop, and an id found in no column leaves index null, which selects nothing
                // below.
                if( column.getId() == id )
                  {
                    index = search;
                  }
              }

            // Use the found index or default if no valid one was found
            this.select( items, ( index != null ? index : -1 ) );

            // Show the selection as the summary
            this.updateDisplay( adapter );
          }

        /**
         * Base preferences keep only the column id; SortPreference overrides this to read its
         * direction too.
         */
        public long loadValue( SharedPreferences preferences )
          {
            return preferences.getLong( this.key, -1L );
          }

        public boolean saveSelection( TemplateHolder items,
                                      PreferenceAdapter adapter,
                                      String name,
                                      Object extra )
          {
            Integer index = null;

            // Find the column with that name; if there is none, nothing is selected
            for( int pos = 0; index == null && pos < items.getColumnCount(); pos += 1 )
              {
                Column column = items.getColumn( pos );
                // Names are compared exactly and the first match ends the search, so duplicate
                // names resolve to the earlier column; a null name matches none.
                if( column.getName().equals( name ) )
                  {
                    index = pos;
                  }
              }

            // Update and save our selection
            this.select( items, ( index == null ? -1 : index ) );
            // When the commit fails, false is returned and the row summary is not updated,
            // although the in-memory selection has already changed.
            if( !this.persist( adapter.getPreferences(), extra ) ) return false;
            this.updateDisplay( adapter );
            return true;
          }

        public boolean persist( SharedPreferences preferences, Object extra )
          {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong( this.key, this.selected == null ? -1L : this.selected.getId() );
            return editor.commit();
          }

        public final void select( TemplateHolder items, int index )
          {
            // resolveIndex may replace the index, so both the stored index and the column follow
            // the value it returns; a negative result clears the selection.
            index = this.resolveIndex( items, index );
            this.selectedIndex = index;
            this.selected = this.selectedIndex < 0 ? null : items.getColumn( index );
          }

        public int resolveIndex( TemplateHolder items, int index )
          {
            // The title key uses setKeyIndex, the summary key setDescriptionIndex and the quantity
            // key setTotalQuantityIndex; each setter's return value becomes the selection.
            if( "ITEM_LIST_TITLE" == this.key )
              return items.setKeyIndex( index );
            else if( "ITEM_LIST_SUMMARY" == this.key ) return items.setDescriptionIndex( index );
            else if( "ITEM_LIST_QUANTITY" == this.key ) return items.setTotalQuantityIndex( index );

            throw new RuntimeException( "Unsupported preference " + this.key );
          }

        public PreferenceAdapter.Builder addTo( PreferenceAdapter.Builder builder )
          {
            if( "ITEM_LIST_TITLE" == this.key ) return builder.addItemRes( this.key, StringIds.itemListTitleLabel );
            else if( "ITEM_LIST_SUMMARY" == this.key )
              return builder.addItemRes( this.key, StringIds.itemListSummaryLabel );
            else if( "ITEM_LIST_QUANTITY" == this.key )
              return builder.addItemRes( this.key, StringIds.itemListQuantityLabel );

            throw new RuntimeException( "Unsupported preference " + this.key );
          }

        public final boolean updateDisplay( PreferenceAdapter adapter )
          {
            // Returns false when the adapter has no row for this key, leaving nothing to update.
            Item item = adapter.findItem( this.key );
            if( item == null ) return false;

            item.setSummary( this.getSummary( adapter.getContext2() ) );
            return true;
          }
      }

    /**
     * The column names offered in the dialog, sorted alphabetically.
     */
    public class SortedNameList implements Comparator<String>
      {
        public ArrayList<String> mNameList = new ArrayList<String>();

        /**
         * Used to put the sort dialog's 'none' entry at position 0 after the names were sorted.
         */
        public void insertName( int index, String name )
          {
            this.mNameList.add( index, name );
          }

        public void addName( Template.Column column )
          {
            this.mNameList.add( column.getName() );
          }

        @Override // java.util.Comparator
        public int compare( String lhs, String rhs )
          {
            // Natural String order compares UTF-16 code units, so the sort is case-sensitive and
            // uppercase ASCII comes before lowercase.
            return lhs.compareTo( rhs );
          }

        public int size()
          {
            return this.mNameList.size();
          }

        public SortedNameList sort()
          {
            Collections.sort( this.mNameList, this );
            return this;
          }

        public String[] toArray()
          {
            String[] list = new String[ this.mNameList.size() ];
            this.mNameList.toArray( list );
            return list;
          }
      }

    /**
     * Single-choice dialog for one preference: index follows the highlighted row, and a confirming
     * button commits the name at index through the preference.
     */
    public class ItemListDialog implements DialogInterface.OnClickListener
      {
        public ItemListPreference pref;
        public String[]           columns;
        /**
         * Position in columns of the highlighted entry, -1 for none.
         */
        public int                index;

        public ItemListDialog( ItemListPreference pref )
          {
            super();
            this.pref = pref;
            this.columns = null;
            this.index = -1;
          }

        public AlertDialog createDialog( Context context, SortedNameList list )
          {
            String name = this.pref.getSelectedName();
            int    title;
            int    ok;
            int    cancel;

            // Always start with nothing selected
            this.index = -1;

            // Pick the dialog's title and buttons; the sort dialog gets a 'none' entry at index 0, which is selected
            // unless another entry matches the current selection
            if( "ITEM_LIST_TITLE" == ItemListPreference.key( this.pref ) )
              {
                title = StringIds.itemListTitleDialogTitle;
                ok = android.R.string.ok;
                cancel = android.R.string.cancel;
              }
            else if( "ITEM_LIST_SUMMARY" == ItemListPreference.key( this.pref ) )
              {
                title = StringIds.itemListSummaryDialogTitle;
                ok = android.R.string.ok;
                cancel = android.R.string.cancel;
              }
            else if( "ITEM_LIST_QUANTITY" == ItemListPreference.key( this.pref ) )
              {
                title = StringIds.itemListQuantityDialogTitle;
                ok = android.R.string.ok;
                cancel = android.R.string.cancel;
              }
            else
              {
                title = StringIds.itemListSortDialogTitle;
                // Inserting after sorting keeps 'none' first, and for sorting the two buttons pick
                // ascending or descending instead of OK and Cancel.
                list.insertName( 0, context.getString( StringIds.none ) );
                ok = StringIds.ascendingButton;
                cancel = StringIds.descendingButton;
                this.index = 0;
              }

            // Generate a list of names for the dialog based on the current list
            this.columns = list.toArray();

            // If there was a selected name, look in the list to find its position and make that the current index
            int pos = 0;
            // The first entry equal to the current column's name becomes the checked one; clearing
            // name stops the search.
            while( name != null && pos < this.columns.length )
              {
                if( this.columns[ pos ].equals( name ) )
                  {
                    this.index = pos;
                    name = null;
                  }

                pos += 1;
              }

            // This dialog object receives both list taps and button presses; an index of -1 shows
            // no entry checked.
            return new AlertDialog.Builder( context )
                .setTitle( title )
                .setSingleChoiceItems( this.columns, this.index, this )
                .setPositiveButton( ok, this )
                .setNegativeButton( cancel, this )
                .create();
          }

        public final void commitChoice( int button, Object extra )
          {
            // Nothing may be chosen, e.g. when the list is empty
            final String name = this.index < 0 ? null : this.columns[ this.index ];
            // items and adapter are the enclosing controller's fields, read at the moment of the
            // click.
            this.pref.saveSelection( items, adapter, name, extra );

            // Recorded even when saveSelection returns false.
            lastChangeTime = System.currentTimeMillis();
          }

        @Override // DialogInterface.OnClickListener
        public void onClick( DialogInterface dialog, int which )
          {
            switch( which )
              {
                // For the sort dialog the negative button means descending and commits with FALSE;
                // in the other dialogs it closes without saving.
                case DialogInterface.BUTTON_NEGATIVE:
                  if( "ITEM_LIST_SORT" == ItemListPreference.key( this.pref ) )
                    {
                      this.commitChoice( which, Boolean.FALSE );
                    }
                  break;

                case DialogInterface.BUTTON_POSITIVE:
                  if( "ITEM_LIST_SORT" == ItemListPreference.key( this.pref ) )
                    {
                      this.commitChoice( which, Boolean.TRUE );
                    }
                  else
                    {
                      this.commitChoice( which, null );
                    }
                  break;

                case DialogInterface.BUTTON_NEUTRAL:
                  break;

                default:
                  // List taps pass the tapped position as which, which is 0 or more while the
                  // button constants are negative, so a tap only moves the highlight until a
                  // button is pressed.
                  this.index = which;
                  break;
              }
          }
      }
  }
