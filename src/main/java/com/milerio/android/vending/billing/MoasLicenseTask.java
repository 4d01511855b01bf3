/*
 * Runs a one-shot background license check. It gathers a license key or activation code from
 * several sources, can exchange an activation code for a license over the network, validates the
 * result and hands it to a callback. A caller starts the task through startAutoRefresh or
 * startActivation, which record a LicenseRequest and a callback. doInBackground then restores
 * persisted state into a LicenseStore, runs the auto or activation flow, and always writes the
 * state back. Each loader acts only while the store's status is still NoData, so the first source
 * processed decides the status and later sources are skipped. onPostExecute turns the resulting
 * LicenseCache into a LicenseInfo and BillingResult.
 */
package com.milerio.android.vending.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.milerio.android.TApplication;

import java.io.IOException;
import java.util.Locale;

import license.ActivationFile;
import license.ActivationRequestBuilder;
import licensing.AppConfig;
import license.LicenseClient;
import license.LicenseException;
import license.LicenseFile;
import license.LicenseValidator;
import app.log.Logger2;
import app.settings.AppSettings;
import res.AppStrings;
import validator.Validator;

/**
 * The AsyncTask result is the LicenseCache held by the store, so onPostExecute reads the same
 * license and activation objects that the flows filled in.
 */
public class MoasLicenseTask extends AsyncTask<Void, Void, MoasLicenseTask.LicenseCache> {

    public static final Logger2 logger = IabEnvironment.log;
    /**
     * Built once when the class loads, from the OS release and device model; it is passed into the
     * activation request in retrieveLicenseFromWeb.
     */
    public static final String deviceInfo = "dev{" + Build.VERSION.RELEASE + "," + Build.MODEL + "}";
    /**
     * Also evaluated once at class load, so later changes to the AppSettings URL or timeout do not
     * reach requests built from this field.
     */
    public static final String appInfo = "appl{" + describeApp() + ",0,2}";


    public final Context appContext;
    public final LicenseValidator licenseChecker;
    public final AppConfig appConfig;
    public final String appName;

    /**
     * Created lazily on the first network exchange and then reused by the same task instance.
     */
    public LicenseClient communication = null;
    public final LicenseFile licenseFile;
    public final ActivationFile activationFile;

    /**
     * request and callback are set together under lock by the start methods; doInBackground reads
     * request, so it must be set before execute.
     */
    public LicenseRequest request;
    /**
     * Replaced with a fresh LicenseStore at the start of every doInBackground run; any method that
     * reads store before initializeState would see null.
     */
    public LicenseStore store;
    public LicenseCallback callback;
    /**
     * Static, so the start checks are serialized across all instances of the task, not only within
     * one.
     */
    public static final Object lock = new Object();

    public MoasLicenseTask(Context context, LicenseFile _licenseFile, ActivationFile _activationFile) {
        // The application context is kept rather than the caller's context; the casts to
        // TApplication below require the application object to be of that type.
        appContext = context.getApplicationContext();
        licenseFile = _licenseFile;
        activationFile = _activationFile;
        communication = null;
        licenseChecker = new LicenseValidator((TApplication) appContext, logger);
        appConfig = AppConfig.create((TApplication) appContext);
        request = null;
        store = null;
        callback = null;
        appName = appContext.getString(AppStrings.appName);
}

    /**
     * Reads the shared settings singleton; it is called only while initialising the static appInfo
     * field.
     */
    public static String describeApp() {
        AppSettings settings = AppSettings.getInstance();
        return settings.getUrl() + "," + settings.getTimeout();
    }

    public static LicenseStore extractStore(MoasLicenseTask task) {
        return task.store;
    }

    /**
     * Progress of a file loader: Synchronized means the file was synced but not read, Parsed means
     * it was read without usable data, DataLoaded means data was taken from it.
     */
    public enum FileState {
        NoFile,
        Synchronized,
        Parsed,
        DataLoaded
    };

    /**
     * Outcome of a config loader: NoData means another source had already decided, Parsed means no
     * usable value was found, DataRead means a value was taken.
     */
    public enum ConfigState {
        NoData,
        Parsed,
        DataRead
    }

    /**
     * Records which source decided the run's result. NoData means none has yet, and that value
     * gates every loader; statusCodeFor maps each value to an integer.
     */
    public enum DataSource {
        NoData,
        LicenseFile,
        LicenseConfig,
        ActivationFile,
        ActivationConfig,
        ActivationDirect,
        ActivationCache
    }

    /**
     * Auto runs every source in order; Activation applies a supplied code first.
     */
    public enum RequestType {
        Auto,
        Activation
    }

    /**
     * Result object handed to LicenseCallback.onLicenseResult. type carries the store's status
     * code, data the license key, expiration the validated time and error a message.
     */
    public static class LicenseInfo implements Validator<String> {
        public int type;
        public String data;
        public long expiration;
        public String error;

        public LicenseInfo(int _type, String _data, long _expiration, String _error) {
            type = _type;
            data = _data;
            expiration = _expiration;
            error = _error;
        }

        @Override
        public int getType() { return type; }
        @Override
        public long getExpiration() { return expiration; }
        @Override
        public String get() { return data; }
        public String getError() { return error; }

        public void update(String _data, long _expiration, String _error) {
            data = _data;
            expiration = _expiration;
            error = _error;
        }

        @Override
        public void release() {}

        /**
         * Setting new data discards any expiration by resetting it to -1, while the error is left
         * unchanged.
         */
        @Override
        public void set(String _data) {
            data = _data;
            expiration = -1;
        }

