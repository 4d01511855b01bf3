/*
 * Shows a modal dialog that asks for an activation key and passes the cleaned key to a registered
 * listener. onCreateDialog builds the content with buildContentView, finds the text field again by
 * the id given to it there, and restores any text that onSaveInstanceState stored under "KEY". The
 * positive button removes dashes and outer whitespace and calls the listener only when something
 * is left; the negative button just closes the dialog. show2 and findInActivity use the same tag,
 * "dlg_activation_key", so the activity can find a dialog that show2 showed.
 */
package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.AppStrings;

public class ActivationDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog and null before then, so onSaveInstanceState and the positive click
     * rely on onCreateDialog having run first.
     */
    public EditText keyInput = null;
    /**
     * Not kept in the instance state: a recreated fragment has a null listener until setListener
     * is called again, and entered keys are then dropped without notice.
     */
    public ActivationCodeListener listener = null;

    public static ActivationDialogFragment newInstance() {
        return new ActivationDialogFragment();
    }
    
    public static ActivationDialogFragment findInActivity(Activity activity) {
    	// Returns null when no fragment with this tag is attached to the activity.
    	return (ActivationDialogFragment)activity.getFragmentManager().findFragmentByTag("dlg_activation_key");
    }    
    
	private void onPositiveClick(DialogInterface dialog, int which) {
        if (keyInput.getText() != null) {
            // Example: " ab12-cd34 " becomes "ab12cd34", and " - " becomes "", so no callback.
            // Case is left as typed, although the input type asks the keyboard for capitals.
            String sKey = keyInput.getText().toString().replaceAll("-", "").trim();
            if (!TextUtils.isEmpty(sKey)) {
                ActivationCodeListener listener = getListener();
                if (listener != null) {
                    listener.onCodeEntered(sKey);
                }
            }
        }
    }
	
    public final View buildContentView(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
        												   LinearLayout.LayoutParams.WRAP_CONTENT));

        EditText input = new EditText(context);
        // Fixed id that onCreateDialog passes to findViewById to get this field back.
        input.setId(100);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | 
        					  InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        view.addView(input);

        TextView encryptedMessage = new TextView(context);
        encryptedMessage.setText(AppStrings.activationKeyInfo);
        view.addView(encryptedMessage);

        // 25 dp converted with the system display metrics, e.g. 50 px at a density of 2.0. It is
        // used as the left and right padding.
        int pixelValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, Resources.getSystem()
                .getDisplayMetrics());

        view.setPadding(pixelValue, 0, pixelValue, 0);

        return view;
    }

    /**
     * @return the listener
     */
    public ActivationCodeListener getListener() {
        return listener;
    }

    /**
     * @param listener
     *            the listener to set
     */
    public void setListener(ActivationCodeListener listener) {
        this.listener = listener;
    }

    public void show2(Activity activity) {
        show(activity.getFragmentManager(), "dlg_activation_key");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Generate dialog content
        View view = buildContentView(getActivity());
        keyInput = (EditText) view.findViewById(100);

        // Set only when the dialog is recreated, so a half-typed key survives the recreation.
        if (savedInstanceState != null) {
            String sKey = savedInstanceState.getString("KEY");
            keyInput.setText(sKey, TextView.BufferType.EDITABLE);
        }

        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(AppStrings.activationKeyTitle));

        builder.setView(view);
        builder.setNegativeButton(AppStrings.buttonNegative, null);
        // AlertDialog buttons close the dialog after the click, whether or not the key was passed
        // on.
        builder.setPositiveButton(AppStrings.buttonPositive, (dialog, which) -> onPositiveClick(dialog, which));

        AlertDialog dialog = builder.create();
        // Touching outside does not close the dialog, but the back key and the negative button
        // still do.
        dialog.setCanceledOnTouchOutside(false);

        // Required to give keyInput the focus
        keyInput.requestFocus();
        // Asks for the soft keyboard to appear once the window has focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the entered key is saved; the superclass is not called.
        outState.putString("KEY", keyInput.getText().toString());
    }

    /**
     * Implemented by the host. The code it receives has its dashes removed, is trimmed and is
     * never empty.
     */
    public static interface ActivationCodeListener {

        public void onCodeEntered(String code);

    }
    
}
