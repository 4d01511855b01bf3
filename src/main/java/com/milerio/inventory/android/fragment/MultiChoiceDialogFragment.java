package com.milerio.inventory.android.fragment;

import app.data.Label;
import app.ids.StringIds;
import app.items.ItemStore;
import app.items.ItemLabel2;
import inventory.template.ItemController;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.milerio.android.TApplication;

import java.util.ArrayList;

/**
 * Request code 1000 is used when shown from an activity and dispatches result 15. Code 1001 is
 * used from a fragment and dispatches 14, or 12 for the neutral button. The host must implement
 * ItemDetailFragment.InventoryHost and DialogResultListener.
 */
public class MultiChoiceDialogFragment
	extends BaseDialogFragment
	implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener
{
	/**
	 * These are the initial checked ids, restored from "selected". Ticks made in the open dialog
	 * live in adapter.checkedIds and are what gets saved under "selected".
	 */
	public long[] selectedIds;

	public CheckedItemsCursor adapter;

	/**
	 * Adds two computed columns to the wrapped cursor: 3 "_TEXT_" and 4 "_CHECKED_". Column 0 is
	 * read as the item id, and columns 1 and 2 feed the label.
	 */
	public class CheckedItemsCursor
		extends CursorWrapper
	{
		/** Label format to concatenate description and item code. */
		public String labelFormat;

		/** Selected record identifiers. */
		public ArrayList<Long>	checkedIds;

		/**
		 * Initialise the wrapper.
		 *
		 * @param cursor original cursor, not <code>null</code>
		 * @param selected array of selected item identifiers (may be <code>null</code>).
		 * @param labelFormat format used to concatenate description and item code (not <code>null</code>).
		 */
		public CheckedItemsCursor(Cursor cursor, long[] selected, String labelFormat)
		{
			// Initialise cursor wrapper.
			super(cursor);

			// Store checked items.
			final int count = selected == null ? 0 : selected.length;
			// Duplicate ids are kept. The checks only use contains and remove.
			this.checkedIds = new ArrayList<Long>( count );
			for (int i = 0; i < count; i++)
				this.checkedIds.add(selected[i]);

			// Set default label format.
			this.labelFormat = labelFormat;
		}

		/**
		 * Get the checked items.
		 *
		 * @return checked items list (never <code>null</code>).
		 */
		public ItemStore.Record[] getCheckedItems()
		{
			// The array length equals the number of checked ids, and entries follow cursor order.
			// Ids missing from the cursor, or duplicates, leave trailing null entries, for example
			// 3 checked ids with 2 matches gives a null last entry.
			int count = this.checkedIds.size();
			ItemLabel2[] items = new ItemLabel2[count];

			// Create a new list of id.
			for (int index = 0, position = 0; index < count && super.moveToPosition(position); position++)
			{
				// Check if current item is selected or not.
				if (this.checkedIds.contains(super.getLong(0)))
					// Add current record to the new label list.
					items[index++] = new ItemLabel2(super.getLong(0), super.getString(1));
			}

			return items;
		}

		/**
		 * Check/uncheck given item.
		 *
		 * @param position item position.
		 * @param isChecked <code>true</code> to add selection, <code>false</code> to remove.
		 */
		public void setChecked(int position, boolean isChecked)
		{
			// Select the correct cursor.
			moveToPosition(position);
			// Boxing to Long makes remove take the remove(Object) overload, removing the first
			// equal id rather than an index.
			Long itemId = super.getLong(0);

			if (isChecked)
				// Add a new id.
				this.checkedIds.add(itemId);
			else
				// Remove id.
				this.checkedIds.remove(itemId);
		}

		/** {@inheritDoc} */
		@Override
		public int getColumnIndexOrThrow(String columnName)
		{
			// Handle search by column name for new columns.
			if ("_CHECKED_".equals(columnName))
				return 4;
			else if ("_TEXT_".equals(columnName))
				return 3;
			// Other names are resolved by the wrapped cursor.
			return super.getColumnIndexOrThrow(columnName);
		}

		/** {@inheritDoc} */
		@Override
		public String getColumnName(int columnIndex)
		{
			// Handle column ids.
			switch (columnIndex)
			{
				case 3:
					return "_TEXT_";
				case 4:
					return "_CHECKED_";
				default:
					return super.getColumnName(columnIndex);
			}
		}

		/** {@inheritDoc} */
		@Override
		public int getColumnCount()
		{
			// Always 5, whatever the wrapped cursor has, so columns 3 and 4 must be served by the
			// overrides.
			return 5;
		}

		/** {@inheritDoc} */
		@Override
		public int getInt(int columnIndex)
		{
			// Column 4 is 1 when the row's id is checked and 0 otherwise.
			if (columnIndex != 4)
				return super.getInt(columnIndex);
			long itemId = super.getLong(0);

			// Check if current item is selected or not.
			return this.checkedIds.contains(itemId)?1:0;
		}

		/** {@inheritDoc} */
		@Override
		public String getString(int columnIndex)
		{
			// Column 3 is labelFormat applied to columns 1 and 2.
			if (columnIndex != 3)
				return super.getString(columnIndex);

			// Concatenate description and item code.
			return String.format(this.labelFormat, super.getString(1), super.getString(2));
		}}

