/*
 * Lists the registered permission entries with a checkbox per row and lets the user request the
 * ones that may still be asked, reporting outcomes to AskPermissionManager. onCreate first
 * refreshes each answered entry's show-again flag from its current grant. It then either closes at
 * once, when started outside preferences with nothing missing, or builds the list and buttons. Row
 * clicks and the continue button both request with code 999900. onRequestPermissionsResult updates
 * the shared registry entries and the stored answered state, then refreshes the list, and onResume
 * recomputes whether continue is enabled.
 */
package com.milerio.android.permission;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.permission.AskPermissionManager;
import app.permission.PermissionEntry;
import app.permission.PermissionRegistry;

import app.settings.AppSettings;

import app.compat.FileUtils;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseValidator;

import java.util.ArrayList;
import java.util.List;

import res.AppStrings;
import res.IdRes;
import res.LayoutIds;

/** Activity listing the app's permissions and letting the user grant them. */
public class AskPermissionsActivity extends ListActivity {

    /** Adapter to display Permission list entries. */
    public class PermissionAdapter extends ArrayAdapter<PermissionEntry> {

        /** Callback codes sent to {@link AskPermissionManager}. */
        static final int UNCHECKED_FORBIDDEN_CLICKED = 1002;
        /**
         * Sent by AskPermissionsDialog's OK button; the forbidden code above is sent by granted
         * rows, rows that may not be asked again, and this activity's OK button.
         */
        static final int UNCHECKED_NOT_FORBIDDEN_CLICKED = 1001;

        /** Id of the custom list item view to display. */
        public final int layoutResource;
        /**
         * Must match the literal 999900 used in requestDeniedPermissions and checked in
         * onRequestPermissionsResult, or answers to row requests would not be processed.
         */
        private final int REQUEST_GRANT = 999900;

        /** Pointer to data set being managed. */
        public final List<PermissionEntry> items;
        public final LayoutInflater inflater;
        /**
         * Indexed by list position and padded with nulls, so it grows to the highest position
         * rendered so far.
         */
        public ArrayList<View> cachedViews;

        public PermissionAdapter(Context context, int layoutResourceId, List<PermissionEntry> values) {
            super(context, layoutResourceId, values);
            this.layoutResource = layoutResourceId;
            this.items = values;

            /* Instantiate array for caching the rendered views */
            cachedViews = new ArrayList<>();

            /* Obtain the layout inflater service */
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressWarnings("unused")
        public static void onSkipClicked(View view) {
            // Granted rows send the same code as rows that may not be asked again.
            AskPermissionManager.sendCallback(UNCHECKED_FORBIDDEN_CLICKED);
        }

        @SuppressWarnings("unused")
        public static void onDismissClicked(View view) {
            AskPermissionManager.sendCallback(UNCHECKED_FORBIDDEN_CLICKED);
        }

        /** Display the proper dialog for requesting a permission. */
        private void requestPermission(int position, View view) {

            // Requests only this row's permission; the answer arrives in
            // onRequestPermissionsResult.
            String[] permissions = {items.get(position).getPermission().getPermissionName()};
            ActivityCompat.requestPermissions(AskPermissionsActivity.this, permissions, REQUEST_GRANT);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(layoutResource, null);
            }

            /* Store or replace the view in the cache */
            cachedViews.ensureCapacity(position + 1);
            // Pads up to the position before set(), which throws for an index past the end; for
            // position 3 on an empty cache, four nulls are added and then index 3 is replaced.
            while (cachedViews.size() < position + 1) {
                cachedViews.add(null);
            }
            cachedViews.set(position, view);

            /* Show the details of the current Permission Check item */
            TextView itemName = view.findViewById(IdRes.permission_item_name);
            itemName.setText(items.get(position).getPermission().getTitleResId());

            TextView reason = view.findViewById(IdRes.permission_item_reason);
            reason.setText(items.get(position).getPermission().getDescriptionResId());

            CheckBox checkBox = view.findViewById(IdRes.permission_item_checkbox);
            // A recycled view still carries the listener of the row it showed before; each branch
            // below attaches one for this row.
            checkBox.setOnClickListener(null);

            // Granted rows are checked, rows with show-again cleared stay unchecked and only send
            // a callback, and the rest request their permission when clicked.
            if (items.get(position).getGrantResult() == PackageManager.PERMISSION_GRANTED) {
                checkBox.setChecked(true);
                checkBox.setOnClickListener(AskPermissionsActivity.PermissionAdapter::onSkipClicked);
            } else if (!items.get(position).isShowAgain()) {
                checkBox.setChecked(false);
                checkBox.setOnClickListener(AskPermissionsActivity.PermissionAdapter::onDismissClicked);
            } else {
                checkBox.setChecked(false);
                checkBox.setOnClickListener(param -> requestPermission(position, param));
            }

            itemName.requestLayout();
            reason.requestLayout();

            return view;
        }
    }

