package com.milerio.inventory.android.fragment;

import app.form.ListSelector;
import app.format.RecordField;
import app.format.RecordList;
import app.ids.LayoutResources;
import app.ids.MenuResources;
import app.ids.ViewIds;
import app.items.Template.Column;
import app.items.Template.ColumnRole;
import app.ui2.MessageDialogFragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.activity.ListDetailFragmentActivity;

/**
 * Lists the current template's columns. The host activity must implement TemplateFieldsListener,
 * or onAttach throws. Every callback uses the listener without a null check.
 */
public class TemplateFieldsListFragment
			extends Fragment
			implements ListSelector.ItemClickCallback, View.OnClickListener, ListDetailFragmentActivity.ListFragmentHost
{
	/** Host activity listener. */
	public TemplateFieldsListener		listener;

	/** LayoutInflater (to prevent using getInflater() before onActivityCreated() is called). */
	public LayoutInflater				inflater;

	/** ListView selection. */
	public ListSelector<FieldsAdapter>		selection;

	/** Template field list listener. */
	public interface TemplateFieldsListener
		extends BaseDialogFragment.DialogResultListener
	{
		/**
		 * Check if both pane of the template activity are shown.
		 *
		 * @return <code>true</code> if template and fields panel are visible, otherwise <code>false</code>.
		 */
		boolean isBothPaneShown();

		/**
		 * Get model to be used by the list.
		 *
		 * @return configuration (not <code>null</code>).
		 */
		RecordList getFields();

		/**
		 * User asked to show field menu (for touch screens).
		 *
		 * @return true if the display mode has been changed.
		 */
		boolean showFieldMenu();

		/**
		 * User asked to add a new column.
		 *
		 * @return true if the mode has been changed to detail to enter the new field properties.
		 */
		boolean addField();

		/**
		 * User selected a column and asked the open it.
		 *
		 * @param columnId column running number (&ge;0).
		 * @param deleteOnCancel <code>true</code> to delete the record when the editor is cancelled,
		 * 		<code>false</code> to keep properties untouched.
		 * @param showAndroidMenu <code>true</code> to show android menu if the display mode has not been changed.
		 *
		 * @return true if the display mode has been changed.
		 */
		boolean openField(long columnId, boolean deleteOnCancel, boolean showAndroidMenu);

		/**
		 * User selected a column and asked to delete it.
		 *
		 * @param columnId column running number (&ge;0).
		 *
		 * @return true if the display mode has been changed.
		 */
		boolean deleteField(long columnId);
	}

	/** Adapter for the current template fields. */
	public class FieldsAdapter
				extends BaseAdapter
	{
		/** Fields cache. */
		public RecordField[]	fields;

		/** Field source. */
		public RecordList		fieldSource;

		/**
		 * Constructor of the fields data adapter.
		 *
		 * @param source field source.
		 */
		@SuppressWarnings("null")
		public FieldsAdapter(RecordList source)
		{
			// The rows are served from this array snapshot. notifyDataSetChanged re-reads it from
			// fieldSource, so changes to the source appear only after that call.
			this.fieldSource = source;
			this.fields = source.getFields(false);
		}

		/**
		 * Get field at a given position.
		 *
		 * @param position field position (&ge;0)
		 *
		 * @return field or <code>null</code>.
		 */
		public final Column getFieldAt(final int position)
		{
			// Out-of-range positions give null instead of throwing. For example, moving the last
			// row down passes null as the target to RecordList.swapFields.
			if (position < 0 || position >= this.fields.length)
				return null;

			return this.fields[position];
		}

		/**
		 * Move field to a new position.
		 *
		 * @param from field source position (&ge;0 and &le;{@link #getCount()}).
		 * @param to field destination position (&ge;0 and &le;{@link #getCount()}).
		 *
		 * @return <code>true</code> if update succeeded, otherwise <code>false</code> (data is unchanged).
		 */
		public boolean swapFields(final int from, final int to)
		{
			final Column source = getFieldAt(from);
			final Column target = getFieldAt(to);

			// A false result means nothing was swapped, and moveItem then leaves the list and
			// selection untouched.
			return this.fieldSource.swapFields(source, target);
		}

		/**
		 * Set new fields source and refresh view.
		 *
		 * @param source fields source
		 *
		 * @return this adapter.
		 */
		public FieldsAdapter setFieldSource(RecordList source)
		{
			this.fieldSource = source;
			// The notifyDataSetChanged override reloads the cached array from the new source.
			// Without this call the list would keep showing the old fields.
			notifyDataSetChanged();
			return this;
		}

		/** {@inheritDoc} */
		@Override
		public int getCount()
		{
			return this.fields.length;
		}

		/** {@inheritDoc} */
		@Override
		public Column getItem(int position)
		{
			// Unlike getFieldAt, there is no range check here: a position outside 0..getCount()-1
			// throws ArrayIndexOutOfBoundsException.
			return this.fields[position];
		}

		/** {@inheritDoc} */
		@Override
		public long getItemId(int position)
		{
			// The row id is the column id, which onItemClick and onItemLongClick pass straight to
			// openField as columnId.
			return this.fields[position].getId();
		}

		/** {@inheritDoc} */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused. New rows are inflated without being attached, because
			// ListView adds them itself. The inflater is only set in onActivityCreated.
			if (convertView == null)
				convertView = TemplateFieldsListFragment.this.getInflater().inflate(LayoutResources.templateFieldRow, parent, false);

			// Get current column
			final Column field = this.fields[position];

			// Update name.
			TextView name = (TextView) convertView.findViewById(ViewIds.fieldRowName);
			name.setText(field.getName());

			// Update description.
			TextView description = (TextView) convertView.findViewById(ViewIds.fieldRowDescription);
			description.setText(field.getDescription());

			// Hide the optional row views.
			convertView.findViewById(ViewIds.fieldRowFirstAction).setVisibility(View.GONE);
			// Both action views are hidden on every bind, so a recycled row never shows them.
			convertView.findViewById(ViewIds.fieldRowSecondAction).setVisibility(View.GONE);

			return convertView;
		}

		/** {@inheritDoc} */
		@Override
		public void notifyDataSetChanged()
		{
			// Reload before calling super, so observers already see the new count when they are
			// notified.
			this.fields = this.fieldSource.getFields(false);
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Get {@link LayoutInflater} object.
	 *
	 * @return inflater.
	 */
	private LayoutInflater getInflater()
	{
		return this.inflater;
	}

	public int getSelectedPosition()
	{
		return this.selection.getCheckedPosition();
	}

	/**
	 * On success the list is refreshed, then toPosition is selected so the moved field stays
	 * selected and the menu content matches it.
	 */
	public boolean moveItem(Adapter adapter, int fromPosition, int toPosition)
	{
		// Swap items in the adapter.
		final FieldsAdapter fieldsAdapter = (FieldsAdapter) adapter;
		if (!fieldsAdapter.swapFields(fromPosition, toPosition))
			return false;

		// Refresh list view with the new order.
		fieldsAdapter.notifyDataSetChanged();

		// Do post selection to refresh menu content.
		this.selection.selectPosition(toPosition);

		// Notify list fragment about results.
		return true;
	}

	/**
	 * Set a new field source for the list.
	 *
	 * @param fields field source.
	 */
	public void setFields(RecordList fields)
	{
		this.selection.getAdapter().setFieldSource(fields);
	}

	/**
	 * Select the given field in the list.
	 *
	 * @param field field to be selected or <code>null</code> to clear the selection.
	 * @param refresh <code>true</code> to reload the fields before searching.
	 */
	public void selectField(Column field, boolean refresh)
	{
		final FieldsAdapter adapter = this.selection.getAdapter();
		if (refresh)
			adapter.notifyDataSetChanged();

		// Search the field position, starting from the last one.
		int position = adapter.getCount() - 1;
		int found = -1;
		for (; field != null && found < 0 && position >= 0; position--)
		{
			if (adapter.getItem(position) == field)
				found = position;
		}

		this.selection.selectPosition(found);
	}

	/**
	 * This depends on onAttach having set the listener and onCreateView having created the
	 * selection. The inflater is assigned after setAdapter, but rows are only built later during
	 * layout.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Do parent creation.
		super.onActivityCreated(savedInstanceState);

		// Get field list.
		RecordList fields = this.listener.getFields();

		// Initialise adapter.
		final FieldsAdapter adapter = new FieldsAdapter(fields);
		this.selection.setAdapter(adapter);

		// Initialise layout inflater.
		this.inflater = LayoutInflater.from(getActivity());
	}

	/**
	 * This fails fast when the host activity does not implement TemplateFieldsListener.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		// Do parent onAttach().
		super.onAttach(activity);

		// Check if the activity is ActivityInteraction.
		try
		{
			this.listener = (TemplateFieldsListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity + " must implement ActivityInteraction");
		}
	}

	@Override
	public void onClick(View v)
	{
		final int id = v.getId();
		// The boolean results of addField and showFieldMenu are ignored here.
		if (id == ViewIds.fieldsAddButton)
		{
			this.listener.addField();
		}
		else if (id == ViewIds.fieldsMenuButton)
		{
			// Display properties.
			this.listener.showFieldMenu();
		}
		else
		{
			// Should never occur since all buttons are checked.
			TApplication.logInfo("TODO: " + "onClick over " + v);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Update database.
		int position = this.selection.getCheckedPosition();
		// The id comes from the adapter's column id. A negative checked position means no row is
		// checked.
		final Long id = position < 0 ? null : this.selection.getAdapter().getItemId(position);
		if (id == null)
			return super.onContextItemSelected(item);

		final long itemId = item.getItemId();
		// Every handled item returns true. When the listener reports that the display mode did not
		// change, takePendingPosition is used so the menu can be shown again. Move up and move
		// down open the field with deleteOnCancel false, and swap only after openField reports a
		// change.
		if (itemId == ViewIds.fieldMenuDelete)
		{
			// DELETE: Remove the selected column from database.
			if (!this.listener.deleteField(id))
			{
				// DELETE cancelled or column has not been removed: select item to show menu.
				this.selection.takePendingPosition();
			}
		}
		else if (itemId == ViewIds.fieldMenuEdit)
		{
			// EDIT: Open the detail if user selected a column.
			if (!this.listener.openField(id, true, true))
			{
				// Detail and menu not shown: ask for selection to show menu.
				this.selection.takePendingPosition();
			}
		}
		else if (itemId == ViewIds.fieldMenuMoveDown)
		{
			// MOVE DOWN: Swap the selected column with next one.
			if (!this.listener.openField(id, false, false))
			{
				// Detail and menu not shown: ask for selection to show menu.
				this.selection.takePendingPosition();
			}
			else
			{
				// Field detail is shown: move the field to the next position.
				moveItem(this.selection.getAdapter(), position, position + 1);
			}
		}
		else if (itemId == ViewIds.fieldMenuMoveUp)
		{
			// MOVE UP: Swap the selected column with previous one.
			if (!this.listener.openField(id, false, false))
			{
				// Detail and menu not shown: ask for selection to show menu.
				this.selection.takePendingPosition();
			}
			else
			{
				// Field detail is shown: move the field to the previous position.
				moveItem(this.selection.getAdapter(), position, position - 1);
			}
		}
		else
		{
			// Invoke default behaviour.
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// setHasOptionsMenu(true) is required for onCreateOptionsMenu and onOptionsItemSelected to
		// be called.
		super.onCreate(savedInstanceState);

		// Enable options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Create the new menu.
		final MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(MenuResources.templateFieldContext, menu);

		// Get the selected column.
		final int position = this.selection.getCheckedPosition();
		// The checked position comes from ListSelector, and getItem does no range check on it.
		Column column = this.selection.getAdapter().getItem(position);

		// Do tweaks over the (not) visible items.
		MenuItem menuItem = menu.findItem(ViewIds.fieldMenuDelete);
		// Delete is hidden when no column is found and for the KEY column. findItem returns null
		// if the menu resource has no such item.
		if (menuItem != null)
			menuItem.setVisible(column != null && column.getContent() != ColumnRole.KEY);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(MenuResources.templateFieldsOptions, menu);
	}

	/**
	 * The selection is created here, because onActivityCreated, which runs later, installs the
	 * adapter on it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the source fragment.
		View fragment = inflater.inflate(LayoutResources.templateFieldsFragment, container, false);

		// Get list view and register on it for context menu.
		ListView listView = (ListView) fragment.findViewById(ViewIds.fieldsList);
		// Registering lets the ListView raise the context menu that selectAndOpenMenu asks for on
		// long press.
		registerForContextMenu(listView);

		// Initialise list view selection.
		this.selection = new ListSelector<FieldsAdapter>(listView, this);

		// Setup buttons.
		fragment.findViewById(ViewIds.fieldsAddButton).setOnClickListener(this);
		fragment.findViewById(ViewIds.fieldsMenuButton).setOnClickListener(this);

		return fragment;
	}

	/**
	 * Always consumes the click. Whether openField changed the display mode does not matter here.
	 */
	@Override
	public boolean onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Open the detail for the selected column.
		this.listener.openField(id, false, true);

		// Notify list fragment about results.
		return true;
	}

	/**
	 * In two-pane mode the detail opens before the context menu, so both show the same column.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Check if master-detail pane is enabled.
		if (this.listener.isBothPaneShown())
			// Open detail pane.
			this.listener.openField(id, false, true);

		// Show list menu.
		this.selection.selectAndOpenMenu(position, getActivity());

		// Notify list fragment about results.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == ViewIds.fieldsOptionsItem)
		{
			MessageDialogFragment.showAlternateDialog(getActivity());
		}
		else
		{
			// Returning false lets other handlers process the item.
			return false;
		}

		return true;
	}
}