        /**
         * Always reports to the reporter and returns true; an empty or null data string only
         * changes what is reported. Example: with data null and error null, the result is data
         * null, expiration -1 and error "No license available".
         */
        @Override
        public boolean validate(Callback reporter) {
            if (TextUtils.isEmpty(data)) {
                if (TextUtils.isEmpty(error))
                    error = "No license available";

                update(null, -1, error);
                getLogger().trace("-- %s: Validate failed", LicenseInfo.class.getSimpleName());
            }
            reporter.onResult(this, error, null);
            return true;
        }

        @Override
        public String toString() {
            // Only the first format uses Locale.ROOT and the others use the default locale; %tc
            // renders the expiration long as a date-time.
            return String.format(Locale.ROOT, "Type: %d \n", getType()) +
                    String.format("Data: '%s' \n", get()) +
                    String.format("Expiration: '%tc' \n", getExpiration()) +
                    String.format("Error: '%s' \n", getError());
        }
    }


    /**
     * Activation state for the callback: code is the activation code, which getPublicKey also
     * returns, and state records how far the last server exchange got.
     */
    public static class ActivationData implements ConnectionStateProvider {
        public ConnectionState state;
        public String code;

        /**
         * These static setters return the value they assign, so they can be used inline.
         */
        public static ConnectionState setState(ActivationData activationData, ConnectionState state) {
            activationData.state = state;
            return state;
        }

        public static String getCode(ActivationData activationData) {
            return activationData.code;
        }

        public static String setCode(ActivationData activationData, String code) {
            activationData.code = code;
            return code;
        }

        public ActivationData() {
            state = ConnectionState.NoConnection;
            code = null;
        }

        @Override
        public ConnectionState getConnectionState() { return state; }
        @Override
        public String getPublicKey() { return code; }
    }

    /**
     * Shared result holder; license and activation may each be null, and the flows set, replace or
     * clear them as sources are applied.
     */
    public static class LicenseCache {

        public LicenseData license;
        public ActivationData activation;

        public static LicenseData getLicense(LicenseCache licenseCache) {
            return licenseCache.license;
        }

        public static LicenseData setLicense(LicenseCache licenseCache, LicenseData license) {
            licenseCache.license = license;
            return license;
        }

        public static ActivationData getActivation(LicenseCache licenseCache) {
            return licenseCache.activation;
        }

        public static ActivationData setActivation(LicenseCache licenseCache, ActivationData activation) {
            licenseCache.activation = activation;
            return activation;
        }
    }

    /**
     * Before validation, expirationDate holds a marker: -1 when a key is present, -2 when it is
     * absent. validateLicense replaces it with the validator's result.
     */
    public static class LicenseData {
        public String systemId;
        public String licenseKey;
        public String deviceId;
        public Long expirationDate;
        public String settings;
        public String message;

        public LicenseData() {
            systemId = null;
            licenseKey = null;
            deviceId = null;
            expirationDate = null;
            settings = null;
            message = null;
        }

        public static String setSystemId(LicenseData licenseData, String systemId) {
            licenseData.systemId = systemId;
            return systemId;
        }

        public static String getSystemId(LicenseData licenseData) {
            return licenseData.systemId;
        }

        public static String setDeviceId(LicenseData licenseData, String deviceId) {
            licenseData.deviceId = deviceId;
            return deviceId;
        }

        public static String getDeviceId(LicenseData licenseData) {
            return licenseData.deviceId;
        }

        public static String setLicenseKey(LicenseData licenseData, String licenseKey) {
            licenseData.licenseKey = licenseKey;
            return licenseKey;
        }

        public static String getLicenseKey(LicenseData licenseData) {
            return licenseData.licenseKey;
        }

        public static String setMessage(LicenseData licenseData, String message) {
            licenseData.message = message;
            return message;
        }

        public static String getMessage(LicenseData licenseData) {
            return licenseData.message;
        }

        public static String setSettings(LicenseData licenseData, String settings) {
            licenseData.settings = settings;
            return settings;
        }

        public static String getSettings(LicenseData licenseData) {
            return licenseData.settings;
        }

        public static Long setExpirationDate(LicenseData licenseData, Long expiration) {
            licenseData.expirationDate = expiration;
            return expiration;
        }

        public static Long getExpirationDate(LicenseData licenseData) {
            return licenseData.expirationDate;
        }
    }

    /**
     * Working state for one run: the in-memory cache, the persisted CachedLicenseState, the source
     * that decided the result, and the last server check time used for staleness.
     */
    public class LicenseStore {
        public final LicenseCache cache;
        public final CachedLicenseState billing;
        public DataSource status;
        /**
         * Written only by doInBackground, which stores the message of a caught LicenseException
         * here; onPostExecute reports it as the error text when no license data exists.
         */
        public String activationCode;
        public long lastCheckTime;

        public LicenseStore(Context context) {
            status = DataSource.NoData;
            cache = new LicenseCache();
            billing = new CachedLicenseState(context);
            activationCode = null;
        }

        public static DataSource getStatus2(LicenseStore licenseStore) {
            return licenseStore.status;
        }

        public static DataSource setStatus(LicenseStore licenseStore, DataSource status) {
            licenseStore.status = status;
            return status;
        }

        public static boolean checkStale(LicenseStore licenseStore) {
            return licenseStore.isStale();
        }

        public static CachedLicenseState getBilling(LicenseStore licenseStore) {
            return licenseStore.billing;
        }

        public static long getLastCheckTime(LicenseStore licenseStore) {
            return licenseStore.lastCheckTime;
        }

        public static long setLastCheckTime(LicenseStore licenseStore, long lastCheckTime) {
            licenseStore.lastCheckTime = lastCheckTime;
            return lastCheckTime;
        }

        public static void updateConfigState(LicenseStore licenseStore, ConfigState state) {
            licenseStore.onConfigStateUpdated(state);
        }

