/*
 * Application subclass that acts as the LicenseProvider: it exposes device identifiers from
 * DeviceInfo as license keys, accepts license files delivered by intent, and wires license
 * validation and in-app billing at startup. onCreate fixes the order: logging level, preference
 * filters, license manager, AppSettings, preferences, billing. It then sets a LicenseValidator
 * built from the billing setup result as listener before validateLicense runs. DeviceInfo and the
 * preference store are created lazily on first use, and several methods return null or do nothing
 * so subclasses can override them.
 */
package com.milerio.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import licensing.LicenseProvider;
import app.log.Logger2;
import app.permission.PermissionEntry;
import app.permission.PermissionRegistry;
import app.prefs.DefaultedPreferenceStore;
import app.settings.AppSettings;
import app.settings.SdkFactory;
import app.compat.AssetUtils;
import app.compat.DesCipher;
import app.compat.FileUtils;
import app.compat.UriUtil;

import com.milerio.android.activity.ManualLicense;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.license.LicenseValidator;
import com.milerio.android.preference.PreferenceManager2;
import com.milerio.android.vending.billing.IabEnvironment;
import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.commons.logger.LoggerFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import res.AppStrings;
import res.IntegerIds;
import res.ResourceIds;

public class TApplication extends Application implements LicenseProvider {

    public static final Logger2 LOG = LoggerFactory.getLogger("Brightline");

    /**
     * Google Play's reserved static-response product ids, usable for billing tests without real
     * purchases.
     */
    public static final String[] TEST_PRODUCT_IDS_ARRAY = new String[] {

        "android.test.purchased", "android.test.refunded", "android.test.canceled", "android.test.item_unavailable"

    };

    /**
     * Static cache filled by isDebuggable; null means not yet determined.
     */
    public static Boolean debuggable = null;

    /** Get a localized tag depending on the current language of the user <b>i.e.</b> <code>en</code>, <code>de</code>, ... */
    public static String getLocaleTag() {
        // Only Chinese gets a region qualifier: zh_CN gives "zh-rCN" and zh_TW gives "zh-rTW",
        // while de_DE gives just "de".
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();

        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(language)) {
            language += "-r" + country;
        }

