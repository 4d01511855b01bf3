package com.milerio.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.FileCreateHelper;
import app.compat.FileUtils;
import app.compat.IntentUtils;
import app.compat.NetworkUtil;
import app.compat.UriUtil;
import app.license.LicenseValidationHandler;
import app.log.Logger2;
import app.permission.AskPermissionManager;
import app.prefs.InvalidValueException;
import app.settings.AppSettings;
import app.settings.ResourceFlags;
import app.ui.UpgradeClickListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.milerio.android.PreferenceStore;
import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.license.LicenseInfo.LicenseStatus;
import com.milerio.android.preference.CommonKeys;
import com.milerio.android.preference.PreferenceManager2;
import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.commons.logger.LoggerFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import res.AppStrings;
import res.LayoutIds;
import res.SettingsBase;
import res.ViewIds;

import ui.PrefixedWebView;

/**
 * Common superclass for the preference screens.
 */
@SuppressWarnings("deprecation")
public class CommonPreferences extends PreferenceActivity implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, LicenseValidationHandler.ValidationListener {

    /**
     * Shared by all instances of this class and its subclasses.
     */
    public static Logger2 log = LoggerFactory.getLogger("ACME CommonsPreferences");

    /**
     * Helper class for handling activity's lifecycle.
     */
    public final static LicenseValidationHandler lifecycleHelper = new LicenseValidationHandler(false);

    /**
     * Flag to track whether manual-license is available.
     */
    public static Boolean manualLicenseAllowed;

    /**
     * Progress dialog for showing that a verification is in progress.
     */
    public ProgressDialog progressDialog;

    /**
     * Resource id of current preferences.
     */
    public int preferencesResId;

    /**
     * Default constructor, resource id defaults to {@link SettingsBase#PREFERENCES_MAIN}.
     */
    public CommonPreferences() {
        this.preferencesResId = SettingsBase.PREFERENCES_MAIN;
    }

    /**
     * Construct with given resource id.
     * <p>
     * For preference specializations that define their own resource ids.
     * 
     * @param resource
     *            the resource id.
     */
    public CommonPreferences(int resource) {
        this.preferencesResId = resource;
    }

    /**
     * This one is called by the license info dialog if the credits button is pushed.
     */
    private void showCreditsDialog(DialogInterface dialog, int id) {
        // Id 2 is mapped to the credits dialog in onCreateDialog.
        showDialog(2);
    }

    /**
     * This one is registered on progress dialog to clear reference to the dialog once dismissed.
     */
    private void clearProgressDialog(DialogInterface dialog) {
        // Runs whenever the progress dialog is dismissed, including a user cancel. After that
        // onResult ignores the validation result.
        this.progressDialog = null;
    }