        public static void updateFileState(LicenseStore licenseStore, FileState state) {
            licenseStore.onFileStateUpdated(state);
        }

        public static void updateConfigStateSilently(LicenseStore licenseStore, ConfigState state) {
            licenseStore.onConfigStateSet(state);
        }

        public static void updateFileStateSilently(LicenseStore licenseStore, FileState state) {
            licenseStore.onFileStateSet(state);
        }

        public static void setActivationCode(LicenseStore licenseStore, String code) {
            licenseStore.assignActivationCode(code);
        }

        public static int getCurrentStatusCode(LicenseStore licenseStore) {
            return licenseStore.computeStatusCode();
        }

        public static String getActivationCode(LicenseStore licenseStore) {
            return licenseStore.activationCode;
        }

        public static LicenseCache getCache(LicenseStore licenseStore) {
            return licenseStore.cache;
        }

        /**
         * These state hooks have empty bodies, so passing a FileState or ConfigState records
         * nothing; only the switches in the apply methods act on the state.
         */
        public final void onConfigStateUpdated(ConfigState state) {
        }

        public final void onFileStateUpdated(FileState state) {
        }

        public final void onConfigStateSet(ConfigState state) {
        }

        public final void onFileStateSet(FileState state) {
        }

        /**
         * Maps the status chosen during this run to the integer that onPostExecute reports as
         * LicenseInfo's type.
         */
        public final int computeStatusCode() {
            return statusCodeFor(status);
        }

        // Each data source is reported as a character code
        public final int statusCodeFor(DataSource source) {
            int result = 0;
            // NoData, like any source without a case, leaves result at 0. ActivationCache has no
            // code of its own: it reports the code of the source persisted in billing, so a
            // persisted LicenseFile gives 70.
            switch (source) {
                case ActivationCache:
                    result = statusCodeFor(extractStore(MoasLicenseTask.this).billing.getLicenseDataSource());
                    break;
                case ActivationDirect:
                    result = 77;
                    break;
                case ActivationConfig:
                    result = 84;
                    break;
                case ActivationFile:
                    result = 65;
                    break;
                case LicenseConfig:
                    result = 67;
                    break;
                case LicenseFile:
                    result = 70;
                    break;
            }
            return result;
        }

        // Stale after one week
        public final boolean isStale() {
            // Example: a last check 8 days ago gives a difference of 691200000 ms, which reaches
            // the 604800000 ms limit, so the store is stale. A lastCheckTime of 0 makes the
            // difference the whole current epoch time, far past the limit.
            getLogger().info("LIC: Time Difference: %d --> %d", System.currentTimeMillis()-lastCheckTime, 604800000L);
            return (System.currentTimeMillis()-lastCheckTime) >= 604800000L;
        }

        public final void assignActivationCode(String code) {
            activationCode = code;
        }

    }

    public static class LicenseRequest {
        public final RequestType type;
        public final String value;

        public static RequestType getType2(LicenseRequest request) {
            return request.type;
        }

        public static String getValue(LicenseRequest request) {
            return request.value;
        }