    public Context appContext;

    /**
     * Read when the activity object is built, so AskPermissionConfiguration.create must have run
     * earlier or construction fails with NullPointerException.
     */
    public final AskPermissionConfiguration configuration = AskPermissionConfiguration.getInstance();

    /** Indicates if activity has been started from Settings/Preferences. */
    public boolean fromPreferences;

    /** Button to request the denied permissions again. */
    public Button continueButton;

    /** Item list adapter for Permission entries to render & manage rows (incl. custom checkboxes). */
    public ArrayAdapter<PermissionEntry> permissionAdapter;

    public AskPermissionManager resultSender;

    public final void closeActivity() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final AppSettings settings = AppSettings.getInstance();
        
        setTitle(getResources().getString(AppStrings.ask_permissions_title, settings.getName()));
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        resultSender = AskPermissionManager.getInstance(appContext, 0);
        // True when the intent carries START_PREFERENCES; the activity then never closes in
        // onCreate, and cancel sends no finished callback.
        fromPreferences = getIntent().getBooleanExtra("START_PREFERENCES", false);

        final List<PermissionEntry> permissionEntries = PermissionRegistry.getEntries();
        PermissionEntry.sortByLabel(this, permissionEntries);

        for (PermissionEntry entry : permissionEntries) {
            final PermissionType permission = entry.getPermission();
            // Only permissions answered at least once get show-again set from their current grant;
            // unanswered ones keep the flag the registry gave them.
            if (configuration.getState(permission) == AskPermissionConfiguration.PermissionStatus.SET) {
                entry.setShowAgain(ContextCompat.checkSelfPermission(this, permission.getPermissionName()) == PackageManager.PERMISSION_GRANTED);
            }
        }
        // Outside preferences with nothing missing, the finished callback goes out and the
        // activity closes before any layout is set.
        if ((!fromPreferences) && PermissionRegistry.findMissingPermissions(appContext).isEmpty()) {
            AskPermissionManager.sendFinishedCallback(resultSender.getActivityClass());
            closeActivity();
        } else {
            setContentView(LayoutIds.activity_ask_permissions);

            /* Create the Rendering Adapter for the list (wrapping the current data set) */
            permissionAdapter = new PermissionAdapter(this, LayoutIds.ask_permissions_item, PermissionRegistry.getEntries());
            final Button cancelButton = findViewById(IdRes.ask_permissions_cancel);
            cancelButton.setOnClickListener(this::onCancelClicked);

            final Button okButton = findViewById(IdRes.ask_permissions_ok);
            // OK only sends the forbidden code and leaves the activity open.
            okButton.setOnClickListener(AskPermissionsActivity::onDismissClicked);

            final Button continueButton = findViewById(IdRes.ask_permissions_continue);
            continueButton.setOnClickListener(this::requestDeniedPermissions);

            this.continueButton = continueButton;
            setListAdapter(permissionAdapter);
        }
    }

    /**
     * Cancel sends the finished callback only when the activity was not opened from preferences,
     * then closes in both cases.
     */
    private void onCancelClicked(View view) {
        if (!fromPreferences) {
            final Class<? extends Activity> resultActivityClass = resultSender.getActivityClass();
            AskPermissionManager.sendFinishedCallback(resultActivityClass);
        }
        closeActivity();
    }

    public static void onDismissClicked(View view) {
        AskPermissionManager.sendCallback(PermissionAdapter.UNCHECKED_FORBIDDEN_CLICKED);
    }

    private void requestDeniedPermissions(View param) {
        final List<PermissionEntry> entries = PermissionRegistry.getEntries();

        ArrayList<String> permissionList = new ArrayList<>();

        String permissionName;
        for (PermissionEntry entry : entries) {
            // Only denied entries that may still be asked are collected; with CAMERA denied and
            // show-again set, and SEND_SMS denied and show-again cleared, only CAMERA is
            // requested.
            if (entry.getGrantResult() == PackageManager.PERMISSION_DENIED && entry.isShowAgain()) {
                permissionName = entry.getPermission().getPermissionName();
                permissionList.add(permissionName);
                PermissionRegistry.log.debug("-- android.content.pm.PackageManager.PERMISSION_DENIED && item.getShowAgain(): " + entry.getPermission());
            }
        }
        // With nothing collected, no system dialog is shown.
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), 999900);
        }
    }

    @Override
    public void onResume() {
        ((TApplication) getApplication()).createLicenseChecker().getLicenseState();

        PermissionRegistry.findMissingPermissions(appContext);
        boolean nothingToRequest = true;
        for (final PermissionEntry entry : PermissionRegistry.getEntries()) {
            // An entry counts as requestable when it is not granted and is either not denied or
            // denied with show-again set; entries that are GRANTED, or DENIED with show-again
            // cleared, leave nothingToRequest true.
            if ((entry.getGrantResult() != PackageManager.PERMISSION_DENIED || entry.isShowAgain()) && entry.getGrantResult() != PackageManager.PERMISSION_GRANTED) {
                /* An entry can still be requested -> continue button enabled */
                nothingToRequest = false;
                break;
            }
        }
        // Both fields are assigned only in the list branch of onCreate.
        continueButton.setEnabled(!nothingToRequest);
        permissionAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is interrupted, leaves every entry untouched.
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }

        final int requestGrant = 999900;
        if (requestCode == requestGrant) {

            // permissions and grantResults are read in parallel by index; names with no registry
            // entry are skipped.
            for (int i = 0; i < permissions.length; i++) {
                final PermissionType permission = PermissionType.fromPermissionName(permissions[i]);
                final PermissionEntry entry = PermissionRegistry.getEntry(permission);
                if (entry == null) {
                    continue;
                }

                boolean isGranted;
                // On the first answer the permission is stored as SET and show-again stays true
                // whatever the grant. On later answers show-again follows the current grant, so a
                // denial after the first answer turns the row into a dismiss-only row.
                if (configuration.getState(permission) != AskPermissionConfiguration.PermissionStatus.SET) {
                    /* First answer for this permission -> store state */
                    configuration.setState(permission, AskPermissionConfiguration.PermissionStatus.SET);
                    isGranted = true;
                } else {
                    isGranted = ContextCompat.checkSelfPermission(this, entry.getPermission().getPermissionName()) == PackageManager.PERMISSION_GRANTED;
                }

                entry.setShowAgain(isGranted);
                // The system's grant result replaces the entry's stored one, which getView and
                // onResume read.
                entry.setGrantResult(grantResults[i]);

                // For a qualifying storage permission, license validation is started again through
                // the application's license manager.
                if (isRequestable(entry.getPermission())) {
                    PermissionRegistry.log.trace("-- Validation started due to a Storage Permission granted event (MOAS license file check!)");
                    ((TApplication) getApplication()).getLicenseManager().validateLicense();
                }
            }
            // Redraws the rows so checkboxes and listeners reflect the new grant and show-again
            // values.
            permissionAdapter.notifyDataSetChanged();
        }
    }

    public final boolean isRequestable(PermissionType permission) {
        TApplication application = (TApplication) getApplication();
        // True only for a storage permission on a device with legacy external storage and a
        // license state other than VALID, and only when the app has no billing support, is the
        // full version or uses the tablet layout.
        return PermissionRegistry.isStoragePermission(permission)
            && FileUtils.hasLegacyExternalStorage()
            && application.createLicenseChecker().getLicenseState() != LicenseValidator.ValidationState.VALID
            && (!application.hasBillingSupport() || application.isFullVersion() || application.isTabletLayout());
    }
}
