/*
 * An invisible activity that shows one modal password dialog, either to check the stored settings
 * password or to set or clear it, and announces the outcome with a local broadcast. onCreate reads
 * the mode from the intent extras, builds a PasswordDialogListener and a dismiss listener, then
 * calls one of the two show methods. Each show method inflates a layout, binds its views into the
 * activity's fields, restores any saved text and shows an AlertDialog. The dialog buttons are
 * created without handlers; onShow then attaches the listener to each button, and onClick
 * dismisses the dialog and finishes only when the mode's handler returns true. The view fields are
 * shared by the show methods, the listener, onSaveInstanceState and restoreState.
 */
package com.milerio.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.IntentUtils;

import app.settings.AppSettings;

import com.milerio.android.PreferenceStore;
import com.milerio.android.PreferenceStore.EncodingType;

import res.AppStrings;
import res.IdRes;
import res.LayoutIds;

/**
 * An activity showing the dialogs to change the settings password or to enter
 * the current one.
 */
public class SettingsPasswordActivity extends Activity {

    /**
     * Extra key under which callers pass a PasswordMode; it is read with getSerializable, so the
     * value must be the enum constant itself.
     */
    public static final String modeExtra = IntentUtils.formatEnumName(SettingsPasswordActivity.class, "MODE");

    /**
     * Passed to every PreferenceStore.getInstance call here, so save, clear and matches all use
     * the same encoding.
     */
    public static final EncodingType encoding = EncodingType.BASE64;

    /** Symbolic names for the different password dialog modes */
    public static enum PasswordMode {
        /**
         * The mode picks both the dialog layout and which button handler onClick calls.
         */
        CHANGE_PASSWORD, ENTER_PASSWORD;
    }

    /**
     * Each value becomes a broadcast action through IntentUtils.enumKey; enter mode only sends
     * PASSWORD_CORRECT, and change mode sends the other two.
     */
    public static enum PasswordResult {
        PASSWORD_CORRECT, PASSWORD_CHANGED, PASSWORD_CLEARED;
    }

    /**
     * Set as the dialog's show listener, and from onShow as the click listener of each button; it
     * reads the enclosing activity's view fields, so bindViews must have run before any click
     * arrives.
     */
    public class PasswordDialogListener implements OnShowListener, OnClickListener {

        public PasswordMode mode;

        public PasswordDialogListener(PasswordMode mode) {
            this.mode = mode;
        }

        /**
         * Returns whether the dialog should close. Positive compares the typed text with the
         * stored password: on a match it broadcasts and hides the error, on a mismatch it shows
         * the error and keeps the dialog open for another try. Negative closes without
         * broadcasting, and any other code, such as the 0 from an unmatched view, keeps the dialog
         * open.
         */
        public final boolean handleEnterButton(int button) {

            boolean result;
            switch (button) {

                case Dialog.BUTTON_POSITIVE:
                    String password = currentPasswordField.getText().toString();

                    if (checkPassword(password)) {
                        broadcastResult(PasswordResult.PASSWORD_CORRECT);
                        currentPasswordError.setVisibility(View.GONE);
                        result = true;
                    } else {
                        currentPasswordError.setVisibility(View.VISIBLE);
                        result = false;
                    }

                    break;

                case Dialog.BUTTON_NEGATIVE:
                    result = true;
                    break;

                default:
                    result = false;
                    break;
            }

            return result;
        }

