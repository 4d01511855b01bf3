/*
 * Shows the inventory's item labels in a selectable list and lets the user add, rename and delete
 * them through dialogs and menus. The hosting activity must implement LabelsActivityInteraction,
 * which supplies the ItemController used for every data change and receives the selected label for
 * its detail view. Selection lives in the SelectableCursorAdapter's state; the adapter calls back
 * into onSelectionChanged to check or uncheck list rows. Each data change ends with refreshList,
 * which requeries the labels and toggles the empty-list text.
 */
package com.milerio.inventory.android.fragment;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.activity.PreferencesActivity;

import app.format.AppPreferences;
import app.ids.LayoutResources;
import app.ids.MenuResources;
import app.ids.ViewIds;
import inventory.template.ItemController;
import app.ui2.MessageDialogFragment;
import app.ui2.QuantityInputDialog;

public class LabelsListFragment extends Fragment implements AdapterView.OnItemClickListener, 
									SelectableCursorAdapter.SelectionListener, AdapterView.OnItemLongClickListener
{
	public static interface LabelsActivityInteraction extends BaseDialogFragment.DialogResultListener
	{
		ItemController getItemController();
		void updateSelection(Object label, boolean openDetails);
	}

	public ListView listView;

	public AppPreferences dataStore;

	public SelectableCursorAdapter labelsAdapter;
	
	public LabelsListFragment.LabelsActivityInteraction activityInteraction;

	/**
	 * Adapter callback that mirrors its selection onto the list's checked rows; a negative new
	 * position means the selection was cleared, so the old row is unchecked.
	 */
	@Override
	public void onSelectionChanged(int oldPosition, int newPosition, Long id)
	{
		TApplication.logVerbose("onItemSelected: " + id);	

		// Set highlighted item
		if (newPosition < 0)
		{
			if (oldPosition >= 0)
				listView.setItemChecked(oldPosition, false);
		}
		else
			listView.setItemChecked(newPosition, true);
	}

	public boolean deleteSelected()
	{
		// Works on the adapter's selected label; returns false and changes nothing when no label
		// is selected.
		Long id = labelsAdapter.getState().getId();
		if (id == null)
			return false;

		activityInteraction.getItemController().saveLabel(id);
		refreshList();
		return true;
	}
	
	public boolean createLabel(String dname)
	{
		// A null result from addItemLabel means no label was added, and the list is not refreshed;
		// the null id asks for a new label.
		if (activityInteraction.getItemController().addItemLabel(dname, null) == null)
			return false;

		refreshList();
		return true;
	}

	public boolean renameSelected(String dname)
	{
		Long id = labelsAdapter.getState().getId();
		if (id == null)
			return false;
		
		// Passing the selected id makes addItemLabel act on the existing label instead of adding
		// one.
		if (activityInteraction.getItemController().addItemLabel(dname, id) == null)
			return false;

		refreshList();
		return true;
	}

	public void refreshList()
	{
		TApplication.logVerbose("reloadItems");

		refreshAdapter(labelsAdapter);
		// A missing adapter counts as empty, so the empty-list text is shown.
		int count = (labelsAdapter == null) ? 0 : labelsAdapter.getCount();
		super.getActivity().findViewById(ViewIds.labelsEmptyText).
				setVisibility(count == 0 ? View.VISIBLE : View.GONE);		
	}

	public final boolean refreshAdapter(SelectableCursorAdapter adapter)
	{	
		// The adapter is null when the controller was unavailable in onActivityCreated; then
		// nothing is queried and false is returned.
		if (adapter == null)
			return false;
		
		Cursor cursor = activityInteraction.getItemController().selectItemLabels(true);
		adapter.setCursor(cursor);

		return true;
	}

	public boolean setSelectedItem(boolean update, Integer position, Long id, Boolean openDetails)
	{
		TApplication.logVerbose("setSelectedItem: " + id + " (" + position + ")");
		// With neither a position nor an id the selection is cleared, and it is cleared before any
		// refresh.
		boolean mayClear = (position == null && id == null);
		   
		if (mayClear)
			labelsAdapter.selectById(null);
		
		if (update)
			refreshList();
		
		// Select item
		if (!mayClear)
			id = (position != null) ? labelsAdapter.selectPosition(position)
									: labelsAdapter.selectById(id);

		// Make sure the details show the selected label
		if (openDetails != null && id != null)
			activityInteraction.updateSelection(id, openDetails);
		
		return true;		
	}
	
	// === Fragment =======================================================================

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		TApplication.logVerbose("LabelsListFragment onAttach");
		try
		{
			this.activityInteraction = (LabelsListFragment.LabelsActivityInteraction)activity;
		}
		catch (ClassCastException ex)
		{
			throw new ClassCastException("LabelsListFragment must implement ActivityInteraction");
		}		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{	
		TApplication.logVerbose("LabelsListFragment onActivityCreated");

		// The application object must be ApplicationInventory, or this cast throws.
		this.dataStore = ((ApplicationInventory)getActivity().getApplication()).getInventory();
		
		ItemController controller = activityInteraction.getItemController();

		// Without a controller no adapter is created, and the refresh methods then treat the list
		// as empty.
		if (controller != null)
		{
			this.labelsAdapter = new SelectableCursorAdapter(getActivity(), 
									this.dataStore, controller.getTemplateHolder(), this);
			this.listView.setAdapter(labelsAdapter);

			refreshList();
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		TApplication.logVerbose("LabelsListFragment onCreateView");
		
		View view = inflater.inflate(LayoutResources.fragmentLabelsList, container, false);

		listView = (ListView)view.findViewById(ViewIds.labelsList);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		registerForContextMenu(listView);

		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		refreshList();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		TApplication.logVerbose("LabelsListFragment onDestroy");
		
		// Closes the adapter's cursor when the fragment is destroyed; nothing is closed if no
		// adapter was set.
		if (listView.getAdapter() != null)
			((SelectableCursorAdapter)listView.getAdapter()).closeCursor();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(MenuResources.labelsOptions, menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == ViewIds.menuAddLabel)
		{
			// Add label
			QuantityInputDialog.showNewDialog(this);
			return true;
		}
		if (id == ViewIds.menuPreferences)
		{
			// Start the "preferences" activity
			startActivity(new Intent(super.getActivity(), PreferencesActivity.class));
			return true;
		}

		// Nothing selected
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(MenuResources.labelsContext, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		SelectableCursorAdapter.SelectionState state = labelsAdapter.getState();
		// Every context action needs a selected label; without one the event is reported as not
		// handled.
		if (state.getId() == null)
		{
			TApplication.logWarning("No selected item");
			return false;
		}
		
		// Menu item selected
		if (id == ViewIds.menuRenameLabel)
		{
			// Rename label
			QuantityInputDialog.showEditDialog(this, state.getLabel());
			return true;
		}
		if (id == ViewIds.menuDeleteLabel)
		{
			// Delete label
			MessageDialogFragment.showSimpleDialog(this);
			return true;
		}

		// Nothing selected
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A click selects the row and asks the host to open the label's details.
		if (!setSelectedItem(false, position, id, true))
		{
			// Flag new position (the selected row is ignored)
			SelectableCursorAdapter.SelectionState state = labelsAdapter.getState();
			   
			onSelectionChanged(position, state.getPosition(), state.getId());
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A long click selects the row without opening its details and then opens the context menu
		// for it.
		if (!setSelectedItem(false, position, id, false))
		{
			// Flag new position (the selected row is ignored)
			SelectableCursorAdapter.SelectionState state = labelsAdapter.getState();
			   
			onSelectionChanged(position, state.getPosition(), state.getId());
		}
		else
			// Open the context menu
			getActivity().openContextMenu(listView);

		return true;
	}

}