	/**
	 * Show the item selection dialog from a fragment.
	 *
	 * @param fragment dialog parent.
	 * @param selectedItems list of item to be checked by default.
	 */
	public static void showItemsFromFragment(Fragment fragment, ItemStore.Record[] selectedItems)
	{
		MultiChoiceDialogFragment dialogFragment = new MultiChoiceDialogFragment();
		dialogFragment.selectedIds = Label.toLongIds(selectedItems);

		// 1001 marks fragment use. createDialog and onClick branch on it.
		dialogFragment.showFromFragment(fragment, 1001);
	}

	/**
	 * Show the item selection dialog from an activity.
	 *
	 * @param activity dialog parent.
	 * @param selectedItems list of item to be checked by default.
	 */
	public static void showItemsFromActivity(FragmentActivity activity, ItemStore.Record[] selectedItems)
	{
		MultiChoiceDialogFragment dialogFragment = new MultiChoiceDialogFragment();
		dialogFragment.selectedIds = Label.toLongIds(selectedItems);

		dialogFragment.showFromActivity(activity, 1000);
	}

	/**
	 * Code 1000 labels rows with "_TEXT_". Any other code uses the wrapped cursor's "LABEL"
	 * column. Neither builder sets a negative button.
	 */
	@Override
	public Dialog createDialog(int requestCode, Bundle savedInstanceState)
	{
		// Check if any state has to be restored.
		if (savedInstanceState != null)
		{
			// Restore previous selection.
			this.selectedIds = savedInstanceState.getLongArray("selected");
		}

		// Show pending selection.
		ItemDetailFragment.ActivityInteraction activity = (ItemDetailFragment.ActivityInteraction) getActivity();
		// Without an activity no adapter is created before the selector is built.
		if (activity != null)
		{
			// Load item labels from the inventory.
			ItemController inventory = activity.getInventory();
			Cursor cursor = inventory.selectItemLabels(true);

			// Initialise adapter by merging loaded items with selected items.
			this.adapter = new
				CheckedItemsCursor(
					cursor, this.selectedIds, getString(StringIds.itemLabelFormat));

			// Check if the list is empty.
			if (this.adapter.getCount() == 0)
			{
				// Show message and reset result.
				TApplication application = (TApplication) getActivity().getApplication();
				// For an empty list, only a message with OK is shown. OK still reaches onClick,
				// where code 1001 with an empty list dispatches nothing.
				AlertDialog.Builder builder =
						new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(application.getDefaultAppName())
							.setMessage(StringIds.itemsListEmpty)
							.setPositiveButton(StringIds.dialogOk, this);

				// Show additional neutral button when shown from a fragment.
				if (requestCode == 1001)
				{
					// Only the fragment variant can report the neutral result 12.
					builder.setNeutralButton(StringIds.itemsDialogNeutral, this);
				}
				return builder.create();
			}
		}

		// Build and show the selector.
		return
			requestCode == 1000
			?
			new AlertDialog.Builder(getActivity())
				.setTitle(StringIds.itemsSelectTitle)
				.setMultiChoiceItems(this.adapter, "_CHECKED_", "_TEXT_", this)
				.setPositiveButton(StringIds.itemsSelectPositive, this)
				.setNeutralButton(StringIds.itemsSelectNeutral, this)
				.create()
			:
			new AlertDialog.Builder(getActivity())
				.setTitle(StringIds.itemsChooseTitle)
				.setMultiChoiceItems(this.adapter, "_CHECKED_", "LABEL", this)
				.setPositiveButton(StringIds.dialogOk, this)
				.setNeutralButton(StringIds.itemsDialogNeutral, this)
				.create();
	}

	/**
	 * which is the list position, the same as the cursor position.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked)
	{
		// Delegate selection to adapter
		this.adapter.setChecked(which, isChecked);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Add parent.
		super.onSaveInstanceState(outState);

		// Save current selection.
		if (this.adapter != null)
		{
			// The ticks of the open dialog are saved.
			long[] ids = new long[this.adapter.checkedIds.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = this.adapter.checkedIds.get(i);
			outState.putLongArray("selected", ids);
		}
		else
		if (this.selectedIds != null)
		{
			// Without an adapter the initial selection is saved. A null selection writes no key,
			// and restoring then reads null.
			outState.putLongArray("selected", this.selectedIds);
		}
	}

	@Override
	public void onDestroy()
	{
		// Release the label cursor.
		if (this.adapter != null)
			this.adapter.close();

		super.onDestroy();
	}

	@Override
	public void onClick(DialogInterface dialog, int result)
	{
		if (result == DialogInterface.BUTTON_NEGATIVE)
		{
			// Cancelled selection. Just ignore it.
		}
		else
		if (getRequestCode() == 1000)
		{
			// Dispatch selection to the host activity.
			dispatchResult(15, result == DialogInterface.BUTTON_POSITIVE ? this.adapter.getCheckedItems() : null);
		}
		else
		if (getRequestCode() == 1001)
		{
			// Neutral reports 12 without items. Positive reports 14 only when the list has items.
			// Code 1000 sends 15 with null for any button but positive.
			if (result == DialogInterface.BUTTON_NEUTRAL)
				// Notify the neutral button.
				dispatchResult(12, null);
			else
			if (this.adapter.getCount() > 0)
				// Dispatch record selection to the host activity.
				dispatchResult(14, this.adapter.getCheckedItems());
		}
	}

}
