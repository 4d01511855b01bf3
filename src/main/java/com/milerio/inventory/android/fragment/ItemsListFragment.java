/*
 * Shows the searchable inventory item list of a list/detail screen and forwards every user action
 * to the hosting activity through ItemsActivityInteraction, which the activity must implement. The
 * list view is wrapped in a ListSelector created in onCreateView, and its cursor adapter is
 * attached in onActivityCreated, so the view must exist before the adapter is set. Reloads combine
 * the search widget's text with a label filter held both as records (selectedItems) and as a
 * comma-separated id string (selectedIds), which is kept across instance-state saves. The inner
 * SearchWidget tracks a search mode that is null while the fragment is paused, so text changes
 * then update only the UI and start no search.
 */
package com.milerio.inventory.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.activity.ListDetailFragmentActivity;
import com.milerio.inventory.android.view.ToolboxButton;

import java.text.MessageFormat;

import app.form.ListSelector;
import app.form.SearchBox;
import app.format.SoundPlayer;
import app.ids.LayoutResources;
import app.ids.MenuResources;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.items.ItemStore;
import app.items.Labeled;
import inventory.template.ItemController;
import inventory.template.TemplateHolder;
import app.ui2.ItemListAdapter;

/**
 * Acts as its own click handler for the toolbar buttons and as the ListSelector callback for row
 * clicks and long clicks.
 */
