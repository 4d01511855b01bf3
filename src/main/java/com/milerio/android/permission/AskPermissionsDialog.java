/*
 * Shows a dialog-style activity naming the permissions passed in its intent as an EnumSet under
 * EXTRA_MISSING_PERMISSIONS, and reports the user's choice through AskPermissionManager callbacks.
 * OK sends the not-forbidden code defined in AskPermissionsActivity's adapter, and Settings sends
 * the finished callback for the manager's activity class. Both buttons then close the dialog.
 */
package com.milerio.android.permission;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.compat.IntentUtils;

import app.log.Logger2;

import app.permission.AskPermissionManager;
import app.permission.PermissionRegistry;

import java.util.EnumSet;
import java.util.TreeSet;

import res.AppStrings;
import res.IdRes;
import res.LayoutIds;

/** Dialog activity listing the missing permissions. */
public class AskPermissionsDialog extends Activity {

    private static final Logger2 log = PermissionRegistry.log;

    public static final String EXTRA_MISSING_PERMISSIONS = IntentUtils.formatEnumName(AskPermissionsDialog.class, "EXTRA_MISSING_PERMISSIONS");
    public AskPermissionManager resultSender;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        
        setContentView(LayoutIds.dialog_ask_permissions);
        // Touching outside finishes the activity without sending either callback.
        setFinishOnTouchOutside(true);
        
        resultSender = AskPermissionManager.getInstance(getApplicationContext(), 0);
        
        @SuppressWarnings("unchecked")
        final EnumSet<PermissionType> missingPermissions = (EnumSet<PermissionType>) getIntent().getSerializableExtra(EXTRA_MISSING_PERMISSIONS);
        
        // Without the extra, the title and message keep whatever the layout defines, while the
        // buttons below are still wired.
        if (null != missingPermissions) {
            // The TreeSet sorts the labels and drops duplicates, so READ_CONTACTS and
            // GET_ACCOUNTS, which share one title resource, are named only once.
            final TreeSet<String> labels = new TreeSet<>();
            for (PermissionType permission : missingPermissions)
                labels.add(getString(permission.getTitleResId()));
            
            setTitle(AppStrings.missing_permissions_title);
            final TextView message = findViewById(IdRes.dialog_message);
            final String messageString = getString(AppStrings.missing_permissions_message, TextUtils.join(", ", labels));

            SpannableString formattedMessage = new SpannableString(messageString);
            for (String item : labels) {
                // Bolds each label at its first occurrence in the formatted message.
                int startIndex = messageString.indexOf(item);
                formattedMessage.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + item.length(), 0);
            }
            message.setText(formattedMessage);
        }
        
        final Button okButton = findViewById(IdRes.dialog_ok);
        okButton.setOnClickListener(this::onOkClicked);
        
        final Button settingsButton = findViewById(IdRes.dialog_settings);
        settingsButton.setOnClickListener(this::onSettingsClicked);
    }

    private void onOkClicked(View view) {
        AskPermissionManager.sendCallback(AskPermissionsActivity.PermissionAdapter.UNCHECKED_NOT_FORBIDDEN_CLICKED);
        finish();
    }

    private void onSettingsClicked(View view) {
        AskPermissionManager.sendFinishedCallback(resultSender.getActivityClass());
        finish();
    }
}