    /**
     * Called when the license validation has finished.
     */
    @Override
    public void onResult(int reqType, int status, String detail, Throwable exception) {
        // A result is handled only while this instance's progress dialog is still open. A
        // cancelled validation therefore shows nothing when it completes.
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
                // The reference is cleared before validateLicense runs, because validateLicense
                // may create a new progress dialog.
                this.progressDialog = null;

                // Status 0 starts the checks again with showExpired false. The new state then
                // decides whether dialog 5 or 3 opens, or whether validation restarts. Any other
                // status opens dialog 8 with the license manager's message.
                if (status == 0) {
                    // Activation complete -> validate license
                    validateLicense(false);
                } else {
                    super.showDialog(8);
                }
            } catch (Throwable ignore) {
                // Activity might be dead now
                log.errorThrowable("Error while showing license validation result", ignore);
            }
        }
    }

    /**
     * Adds a buy button, is only used if billing support is available.
     * 
     * @param builder
     *            the builder to configure.
     * @param app
     *            the application context.
     * @return the builder.
     */
    public final AlertDialog.Builder addBuyButton(AlertDialog.Builder builder, TApplication app) {
        // Uses the neutral slot, the same slot as addManualLicenseButton. If both are added, the
        // later call replaces the earlier one.
        if (app.hasBillingSupport()) {
            builder.setNeutralButton(AppStrings.buyButtonText, new UpgradeClickListener(this));
        }
        return builder;
    }

    /**
     * Adds an activation button, is only used if manual license is allowed.
     * 
     * @param builder
     *            the builder to configure.
     * @return the builder.
     */
    public final AlertDialog.Builder addManualLicenseButton(AlertDialog.Builder builder) {
        if (isManualLicenseAllowed()) {
            // Passes true, which startManualLicense negates. ManualLicense therefore receives
            // progressStarted false.
            builder.setNeutralButton(AppStrings.manualLicenseButtonText, new ManualLicenseClickListener(true));
        }
        return builder;
    }

    /**
     * Start activity for change password.
     */
    public final void startChangePassword() {
        Intent intent = new Intent(this, SettingsPasswordActivity.class);
        // The new-task flag is set even though this is started from an activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SettingsPasswordActivity.modeExtra, SettingsPasswordActivity.PasswordMode.CHANGE_PASSWORD);
        startActivity(intent);
    }

    public Dialog createLicenseInfoDialog() {
        final TApplication app = (TApplication) getApplication();
        final LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent, because the dialog supplies the container through setView.
        final View layout = inflater.inflate(LayoutIds.licenseInfoLayout, null);

        // Create an AlertDialog builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)

        .setTitle(AppSettings.getInstance().getName())

        .setIcon(android.R.drawable.ic_dialog_info)

        .setCancelable(true)

        .setView(layout)

        .setCancelable(true)

        .setNeutralButton(AppStrings.creditsButtonText, (dialog, whichButton) -> { // lambda -> onClick()
            showCreditsDialog(dialog, whichButton);
        })

        .setPositiveButton(AppStrings.okButtonText, null);

        // Put version and legal information
        final String version = getString(AppStrings.versionFormat, app.getFullVersion());
        ((TextView) layout.findViewById(ViewIds.versionTextId)).setText(version);
        // The legal text takes the link text as its format argument. The links view below gets
        // link movement so that its links can be tapped.
        final String legal = getString(AppStrings.legalFormat, getString(AppStrings.linkText));
        ((TextView) layout.findViewById(ViewIds.legalTextId)).setText(legal);

        // Activate links in legal notice
        ((TextView) layout.findViewById(ViewIds.linksTextId)).setMovementMethod(LinkMovementMethod.getInstance());

        return builder.create();
    }

    public Dialog createCreditsDialog() {
        final TApplication app = (TApplication) getApplication();

        final PrefixedWebView layout = new PrefixedWebView(this);
        // Which prefixed credits.html is loaded depends on the application's allowed locales.
        layout.loadPrefixed("credits.html", app.getAllowedLocales());

        // Create an AlertDialog builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)

        .setTitle(getString(AppStrings.creditsTitle))

        .setIcon(android.R.drawable.ic_dialog_info)

        .setCancelable(true)

        .setView(layout)

        .setCancelable(true)

        .setPositiveButton(AppStrings.okButtonText, null);

        return builder.create();
    }

    public final Dialog createInfoDialog(int id) {
        final TApplication app = (TApplication) getApplication();

        // OK starts the upgrade flow. Cancel only closes the dialog.
        return new AlertDialog.Builder(this)

        .setTitle(AppSettings.getInstance().getName())

        .setIcon(android.R.drawable.ic_dialog_info)

        .setCancelable(true)

        .setMessage(buildLicenseMessage(id, app))

        .setPositiveButton(android.R.string.ok, new UpgradeClickListener(this))

        .setNegativeButton(android.R.string.cancel, null)

        .create();
    }

    public final Dialog createAlertDialog(int id) {
        final TApplication app = (TApplication) getApplication();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this)

        .setTitle(AppSettings.getInstance().getName())

        .setIcon(android.R.drawable.ic_dialog_alert)

        .setMessage(buildLicenseMessage(id, app))

        .setCancelable(true);

        // With billing support, OK leads to the upgrade and cancel sits in the neutral slot.
        // Without it, OK only closes, and the neutral slot may hold the manual license button.
        if (app.hasBillingSupport()) {
            builder.setPositiveButton(android.R.string.ok, new UpgradeClickListener(this))

            .setNeutralButton(android.R.string.cancel, null);

        } else {
            builder.setPositiveButton(android.R.string.ok, null);
            addManualLicenseButton(builder);
        }

        return builder.create();
    }

    public final Dialog createLicenseStatusDialog(int id) {
        final TApplication app = (TApplication) getApplication();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this)

        .setTitle(AppSettings.getInstance().getName())

        .setIcon(android.R.drawable.ic_dialog_info)

        .setCancelable(true)

        .setMessage(buildLicenseMessage(id, app))

        .setPositiveButton(android.R.string.ok, null);

        // The order matters: when billing is supported and manual license is allowed, the manual
        // license button replaces the buy button in the neutral slot.
        addBuyButton(builder, app);

        return addManualLicenseButton(builder).create();
    }

    /**
     * Export the preference.
     * <p>
     * Validates the preferences then creates a file with the saver activity.
     */
    public final void exportPreferences() {
        // The file name is read first so that the error toast can name it.
        final PreferenceManager2 man = PreferenceManager2.getInstance();
        final String fileName = man.getFileName();

        try {
            man.validateExport();
            // This runs only after validateExport succeeds. The file itself is written in
            // onActivityResult, request code 112.
            FileCreateHelper.startCreateDocument(this, 112, "application/xml", fileName);
        } catch (InvalidValueException e) {
            Toast.makeText(this, getString(AppStrings.exportErrorFormat, fileName, e.getLocalizedMessage()),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the license message.
     * 
     * @param id
     * @param app
     * @return the message
     */
    public String buildLicenseMessage(int id, TApplication app) {
        // Id 3 gives the unavailable text and id 8 the license manager's message. Every other id,
        // such as 5 and 6, gives the full status text.
        switch (id) {
        case 3:
            return getString(AppStrings.licenseUnavailableText);
        case 8:
            String message = app.getLicenseManager().getMessage();
            return getString(AppStrings.licenseStatusFormat, message);
        default:
            final LicenseInfo info = app.getLicenseManager();
            final int type = info.getLicenseType();
            // The same expiry value determines the status and is also printed as a date.
            final long expiry = info.checkExpiration();
            final LicenseStatus status = LicenseInfo.statusOf(expiry);
            int text;

            // A missing license with billing support gets the billing text whatever the license
            // type.
            if (status == LicenseStatus.MISSING && app.hasBillingSupport()) {
                text = AppStrings.missingBillingLicenseText;
            } else {
                // Types 79, 67, 70 and 77 have separate texts for expired and not expired. Type 66
                // has one text. Any other type gets the unknown text.
                switch (type) {
                case 66:
                    text = AppStrings.licenseTextOnCode66;
                    break;
                case 79:
                    if (status == LicenseStatus.EXPIRED) {
                        text = AppStrings.expiredLicenseTextOnCode79;
                    } else {
                        text = AppStrings.validLicenseTextOnCode79;
                    }
                    break;
                case 67:
                    if (status == LicenseStatus.EXPIRED) {
                        text = AppStrings.expiredTextOnCode67;
                    } else {
                        text = AppStrings.validTextOnCode67;
                    }
                    break;
                case 70:
                    if (status == LicenseStatus.EXPIRED) {
                        text = AppStrings.expiredTextOnCode70;
                    } else {
                        text = AppStrings.validTextOnCode70;
                    }
                    break;
                case 77:
                    if (status == LicenseStatus.EXPIRED) {
                        text = AppStrings.expiredTextOnCode77;
                    } else {
                        text = AppStrings.validTextOnCode77;
                    }
                    break;
                default:
                    text = AppStrings.unknownLicenseText;
                }
            }

            // The fixed pattern and Locale.US keep the date format independent of the device
            // language. The device's default time zone still applies. For example, expiry 86400000
            // in UTC prints as 1970-01-02 00:00:00.
            final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            final StringBuilder sb = new StringBuilder();

            // Show version
            sb.append(getString(AppStrings.versionFormat, app.getFullVersion())).append('\n');

            // Shown on its own line only when a custom settings URL exists.
            String customSettingsUrl = app.getCustomSettingsUrl();
            if (customSettingsUrl != null) {
                sb.append(customSettingsUrl).append('\n');
            }

            // Build the license info
            sb.append('\n').append(getString(text, fmt.format(new Date(expiry))));

            return sb.toString();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request codes are: 111 for the import file picker, 112 for the export document
        // creator, 113 for the settings password and 1 for ManualLicense.
        switch (requestCode) {
        case 113:
            if (stopWaitingForPassword()) {
                finish();
            }
            break;
        case 111:
            if (resultCode == RESULT_OK) {
                // A successful pick that returns no URI gets a toast instead of an import.
                Uri importUri = data.getData();
                if (importUri == null) {
                    Toast.makeText(this, getString(AppStrings.noFileText), Toast.LENGTH_LONG).show();
                } else {
                    importPreferences(importUri);
                }
            }
            break;
        case 112:
            PreferenceManager2 man = PreferenceManager2.getInstance();
            if (resultCode == RESULT_OK) {
                final String fileName = man.getFileName();
                try {
                    // The export is discarded and the screen restarted only when the helper
                    // returns true.
                    if (FileCreateHelper.onCreateDocumentResult(this, resultCode, data, man.getExportFile())) {
                        man.discardExport();

                        // The intent is taken before finish() so that the restarted screen is the
                        // same one, now showing the current values.
                        Intent curIntent = getIntent();
                        // Restart the activity
                        finish();
                        startActivity(curIntent);
                    }
                } catch (IOException e) {
                    Toast.makeText(this, getString(AppStrings.exportErrorFormat, fileName, e.getLocalizedMessage()),
                        Toast.LENGTH_LONG).show();
                }
            } else {
                // A cancelled export still discards the prepared export.
                man.discardExport();
            }
            break;
        case 1:
            if (resultCode == RESULT_OK) {
                // The "licenseDetail" extra comes back from ManualLicense. What happens to it
                // depends on the handleLicenseDetail override.
                handleLicenseDetail(data.getStringExtra("licenseDetail"));
            }
            break;
        default:
            break;
        }
        // Called for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The resource must be added before binding, because findPreference searches only the
        // inflated screen.
        addPreferencesFromResource(preferencesResId);
        final PreferenceScreen screen = super.getPreferenceScreen();

        // Every binding is optional, so a resource may leave out any of these keys. Only click
        // listeners are registered here; change listeners never are.
        bindPreference(screen, CommonKeys.aboutKey, true, this, false, this, false);
        bindPreference(screen, CommonKeys.manualKey, true, this, false, this, false);
        bindPreference(screen, CommonKeys.newsKey, true, this, false, this, false);
        bindPreference(screen, CommonKeys.videosKey, true, this, false, this, false);
        bindPreference(screen, CommonKeys.licenseKey, true, this, false, this, false);
        bindPreference(screen, CommonKeys.versionKey, true, this, false, this, false);
        bindPreference(screen, CommonKeys.welcomeKey, true, this, false, this, false);
        bindPreference(screen, CommonKeys.termsKey, true, this, false, this, false);
        bindPreference(screen, CommonKeys.privacyPolicyKey, true, this, false, this, false);
        bindPreference(screen, CommonKeys.permissionsKey, true, this, false, this, false);
        // The change handler is called directly with a null value just to fill in the system id
        // summary.
        final Preference pref = bindPreference(screen, CommonKeys.systemIdKey, true, this, false, this, false);
        if (pref != null) {
            onPreferenceChange(pref, null);
        }
        bindPreference(screen, CommonKeys.preferencesImportKey, true, this, false, this, false);
        bindPreference(screen, CommonKeys.preferencesExportKey, true, this, false, this, false);
        bindPreference(screen, CommonKeys.passwordKey, true, this, false, this, false);

        // Subclasses run their hook after all common bindings are in place.
        onPreferencesCreated(savedInstanceState, screen);

        // With a stored password the settings (not their about page) stay hidden until it is
        // entered. Recreated while the dialog is open, they wait for its answer without a second
        // dialog.
        if (preferencesResId != SettingsBase.PREFERENCES_ABOUT && (savedInstanceState == null
                ? !PreferenceStore.getInstance(this, SettingsPasswordActivity.encoding).matches("")
                : savedInstanceState.getBoolean(passwordPendingKey))) {
            askPassword(savedInstanceState == null);
        }
    }

    /** Saved as true while the password dialog has not yet answered. */
    public static final String passwordPendingKey = "passwordPending";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(passwordPendingKey, passwordReceiver != null);
    }

    @Override
    public void onDestroy() {
        stopWaitingForPassword();
        super.onDestroy();
    }

    /**
     * Registered while the password dialog is open; null once the right password was entered.
     */
    public BroadcastReceiver passwordReceiver;

    /**
     * Hides the settings and, if asked, starts the password dialog; its result either shows them
     * or, on cancel, closes this screen.
     */
    public final void askPassword(boolean startDialog) {
        getListView().setVisibility(View.INVISIBLE);
        passwordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopWaitingForPassword();
                getListView().setVisibility(View.VISIBLE);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(passwordReceiver,
            new IntentFilter(IntentUtils.enumKey(SettingsPasswordActivity.PasswordResult.PASSWORD_CORRECT)));
        if (startDialog) {
            Intent intent = new Intent(this, SettingsPasswordActivity.class);
            intent.putExtra(SettingsPasswordActivity.modeExtra, SettingsPasswordActivity.PasswordMode.ENTER_PASSWORD);
            startActivityForResult(intent, 113);
        }
    }

    /**
     * Unregisters the password receiver.
     *
     * @return whether the password dialog had not yet answered
     */
    public final boolean stopWaitingForPassword() {
        if (passwordReceiver == null) {
            return false;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordReceiver);
        passwordReceiver = null;
        return true;
    }

    /**
     * Hook method that is called after creation of the preferences screen.
     * 
     * @param screen
     *            the screen which is also returned by {@link #getPreferenceScreen()}.
     */
    public void onPreferencesCreated(Bundle savedInstanceState, PreferenceScreen screen) {
        // nothing to do
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Unknown ids return null, so no dialog is created for them.
        switch (id) {
        case 5:
        case 6:
            return createLicenseStatusDialog(id);

        case 1:
            return createLicenseInfoDialog();

        case 2:
            return createCreditsDialog();

        case 8:
            return createAlertDialog(id);

        case 3:
            return createInfoDialog(id);
        }

        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause so that validation results reach only the resumed instance. It is set
        // again in onResume.
        CommonPreferences.lifecycleHelper.setListener(null);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object val) {
        Objects.requireNonNull(preference, "Internal Error: preference must not be null");

        // The value passed in is ignored. The summary always comes from the application's license
        // key, and an empty key shows the not-set text.
        if (preference.getKey().equals(CommonKeys.systemIdKey)) {
            final String systemId = ((TApplication) getApplication()).getLicenseKey();
            preference.setSummary(TextUtils.isEmpty(systemId) ? getString(AppStrings.notSetText) : systemId);
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();

        // License
        if (key.equals(CommonKeys.licenseKey)) {
            // With billing support, the purchase list opens only while online. Without it,
            // validation runs with showExpired true, so an expired license is validated again.
            if (((TApplication) getApplication()).hasBillingSupport()) {
                if (NetworkUtil.isOnline(getApplicationContext())) {
                    this.startActivity(new Intent(this, IabListActivity.class));
                } else {
                    Toast.makeText(getApplicationContext(), AppStrings.license_offline, Toast.LENGTH_SHORT).show();
                }
            } else {
                validateLicense(true);
            }
            return true;

        } else if (key.equals(CommonKeys.aboutKey)) {
            final Intent intent = new Intent(this, CommonPreferences_About.class);
            startActivity(intent);
            return true;

        } else if (key.equals(CommonKeys.manualKey)) {
            IntentUtils.openUrlString(this, getString(AppStrings.manualUrl));
            return true;

        } else if (key.equals(CommonKeys.newsKey)) {
            IntentUtils.openUrlString(this, getString(AppStrings.newsUrl));
            return true;

        } else if (key.equals(CommonKeys.termsKey)) {
            IntentUtils.openUrlString(this, getString(AppStrings.termsUrl));
            return true;

        } else if (key.equals(CommonKeys.privacyPolicyKey)) {
            IntentUtils.openUrlString(this, getString(AppStrings.privacyPolicyUrl));
            return true;

        } else if (key.equals(CommonKeys.permissionsKey)) {
            AskPermissionManager.getInstance(this, 0).openPreferences();
            return true;

        } else if (key.equals(CommonKeys.versionKey)) {
            // The resource flag decides between AboutActivity and the older license info dialog,
            // id 1.
            if (ResourceFlags.isEnabled(this)) {
                startActivity(new Intent(this, AboutActivity.class));
            } else {
                showDialog(1);
            }
            return true;

        } else if (key.equals(CommonKeys.videosKey)) {
            IntentUtils.openUrlString(this, getString(AppStrings.videosUrl));
            return true;

        } else if (key.equals(CommonKeys.welcomeKey)) {
            Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
            // WelcomeActivity is started with the extra "backup-finished" set to true.
            welcomeIntent.putExtra("backup-finished", true);
            startActivity(welcomeIntent);
            return true;

        } else if (key.equals(CommonKeys.preferencesImportKey)) {
            // Any MIME type can be picked. The result arrives with request code 111.
            FileUtils.pickFile(this, 111, "*/*");
            return true;

        } else if (key.equals(CommonKeys.preferencesExportKey)) {
            exportPreferences();
            return true;

        } else if (key.equals(CommonKeys.passwordKey)) {
            startChangePassword();
            return true;

        } else if (key.equals(CommonKeys.systemIdKey)) {
            ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The title becomes the clip label. The summary, either the system id or the not-set
            // text, becomes the copied text.
            ClipData clip = ClipData.newPlainText(preference.getTitle(), preference.getSummary());
            if (manager != null) {
                manager.setPrimaryClip(clip);
            }

            Toast.makeText(this, AppStrings.copiedToClipboardText, Toast.LENGTH_LONG).show();
            return true;
        }

        // Returning false leaves keys not handled here to the default click handling.
        return false;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // showDialog reuses created dialogs, so the messages for 5 and 8 are rebuilt each time to
        // show the current license state. Dialogs 3 and 6 keep their first message.
        switch (id) {
        case 5:
        case 8:
            final TApplication app = (TApplication) getApplication();
            ((AlertDialog) dialog).setMessage(buildLicenseMessage(id, app));
        }
    }

    /**
     * Hook for subclasses. The base implementation ignores the detail and returns false.
     */
    public boolean handleLicenseDetail(String licenseDetail) {
        // Stub: override method to handle the details
        return false;
    }

    /**
     * Hook called on every resume so subclasses can show the current license values.
     */
    public void onLicenseRefresh() {
        // Stub: override method to refresh the visible values
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPause. Only the visible instance receives validation results.
        CommonPreferences.lifecycleHelper.setListener(this);

        onLicenseRefresh();
    }

    /**
     * Is manual license acquisition allowed (internet access and {@link ManualLicense} activity
     * registered).
     * <p>
     * Note: This method is more expensive when called the first time.
     */
    public boolean isManualLicenseAllowed() {

        // Initialize the flag at first call
        if (CommonPreferences.manualLicenseAllowed == null) {

            // Computed once and kept in a static field for the whole process. All instances then
            // share the answer.
            TApplication app = (TApplication) super.getApplication();

            // Get internet permission status
            boolean manualAllowed = app.hasInternetPermission();

            // Check whether the manual license activity can be started
            manualAllowed = manualAllowed && app.isActivityRegistered(ManualLicense.class);

            CommonPreferences.manualLicenseAllowed = Boolean.valueOf(manualAllowed);
        }

        return CommonPreferences.manualLicenseAllowed.booleanValue();
    }

    /**
     * Bind preference used for showing a dialog.
     * <p>
     * There is no method referenced by the preference defined in xml files so every preference has to listen for it's
     * own click requests.
     * 
     * @param screen
     *            the preference screen to search.
     * @param key
     *            the key of the preference.
     * @param clickable
     *            whether the click listener is registered.
     * @param clickListener
     *            the click listener.
     * @param changeable
     *            whether the change listener is registered.
     * @param changeListener
     *            the change listener.
     * @param required
     *            whether a missing preference is an error.
     */
    public Preference bindPreference(PreferenceScreen screen, String key, boolean clickable,
            Preference.OnPreferenceClickListener clickListener, boolean changeable,
            Preference.OnPreferenceChangeListener changeListener, boolean required) {

        // A missing key returns null unless required is set; a required missing key throws with
        // the key in the message.
        Preference pref = screen.findPreference(key);
        if (pref == null) {
            // should only happen if something has been overlooked
            if (required) {
                String message = "Cannot find preference '" + key + "'.";
                log.verbose(message);
                throw new NullPointerException(message);
            }
        } else {
            if (clickable) {
                pref.setOnPreferenceClickListener(clickListener);
            }
            if (changeable) {
                pref.setOnPreferenceChangeListener(changeListener);
            }
        }

        return pref;
    }

    /**
     * Imports the preferences from the given uri.
     * <p>
     * Closes and restarts the activity afterwards.
     * 
     * @param uri
     *            the uri of the xml to import
     */
    public final void importPreferences(Uri uri) {
        // The display name is resolved first so that both toasts can name the file.
        String displayName = UriUtil.getDisplayName(this, uri);
        try {
            // import the file and notify
            PreferenceManager2 man = PreferenceManager2.getInstance();
            // The screen restarts only after a successful import. On InvalidValueException the
            // activity stays open.
            man.importFrom(uri);

            Intent curIntent = getIntent();
            // Restart the activity
            finish();
            startActivity(curIntent);

            Toast.makeText(this, getString(AppStrings.importSuccessFormat, displayName), Toast.LENGTH_LONG)
                .show();
        } catch (InvalidValueException e) {
            Toast.makeText(this, getString(AppStrings.importErrorFormat, displayName, e.getLocalizedMessage()),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ensures the license validation.
     * <p>
     * Displays the license info while licensed; otherwise it validates the license and switches between the states.
     * 
     * @param showExpired
     *            if true, an expired license is validated again instead of being shown.
     */
    public void validateLicense(boolean showExpired) {
        LicenseInfo info = ((TApplication) getApplication()).getLicenseManager();
        long val = info.checkExpiration();

        // With showExpired false, an expired license still opens status dialog 5. With showExpired
        // true, an expired license falls through and is checked again.
        if (LicenseInfo.isLicensed(val)
                && (!showExpired || LicenseInfo.statusOf(val) != LicenseStatus.EXPIRED)) {
            // Already having a license
            super.showDialog(5);
        } else {
            // When a store is available, no validation is run and the upgrade info dialog 3 opens
            // instead.
            if (info.isStoreAvailable()) {
                // no license but store available -> offer upgrade
                super.showDialog(3);
            } else {
                // otherwise -> validate the license
                info.setListener(lifecycleHelper);
                // The result reaches onResult of the resumed instance through lifecycleHelper.
                // onResult then dismisses this dialog.
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setMessage(getString(AppStrings.validatingLicenseText));
                // Cancelling dismisses the dialog and clears the reference, so a late result is
                // ignored.
                this.progressDialog.setCancelable(true);
                this.progressDialog.setOnDismissListener((DialogInterface dialog) -> { // lambda -> onDismiss
                    clearProgressDialog(dialog);
                });
                this.progressDialog.show();
                // A validation already in progress is not started again. The dialog simply waits
                // for that validation's result.
                if (LicenseInfo.statusOf(val) != LicenseStatus.VALIDATING) {
                    info.validateLicense();
                }
            }
        }
    }

    /**
     * Starts the manual license activity.
     * 
     * @param progressStarted
     *            flag negated and forwarded to the manual license activity.
     */
    public void startManualLicense(boolean progressStarted) {
        Intent licenseIntent = new Intent(this, ManualLicense.class);
        // The flag is negated before it is passed on. For example, true from the manual license
        // button arrives as false.
        licenseIntent.putExtra("progressStarted", !progressStarted);
        startActivityForResult(licenseIntent, 1);
    }

    /**
     * Listener for starting activation by means of the activation code (manual license).
     */
    public class ManualLicenseClickListener implements DialogInterface.OnClickListener {
        public final boolean progressStarted;

        public ManualLicenseClickListener(boolean started) {
            this.progressStarted = started;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Forwards the flag fixed at construction, unchanged, to startManualLicense.
            startManualLicense(this.progressStarted);
        }
    }
}