        /**
         * Change mode: positive saves only a non-empty password equal to its confirmation. For
         * example "abc" and "abd" fail matches, so the mismatch hint shows and the dialog stays
         * open. Neutral clears the stored password without asking for the current one, and
         * negative just closes.
         */
        public final boolean handleChangeButton(int button) {

            boolean result;
            switch (button) {

                case Dialog.BUTTON_POSITIVE:
                    String password = newPasswordField.getText().toString();
                    String confirm = confirmPasswordField.getText().toString();

                    // Blank input is tested first so it shows the empty hint; matches would also
                    // reject it but would show the mismatch hint instead.
                    if (!isBlank(password)) {

                        if (matches(password, confirm)) {

                            PreferenceStore.getInstance(SettingsPasswordActivity.this, encoding).save(password);
                            Toast.makeText(SettingsPasswordActivity.this, AppStrings.password_changed, Toast.LENGTH_LONG).show();

                            broadcastResult(PasswordResult.PASSWORD_CHANGED);
                            passwordNotSetHint.setVisibility(View.GONE);
                            passwordChangedHint.setVisibility(View.GONE);
                            result = true;

                        } else {

                            // Only one hint is visible at a time; the other is hidden in every
                            // branch.
                            passwordNotSetHint.setVisibility(View.GONE);
                            passwordChangedHint.setVisibility(View.VISIBLE);
                            result = false;
                        }

                    } else {
                        passwordNotSetHint.setVisibility(View.VISIBLE);
                        passwordChangedHint.setVisibility(View.GONE);
                        result = false;
                    }

                    break;

                // Only the change dialog has a neutral button, so this case is reached only in
                // change mode.
                case Dialog.BUTTON_NEUTRAL:
                    PreferenceStore.getInstance(SettingsPasswordActivity.this, encoding).clear();
                    Toast.makeText(SettingsPasswordActivity.this, AppStrings.password_cleared, Toast.LENGTH_LONG).show();

                    broadcastResult(PasswordResult.PASSWORD_CLEARED);
                    passwordNotSetHint.setVisibility(View.GONE);
                    passwordChangedHint.setVisibility(View.GONE);
                    result = true;

                    break;

                case Dialog.BUTTON_NEGATIVE:
                    passwordNotSetHint.setVisibility(View.GONE);
                    passwordChangedHint.setVisibility(View.GONE);
                    result = true;
                    break;

                // Reached with the 0 from onClick when the clicked view is none of the three
                // buttons.
                default:
                    passwordNotSetHint.setVisibility(View.GONE);
                    passwordChangedHint.setVisibility(View.GONE);
                    result = false;
                    break;
            }

            return result;
        }

        @Override
        public void onClick(View v) {
            // Read at click time; the field is set to null after a successful close.
            AlertDialog dialog = SettingsPasswordActivity.this.dialog;

            Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            Button cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            Button clearButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);

            // 0 matches none of the Dialog button constants (which are negative), so an
            // unrecognised view falls into the handlers' default branches and keeps the dialog
            // open.
            int button = 0;
            if (okButton == v) {
                button = Dialog.BUTTON_POSITIVE;
            } else if (cancelButton == v) {
                button = Dialog.BUTTON_NEGATIVE;
            } else if (clearButton == v) {
                button = Dialog.BUTTON_NEUTRAL;
            }

            boolean result = false;
            switch (mode) {

                case CHANGE_PASSWORD:
                    result = handleChangeButton(button);
                    break;

                case ENTER_PASSWORD:
                    result = handleEnterButton(button);
                    break;

                default:
                    // Nothing to do
                    break;
            }

            // Dismissing also fires dismissListener, which calls finish as well.
            if (result) {
                dialog.dismiss();
                SettingsPasswordActivity.this.dialog = null;
                finish();
            }
        }

