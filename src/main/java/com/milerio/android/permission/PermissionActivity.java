package com.milerio.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.DeviceSettings;
import app.compat.IntentUtils;

import app.permission.PermissionCompat;
import app.permission.PermissionRequest;

import java.util.List;

import res.AppStrings;
import res.IdRes;
import res.LayoutIds;

/**
 * Activity prompting the user to enable Bluetooth, to grant missing permissions and to enable GPS,
 * as requested by its intent or saved state.
 */
public class PermissionActivity extends Activity {

    /** Request code for onActivityResult() when waiting for bluetooth to be enabled. */
    private static final int      REQUEST_BLUETOOTH              = 1;

    /** Request code for onRequestPermissionsResult(). */
    private static final int      REQUEST_PERMISSION             = 2;

    public static final String EXTRA_PERMISSIONS                 = IntentUtils.formatEnumName(PermissionActivity.class, "PERMISSIONS");
    public static final String EXTRA_BLUETOOTH                   = IntentUtils.formatEnumName(PermissionActivity.class, "BLUETOOTH");
    public static final String EXTRA_GPS                         = IntentUtils.formatEnumName(PermissionActivity.class, "GPS");

    /** An AlertDialog for showing the GPS state. */
    public AlertDialog           dialog;

    /** TextView of the layout, used to post UI work. */
    public TextView messageView;

    /** Requested permissions and features. */
    public final PermissionRequest permissionState;

    /**
     * While true, onResume() does not start another round. This keeps the Bluetooth or permission
     * prompt from being requested again when the activity resumes behind it.
     */
    public boolean waitingForResult;

    public PermissionActivity() {
        this.permissionState = new PermissionRequest();
        this.waitingForResult = false;
        this.dialog = null;
    }


    public final void bindMessageView(Activity activity) {
        final int messageViewId = IdRes.permission_message;
        messageView = activity.findViewById(messageViewId);
    }

    private void closeDialog() {
        dialog.dismiss();
        dialog = null;
    }

    /** Close dialog if GPS is now enabled. */
    public final void closeDialogIfGps() {
        if (null != dialog && PermissionCompat.isGpsEnabled(this)) {
            messageView.post(this::closeDialog);
        }
    }

    /**
     * Finishes, then opens the home screen, leaving the app in the background.
     */
    public final void goToHome() {
        finish();

        final Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
    }

    /**
     * Saved state takes precedence over the intent, so a recreated activity continues with the
     * stored request.
     */
    public final void restoreState(Bundle savedInstanceState) {
        if (null != savedInstanceState)
            permissionState.readFromBundle(savedInstanceState);
        else
            permissionState.readFromIntent(getIntent());
    }

    /** Handles the result of the Bluetooth activation request. */
    public final void handleActivityResult(int resultCode, Intent data) {
        waitingForResult = false;
        if (resultCode == Activity.RESULT_OK) { 
            /* Bluetooth was enabled! */
            requestMissingPermissions();
        } else {
            /* User did not enable Bluetooth, so go to background now */
            Toast.makeText(this, getString(AppStrings.bluetooth_not_enabled), Toast.LENGTH_LONG).show();
            goToHome();
        }

    }

    /** Ask user to grant missing permissions */
    public final void requestMissingPermissions() {
        /* Check Bluetooth */
        boolean bluetoothComplete = true;
        boolean permissionsComplete = true;
        if (PermissionCompat.needsBluetooth(permissionState.isBluetooth())) {

            /* Request activation of bluetooth ... */
            bluetoothComplete = false;
            waitingForResult = true;
            // If the enable prompt cannot be started, this is handled like a refusal.
            if (!DeviceSettings.enableBluetooth(this, REQUEST_BLUETOOTH)) {
                handleActivityResult(Activity.RESULT_CANCELED, null);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /* Check permission */
            final List<String> permissions = PermissionCompat.filterDenied(this,
                    permissionState.getPermissions());
            // Only the permissions still denied are requested. Finding none counts as complete.
            if (0 < permissions.size()) {
                waitingForResult = true;
                requestPermissions(permissions.toArray(new String[permissions.size()]),
                        REQUEST_PERMISSION);
                permissionsComplete = false;
            }
        }

        /* Check GPS -- ask user to enable GPS settings unless permissions are being requested */
        boolean gpsComplete = true;
        if (permissionsComplete && PermissionCompat.needsGps(this, permissionState.isGps())) {
            gpsComplete = false;
            if (null == dialog || !dialog.isShowing()) {
                dialog = DeviceSettings.showGpsDialog(this,
                        true,
                        getString(AppStrings.gps_dialog_title),
                        true,
                        getString(AppStrings.gps_dialog_message));
            }
        }

        /* Close activity if everything is complete. */
        if (bluetoothComplete && permissionsComplete && gpsComplete) {
            finish();
        }
    }

    public final void saveState(Bundle outState) {
        permissionState.writeToBundle(outState);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BLUETOOTH) {
            handleActivityResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Setup UI */
        setContentView(LayoutIds.activity_permission);

        /* Restore state */
        restoreState(savedInstanceState);
        bindMessageView(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /* Resume requesting of missing permissions */
        boolean isGranted = (permissions.length > 0) && (grantResults.length > 0);
        // Empty result arrays count as a refusal. For REQUEST_PERMISSION, every entry must be
        // granted.
        if (isGranted && requestCode == REQUEST_PERMISSION)
            isGranted = PermissionCompat.allGranted(grantResults);

        waitingForResult = false;
        if (isGranted) {
            requestMissingPermissions();
        } else {
            /* User did not grant the permissions, so go to background now */
            Toast.makeText(this, getString(AppStrings.permissions_not_granted), Toast.LENGTH_LONG).show();
            goToHome();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Closes a GPS dialog from an earlier round once GPS has been turned on. A new round may
        // open another one if GPS is still needed.
        closeDialogIfGps();

        if (!waitingForResult) {
            requestMissingPermissions();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /* Save state */
        saveState(outState);
    }
}
