package app.form;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * {@link ListView} selector
 */
public class ListSelector<T extends ListAdapter>
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/** {@link ListSelector} callback */
	public static interface ItemClickCallback {

		/** Selected item */
		public boolean onItemClick(AdapterView<?> parent, View view, int position, long id);
		
		/** Selected item with long click */
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long l);
		
	}
	
	public ListView listView;
	public int checkedPosition;
	public ItemClickCallback listener;

	
	/**
	 * Starts in single-choice mode with no remembered position, so the list itself tracks which
	 * row is checked.
	 */
	public ListSelector(ListView listView, ItemClickCallback listener) {
		
		this.listView = listView;
		listView.setOnItemClickListener(this);
		this.listView.setOnItemLongClickListener(this);
		this.listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		// -1 means no position is remembered, the same value AdapterView uses for "no item".
		this.checkedPosition = -1;
		this.listener = listener;
	}
		
	/** Returns the underlined adapter */
	@SuppressWarnings("unchecked")
	public T getAdapter() {
		return (T) listView.getAdapter();
	}
	
	/** Current checked position */
	public int getCheckedPosition() {
		return listView.getCheckedItemPosition();
	}
	
	/**
	 * Selects an item and opens the context menu.
	 * 
	 * @param position	Item position
	 */
	public void selectAndOpenMenu(int position, Activity activity) {
		selectPosition(position);
		activity.openContextMenu(listView);
	}

	/** Checks the remembered position again, forgets it and returns it. */
	public int takePendingPosition() {
		int position = checkedPosition; 
		// Runs before the reset, so the remembered row is checked again before it is forgotten.
		listView.setItemChecked(position, true);
		checkedPosition = -1;
		return position;
	}

	public void setAdapter(T adapter) {
		listView.setAdapter(adapter);
	}
	
	/**
	 * Selects an item.
	 * 
	 * @param position	Item position
	 */
	public void selectPosition(int position) {
		// Keeps the row checked before this call, so takePendingPosition can check it again later.
		checkedPosition  = listView.getCheckedItemPosition();
		listView.setSelection(position);
		listView.setItemChecked(position, true);
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		boolean accept = listener.onItemClick(parent, view, position, id);
		if (!accept) {
			// Rejected tap: checks the last accepted row again, undoing the check the list applied
			// to the tapped row.
			listView.setItemChecked(checkedPosition,  true);
		}
		else {
			checkedPosition = position;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,	long id) {
		boolean accept = listener.onItemLongClick(parent, view, position, id);
		if (!accept) {
			listView.setItemChecked(checkedPosition,  true);
		}
		else {
			checkedPosition = position;
		}
		// Always consumes the long click, even when the callback rejects it.
		return true;
	}
	
}