        public LicenseRequest(RequestType type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Treats null and empty codes both as absent, so callbacks and the ActivationCache status fire
     * only for a non-empty code.
     */
    public static boolean hasActivationCode(ActivationData activation) {
        return (activation != null) && !TextUtils.isEmpty(ActivationData.getCode(activation));
    }

    /**
     * Must run before any flow because it creates store. It rebuilds the cache from the persisted
     * billing state, so a previously saved license or activation is available even when no source
     * is read now.
     */
    public final void initializeState() {
        // Read Last State from Billing Parameter
        store = new LicenseStore(appContext);
        // Reading must come first, because every getter below returns what this call loaded.
        store.billing.readState();
        LicenseCache cache = LicenseStore.getCache(store);

        String key = store.billing.getLicenseKey();
        // A license entry is restored only when a key was saved; the other fields come along even
        // if they are null.
        if (key != null) {
            LicenseData licenseData = new LicenseData();
            LicenseData.setSystemId(licenseData, store.billing.getSystemId());
            LicenseData.setLicenseKey(licenseData, key);
            LicenseData.setDeviceId(licenseData, store.billing.getLicensee());
            LicenseData.setExpirationDate(licenseData, store.billing.getExpirationDate());
            LicenseCache.setLicense(cache, licenseData);
        }
        String code = store.billing.getActivationCode();
        if (code != null) {
            ActivationData activationData = new ActivationData();
            ActivationData.setCode(activationData, code);
            LicenseCache.setActivation(cache, activationData);
        }

        // Restored so that isStale measures from the last successful server exchange, which
        // saveLicenseResult saves.
        LicenseStore.setLastCheckTime(store, store.billing.getLastCheckTimestamp());
    }

    /**
     * Reads the license file only when no source has decided the status yet and the file reports
     * it needs syncing; otherwise it just marks the file unchanged. The resulting FileState goes
     * to applyLicenseFileState, where Synchronized alters nothing.
     */
    public final void loadLicenseFromFile(LicenseFile file) throws LicenseException {
        FileState fileState;
        LicenseData licenseData = null;

        logger.info("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file found.");
        try {
            // Synchronizing comes first. An IOException from it or from any read becomes a
            // LicenseException carrying a localized message with the file's device key.
            file.synchronizeFile();
            fileState = FileState.Synchronized;
            logger.info("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license synchronized.");

            // The NoData check makes this source yield to any earlier one, such as a license
            // already read from the app configuration.
            if ((LicenseStore.getStatus2(getLicenseStore()) == DataSource.NoData) && file.needsSync()) {
                licenseData = new LicenseData();
                logger.info("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file changed.");
                LicenseData.setLicenseKey(licenseData, file.loadLicense());
                LicenseData.setSystemId(licenseData, file.getDeviceId());
                LicenseData.setDeviceId(licenseData, file.getLicenseeId());
                logger.info("LIC: IabMoasLicenseTask.loadLicenseFromFile: license key ='%s'", (LicenseData.getLicenseKey(licenseData) == null) ? null : "***");

                // A file without a readable key still counts as parsed, and that later clears the
                // cached and persisted data.
                if (LicenseData.getLicenseKey(licenseData) == null) {
                    logger.info("LIC: IabMoasLicenseTask.loadLicenseFromFile: Error='%s'", file.getRootName());
                    logger.info("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file not loaded");
                    fileState = FileState.Parsed;
                } else {
                    logger.info("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license key loaded from file");
                    fileState = FileState.DataLoaded;
                }
            } else {
                file.clearChanged();
            }
        } catch (IOException x) {
            throw new LicenseException(appContext.getString(AppStrings.licenseReadError, file.getDeviceKey()));
        }
        // Runs outside the try, so an IOException never reaches it; a LicenseException thrown here
        // propagates to the caller.
        applyLicenseFileState(fileState, licenseData);
    }

    /**
     * Parsed wipes the cached and persisted license and activation but still claims LicenseFile as
     * the status, so later sources are skipped. DataLoaded stores the file's license and drops any
     * activation. Synchronized falls through the switch and changes nothing.
     */
    public final void applyLicenseFileState(FileState state, LicenseData licenseData) throws LicenseException {
        LicenseCache cache = LicenseStore.getCache(store);
        CachedLicenseState billing = LicenseStore.getBilling(store);
        DataSource status = DataSource.LicenseFile;

        LicenseStore.updateFileState(store, state);

        if (licenseData != null) {
            // Example: a key read from the file gets -1 and a null key gets -2; validateLicense
            // later replaces this marker.
            LicenseData.setExpirationDate(licenseData, (LicenseData.getLicenseKey(licenseData) == null) ? -2L : -1L);
        }

        switch (state) {
            case Parsed:
                LicenseCache.setLicense(cache, null);
                LicenseCache.setActivation(cache, null);
                LicenseStore.setStatus(store, status);
                billing.clearLicenseInfo();
                billing.clearActivationCode();
                billing.setLicenseDataSource(LicenseStore.getStatus2(store));
                break;
            case DataLoaded:
                // Guards the DataLoaded contract; loadLicenseFromFile picks DataLoaded only after
                // creating licenseData with a key.
                if (licenseData == null) {
                    throw new LicenseException("Internal Error: license data may not be null, when data has been loaded.");
                }
                LicenseCache.setLicense(cache, licenseData);
                LicenseCache.setActivation(cache, null);
                LicenseStore.setStatus(store, status);
                billing.setLicenseInfo(
                        LicenseData.getSystemId(licenseData),
                        LicenseData.getLicenseKey(licenseData),
                        LicenseData.getDeviceId(licenseData),
                        LicenseData.getExpirationDate(licenseData));
                billing.clearActivationCode();
                billing.setLicenseDataSource(LicenseStore.getStatus2(store));
                break;
        }
    }

    /**
     * Mirrors loadLicenseFromFile for the activation file, with the same NoData and needsSync gate
     * and the same mapping to Synchronized, Parsed or DataLoaded.
     */
    public final void loadActivationFromFile(ActivationFile file) throws LicenseException {
        ActivationData activationData = null;
        FileState fileState;

        logger.info("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file found.");
        try {
            file.synchronizeFile();
            fileState = FileState.Synchronized;
            logger.info("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file synchronized.");

            if ((LicenseStore.getStatus2(getLicenseStore()) == DataSource.NoData) && file.needsSync()) {
                activationData = new ActivationData();
                logger.info("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file changed.");
                ActivationData.setCode(activationData, file.loadActivation());
                logger.info("LIC: IabMoasLicenseTask.loadActivationFromFile: activation code ='%s'", (ActivationData.getCode(activationData) == null) ? null : "***");

                if (ActivationData.getCode(activationData) == null) {
                    logger.info("LIC: IabMoasLicenseTask.loadActivationFromFile: Error='%s'", file.getRootName());
                    logger.info("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file not loaded");
                    fileState = FileState.Parsed;
                } else {
                    logger.info("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation code loaded from file");
                    fileState = FileState.DataLoaded;
                }
            } else {
                file.clearChanged();
            }
        } catch (IOException x) {
            // The error message is built with the file's product key.
            throw new LicenseException(appContext.getString(AppStrings.activationReadError, file.getProductKey()));
        }
        applyActivationFileState(fileState, activationData);
    }

    /**
     * Parsed clears everything and sets the ActivationFile status. DataLoaded keeps only the
     * activation code and clears license data both in memory and in billing. In every state, a
     * non-empty cached activation code, including one restored by initializeState, is reported
     * through callback.onActivationResult on the background thread.
     */
    public final void applyActivationFileState(FileState state, ActivationData activationData) {
        LicenseCache cache = LicenseStore.getCache(store);
        CachedLicenseState billing = LicenseStore.getBilling(store);
        DataSource status = DataSource.ActivationFile;

        LicenseStore.updateFileStateSilently(store, state);

        switch (state) {
            case Parsed:
                LicenseCache.setLicense(cache, null);
                LicenseCache.setActivation(cache, null);
                LicenseStore.setStatus(store, status);
                billing.clearLicenseInfo();
                billing.clearActivationCode();
                billing.setLicenseDataSource(LicenseStore.getStatus2(store));
                break;
            case DataLoaded:
                LicenseCache.setLicense(cache, null);
                LicenseCache.setActivation(cache, activationData);
                LicenseStore.setStatus(store, status);
                billing.clearLicenseInfo();
                billing.setActivationCode(ActivationData.getCode(activationData));
                billing.setLicenseDataSource(LicenseStore.getStatus2(store));
                break;
        }

        if (hasActivationCode(LicenseCache.getActivation(cache))) {
            callback.onActivationResult(LicenseCache.getActivation(cache));
        }
    }

    /**
     * Works like the file loaders but is gated only on the NoData status. When another source has
     * already decided, it passes the NoData state, and the apply step then does nothing except the
     * callback check.
     */
    public final void loadActivationFromConfig(AppConfig config) {
        ActivationData activationData = null;
        ConfigState state;

        logger.info("LIC: IabMoasLicenseTask.loadActivationFromAppConfig: - activation data in app configuration found.");
        if (LicenseStore.getStatus2(getLicenseStore()) == DataSource.NoData) {
            activationData = new ActivationData();

            if (config.hasActivation()) {
                logger.info("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: - activation code found.");
                ActivationData.setCode(activationData, config.getActivationCode());
                // The mode is recorded on the shared appConfig field, which onPostExecute later
                // commits.
                appConfig.setMode(AppConfig.Mode.Activation);
            }

            if (ActivationData.getCode(activationData) == null) {
                logger.info("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: - activation code not read");
                state = ConfigState.Parsed;
            } else {
                logger.info("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: - activation code read from app config");
                state = ConfigState.DataRead;
            }
        } else {
            state = ConfigState.NoData;
        }
        applyActivationConfigState(state, activationData);
    }

    /**
     * Handles Parsed and DataRead like applyActivationFileState and records the ActivationFile
     * status for both; any non-empty cached code is then reported to the callback.
     */
    public final void applyActivationConfigState(ConfigState state, ActivationData activationData) {
        LicenseCache cache = LicenseStore.getCache(store);
        CachedLicenseState billing = LicenseStore.getBilling(store);
        DataSource status = DataSource.ActivationFile;

        LicenseStore.updateConfigStateSilently(store, state);

        switch (state) {
            case Parsed:
                LicenseCache.setLicense(cache, null);
                LicenseCache.setActivation(cache, null);
                LicenseStore.setStatus(store, status);
                billing.clearLicenseInfo();
                billing.clearActivationCode();
                billing.setLicenseDataSource(LicenseStore.getStatus2(store));
                break;
            case DataRead:
                LicenseCache.setLicense(cache, null);
                LicenseCache.setActivation(cache, activationData);
                LicenseStore.setStatus(store, status);
                billing.clearLicenseInfo();
                billing.setActivationCode(ActivationData.getCode(activationData));
                billing.setLicenseDataSource(LicenseStore.getStatus2(store));
                break;
        }

        if (hasActivationCode(LicenseCache.getActivation(cache))) {
            callback.onActivationResult(LicenseCache.getActivation(cache));
        }
    }

    /**
     * Builds license data from the app configuration; a device-specific key, when present,
     * overrides the all-devices key.
     */
    public final void loadLicenseFromConfig(AppConfig config) throws LicenseException {
        LicenseData licenseData = null;
        ConfigState state;

        logger.info("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: - license data in app configuration found.");
        if (LicenseStore.getStatus2(getLicenseStore()) == DataSource.NoData) {
            licenseData = new LicenseData();

            if (config.hasLicenseForAllDevices()) {
                logger.info("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: - license data for all devices found.");
                LicenseData.setLicenseKey(licenseData, config.getAllDevicesLicenseKey());
                LicenseData.setDeviceId(licenseData, config.getAllDevicesDeviceId());
                appConfig.setMode(AppConfig.Mode.License_AllDevices);
            }

            // Example: with both entries present, the key and systemId come from the device entry,
            // the deviceId comes from the all-devices entry, and the mode stays
            // License_AllDevices.
            if (config.hasLicenseForDevice()) {
                logger.info("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: - license data for current device found.");
                LicenseData.setLicenseKey(licenseData, config.getDeviceLicenseKey());
                LicenseData.setSystemId(licenseData, config.getSystemId());

                if (appConfig.getMode() != AppConfig.Mode.License_AllDevices) {
                    appConfig.setMode(AppConfig.Mode.License_SingleDevice);
                }
            }
            logger.info("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: license key ='%s'", (LicenseData.getLicenseKey(licenseData) == null) ? null : "***");

            if (LicenseData.getLicenseKey(licenseData) == null) {
                logger.info("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file not read");
                state = ConfigState.Parsed;
            } else {
                logger.info("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license key read from app config");
                state = ConfigState.DataRead;
            }
        } else {
            state = ConfigState.NoData;
        }
        applyLicenseConfigState(state, licenseData);
    }

    /**
     * Follows the same pattern as applyLicenseFileState with status LicenseConfig. Because both
     * Parsed and DataRead set that status, a later license-file load in runAutoFlow only clears
     * the file's changed flag.
     */
    public final void applyLicenseConfigState(ConfigState state, LicenseData licenseData) throws LicenseException {
        LicenseCache cache = LicenseStore.getCache(store);
        CachedLicenseState billing = LicenseStore.getBilling(store);
        DataSource status = DataSource.LicenseConfig;

        LicenseStore.updateConfigState(store, state);

        if (licenseData != null) {
            LicenseData.setExpirationDate(licenseData, (LicenseData.getLicenseKey(licenseData) == null) ? -2L : -1L);
        }

        switch (state) {
            case Parsed:
                LicenseCache.setLicense(cache, null);
                LicenseCache.setActivation(cache, null);
                LicenseStore.setStatus(store, status);
                billing.clearLicenseInfo();
                billing.clearActivationCode();
                billing.setLicenseDataSource(LicenseStore.getStatus2(store));
                break;
            case DataRead:
                if (licenseData == null) {
                    throw new LicenseException("Internal Error: license data may not be null, when data has been loaded.");
                }
                LicenseCache.setLicense(cache, licenseData);
                LicenseCache.setActivation(cache, null);
                LicenseStore.setStatus(store, status);
                billing.setLicenseInfo(
                        LicenseData.getSystemId(licenseData),
                        LicenseData.getLicenseKey(licenseData),
                        LicenseData.getDeviceId(licenseData),
                        LicenseData.getExpirationDate(licenseData));
                billing.clearActivationCode();
                billing.setLicenseDataSource(LicenseStore.getStatus2(store));
                break;
        }
    }

    /**
     * Direct activation overrides any other source unconditionally. It sets the ActivationDirect
     * status, drops license data and reports the code to the callback even when that code is null
     * or empty.
     */
    public final void applyActivationDirectState(ActivationData activationData) {
        LicenseCache cache = LicenseStore.getCache(store);
        CachedLicenseState billing = LicenseStore.getBilling(store);

        LicenseStore.setStatus(store, DataSource.ActivationDirect);
        LicenseCache.setLicense(cache, null);
        LicenseCache.setActivation(cache, activationData);
        billing.clearLicenseInfo();
        billing.setActivationCode(ActivationData.getCode(activationData));
        billing.setLicenseDataSource(LicenseStore.getStatus2(store));
        callback.onActivationResult(activationData);
    }

    public final void applyActivationCode(String code) {
        logger.info("LIC: IabMoasLicenseTask.applyActivationCodeDirect: - new activation code '%s'.", (code == null) ? null : "***");
        ActivationData activationData = new ActivationData();
        ActivationData.setCode(activationData, code);
        applyActivationDirectState(activationData);
    }

    /**
     * applyActivationCode sets the status first, so the file loaders that follow never read data;
     * they only synchronize, clear the changed flag and delete the external copies.
     */
    public final void runActivationFlow(String activationCode) throws LicenseException  {
        applyActivationCode(activationCode);
        if (licenseFile != null) {
            licenseFile.resolveExternalFile();
            if (licenseFile.hasLicenseFile())
                loadLicenseFromFile(licenseFile);
            // The external copy is deleted whether or not it was loaded.
            licenseFile.deleteExternalFile();
        }
        if (activationFile != null) {
            activationFile.resolveExternalFile();
            if (activationFile.hasActivation())
                loadActivationFromFile(activationFile);
            activationFile.deleteExternalFile();
        }

        // Step5: connect web, if we have a valid activation code
        retrieveLicenseFromWeb();

        // Step6: Validate the license key - or local-activated code
        validateLicense();
    }

    /**
     * Sources are tried in a fixed order: license from config, license file, activation from
     * config, activation file. Each loader needs the NoData status, so the first source that
     * parses decides the status and the rest are skipped. Network retrieval and validation then
     * work on whatever the cache holds, and the configuration check runs last, so an invalid
     * configuration fails the run only when no source supplied anything.
     */
    public final void runAutoFlow() throws LicenseException {
        // Step1: read the app configuration

        appConfig.load();

        // Step2: load the license from the app configuration
        if (appConfig.hasLicenseForAllDevices() || appConfig.hasLicenseForDevice()) {
            loadLicenseFromConfig(appConfig);
        }

        // Step3: load the license from file
        if (licenseFile != null) {
            licenseFile.resolveExternalFile();
            if (licenseFile.hasLicenseFile())
                loadLicenseFromFile(licenseFile);
            licenseFile.deleteExternalFile();
        }

        // Step4: If no license was found in previous steps: Load activation from Config
        if (appConfig.hasActivation()) {
            // This still runs when a license was already found; it then receives the NoData state
            // and changes nothing apart from the callback check.
            loadActivationFromConfig(appConfig);
        }

        // Step5: If no license was found in previous step: Load activation from File
        if (activationFile != null) {
            activationFile.resolveExternalFile();
            if (activationFile.hasActivation())
                loadActivationFromFile(activationFile);
            activationFile.deleteExternalFile();
        }

        // Step6: retrieve the license from the web
        retrieveLicenseFromWeb();

        // Step7: Validate the license key - or local-activated code
        validateLicense();

        // Step8: Configuration Errors
        checkAppConfiguration();
    }

    /**
     * Persists every billing change made during the run; doInBackground calls it in a finally
     * block, so state is written even after a LicenseException.
     */
    public final void closeBilling() {
        LicenseStore.getBilling(store).writeState();
    }

    public final LicenseStore getLicenseStore() {
        return store;
    }

    /**
     * Contacts the server only when an activation code exists and either the cached license is
     * missing, unlicensed, expired or expiring soon as judged by the LicenseInfo helpers, or the
     * store is stale. Whatever happens inside the try, saveLicenseResult records the last
     * ConnectionState reached.
     */
    public final void retrieveLicenseFromWeb() throws LicenseException {
        LicenseData licenseData = null;
        LicenseCache cache = LicenseStore.getCache(store);

        String code = (LicenseCache.getActivation(cache) != null) ? ActivationData.getCode(LicenseCache.getActivation(cache)) : null;

        ConnectionStateProvider.ConnectionState state = ConnectionStateProvider.ConnectionState.NoConnection;
        // Checked before the try, so a missing permission throws without calling
        // saveLicenseResult.
        if (!((TApplication) appContext).hasInternetPermission()) {
            throw new LicenseException("Internal Error: No internet permissions!");
        }

        try {
            Long expiration = (LicenseCache.getLicense(cache) != null) ? LicenseData.getExpirationDate(LicenseCache.getLicense(cache)) : null;
            // Example: a valid, unexpired license still triggers a request once isStale reports a
            // week since the last check.
            if ((expiration == null) || !com.milerio.android.license.LicenseInfo.isLicensed(expiration) || com.milerio.android.license.LicenseInfo.isExpired(expiration) || com.milerio.android.license.LicenseInfo.isExpiringSoon(expiration) || LicenseStore.checkStale(store)) {
                if (!TextUtils.isEmpty(code)) {
                    licenseData = new LicenseData();
                    if (communication == null)
                        communication = new LicenseClient(((TApplication) appContext));
                    // state advances through RequestSent, ResponseReceived and ResponseValid; an
                    // exception leaves the last value reached for saveLicenseResult.
                    state = ConnectionStateProvider.ConnectionState.RequestSent;

                    // The request combines the activation code with fixed contact fields and the
                    // static device and app descriptors.
                    ActivationRequestBuilder.ActivationRequest ab = communication.getChecksumHelper().buildActivationRequest(code, "noreply@vendor.example", "No company", deviceInfo, appInfo, "0000");
                    logger.info("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - m_communication.execute");

                    LicenseClient.Response2 activationResponse = communication.fetchSigned(getAppName(), ab);
                    state = ConnectionStateProvider.ConnectionState.ResponseReceived;
                    logger.info("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - received");

                    // An ErrorResponse throws with a localized message plus the server's message;
                    // the finally block still runs, with state ResponseReceived.
                    if (activationResponse instanceof LicenseClient.ErrorResponse) {
                        logger.info("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - rejected by server");
                        LicenseClient.ErrorResponse errorResponse = (LicenseClient.ErrorResponse) activationResponse;
                        throw new LicenseException(appContext.getString(AppStrings.serverRejected), errorResponse.getErrorMessage());
                    }
                    // Any response that is not an error is cast to SuccessResponse; the web result
                    // carries no deviceId.
                    LicenseClient.SuccessResponse sr = (LicenseClient.SuccessResponse) activationResponse;
                    LicenseData.setSystemId(licenseData, sr.getSystemId());
                    LicenseData.setLicenseKey(licenseData, sr.getLicenseKey());
                    LicenseData.setSettings(licenseData, sr.getSettings());
                    state = ConnectionStateProvider.ConnectionState.ResponseValid;
                    if (LicenseData.getLicenseKey(licenseData) != null) {
                        logger.info("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb: - license key loaded from web'");
                    } else {
                        logger.info("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb: - license key NOT loaded from web");
                    }
                }
            }
        } finally {
            // Runs on success, rejection or any exception, so a partial exchange is still
            // reflected in the activation's state.
            saveLicenseResult(state, licenseData);
        }
    }

    /**
     * Stores a non-empty web license with the current time as the last check, in both cache and
     * billing, and tags a non-empty cached activation with the connection state. A run with an
     * activation code but no deciding source gets the ActivationCache status.
     */
    public final void saveLicenseResult(ConnectionStateProvider.ConnectionState state, LicenseData licenseData) {
        LicenseCache cache = LicenseStore.getCache(store);
        CachedLicenseState billing = LicenseStore.getBilling(store);

        if ((licenseData != null) && !TextUtils.isEmpty(LicenseData.getLicenseKey(licenseData))) {
            // The key is known to be non-empty here, so the marker is always -1.
            LicenseData.setExpirationDate(licenseData, (LicenseData.getLicenseKey(licenseData) == null) ? -2L : -1L);
            LicenseStore.setLastCheckTime(store, System.currentTimeMillis());
            LicenseCache.setLicense(cache, licenseData);
            billing.setLicenseInfo(
                    LicenseData.getSystemId(licenseData),
                    LicenseData.getLicenseKey(licenseData),
                    LicenseData.getDeviceId(licenseData),
                    LicenseData.getExpirationDate(licenseData));
            billing.setLastCheckTimestamp(LicenseStore.getLastCheckTime(store));
        }
        if (hasActivationCode(LicenseCache.getActivation(cache))) {
            ActivationData.setState(LicenseCache.getActivation(cache), state);
            if (LicenseStore.getStatus2(store) == DataSource.NoData) {
                LicenseStore.setStatus(store, DataSource.ActivationCache);
            }
        }
    }

    /**
     * Persists the validated license to billing without touching lastCheckTime; like
     * saveLicenseResult, it turns a NoData status into ActivationCache.
     */
    public final void cacheLicense(LicenseData licenseData) {
        CachedLicenseState billing = LicenseStore.getBilling(store);
        if ((licenseData != null) && !TextUtils.isEmpty(LicenseData.getLicenseKey(licenseData))) {
            billing.setLicenseInfo(
                    LicenseData.getSystemId(licenseData),
                    LicenseData.getLicenseKey(licenseData),
                    LicenseData.getDeviceId(licenseData),
                    LicenseData.getExpirationDate(licenseData));
            if (LicenseStore.getStatus2(store) == DataSource.NoData) {
                LicenseStore.setStatus(store, DataSource.ActivationCache);
            }
        }
    }

    // Validates the cached license; a valid expiration date is extended by 15 days
    public final void validateLicense() {
        // systemId and deviceId are passed to the checker as inputs, and an empty deviceId enables
        // the checker through setEnabled.
        LicenseData licenseData = LicenseCache.getLicense(LicenseStore.getCache(store));
        if (licenseData != null) {
            licenseChecker.setLicenseData(LicenseData.getSystemId(licenseData));
            licenseChecker.setLicensee(LicenseData.getDeviceId(licenseData));
            licenseChecker.setEnabled(TextUtils.isEmpty(LicenseData.getDeviceId(licenseData)));
            // Replaces the -1 or -2 marker with the validator's result. Example: a result of 1000
            // becomes 1000 + 1296000000 = 1296001000, while 0 or negative values are kept as they
            // are.
            LicenseData.setExpirationDate(licenseData, licenseChecker.validate(LicenseData.getLicenseKey(licenseData)));

            if (LicenseData.getExpirationDate(licenseData) > 0)
                LicenseData.setExpirationDate(licenseData, LicenseData.getExpirationDate(licenseData)+1296000000L);

            logger.info("LIC: MOASLicense.validate: systemId='%s'", LicenseData.getSystemId(licenseData));
            logger.info("LIC: MOASLicense.validate: licenseKey='%s'", (LicenseData.getLicenseKey(licenseData) == null) ? null : "***");
            logger.info("LIC: MOASLicense.validate: expirationDate='%tc'", LicenseData.getExpirationDate(licenseData));

            // A negative value means invalid; otherwise server settings, when present, become the
            // message shown to the callback. A result of 0 is neither extended nor treated as
            // invalid.
            if (LicenseData.getExpirationDate(licenseData) < 0) {
                LicenseData.setMessage(licenseData, "Invalid MOAS license key");
            } else if (LicenseData.getSettings(licenseData) != null) {
                LicenseData.setMessage(licenseData, LicenseData.getSettings(licenseData));
            } else {
                LicenseData.setMessage(licenseData, "Valid MOAS license key");
            }
            cacheLicense(licenseData);

        }
    }

    public final void checkAppConfiguration() throws LicenseException {
        if (!appConfig.isValid()) {
            logger.error("App configuration is invalid. Please inform the administrator.");
            if (LicenseStore.getStatus2(getLicenseStore()) == DataSource.NoData)
                throw new LicenseException(appContext.getString(AppStrings.configInvalid));
        }
    }

    public final String getAppName() {
        return appName;
    }

    /**
     * initializeState runs outside the try, so anything it throws is not caught here. A
     * LicenseException from either flow ends that flow early, and its message is kept in the store
     * for onPostExecute.
     */
    @Override
    public LicenseCache doInBackground(Void... params) {
        initializeState();
        try {
            switch (LicenseRequest.getType2(request)) {
                case Auto:
                    runAutoFlow();
                    break;
                case Activation:
                    runActivationFlow(LicenseRequest.getValue(request));
                    break;
            }
        } catch (LicenseException x) {
            // When the cache holds no license, this message becomes LicenseInfo's error in
            // onPostExecute.
            LicenseStore.setActivationCode(store, x.getMessage());
        }
        finally {
            closeBilling();
        }
        return LicenseStore.getCache(store);
    }

    /**
     * Runs on the main thread and does nothing when neither license nor activation data exists.
     * Without license data it reports Billing response code 6 (ERROR) with the stored failure
     * message; otherwise it reports 0 (OK) with the key, the validated expiration and the message.
     */
    @Override
    public void onPostExecute(LicenseCache licenseCache) {
        if ((LicenseCache.getLicense(licenseCache) != null) || (LicenseCache.getActivation(licenseCache) != null)) {
            LicenseData licenseData = LicenseCache.getLicense(licenseCache);
            // Computed before LicenseInfo is built and used as its type.
            int oldType = LicenseStore.getCurrentStatusCode(store);
            LicenseInfo licenseInfo;
            int responseCode;
            if (licenseData == null) {
                licenseInfo = new LicenseInfo(oldType, null, -1, LicenseStore.getActivationCode(store));
                responseCode = 6;
            } else {
                licenseInfo = new LicenseInfo(oldType, LicenseData.getLicenseKey(licenseData), LicenseData.getExpirationDate(licenseData), LicenseData.getMessage(licenseData));
                responseCode = 0;
            }
            // A blank ActivationData, with NoConnection and a null code, is sent when no
            // activation exists, so the callback always gets a non-null provider.
            ActivationData activationData = (LicenseCache.getActivation(licenseCache) != null) ? LicenseCache.getActivation(licenseCache) : new ActivationData();
            BillingResult billingResult = BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(licenseInfo.getError()).build();
            callback.onLicenseResult(licenseInfo, activationData, billingResult);
            // The LicenseInfo is stored and committed to the app configuration together with any
            // mode that the config loaders set.
            appConfig.storeLicense(licenseInfo);
            appConfig.commit();
        }
    }

    public static Logger2 getLogger() {
        return logger;
    }

    public interface LicenseCallback {
        void onLicenseResult(Validator<String> licenseInfo, ConnectionStateProvider settings, BillingResult billingResult);
        void onActivationResult(ConnectionStateProvider settings);
    }


    /**
     * Starts the auto flow at most once per instance: callback is never reset to null, so a second
     * call returns false, as does a call made while the task is running. Under the static lock,
     * request and callback are set before execute reads them.
     */
    public boolean startAutoRefresh(LicenseCallback aCallback) {
        synchronized(lock) {
            if ((getStatus() != AsyncTask.Status.RUNNING) && (callback == null)) {
                request = new LicenseRequest(RequestType.Auto, null);
                callback = aCallback;
                this.execute();
                return true;
            }
            return false;
        }
    }

    /**
     * Uses the same guard as startAutoRefresh; productKey becomes the activation code applied
     * directly in runActivationFlow.
     */
    public boolean startActivation(String productKey, LicenseCallback aCallback) {
        synchronized(lock) {
            if ((getStatus() != AsyncTask.Status.RUNNING) && (callback == null)) {
                request = new LicenseRequest(RequestType.Activation, productKey);
                callback = aCallback;
                this.execute();
                return true;
            }
            return false;
        }
    }

    /**
     * Factory method; the returned task stays idle until one of the start methods is called.
     */
    public static MoasLicenseTask create(Context context, LicenseFile licenseFile, ActivationFile activationFile) {
        return new MoasLicenseTask(context, licenseFile, activationFile);
    }
}
