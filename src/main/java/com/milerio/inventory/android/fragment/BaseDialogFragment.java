package com.milerio.inventory.android.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.milerio.android.TApplication;

/** Base class for dialog fragments. */
public abstract class BaseDialogFragment extends DialogFragment
{

	/** Host receiver interface for dialog results. */
	public interface DialogResultListener
	{
		/**
		 * Process user selection for the given dialog.
		 *
		 * @param dialogId dialog identifier.
		 * @param result option/arguments of the selected item or <code>null</code> for some of the dialogs
		 *
		 * @return <code>true</code> if current dialog result has been processed,
		 * otherwise <code>false</code>.
		 */
		boolean onDialogResult(final int dialogId, final Object result);
	}

	/**
	 * Set by showFromFragment or showFromActivity and saved as "dialogId". It is restored before
	 * createDialog, so subclasses see the same code after recreation.
	 */
	public int requestCode;

    /**
     * Dialog identifier specified in {@link #showFromFragment(Fragment, int)} or {@link #showFromActivity(FragmentActivity, int)}.
     *
     * @return dialog identifier.
     */
    public int getRequestCode()
    {
        return this.requestCode;
    }

	/**
	 * Notify dialog results to the parent activity.
	 *
	 * @param dialogId dialog identifier.
	 * @param result option/arguments of the selected item or <code>null</code> for some of the dialogs
	 *
	 * @see #showFromFragment(Fragment, int)
	 */
	public void dispatchResult(final int dialogId, Object result)
	{
		// Notify activity about results.
		final DialogResultListener activity = (DialogResultListener) getActivity();
		// A detached dialog counts as not processed. The host must implement DialogResultListener,
		// or the cast throws.
		boolean processed = activity != null && activity.onDialogResult(dialogId, result);

		// Check if the parent has processed the dialog result or not
		if (!processed)
		{
			TApplication.logWarning( "Dialog #" + this.requestCode + " result no processed" );
		}
	}


	/**
	 * Show the dialog as child of the given fragment handler.
	 *
	 * @param handler fragment parent.
	 * @param dialogId dialog identifier.
	 *
	 * @see #showFromActivity(FragmentActivity, int)
	 */
	public void showFromFragment(final Fragment handler, final int dialogId)
	{
		this.requestCode = dialogId;
		// Without a fragment manager the dialog is not shown, but requestCode is already set.
		final FragmentManager manager = handler.getFragmentManager();
		if (manager != null)
			super.show(manager, String.valueOf(dialogId));
	}

	/**
	 * Show the dialog as child of the given activity.
	 *
	 * @param activity activity parent.
	 * @param dialogId dialog identifier.
	 *
	 * @see #showFromFragment(Fragment, int)
	 */
	public void showFromActivity(final FragmentActivity activity, final int dialogId)
	{
		this.requestCode = dialogId;
		// The tag is the dialog id as text, for example "1000".
		super.show(activity.getSupportFragmentManager(), String.valueOf(dialogId));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Disable cancel of the dialog.
		super.setCancelable(false);

		// Check if any state has to be restored.
		if (savedInstanceState != null)
		{
			// Restore dialog type.
			this.requestCode = savedInstanceState.getInt("dialogId");
		}

		// Let subclass create the dialog.
		Dialog dialog = createDialog(this.requestCode, savedInstanceState);
		// A null dialog is only logged and still returned.
		if (dialog == null)
		{
			TApplication.logWarning("Unsupported dialog " + this.requestCode);
		}

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Do parent saving.
		super.onSaveInstanceState(outState);

		// Save current dialog id.
		outState.putInt("dialogId", this.requestCode);
	}

	/**
	 * Build the dialog to be displayed.
	 *
	 * @param type dialog identifier.
	 * @param savedInstanceState restore layout state or <code>null</code>.
	 *
	 * @return dialog or <code>null</code>.
	 */
	public abstract Dialog createDialog(final int type, Bundle savedInstanceState);
}
