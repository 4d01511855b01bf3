/*
 * Lets the user type an activation key and start its validation. onCreate binds the key field, the
 * activate button and the status text, then passes the content and progress views to the inherited
 * initProgress. Every text edit and every resume calls updateState, which enables the button only
 * for a non-empty key and shows the current system id. A click either handles the debug key,
 * starts validation when a system id exists, or asks for the phone-state permission. buildMessage
 * turns a validation result into the text to show.
 */
package com.milerio.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.log.Logger2;
import app.permission.AskPermissionManager;

import com.milerio.android.TApplication;
import com.milerio.android.permission.PermissionType;
import com.milerio.commons.logger.LoggerFactory;

import java.util.EnumSet;

import res.AppStrings;
import res.LayoutIds;
import res.ViewIds;

/**
 * Activity for manual activation key entry.
 * <p>
 * Allows the user to enter license keys for activation of the application.
 */
public class ManualLicense extends AbstractLicenseAcquisition implements View.OnClickListener, TextWatcher {

    /**
     * Its level is set to 0 when the key "#DEBUG#" is entered.
     */
    public static Logger2 log2 = LoggerFactory.getLogger("ManualLicense");

    public EditText keyEditText;

    public Button activateButton;

    public TextView statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(LayoutIds.manualLicenseLayout);
        final View contentView = findViewById(ViewIds.contentViewId);
        final View progressView = findViewById(ViewIds.progressViewId);

        // Bind key to the EditText
        this.keyEditText = (EditText) findViewById(ViewIds.keyEditTextId);
        // Registered before updateState runs, so each later edit re-enables or disables the button
        // through afterTextChanged.
        this.keyEditText.addTextChangedListener(this);

        // Bind ok button to the onClick method
        this.activateButton = (Button) findViewById(ViewIds.activateButtonId);
        this.activateButton.setOnClickListener(this);

        // Find the status TextView
        this.statusText = (TextView) findViewById(ViewIds.statusTextId);

        // Update the UI elements
        updateState();

        initProgress(savedInstanceState, contentView, progressView);
    }

    @Override
    public String buildMessage(int reqType, int status, String detail, Throwable exception) {
        // reqType 79 switches statuses 0 to 2 to alternate texts; for example, status 2 gives
        // licenseErrorText instead of invalidKeyText, while status 3 ignores reqType.
        boolean nfcDebugProject = (reqType == 79);

        int text;

        switch (status) {
        case 0:
            text = (nfcDebugProject) ? AppStrings.acquireSuccessAltText : AppStrings.acquireSuccessText;
            break;
            
        case 1:
            text = (nfcDebugProject) ? AppStrings.licenseErrorText : AppStrings.acquireErrorText;
            break;
            
        case 2:
            text = (nfcDebugProject) ? AppStrings.licenseErrorText : AppStrings.invalidKeyText;
            break;
            
        case 3:
            text = AppStrings.validatingText;
            break;
            
        default:
            // For an unknown status the detail is replaced, so status 9 yields acquireErrorText
            // formatted with "Unsupported result 9".
            detail = "Unsupported result " + status;
            text = AppStrings.acquireErrorText;
        }
        
        // Each chosen text id is formatted with detail as its single argument.
        return getString(text, detail);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the button and status on return, so a system id set while paused shows up.
        updateState();
    }

    @Override
    public void onClick(View v) {
        if (v == this.activateButton) {
            String key = this.keyEditText.getText().toString();

            // An empty key does nothing here; updateState also keeps the button disabled in that
            // case.
            if (key.length() != 0) {
                
                // This key is never sent to validation; clearing the field afterwards disables the
                // button again through afterTextChanged.
                if (key.equals("#DEBUG#")) {
                    
                    // "#DEBUG#" changes the log level
                    log2.setLevel((short) 0);
                    Toast.makeText(this, "Log level changed", Toast.LENGTH_SHORT).show();
                    this.keyEditText.setText("");
                    
                } else {
                    // Otherwise check for already-set license-ID
                    TApplication app = (TApplication) getApplication();
                    String systemId = app.getLicenseKey();

                    // Validation starts only when a system id exists. Without one, the click only
                    // requests READ_PHONE_STATE and keeps the key in the field; nothing here
                    // retries validation afterwards.
                    if (!TextUtils.isEmpty(systemId)) {
                        startValidation(key);
                        
                    } else {
                        // make sure phone-state can be read
                        AskPermissionManager man = AskPermissionManager.getInstance(this, 0);
                        man.checkRequiredPermissions(EnumSet.of(PermissionType.READ_PHONE_STATE));
                    }
                }
            }
        }
    }

    public final void updateState() {

        // Enable or disable the activate button
        boolean activateEnabled = !TextUtils.isEmpty(this.keyEditText.getText());
        this.activateButton.setEnabled(activateEnabled);

        // Get the system id
        TApplication app = (TApplication) getApplication();
        String systemId = app.getLicenseKey();

        // Update the status text
        String value = TextUtils.isEmpty(systemId) ? getString(AppStrings.notSetText) : systemId;
        // The status line shows either the system id or the not-set text.
        this.statusText.setText(getString(AppStrings.statusFormat, value));
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing to do
    }
}