        return language;
    }

    /** The locale are still extracted from the assets hierarchy, see <code>src/main/assets/html-*</code>. */
    @Deprecated
    public static String getHtmlFolder(String allowedLocales) {

        String foundTag = getLocaleTag();
        // Plain substring test on a comma-separated list. With getAllowedLocales' list, "zh-rCN"
        // gives "html-zh-rCN/", while "zh-rTW" or "fr" fall back to "html-en/".
        if (!allowedLocales.contains(foundTag)) {
            foundTag = "en";
        }

        return "html-" + foundTag + "/";
    }

    public static void logVerbose(final String message) {
        LOG.trace(message);
    }

    public static void logError(final String message) {
        LOG.error(message);
    }

    public static void logWarning(final String message) {
        LOG.error(message);
    }

    public static void logException(final String message, final Throwable exception) {
        LOG.warnThrowable(message, exception);
    }

    public static void logInfo(final String message) {
        LOG.warning(message);
    }

    @Deprecated
    public static String getHtmlPath(String allowedLocales) {

        return AssetUtils.getAssetBaseUrl() + getHtmlFolder(allowedLocales);
    }

    /**
     * Label passed to DesCipher.create in getLicenseHash; changing it changes the decryption
     * result.
     */
    public static String getCipherLabel() {
        return "Scan Data (original)";
    }

    @Deprecated
    public String getAllowedLocales() {
        return "de,en,es,it,zh-rCN,";
    }

    /**
     * getLicenseHash concatenates the four parts in the order start, second, third, end before
     * decrypting, so their order and content must stay as they are.
     */
    public static String getLicenseHashStart() {
        return "14SqlRrir3TDeZK16isInHtp1s+YJ8SpA010KxjxyxrOo/zQ8+775BV0funNK8k02" + "T00Ab6Qkisv";
    }

    public static String getLicenseHashSecond() {
        return "7QD1irgm3qo04OOypSeYSUZNBDr7HtqYDoDhSFBhDNJn5aalG1kI4HtPc2BoEOk97" + "d8QJf7tsiQ0";
    }

    public static String getLicenseHashThird() {
        return "/zGEJj6u5ikJBjLYRaWZyNiHPia2E6RvIE4KMQ7UPlWiP567NkwqZtteROy4rKN28" + "No+GRjsfwE5";
    }

    public static String getLicenseHashEnd() {
        return "5ktsE+v5BVPAmSBPYybuONjpFd/cZWYVySP2uUgSxzjO+4hl98nse3JRFxiWWAsd"
                + "1jnppZw=";
    }

    /**
     * Returns null here; subclasses override it to supply a settings URL, as getWelcomeScreen does
     * for a welcome task.
     */
    public String getCustomSettingsUrl() {
        return null;
    }

    public WelcomeActivity.BackupTask getWelcomeScreen() {
        return null;
    }

    public DeviceInfo deviceInfo = null;

    public String versionName = null;

    public LicenseInfo licenseManager = null;

    public DefaultedPreferenceStore preferences = null;

    public IabEnvironment billingHelper;

    /**
     * Receives the PermissionRegistry entries from initPreferenceFilters; it does nothing here so
     * subclasses can use them.
     */
    public void setPreferenceFilters(List<PermissionEntry> registry) {
    }

    public String getDefaultAppName() {
        return "Brightline Application";
    }

    @Override
    public int getMinLicenseTier() {
        // Fixed at 1 here, while getLicenseTier reads the actual tier from an integer resource.
        return 1;
    }

    @Override
    public String getProductName() {
        return getString(AppStrings.productName);
    }

    public boolean isDebuggable() {
        // Computed once from FLAG_DEBUGGABLE. If reading it throws, false is returned without
        // caching, so the next call tries again.
        if (debuggable == null) {
            try {
                int flags = getApplicationInfo().flags;
                debuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
            } catch (Throwable t) {
                logException("Error in setting version", t);
                return false;
            }
        }
        return debuggable.booleanValue();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Enable/disable logging
        final boolean enableLogging = isDebuggable();
        LOG.setLevel(enableLogging ? (short) 0 : (short) 3);

        initPreferenceFilters();

        // Setup the License Validation
        licenseManager = createLicenseManager();

        // initBilling calls getLicenseManager().loadLicense() through hasBillingSupport, so
        // licenseManager must be assigned before it runs.
        AppSettings.create(this);

        // Setup the Preferences
        setupPreferences();

        // Billing starts before the checker is built so createLicenseChecker can take the billing
        // helper's setup result.
        initBilling();

        getLicenseManager().setListener(createLicenseChecker());
        // Validation runs last, after the validator is set as listener.
        getLicenseManager().validateLicense();
    }

    // --------------------------------------------------------------------- //
    // ---------------------------Preference Factory----------------------- //
    // ---------------------or Individual Settings------------------------- //
    // --------------------------------------------------------------------- //

    public void initPreferenceFilters() {
        setPreferenceFilters(PermissionRegistry.getEntries());
    }

    // --------------------------------------------------------------------- //
    // ---------------------------Preference Factory----------------------- //
    // ---------------------------for Global Settings----------------------- //
    // --------------------------------------------------------------------- //

    /** Called by {@link #setupPreferences()}; subclasses add their preference filters to the manager. */
    public void initPreferences(PreferenceManager2 manager) {

        LOG.error("Initialization Warning: No preference filters defined!");
    }

    public void setupPreferences() {
        // Uses the lazily created store from getPreferences; the subclass hook adds its filters
        // before apply is called.
        PreferenceManager2 manager = PreferenceManager2.create(this, getPreferences());
        initPreferences(manager);
        manager.apply(true, true);
    }

    public boolean isTabletLayout() {
        return getResources().getBoolean(ResourceIds.tabletLayout);
    }

    public boolean isFullVersion() {
        return getResources().getBoolean(ResourceIds.fullVersion);
    }

    public boolean isDemoPackage() {
        return getPackageName().endsWith(".demo");
    }

    public boolean isActivityRegistered(Class<? extends Activity> activity) {
        try {
            // Check if the activity is registered
            final PackageManager pm = getPackageManager();
            // getActivityInfo throws NameNotFoundException for a class not declared in the
            // manifest, which maps to false. Any other failure is logged and also gives false.
            ActivityInfo info = pm.getActivityInfo(new ComponentName(this, activity), 0);
            return info != null;

        } catch (PackageManager.NameNotFoundException e) {
            // the activity is not registered
        } catch (Throwable t) {
            logException("Error while resolving " + activity, t);
        }
        return false;
    }

    public boolean isAllowDemo() {
        return getResources().getBoolean(ResourceIds.allowDemo);
    }

    public boolean hasManualLicense() {
        return isActivityRegistered(ManualLicense.class);
    }

    public boolean hasBillingSupport() {
        // Needs both the billing list activity in the manifest and a loaded license.
        // licenseManager must already be set, which onCreate ensures before initBilling.
        return isActivityRegistered(IabListActivity.class) && getLicenseManager().loadLicense() != null;
    }

    public X509Certificate getCertificate() {
        try {
            // Any error loading "CERT.RSA" is logged and becomes null, so callers must handle a
            // missing certificate.
            return license.LicenseValidator.loadCertificate("CERT.RSA");
        } catch (Throwable t) {
            logException("Error while reading the application certificate: see in your META-INF", t);
            return null;
        }
    }

    // --------------------------------------------------------------------- //
    // --------------------------- Activator Helper ------------------------ //
    // --------------------------------------------------------------------- //

    public String loadVersionName() {

        // versionName also serves as the loaded flag; versionCode is set only when the package
        // lookup succeeds.
        if (versionName != null) {
            return versionName;
        }

        try {
            PackageInfo packageInfo = super.getPackageManager().getPackageInfo(super.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Throwable t) {
            logException("Error in setting version", t);
            // Storing "none" stops the lookup from being repeated and leaves versionCode at 0.
            versionName = "none";
        }

        return versionName;
    }

    public int versionCode;

    public int getVersionCode() {
        if (versionName == null) {
            // Trigger a loading of version
            loadVersionName();
        }
        return versionCode;
    }

    public String getFullVersion() {
        // e.g. versionName "2.1" with versionCode 57 gives "2.1.57".
        return loadVersionName() + "." + versionCode;
    }

    public void handleLicenseIntent(final Intent intent) {
        boolean licenseCopied = false;
        String errorMsg = null;
        Uri uri = intent.getData();
        // A null data URI skips the copy and goes straight to the error toast.
        if (uri != null) {
            try {
                licenseCopied = handleLicenseUri(uri);

            } catch (IOException err) {
                errorMsg = err.getLocalizedMessage();
            }
        }

        if (!licenseCopied) {
            // An IOException message takes priority over the generic text from getErrorMessage; a
            // successful copy shows no toast.
            Toast toast = Toast.makeText(this, (errorMsg != null) ? errorMsg : getErrorMessage(), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
    }

    /** Copies the URI when it names an accepted license file and revalidates the license. */
    public final boolean handleLicenseUri(final Uri uri) throws IOException {

        final String recoveryName = getString(AppStrings.recoveryFileName);
        final String decoyName = getString(AppStrings.decoyFileName);

        // Only the display name reported for the URI decides acceptance; the file content is not
        // inspected here.
        final String fileName = UriUtil.getDisplayName(this, uri);

        boolean isLicenseCopied = false;

        // The recovery name is checked first and accepted only in full-version builds; the decoy
        // name only when the tabletLayout resource is true. Each accepted file is cached under its
        // expected name.
        if (isFullVersion() && recoveryName.equals(fileName)) {

            FileUtils.copyUriToCache(this, uri, recoveryName);
            isLicenseCopied = true;

        } else if (isTabletLayout() && decoyName.equals(fileName)) {

            FileUtils.copyUriToCache(this, uri, decoyName);
            isLicenseCopied = true;

        }

        if (isLicenseCopied) {
            // Revalidation runs only after a copy, so a rejected URI leaves the license state
            // untouched.
            getLicenseManager().validateLicense();
        }

        return isLicenseCopied;
    }

    public final String getErrorMessage() {

        final String recoveryName = getString(AppStrings.recoveryFileName);
        final String decoyName = getString(AppStrings.decoyFileName);

        // Lists the names handleLicenseUri would accept under the current flags: both files, only
        // the recovery file, or otherwise the decoy file.
        if (isFullVersion() && isTabletLayout()) {

            return getString(AppStrings.errorBothFiles, recoveryName, decoyName);

        } else if (isFullVersion()) {

            return getString(AppStrings.errorRecoveryFile, recoveryName);

        } else {

            return getString(AppStrings.errorDecoyFile, decoyName);
        }
    }

    public boolean hasInternetPermission() {

        return getDeviceInfo().hasPermission(Manifest.permission.INTERNET);
    }

    public LicenseInfo createLicenseManager() {

        LicenseInfo newInstance = new LicenseInfo(this);
        return newInstance;
    }

    public LicenseValidator createLicenseChecker() {
        // takeSetupResult is called only when a billing helper exists; otherwise the validator
        // receives null.
        com.android.billingclient.api.BillingResult billingResult = this.billingHelper != null ? this.billingHelper.takeSetupResult() : null;
        LicenseValidator newInstance = LicenseValidator.getInstance(hasBillingSupport(), getLicenseManager(), billingResult);
        return newInstance;
    }

    public boolean hasLicenseKey() {
        return !TextUtils.isEmpty(getLicenseKey());
    }

    public String getLicenseHash() {
        String result = "";
        try {
            // On GeneralSecurityException the empty string is returned, so a failed decryption
            // looks like an empty hash.
            result = DesCipher.create(DesCipher.EncryptionMethod.EM_DES, getCipherLabel())
                    .decrypt(getLicenseHashStart() + getLicenseHashSecond() + getLicenseHashThird() + getLicenseHashEnd());

        } catch (GeneralSecurityException ignore) {
        }

        return result;
    }

    @Override
    public int getLicenseTier() {
        return getResources().getInteger(IntegerIds.licenseTier);
    }

    public long getRemainingTime() {
        return getLicenseManager().checkExpiration();
    }

    public LicenseInfo getLicenseManager() {
        return licenseManager;
    }

    @Override
    public String getLicenseKey() {
        return getDeviceInfo().getBestDeviceId(true);
    }

    public String getSerialId() {
        return getDeviceInfo().getSerial(true);
    }

    public String getAltSerialId() {
        // Serial taken only from system properties, including the "sys.serialnumber" key.
        return getDeviceInfo().getSysSerial(true);
    }

    public String getImei() {
        return getDeviceInfo().getImei(true);
    }

    public String getHimei() {
        return getDeviceInfo().getHashedImei(true);
    }

    public String getAndroidDeviceId() {
        // ANDROID_ID is prefixed only above Android P, matching getBestDeviceId, which falls back
        // to it only there; older releases return the raw id.
        final boolean absolutePath = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
        return getAndroidId(absolutePath);
    }

    public String getAndroidId(boolean absolutePath) {
        return getDeviceInfo().getAndroidIdValue(absolutePath);
    }

    public boolean isLicenseIdentifier(String serial) {
        // Null or empty input never matches, so an empty candidate cannot equal an unreadable
        // identifier.
        if (TextUtils.isEmpty(serial)) {
            return false;
        }

        String himei = getHimei();
        String imei = getImei();
        String serialId = getSerialId();
        String sysId = getAltSerialId();
        String androidId = getAndroidDeviceId();

        boolean isLicense = TextUtils.equals(himei, serial) || TextUtils.equals(imei, serial);

        if (!isLicense) {
            isLicense = TextUtils.equals(serialId, serial) || TextUtils.equals(sysId, serial);
        }

        if (!isLicense) {
            isLicense = TextUtils.equals(androidId, serial);
        }

        return isLicense;
    }

    /* ============================================================================== *
     * Preferences
     * ============================================================================== */

    /**
     * @return The lazily created preference store.
     */
    public DefaultedPreferenceStore getPreferences() {
        // Created on first request through the createPreferences hook and reused afterwards.
        if (preferences == null) {
            this.preferences = createPreferences();
        }
        return preferences;
    }

    /**
     * @return A new preference store.
     */
    public DefaultedPreferenceStore createPreferences() {

        return new DefaultedPreferenceStore(this, true);
    }

    /* ============================================================================== *
     * Package
     * ============================================================================== */

    /**
     * @return The DeviceInfo instance, lazily created through {@linkplain SdkFactory}.
     */
    public DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            // Built by SdkFactory on first use and then reused, so its cached ids last as long as
            // this Application instance.
            deviceInfo = SdkFactory.createDeviceInfo(this);
        }
        return deviceInfo;
    }

    public int countActivities(String action) {
        Intent intent = new Intent(action);
        return countIntentActivities(intent);
    }

    public int countIntentActivities(Intent intent) {
        PackageManager pm = super.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, i.e. those
        // startActivity could launch for this intent.
        List<ResolveInfo> handlers = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return handlers.size();
    }

    public Intent createSettingsIntent(String action) {

        // Input method settings are opened through the language settings on HTC devices
        if (action != null && action.equals(Settings.ACTION_INPUT_METHOD_SETTINGS) && Build.MODEL.equals("HTC")) {

            // For input method settings on a device whose Build.MODEL is exactly "HTC",
            // LanguageSettings is opened directly if it resolves; otherwise the general check
            // below runs.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.LanguageSettings"));

            if (countIntentActivities(intent) > 0) {
                return intent;
            }
        }

        // Check if the given action target an available intent
        if (countActivities(action) == 0) {
            logInfo("Missing activity " + action);

            // An action that no activity handles is replaced by the main system settings screen
            // rather than failing at startActivity.
            action = Settings.ACTION_SETTINGS;
        }

        return new Intent(action);
    }

    public IabEnvironment getBillingHelper() {
        return this.billingHelper;
    }

    public IabEnvironment createBillingHelper() {
        // Returns null here, so billing stays off unless a subclass supplies a helper.
        return null;
    }

    public void initBilling() {
        // Does nothing without billing support; a helper created by an earlier call is reused.
        if (hasBillingSupport()) {

            if (this.billingHelper == null) {
                this.billingHelper = createBillingHelper();
            }

            if (this.billingHelper != null) {
                // createIabState runs before startConnection; createLicenseChecker later takes the
                // setup result.
                this.billingHelper.createIabState();

                this.billingHelper.startConnection();
            }
        }
    }

    public void openFileChooser(Activity activity, int resultCode) {
        FileUtils.pickFile(activity, resultCode, "*/*");
    }
}