        @Override
        public void onShow(DialogInterface d) {
            // Buttons exist only once the dialog is shown; replacing their click listeners here
            // takes over from AlertDialog's own handling, which would dismiss on every press, so
            // invalid input can keep the dialog open.
            if (d == dialog) {
                dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(this);
                dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(this);

                // The enter dialog has no neutral button, so getButton returns null there.
                Button clearButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
                if (clearButton != null) {
                    clearButton.setOnClickListener(this);
                }
            }
        }
    }

    /**
     * True only for a non-null, non-empty password equal to the confirmation; a null confirmation
     * fails the equals call.
     */
    public final boolean matches(String password, String confirm) {
        return password != null && !password.isEmpty() && password.equals(confirm);
    }

    /**
     * Set in onCreate to forward to onDismissed, so closing the dialog any other way, such as the
     * back key, also ends the activity.
     */
    public OnDismissListener dismissListener = null;

    public SettingsPasswordActivity.PasswordDialogListener listener = null;

    private void onDismissed(DialogInterface dialog) {
        finish();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity stays hidden; only the dialog is seen.
        setVisible(false);

        Bundle bundle = getIntent().getExtras();
        // Default used only when the intent has no extras; extras without the mode key give null
        // from getSerializable, and the check below throws.
        PasswordMode mode = PasswordMode.ENTER_PASSWORD;

        if (bundle != null) {
            mode = (PasswordMode) bundle.getSerializable(modeExtra);
        }

        if (mode == null) {
            throw new IllegalArgumentException("Internal Error: Illegal or missing argument for parameter MODE");
        }

        this.listener = new SettingsPasswordActivity.PasswordDialogListener(mode);

        SettingsPasswordActivity self = this;
        this.dismissListener = (d) -> self.onDismissed(d);
        switch (mode) {

            case CHANGE_PASSWORD:
                showChangePasswordDialog(savedInstanceState);
                break;

            case ENTER_PASSWORD:
                showEnterPasswordDialog(savedInstanceState);
                break;

            default:
                // Nothing to do
                break;
        }

    }

    /**
     * Assigned by the show methods and set to null in onClick after a successful close.
     */
    public AlertDialog dialog = null;

    /**
     * Filled by bindViews; a field is null when the inflated layout lacks that id, which is why
     * saving and restoring check each one.
     */
    public EditText currentPasswordField;

    public EditText newPasswordField;

    public EditText confirmPasswordField;

    public TextView currentPasswordError;

    public TextView passwordNotSetHint;
    public TextView passwordChangedHint;

    /**
     * Supplies the dialog title through getName.
     */
    public AppSettings titles = AppSettings.getInstance();

    /**
     * Keeps the typed text under the PWD keys that restoreState reads back when the activity is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentPasswordField != null) {
            outState.putString("PWD", currentPasswordField.getText().toString());
        }
        if (newPasswordField != null) {
            outState.putString("PWD_NEW", newPasswordField.getText().toString());
        }
        if (confirmPasswordField != null) {
            outState.putString("PWD_CONFIRM", confirmPasswordField.getText().toString());
        }
    }

    /**
     * Looks up all views the two layouts may hold and hides the three messages, so every dialog
     * opens without an error showing; it must run before restoreState, which writes into these
     * fields.
     */
    public final void bindViews(View passwordDialogView) {

        currentPasswordError = (TextView) passwordDialogView.findViewById(IdRes.password_wrong);
        if (currentPasswordError != null) {
            currentPasswordError.setVisibility(View.GONE);
        }

        passwordNotSetHint = (TextView) passwordDialogView.findViewById(IdRes.password_empty);
        if (passwordNotSetHint != null) {
            passwordNotSetHint.setVisibility(View.GONE);
        }

        passwordChangedHint = (TextView) passwordDialogView.findViewById(IdRes.password_mismatch);
        if (passwordChangedHint != null) {
            passwordChangedHint.setVisibility(View.GONE);
        }

        currentPasswordField = (EditText) passwordDialogView.findViewById(IdRes.password_current);
        newPasswordField = (EditText) passwordDialogView.findViewById(IdRes.password_new);
        confirmPasswordField = (EditText) passwordDialogView.findViewById(IdRes.password_confirm);

    }

    public final boolean isBlank(String password) {
        return password == null || password.isEmpty();
    }

    /**
     * The comparison itself is done by PreferenceStore with this activity's encoding.
     */
    public final boolean checkPassword(String password) {
        return PreferenceStore.getInstance(this, encoding).matches(password);
    }

    public final void restoreState(Bundle savedInstanceState) {

        // The bundle is null on first creation, so there is nothing to restore.
        if (savedInstanceState != null) {
            if (currentPasswordField != null) {
                currentPasswordField.setText(savedInstanceState.getString("PWD"));
            }
            if (newPasswordField != null) {
                newPasswordField.setText(savedInstanceState.getString("PWD_NEW"));
            }
            if (confirmPasswordField != null) {
                confirmPasswordField.setText(savedInstanceState.getString("PWD_CONFIRM"));
            }
        }

    }

    /**
     * The lint suppression covers inflating with a null parent, which a dialog view needs since it
     * has no parent yet.
     */
    @SuppressLint("InflateParams")
    public final void showChangePasswordDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getLayoutInflater();
        View passwordDialogView = inflater.inflate(LayoutIds.password_change, null);
        bindViews(passwordDialogView);

        restoreState(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Null handlers on purpose: the real listener is attached to the buttons in onShow.
        builder.setView(passwordDialogView) //
                .setTitle(this.titles.getName()) //
                .setPositiveButton(AppStrings.password_set, null) //
                .setNeutralButton(AppStrings.password_clear, null) //
                .setNegativeButton(android.R.string.cancel, null);

        dialog = builder.create();
        // Both listeners are set before show so that onShow fires for this dialog.
        dialog.setOnShowListener(listener);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    @SuppressLint("InflateParams")
    public final void showEnterPasswordDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getLayoutInflater();
        View passwordDialogView = inflater.inflate(LayoutIds.password_enter, null);
        bindViews(passwordDialogView);

        restoreState(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(passwordDialogView) //
                .setTitle(this.titles.getName()) //
                .setPositiveButton(AppStrings.password_ok, null) //
                .setNegativeButton(android.R.string.cancel, null);

        dialog = builder.create();
        dialog.setOnShowListener(listener);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Send the result of the action to anyone that may be looking.
     */
    public final void broadcastResult(PasswordResult result) {

        // The action string is derived from the enum value and the intent carries no extras;
        // LocalBroadcastManager delivers it only to receivers registered in this process for that
        // action.
        Intent intent = new Intent(IntentUtils.enumKey(result));

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