public class ItemsListFragment extends BluetoothStatusFragment implements ListDetailFragmentActivity.ListFragmentHost,
                                                                          ListSelector.ItemClickCallback
{
    /**
     * Where the current query came from; reloadItemsWith uses it to decide whether to auto-select
     * a match or report no match, and BLUETOOTH also plays a sound.
     */
    public static enum SearchMode {USER, CAMERA, BLUETOOTH}

    /**
     * Set in onAttach from the hosting activity; all data access and navigation go through it.
     */
    public ItemsActivityInteraction activityInteraction;

    public TextView            emptyView, countText, selectionText;
    public SearchWidget        searchWidget;
    public ListSelector<ItemListAdapter>  listController;
    /**
     * Column indexes from the template, refreshed every time the context menu is built; the
     * quantity actions read only element 0.
     */
    public int                 fieldIndexes[];

    /**
     * Label filter as comma-separated row ids, for example "3,7"; null means no filter, and it is
     * the only filter state saved in the bundle.
     */
    public String              selectedIds;
    /**
     * Label records behind selectedIds, rebuilt lazily from the ids after a restore;
     * updateSelectionView keeps the two in step.
     */
    public ItemStore.Record[]  selectedItems;

    public interface ItemsActivityInteraction extends BaseDialogFragment.DialogResultListener,
                                                      BluetoothStatusFragment.StatusHost
    {
        ItemController getInventory();

        SoundPlayer getUsageTracker();

        boolean isBothPaneShown();

        boolean onSearchQuery(CharSequence constraint);

        /**
         * The old value is passed with the new one; a null new quantity clears the value.
         */
        boolean setQuantity(int field, Long rowid, double oldValue, Double newQuantity);
        boolean onDeleteItem(long rowid);
        boolean onItemSelected(long rowid, boolean openDetail);
        boolean onItemNameChanged(CharSequence query, long rowid);

        boolean onFilterChanged(final CharSequence query, final SearchMode mode,
                            final ItemStore.Record[] selectedItems);
        boolean startBarcodeScan();
        boolean onSelectRows(final ItemStore.Record[] selectedItems);

        boolean confirmLeave(boolean showNotChanged);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        TApplication.logVerbose("ItemsListFragment onAttach");
        try
        {
            // Fails fast with a clearer message if the host activity lacks the interaction
            // interface.
            this.activityInteraction = (ItemsActivityInteraction)activity;
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException("ItemsListFragment must implement ActivityInteraction");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ItemController controller = activityInteraction.getInventory();
        TemplateHolder holder = controller.getTemplateHolder();
        ItemListAdapter adapter = new ItemListAdapter(getActivity(), holder);
        // listController exists by now because onCreateView runs before onActivityCreated.
        listController.setAdapter(adapter);

        // Only the id string is restored here; the records are rebuilt on the next reloadItemsWith
        // or reloadLabelFilter call.
        if (savedInstanceState != null)
            selectedIds = savedInstanceState.getString("labelsFilterIds");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TApplication.logVerbose("ItemsListFragment onCreateView");
        View view = inflater.inflate(LayoutResources.fragmentItemsList, container, false);

        countText = (TextView)view.findViewById(ViewIds.countText);

        view.findViewById(ViewIds.filterButton).setOnClickListener(this);

        searchWidget = new SearchWidget(inflater.getContext());
        LinearLayout searchContainer = (LinearLayout)view.findViewById(ViewIds.searchContainer);
        // Zero width with weight 1 lets the search view take all horizontal space left over in the
        // container, and index 0 places it before the other children.
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.FILL_PARENT);
        searchParams.weight = 1.0f;
        searchContainer.addView(searchWidget.getView(searchWidget), 0, searchParams);

        selectionText = (TextView)view.findViewById(ViewIds.selectionText);
        selectionText.setVisibility(View.GONE);
        selectionText.setOnClickListener(this);

        emptyView = (TextView)view.findViewById(ViewIds.emptyText);

        ListView listView = (ListView)view.findViewById(ViewIds.itemsList);
        registerForContextMenu(listView);

        // Moving focus from the search view to the list keeps the search field from grabbing focus
        // when the screen opens.
        searchWidget.getView(searchWidget).clearFocus();
        listView.requestFocus();

        listController = new ListSelector<>(listView, this);

        view.findViewById(ViewIds.searchButton).setOnClickListener(this);
        view.findViewById(ViewIds.addItemButton).setOnClickListener(this);

        bind((ToolboxButton)view.findViewById(ViewIds.toolboxButton),
                (TextView)view.findViewById(ViewIds.toolboxText));

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("labelsFilterIds", selectedIds);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(MenuResources.itemsOptions, menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(MenuResources.itemsContext, menu);

        // Quantity items only apply when exactly one field is configured.
        TemplateHolder holder = activityInteraction.getInventory().
                                        getTemplateHolder();
        fieldIndexes = holder.getColumns();
        // With zero or several columns no single quantity is defined, so every quantity action is
        // dropped; with one column, fieldIndexes[0] is the field they act on.
        if (fieldIndexes == null || fieldIndexes.length != 1)
        {
            menu.removeItem(ViewIds.menuResetQuantity);
            menu.removeItem(ViewIds.menuIncrement);
            menu.removeItem(ViewIds.menuDecrement);
            menu.removeItem(ViewIds.menuClearQuantity);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The context menu acts on the checked row, which onItemLongClick selected before opening
        // the menu; without a checked row the event goes to the superclass.
        Long rowid = null;
        int position = listController.getCheckedPosition();
        if (position >= 0)
            rowid = listController.getAdapter().getItemId(position);
        if (rowid == null)
        {
            TApplication.logWarning("No selected item");
            return super.onContextItemSelected(item);
        }

        // Menu item selected
        int itemId = item.getItemId();
        if (itemId == ViewIds.menuOpenItem)
        {
            // If the host refuses the selection, takePendingPosition is called on the list
            // controller.
            if (!activityInteraction.onItemSelected(rowid, true))
                listController.takePendingPosition();
            return true;
        }
        if (itemId == ViewIds.menuResetQuantity)
        {
            int field = fieldIndexes[0];
            // Confirmation is asked only when the row currently has a value; a row whose value is
            // null is left alone.
            if (listController.getAdapter().getDoubleValue(position, field) != null)
            {
                new AlertDialog.Builder(getActivity())
                        .setTitle(StringIds.resetTitle)
                        .setMessage(StringIds.resetMessage)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Runs after the dialog closes and reads the checked row again at
                                // that moment.
                                ItemsListFragment.confirmReset(ItemsListFragment.this);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
            return true;
        }
        if (itemId == ViewIds.menuIncrement)
        {
            int field = fieldIndexes[0];
            Double quantity = listController.getAdapter().getDoubleValue(position, field);
            if (quantity != null)
                activityInteraction.setQuantity(field, rowid, quantity, quantity + 1);
            return true;
        }
        if (itemId == ViewIds.menuDecrement)
        {
            int field = fieldIndexes[0];
            Double quantity = listController.getAdapter().getDoubleValue(position, field);
            if (quantity != null)
                activityInteraction.setQuantity(field, rowid, quantity, quantity - 1);
            return true;
        }
        if (itemId == ViewIds.menuClearQuantity)
        {
            int field = fieldIndexes[0];
            Double quantity = listController.getAdapter().getDoubleValue(position, field);
            if (quantity != null)
                activityInteraction.setQuantity(field, rowid, quantity, null);
            return true;
        }
        if (itemId == ViewIds.menuDeleteItem)
        {
            if (!activityInteraction.onDeleteItem(rowid))
                listController.takePendingPosition();
            return true;
        }

        // Nothing selected
        return super.onContextItemSelected(item);
    }

    /**
     * Static bridge used by the dialog listener; the reset itself sets the checked row's quantity
     * to 0.0.
     */
    public static void confirmReset(ItemsListFragment fragment)
    {
        fragment.resetSelectedValue();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Signal if this fragment is active
        searchWidget.setActive(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Signal if this fragment is active
        searchWidget.setActive(false);
    }

    @Override
    public void onClick(View v)
    {
        int resId = v.getId();
        if (resId == ViewIds.searchButton)
        {
            // A null mode marks a filter change started by the search button rather than by a
            // typed, scanned or Bluetooth query; when the host accepts it, the list selection is
            // cleared.
            boolean ok = activityInteraction.onFilterChanged(searchWidget.getQuery(), null, selectedItems);
            if (ok)
                listController.selectPosition(-1);
            return;
        }
        if (resId == ViewIds.addItemButton)
        {
            activityInteraction.startBarcodeScan();
            return;
        }
        // Both the filter button and the visible label-filter text open the label selection with
        // the current records.
        if (resId == ViewIds.filterButton || v == selectionText)
        {
            activityInteraction.onSelectRows(selectedItems);
            return;
        }

        // Nothing clicked
        super.onClick(v);
    }

    @Override
    public boolean onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A plain click asks the host to select the item without opening its detail view.
        return activityInteraction.onItemSelected(id, false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Returning false leaves the long click unconsumed when the host will not let the current
        // detail be left.
        if (!activityInteraction.confirmLeave(true))
            return false;

        // Make sure details match this item
        if (activityInteraction.isBothPaneShown())
            activityInteraction.onItemSelected(id, false);

        // Open menu
        listController.selectAndOpenMenu(position, getActivity());
        return true;
    }

    public boolean setSearchQuery(String query, SearchMode mode)
    {
        // Returns true only when the widget is active, that is between onResume and onPause;
        // otherwise just the text is shown.
        return searchWidget.updateQuery(searchWidget, query, mode);
    }

    public CharSequence getSearchText()
    {
        return searchWidget.getQuery();
    }

    /**
     * Returns null when no row is checked.
     */
    public Long getSelectedItemId()
    {
        Long itemId = null;
        int position = listController.getCheckedPosition();
        if (position >= 0)
            itemId = listController.getAdapter().getItemId(position);
        return itemId;
    }

    public void reloadLabelFilter()
    {
        // Turns the saved id string back into label records, or clears them, and refreshes the
        // filter text.
        if (selectedIds != null)
            selectedItems = activityInteraction.getInventory().selectLabels(selectedIds);
        else
            selectedItems = null;
        updateSelectionView();
    }

    public int reloadItems(boolean clearSelection, boolean showStatus)
    {
        return reloadItemsWith(clearSelection, showStatus, null);
    }

    /**
     * Reruns the search with the current query and label filter, updates the count text, and with
     * showStatus reacts to scanned or typed queries; returns the number of matching rows.
     */
    public int reloadItemsWith(boolean clearSelection, boolean showStatus, TemplateHolder config)
    {
        ItemController controller = activityInteraction.getInventory();
        ItemListAdapter adapter = listController.getAdapter();

        int position = -1;

        // Clear selection for a new search
        if (clearSelection)
            listController.selectPosition(-1);

        // Sets changed template
        if (config != null)
            adapter.setConfig(config);

        // Retrieve label filters from previous session
        if (selectedIds != null && selectedItems == null)
        {
            selectedItems = activityInteraction.getInventory().
                        selectLabels(selectedIds);
            updateSelectionView();
        }

        CharSequence query = searchWidget.getQuery();
        Cursor cursor = controller.searchItems(query, selectedIds);
        adapter.setCursor(cursor);

        int count = cursor.getCount();

        // Update total for display
        int total = controller.refreshItemCount(false);
        String fmt = getString(StringIds.itemCountFormat);
        countText.setText(MessageFormat.format(fmt, count, total));

        // Select a single match or submit a query without matches
        if (showStatus)
        {
            SearchMode mode = searchWidget.getMode();
            // A null mode means the widget is inactive, so only a query typed or set while the
            // fragment is resumed gets this handling.
            if (mode != null && query.length() != 0)
            {
                // Exactly one row whose key matches the query counts as a hit; the host may refuse
                // it, and row 0 is selected only if it accepts.
                if (count == 1 && adapter.matchesKey(0, query))
                {
                    if (activityInteraction.onItemNameChanged(query,
                                adapter.getItemId(0)))
                    {
                        position = 0;
                        listController.selectPosition(position);
                    }
                }
                else if (count == 0)
                {
                    if (activityInteraction.onFilterChanged(query, mode,
                                selectedItems))
                        listController.selectPosition(-1);
                }
            }

            // Make some noise for the bluetooth
            if (searchWidget.getMode() == SearchMode.BLUETOOTH)
                activityInteraction.getUsageTracker().playAcceptSound(position == 0);
        }

        return count;
    }

    public void setSelectedItems(ItemStore.Record[] items)
    {
        // Clearing the ids makes updateSelectionView rebuild them from the new records.
        this.selectedItems = items;
        this.selectedIds = null;
        updateSelectionView();
    }

    public void focusSearch()
    {
        searchWidget.getView(searchWidget).requestFocus();
    }

    /**
     * Gets selected filter ids and updates gui for the selection.
     */
    public final void updateSelectionView()
    {
        // Rebuilds both filter forms from the records: rowids 3 and 7 labelled A and B give the
        // ids "3,7" and the text "A; B".
        int count = (selectedItems == null) ? 0 : selectedItems.length;
        if (count == 0)
            selectedIds = null;
        else
        {
            StringBuilder labels = new StringBuilder();
            StringBuilder ids = new StringBuilder();

            for (int i = 0; i < count; ++i)
            {
                ids.append((i == 0) ? "" : ",");
                ids.append(selectedItems[i].getRowId());

                labels.append((i == 0) ? "" : "; ");
                // Each record's value must implement Labeled, or this cast throws.
                labels.append(((Labeled)selectedItems[i].get()).getLabel());
            }

            selectedIds = ids.toString();
            selectionText.setText(getString(StringIds.labelFilterFormat, labels.toString()));
        }

        // Show current label filter
        selectionText.setVisibility((count == 0) ? View.GONE : View.VISIBLE);

        // Text view for an empty list depends on selection
        emptyView.setText((count == 0) ? StringIds.emptyList : StringIds.emptyFilteredList);
    }

    /**
     * Sets the checked row's quantity in the single template field to 0.0, passing its current
     * value as the old value.
     */
    public final void resetSelectedValue()
    {
        int position = listController.getCheckedPosition();
        Long rowid = null;
        if (position >= 0)
            rowid = listController.getAdapter().getItemId(position);

        int field = fieldIndexes[0];
        Double oldQuantity = listController.getAdapter().getDoubleValue(position, field);
        activityInteraction.setQuantity(field, rowid, oldQuantity, 0.0);
    }

    public static ItemsActivityInteraction getActivityInteraction(ItemsListFragment fragment)
    {
        return fragment.activityInteraction;
    }

    /**
     * Search widget of the items list.
     * Keeps track of the search mode and forwards query changes to the activity.
     */
    public class SearchWidget implements SearchView.OnQueryTextListener, SearchBox.QueryListener
    {
        /**
         * Created as a SearchView; getQuery, applyQuery and setActive also handle a SearchBox.
         */
        public View view;
        /**
         * Null while the fragment is paused; otherwise USER or the mode last applied through
         * applyQuery.
         */
        public SearchMode mode = null;

        public SearchWidget(Context context)
        {
            view = new SearchView(context);
            SearchView searchView = (SearchView)view;

            // Keeps the search field expanded instead of collapsing it to an icon.
            searchView.setIconified(false);
            searchView.setQueryHint(context.getString(StringIds.searchHint));
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnCloseListener(new SearchView.OnCloseListener()
            {
                @Override
                public boolean onClose()
                {
                    // Returning true consumes the close event, so SearchView does not run its
                    // default clear-and-collapse behaviour.
                    return true;
                }
            });

            searchView.setOnQueryTextListener(this);
        }

        /**
         * Returns the given widget's view, not necessarily this one's.
         */
        public View getView(SearchWidget widget)
        {
            return widget.view;
        }

        public boolean updateQuery(SearchWidget widget, CharSequence query, SearchMode mode)
        {
            return widget.applyQuery(query, mode);
        }

        public SearchMode getMode()
        {
            return mode;
        }

        public CharSequence getQuery()
        {
            return (view instanceof SearchBox) ?
                    ((SearchBox)view).getQuery() :
                    ((SearchView)view).getQuery();
        }

        /**
         * Sets the given query and, while the widget is active, applies the given search mode.
         *
         * @param modeChange  The new mode.
         *
         * @return  TRUE if the mode was applied or FALSE when the widget is not active.
         */
        public final boolean applyQuery(CharSequence query, SearchMode modeChange)
        {
            // The mode is replaced only while active; an inactive widget stays null, so paused
            // updates cannot start searches.
            boolean changed = false;
            if (mode != null)
            {
                mode = modeChange;
                changed = true;
            }

            if (view instanceof SearchBox)
                ((SearchBox)view).setQuery(query);
            else
                ((SearchView)view).setQuery(query, true);

            return changed;
        }

        /**
         * Used to emulate being active from the fragment's onResume/onPause.
         * If not active, changes to the search widget don't trigger a search but just
         * update the UI.
         */
        public void setActive(boolean active)
        {
            // USER is the default mode whenever the widget becomes active, so a mode from an
            // earlier query does not carry over.
            mode = (active) ? SearchMode.USER : null;

            SearchBox.QueryListener listener = (active) ? this : null;
            if (view instanceof SearchBox)
                ((SearchBox)view).setQueryListener(listener);
        }

        // implements SearchView.OnQueryTextListener
        @Override
        public boolean onQueryTextChange(String newText)
        {
            // Forward the search to the activity.
            // While the widget is not active the mode is null and no search is triggered.
            if (mode != null)
            {
                getActivityInteraction(ItemsListFragment.this).onSearchQuery(newText);
                // After any text change the mode drops back to USER, so a later edit of a scanned
                // query counts as user input.
                mode = SearchMode.USER;
            }

            return true;
        }

        // implements SearchView.OnQueryTextListener
        @Override
        public boolean onQueryTextSubmit(String query)
        {
            // Consumes the submit, so SearchView takes no default action; searches run on text
            // change.
            return true;
        }
    }
}
