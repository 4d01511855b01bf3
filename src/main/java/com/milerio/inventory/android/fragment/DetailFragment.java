package com.milerio.inventory.android.fragment;

import app.ids.LayoutResources;
import app.ids.ViewIds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.activity.ListDetailFragmentActivity;

/**
 * recordId greater than 0 means unsaved changes, and 0 means none. isValidId accepts 0 and above,
 * so only negative ids are invalid. Subclasses supply the view, save and delete.
 */
public abstract class DetailFragment
	extends Fragment
	implements View.OnClickListener, ListDetailFragmentActivity.DetailGuard
{
	/** Detail view callbacks. */
	public interface DetailCallbacks
	{
		/**
		 * Restore all view states stored in <code>savedInstanceState</code>.
		 *
		 * @param savedInstanceState Activity state.
		 *
		 * @see #saveState(Bundle)
		 */
		void loadState(Bundle savedInstanceState);

		/**
		 * Check if the a delete operation is allowed.
		 *
		 * @return <code>true</code> if delete operation is allowed, otherwise <code>false</code>.
		 */
		boolean canDelete();

		/**
		 * Log an action name.
		 *
		 * @param action name to be logged.
		 */
		void logAction(String action);

		/**
		 * Save current editable details.
		 *
		 * @param savedInstanceState activity component state.
		 *
		 * @see #loadState(Bundle)
		 */
		void saveState(Bundle savedInstanceState);

		/**
		 * Switch edit mode by enabling/disabling editable fields.
		 *
		 * @param enabled <code>true</code> to enable, <code>false</code> to disable fields.
		 */
		void setEditing(boolean enabled);

		/**
		 * Check if the data is valid.
		 *
		 * @return <code>0</code> if data is valid, otherwise an error code.
		 */
		int validate();
	}

	/** Identifier of the modified record, 0 if nothing has changed. */
	public long	recordId;

	/** Buttons bar. */
	public View	deleteButton, saveButton, editView, readOnlyView;

	/** Current detail callbacks. */
	public DetailCallbacks callbacks;

	/**
	 * Check if a valid detail has been bound.
	 *
	 * @param recordId detail.
	 *
	 * @return <code>true</code> if a valid record is bound, otherwise <code>false</code>.
	 */
	public boolean isValidId(final long recordId)
	{
		// A record id is valid if it is not negative.
		return recordId >= 0;
	}

	/**
	 * Do element delete operation and notify host about results.
	 *
	 * @return operation results.
	 */
	public abstract boolean doDelete();

	/**
	 * Do element save operation and notify host about operation results.
	 *
	 * @return operation results.
	 */
	public abstract boolean doSave();

	/**
	 * Check if a detail has been bound.
	 *
	 * @param recordId detail to be validated.
	 *
	 * @return <code>true</code> if a valid record is bound, otherwise <code>false</code>.
	 */
	public abstract boolean isRecordValid(final long recordId);

	/**
	 * Initialise and configure detail view.
	 *
	 * @param inflater views inflater.
	 * @param container detail view parent.
	 *
	 * @return detail callbacks (cannot be <code>null</code>).
	 */
	public abstract DetailCallbacks createDetailView(LayoutInflater inflater, ViewGroup container);

	/** {@inheritDoc} */
	@Override
	public boolean hasUnsavedChanges()
	{
		// Zero and negative ids both count as no unsaved changes.
		return this.recordId > 0;
	}

	/**
	 * Save the current detail and reset the record id.
	 */
	public void saveDetail()
	{
		// endEditing resets recordId to 0 only when doSave succeeds.
		endEditing(true);
	}

	/**
	 * Validate the current detail.
	 *
	 * @return <code>0</code> if valid, <code>-1</code> for an invalid record id,
	 *	 <code>-2</code> for an invalid record, otherwise the error code of the detail callbacks.
	 */
	public int validateDetail()
	{
		// Checks run in a fixed order: id, then field values, then record properties. The first
		// failure is returned.
		if (!isValidId(this.recordId))
			return -1;

		// Check for the fields values.
		int validation = this.callbacks.validate();
		if (validation != 0)
			return validation;

		// Check for properties
		if (!isRecordValid(this.recordId))
			return -2;

		return 0;
	}

	/**
	 * Check if the current detail fragment uses the edit view.
	 *
	 * @return <code>true</code> if current view uses the edit view, otherwise <code>false</code>.
	 */
	public boolean isEditing()
	{
		// The visibility of editView decides the mode. setEditMode is the only place here that
		// switches it.
		return this.editView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Save or revert changes and reset record id.
	 *
	 * @param saved <code>true</code> to save changes, <code>false</code> to revert them.
	 */
	public void endEditing(boolean saved)
	{
		// Save or log UNDO operation
		if (saved)
		{
			if (!doSave())
				return;
		}
		else
			this.callbacks.logAction("revertDetailModifications");

		// Reset record id.
		setRecordId(0, "revertDetailModifications");
	}

	/**
	 * Update current detail item and anticipate button visibility.
	 *
	 * @param itemId item identifier or <code>0</code> to reset.
	 * @param source caller description.
	 */
	public void setRecordId(long itemId, Object source)
	{
		// Reset current id.
		this.recordId = itemId;

		// Enable the save button for a modified record.
		if (itemId > 0 && !this.saveButton.isEnabled())
			this.saveButton.setEnabled(true);
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v)
	{
		final int id = v.getId();
		// detailEditButton calls saveDetail and detailSaveButton calls doDelete.
		if (id == ViewIds.detailEditButton)
		{
			// Save the current detail.
			saveDetail();
		}
		else if (id == ViewIds.detailSaveButton)
		{
			// Ask for model deletion.
			doDelete();
		}
		else if (id == ViewIds.detailReadOnlyButton)
		{
			// Switch to read-only mode.
			setEditMode(false);
		}
		else if (id == ViewIds.detailValidateButton)
		{
			// Validate form fields.
			validateDetail();
		}
		else
		{
			// Should never occur since all buttons are checked.
			TApplication.logInfo("TODO: " + "onClick over " + v);
		}
	}

	/**
	 * The order matters here. callbacks, the buttons and both alternative views must exist before
	 * restoreState, because it calls loadState and setEditMode.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the fragment view
		View fragment = inflater.inflate(LayoutResources.detailFragment, container, false);

		// Create a detail view and initialise it.
		ViewGroup containerView = (ViewGroup) fragment.findViewById(ViewIds.detailContainer);
		containerView.setTag("detailView");
		this.callbacks = createDetailView(inflater, containerView);

		// Get button bar view and register listeners.
		this.deleteButton = fragment.findViewById(ViewIds.detailSaveButton);
		this.deleteButton.setOnClickListener(this);

		final View readOnlyButton = fragment.findViewById(ViewIds.detailReadOnlyButton);
		readOnlyButton.setOnClickListener(this);

		this.saveButton = fragment.findViewById(ViewIds.detailEditButton);
		this.saveButton.setOnClickListener(this);

		final View validateButton = fragment.findViewById(ViewIds.detailValidateButton);
		validateButton.setOnClickListener(this);

		// Get alternative views to show (edit) or hide (readOnly).
		this.readOnlyView = fragment.findViewById(ViewIds.detailReadOnlyView);
		this.editView = fragment.findViewById(ViewIds.detailEditView);

		// Restore saved state.
		restoreState(savedInstanceState);

		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Do parent implementation.
		super.onSaveInstanceState(outState);

		// Save read-only flag and the current record id.
		boolean readOnly = this.readOnlyView.getVisibility() == View.GONE;
		// The "readOnly" key is true when the read-only view is hidden, which is edit mode.
		// restoreState passes it straight to setEditMode, so the mode survives recreation.
		outState.putBoolean("readOnly", readOnly);
		// The "dataModified" key carries recordId, so pending changes survive recreation.
		outState.putLong("dataModified", this.recordId);

		// Save current data.
		this.callbacks.saveState(outState);
	}

	/**
	 * Reapplying the id re-enables the save button after a restore with recordId greater than 0.
	 * setRecordId never disables it.
	 */
	@Override
	public void onStart()
	{
		// Do parent start.
		super.onStart();

		// Enable menu if an action is expected.
		setRecordId(this.recordId, "onStart");
	}

	/**
	 * Set edit mode and show/hide action buttons.
	 *
	 * @param enabled <code>true</code> to set edit mode (field are editable), otherwise <code>false</code> (fields are read-only).
	 */
	public void setEditMode(boolean enabled)
	{
		if (enabled)
		{
			// Switch views and button enabling.
			this.readOnlyView.setVisibility(View.GONE);
			this.editView.setVisibility(View.VISIBLE);
			// The delete button reflects canDelete only on entering edit mode. Leaving edit mode
			// enables the save button only with unsaved changes.
			this.deleteButton.setEnabled(this.callbacks.canDelete());
		}
		else
		{
			// Switch views and button enabling.
			this.readOnlyView.setVisibility(View.VISIBLE);
			this.editView.setVisibility(View.GONE);
			this.saveButton.setEnabled(hasUnsavedChanges());
		}

		// Notify detail callbacks.
		this.callbacks.setEditing(enabled);
	}

	/**
	 * Load fragment details from previous instance state.
	 *
	 * @param savedInstanceState saved instance state or <code>null</code>.
	 *
	 * @return always <code>true</code>.
	 */
	public boolean restoreState(Bundle savedInstanceState)
	{
		// Reset view modes and id values without changes.
		boolean readOnly = false;
		// Any failure while restoring is only logged. Values read before the failure are kept, and
		// setEditMode still runs. Without saved state the read-only view is shown.
		try
		{
			// Check if detail has to be restored or not.
			if (savedInstanceState == null)
			{
				// Forget about changes.
				this.recordId = 0;
			}
			else
			{
				// Set mode and data modification status.
				readOnly = savedInstanceState.getBoolean("readOnly");
				this.recordId = savedInstanceState.getLong("dataModified");

				// Restore the detail view state.
				this.callbacks.loadState(savedInstanceState);
			}
		}
		catch (Throwable e)
		{
			TApplication.logException("Error while loading data", e);
		}

		// Apply edit mode or setup edit fields.
		setEditMode(readOnly);

		// Always returns true.
		return true;
	}
}
