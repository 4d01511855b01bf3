/*
 * Runs a MOAS license check on a background thread and reports the outcome to a Listener on the UI
 * thread. doInBackground first rebuilds a Session from the LicenseCache. It then takes license or
 * activation data from files or from a given activation code, asks the MOAS server for a license
 * key when one is due, and validates whatever key the Result holds. The loading steps record their
 * outcome both in the Session's Result and in the cache, which is closed once the background work
 * ends. onPostExecute turns the Result into a ValidationResult, an ActivationInfo and a
 * BillingResult for the listener.
 */
package com.milerio.android.vending.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.milerio.android.DeviceInfo;
import com.milerio.android.R;
import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.commons.logger.LogChannel;
import com.milerio.license.moas.MOASActivationFile;
import com.milerio.license.moas.MOASException;
import com.milerio.license.moas.MOASLicenseFile;
import com.milerio.license.moas.MOASRequestBuilder;
import com.milerio.license.moas.MoasClient;
import com.milerio.license.moas.MoasValidator;

import java.io.IOException;
import java.util.Locale;

import shared.license.value.LicenseValue;

/**
 * AsyncTask with no input parameters whose background result is the Session's Result. Like any
 * AsyncTask, an instance can be executed only once, so each check needs a new task from create.
 */
public class IabMoasLicenseTask extends AsyncTask<Void, Void, IabMoasLicenseTask.Result>
{
    /**
     * Built once when the class is initialized, from the OS release and device model, and sent
     * with every license request.
     */
    private final static String devPayload = "dev{" +
            Build.VERSION.RELEASE + "," + Build.MODEL + "}";

    /**
     * Joins the DeviceInfo singleton's name and version with a comma; it is called while
     * appPayload is initialized, so DeviceInfo must be usable when this class loads.
     */
    private static String buildDeviceString()
	{
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		return deviceInfo.getName() + "," + deviceInfo.getVersion();
	}
	
    private final static String appPayload = "appl{" +
                            buildDeviceString() + ",0,2}";

	private static LogChannel logger = BillingLogs.logger;

	/**
	 * Holds the application context so the task keeps no Activity alive; several methods cast it
	 * to TApplication, so the application object must be one.
	 */
	private Context context;

    private final String serverUrl;

	private MoasValidator validator;

	/**
	 * Created lazily in retrieveLicenseFromWeb, only when a server request is actually made.
	 */
	private MoasClient moasClient;
    private MOASLicenseFile licenseFile;
    private MOASActivationFile activationFile;

    private Listener listener;
    private Config config;
    /**
     * Null until initState runs at the start of doInBackground; every helper that reads state
     * relies on that having happened.
     */
    private Session state;

    private IabMoasLicenseTask(Context context, MOASLicenseFile licenseFile, MOASActivationFile activationFile)
	{
		this.context = context.getApplicationContext();
        this.licenseFile = licenseFile;
        this.activationFile = activationFile;
        this.moasClient = null;
		// The cast fails with a ClassCastException at construction if the application is not a
		// TApplication.
		this.validator = new MoasValidator((TApplication)this.context, logger);

        this.config = null;
        this.state = null;
        this.listener = null;

        // load resources:
        this.serverUrl = this.context.getString(R.string.commons_MOAS_server_url);
	}

	private String getServerUrl()
    {
        return this.serverUrl;
    }

    private Session getState()
    {
        return this.state;
    }

    // Hides license keys and activation codes in log output
    private static String mask(String value)
    {
        // Any non-null value becomes the same placeholder, while null stays null so the logs still
        // show that nothing was present.
        return (value == null) ? null : "****";
    }

	/**
	 * The code is applied first, which sets dataSource to ActivationDirect. Because the file
	 * loaders read data only while dataSource is NoData, the files are then only synchronized and
	 * closed, and the direct code is what goes to the server.
	 */
	private void runActivation(String activationCode) throws MOASException
    {
        this.applyActivationCodeDirect(activationCode);

        // activation complete: we perform the validation:

        // check license file:
        if ((this.licenseFile != null) && this.licenseFile.isSynchronized())
        {
            this.loadLicenseFromFile(this.licenseFile);
        }

        // check activation file:
        if ((this.activationFile != null) && this.activationFile.isValid())
        {
            this.loadActivationFromFile(this.activationFile);
        }

        // request & validate license:
        this.retrieveLicenseFromWeb();
        this.validateLicense();
    }
    /**
     * Order matters: if the license file has changed, its outcome sets dataSource to LicenseFile,
     * so the activation file is then only synchronized and closed. If neither file changed, the
     * data restored from the cache is used for the request.
     */
    private void runAuto() throws MOASException
    {
        // check license file:
        if ((this.licenseFile != null) && this.licenseFile.isSynchronized())
        {
            this.loadLicenseFromFile(this.licenseFile);
        }

        // check activation file:
        if ((this.activationFile != null) && this.activationFile.isValid())
        {
            this.loadActivationFromFile(this.activationFile);
        }

        // request & validate license:
        this.retrieveLicenseFromWeb();
        this.validateLicense();
    }

	private void retrieveLicenseFromWeb() throws MOASException
	{
        LicenseData licenseInfo = null;
        // The activation may come from the cache, from the activation file or from a direct code,
        // whichever step left it in the Result.
        String activationId = (this.state.result.activation == null) ? null : this.state.result.activation.activationId;
        ActivationInfo.ConnectionState connectionState = ActivationInfo.ConnectionState.NoConnection;

        // first test connection
        TApplication app = (TApplication) this.context;
        // This check sits before the try block, so updateConnectionState is not run when
        // permission is missing.
        if (!app.hasInternetPermission())
            throw new MOASException("Internal Error: No internet permissions!");

        try
        {
            // skip the request if a) the cached license is still valid and has been acquired
            // less than one week ago or b) there is no activation code
            Long invalidationDate = (this.state.result.license == null) ? null : this.state.result.license.expirationDate;
            // The request is skipped when the cached expiration is determined, not expired, not
            // past its grace period and was acquired less than a week ago, or when there is no
            // activation id. For example, a license last acquired 8 days ago is stale, so the
            // request is sent even though the key is still valid. The early return still runs the
            // finally block, with null data and NoConnection.
            if (((invalidationDate != null) &&
                 LicenseInfo.isDetermined(invalidationDate) && !LicenseInfo.isExpired(invalidationDate) && !LicenseInfo.isExpiredWithGrace(invalidationDate) && !this.state.isStale())
                || TextUtils.isEmpty(activationId))
                return;

            licenseInfo = new LicenseData();

            // request license key
            {
                if (this.moasClient == null)
                    this.moasClient = new MoasClient((TApplication) this.context);

                // connect to MOAS-server:
                connectionState = ActivationInfo.ConnectionState.RequestSent;

                String contact = "noreply@vendor.example";
                String company = "No company";
                String reserved = "0000";

                MOASRequestBuilder.MOASRequest request = this.moasClient.getRequestBuilder().createRequest(activationId, contact, company, devPayload, appPayload, reserved);
                logger.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - m_communication.execute");
                MoasClient.MoasResponse response = this.moasClient.execute(getServerUrl(), request);

                connectionState = ActivationInfo.ConnectionState.ResponseReceived;
                logger.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - received");
                // A rejection becomes a MOASException carrying the server's reason. The finally
                // block then sees data without a key, so the cached license is left untouched.
                if (response instanceof MoasClient.MoasRejected)
                {
                    logger.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - rejected by server");
                    MoasClient.MoasRejected rejection = (MoasClient.MoasRejected) response;
                    throw new MOASException("Request rejected by server", rejection.getReason());
                }

                // Any response that is not a rejection is treated as a MoasSuccess.
                MoasClient.MoasSuccess success = ((MoasClient.MoasSuccess)response);

                // save system id and license key of the response
                licenseInfo.systemId = success.getSystemId();
                licenseInfo.licenseKey = success.getLicenseKey();

                licenseInfo.serverMessage = success.getMessage();

                connectionState = ActivationInfo.ConnectionState.ResponseValid;
            }

            // analyze license key
            if (licenseInfo.licenseKey != null)
            {
                logger.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb: - license key loaded from web'");
            }
            else
            {
                logger.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb: - license key NOT loaded from web");
            }
        }
        finally
        {
            // Update of license state depending upon response/request states
            updateConnectionState(connectionState, licenseInfo);
        }
	}

    /**
     * Holds one license. expirationDate is -2 when there is no key and -1 while a key awaits
     * validation. After validateLicense it holds the validator's result, extended by the grace
     * period when positive.
     */
    private class LicenseData
    {
        private String systemId;
        private String licenseKey = null;
        private String licenseeId = null;
        private Long expirationDate = null;
        private String serverMessage = null;
        private String statusMessage = null;
	}

	/**
	 * Validates whichever license the Result currently holds, whether it came from the cache, the
	 * license file or the server, and writes the outcome back to the cache.
	 */
	private void validateLicense()
    {
        LicenseData licenseInfo = this.state.result.license;
        if (licenseInfo != null)
        {
            this.validator.setSystemId(licenseInfo.systemId);
            this.validator.setLicenseeId(licenseInfo.licenseeId);
            this.validator.setAnonymous(TextUtils.isEmpty(licenseInfo.licenseeId));

            // The Long is unboxed in the comparisons below, so the validator must return a value
            // here.
            licenseInfo.expirationDate = this.validator.validate(licenseInfo.licenseKey);
            // add a grace period of 15 days
            if (licenseInfo.expirationDate > 0)
                licenseInfo.expirationDate += 15 * 24L * 60 * 60 * 1000;

            logger.debug("LIC: MOASLicense.validate: systemId='%s'", licenseInfo.systemId);
            logger.debug("LIC: MOASLicense.validate: licenseKey='%s'", mask(licenseInfo.licenseKey));
            logger.debug("LIC: MOASLicense.validate: expirationDate='%tc'", licenseInfo.expirationDate);

            // A negative expiration gives the invalid message. Otherwise a server message, which
            // is set only by a fresh web request, takes priority, so a key loaded from file or
            // cache gets the generic valid message.
            if (licenseInfo.expirationDate < 0)
                licenseInfo.statusMessage = "Invalid MOAS license key";
            else if (licenseInfo.serverMessage != null)
                licenseInfo.statusMessage = licenseInfo.serverMessage;
            else
                licenseInfo.statusMessage = "Valid MOAS license key";

            this.cacheLicense(licenseInfo);
        }
    }

    /**
     * Chooses the run path in doInBackground; start always uses Auto.
     */
    private enum StartMode
    {
        Auto,
        Activation
    }

    /**
     * Run parameters set before execute; activationCode is used only in Activation mode.
     */
    private class Config
    {
        private StartMode mode;
        private String activationCode;

        private Config(StartMode mode, String activationCode)
        {
            this.mode = mode;
            this.activationCode = activationCode;
        }
    }

    /**
     * Activation code plus the last connection stage reached for it, which defaults to
     * NoConnection and is updated only by updateConnectionState.
     */
    class ActivationData implements ActivationInfo
    {
        private ConnectionState connectionState = ConnectionState.NoConnection;
        private String activationId = null;

        private ActivationData()
        {
        }

        @Override
        public ConnectionState getConnectionState()
        {
            return this.connectionState;
        }

        @Override
        public String getActivationId()
        {
            return this.activationId;
        }
    }
    
    /**
     * Background outcome. When both fields are null, onPostExecute reports nothing to the
     * listener.
     */
    class Result
    {
        private LicenseData license;
        private ActivationData activation;
    }

    /**
     * Progress of a file load. Only Parsed (read failed) and DataLoaded change the Result and the
     * cache; NoFile and Synchronized leave both as they were.
     */
    private enum FileState
    {
        NoFile,
        Synchronized,
        Parsed,
        DataLoaded
    }

    /**
     * Records where the current Result came from. NoData means no file or direct code has claimed
     * it yet, which lets later steps still fill it.
     */
    enum LicenseDataSource
    {
        NoData,
        LicenseFile,
        ActivationFile,
        ActivationDirect,
        ActivationCache,
    }

    /**
     * Per-run state created by initState: the Result being built, the open cache, the first error
     * message and the time of the last successful server fetch.
     */
    private class Session
    {
        private LicenseDataSource dataSource;
        private Result result;
        private LicenseCache cache;
        private String errorMessage;
        /**
         * Restored from the cache in initState and refreshed when the server returns a key, so
         * staleness is measured across runs.
         */
        private long lastAcquireTime;

        private Session(Context context)
        {
            this.dataSource = LicenseDataSource.NoData;
            this.result = new Result();
            this.cache = new LicenseCache(context);
            this.errorMessage = null;
        }

        private void markFileState(FileState fileState)
        {
        }

        private void resetFileState(FileState fileState)
        {
        }

        /**
         * Stale once at least one week (604,800,000 ms) has passed since the last acquisition; a
         * difference of exactly 604,800,000 already counts as stale.
         */
        private boolean isStale()
        {
            long oneWeek = 7 * 24L * 60 * 60 * 1000;
            logger.debug("LIC: Time Difference: %d --> %d", System.currentTimeMillis() - this.lastAcquireTime, oneWeek);
            return (System.currentTimeMillis() - this.lastAcquireTime >= oneWeek);
        }

        private void setErrorMessage(String errorMessage)
        {
            this.errorMessage = errorMessage;
        }

        private int getType()
        {
            return this.typeFor(this.dataSource);
        }

        /**
         * Maps a data source to the fixed type code passed in the ValidationResult.
         * ActivationCache resolves through the data source stored in the cache, and NoData gives
         * 0.
         */
        private int typeFor(LicenseDataSource dataSource)
        {
            switch (dataSource)
            {
                case LicenseFile: return 70;
                case ActivationFile: return 65;
                case ActivationDirect: return 77;
                case ActivationCache:
                    // use the type of the source the cached data came from
                    return this.typeFor(state.cache.getDataSource());
            }
            return 0;
        }
    }

	public static IabMoasLicenseTask create(Context context, MOASLicenseFile licenseFile, MOASActivationFile activationFile)
	{
		return new IabMoasLicenseTask(context, licenseFile, activationFile);
	}
	
	/**
	 * Starts the task in Auto mode only if it is not running and no listener has been set yet. The
	 * listener is never cleared, so a second call on the same instance returns false.
	 */
	boolean start(Listener listener)
	{
        boolean running = this.getStatus() == Status.RUNNING;
        boolean ready = (this.listener == null);
        if (!running && ready)
        {
            this.config = new Config(StartMode.Auto, null);
            this.listener = listener;
            execute();
            return true;
        }
        return false;
	}
    /**
     * Synchronizes the license file first, turning an IOException into a MOASException that aborts
     * the run. Its contents are read only when no earlier source has claimed the data and the file
     * has changed. Otherwise the file is closed and the state stays Synchronized, which
     * applyLicenseState ignores.
     */
    private void loadLicenseFromFile(MOASLicenseFile licenseFile) throws MOASException
    {
		FileState fileState;
		
		LicenseData licenseInfo = null;

        logger.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file found.");

		// synchronize the license file
		try
		{
			licenseFile.synchronize();
		}
		catch (IOException e)
		{
			throw new MOASException(String.format("Cannot copy license file %s", licenseFile.getBaseKey()));
		}

		fileState = FileState.Synchronized;
        logger.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license synchronized.");

		if (this.getState().dataSource.equals(LicenseDataSource.NoData))
		{
			if (licenseFile.hasChanged())
			{
				licenseInfo = new LicenseData();
                logger.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file change.");
				licenseInfo.licenseKey = licenseFile.loadLicenseForFile();
				licenseInfo.systemId = licenseFile.getDeviceId();
				licenseInfo.licenseeId = licenseFile.getLicenseeId();
                logger.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: license key ='%s'", mask(licenseInfo.licenseKey));

                // A null key means the file was read but gave no key, so the state becomes Parsed
                // and the cached data is cleared downstream.
                if (licenseInfo.licenseKey != null)
                {
                    logger.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license key loaded from file");
                    fileState = FileState.DataLoaded;
                }
                else
				{
                    logger.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: Error='%s'", licenseFile.getLastError());
                    logger.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file not loaded");
					fileState = FileState.Parsed;
				}
			}
			else
            {
				licenseFile.close();
            }
		}
		else
        {
            licenseFile.close();
        }

        this.applyLicenseState(fileState, licenseInfo);
    }
    /**
     * Closes the cache opened in initState; doInBackground calls it from a finally block.
     */
    private void releaseCache()
	{
        this.state.cache.close();
	}
    /**
     * Replaces any license with nothing and stores the new code as the only activation in both the
     * Result and the cache. The listener is notified from the background thread, since this runs
     * inside doInBackground.
     */
    private void applyActivationDirect(ActivationData activationInfo)
    {
        Result result = this.state.result;
        LicenseCache cache = this.state.cache;

        this.state.dataSource = LicenseDataSource.ActivationDirect;

        // Forget last license
        result.license = null;

        // register last activation code
        result.activation = activationInfo;

        cache.clearLicense();
        cache.setActivationCode(activationInfo.activationId);
        cache.setDataSource(this.state.dataSource);

        // publish result
        this.listener.onActivation(activationInfo);
    }
    /**
     * Same flow as loadLicenseFromFile, applied to the activation file and its code.
     */
    private void loadActivationFromFile(MOASActivationFile activationFile) throws MOASException
    {
        FileState fileState;

        ActivationData activation = null;

        logger.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file found.");

        // synchronize the activation file
        try
        {
            activationFile.synchronize();
        }
        catch (IOException e)
        {
            throw new MOASException(String.format("Cannot copy activation file %s", activationFile.getBaseKey()));
        }

        fileState = FileState.Synchronized;
        logger.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file synchronized.");

        if (this.getState().dataSource.equals(LicenseDataSource.NoData))
        {
            if (activationFile.hasChanged())
            {
                activation = new ActivationData();

                logger.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file changed.");
                activation.activationId = activationFile.loadActivationForFile();
                logger.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: activation code ='%s'", mask(activation.activationId));

                if (activation.activationId != null)
                {
                    logger.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation code loaded from file");
                    fileState = FileState.DataLoaded;
                }
                else
                {
                    logger.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: Error='%s'", activationFile.getLastError());
                    logger.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file not loaded");
                    fileState = FileState.Parsed;
                }
            }
            else
            {
                activationFile.close();
            }
        }
        else
        {
            activationFile.close();
        }

        this.applyActivationState(fileState, activation);
    }
    /**
     * True only for a non-null activation with a non-empty code.
     */
    private static boolean hasActivationCode(ActivationData activation)
    {
        return (activation != null) && !TextUtils.isEmpty(activation.activationId);
    }

	private void applyActivationCodeDirect(String activationCode)
	{
        logger.debug("LIC: IabMoasLicenseTask.applyActivationCodeDirect: - new activation code '%s'.", mask(activationCode));

        ActivationData activationInfo = new ActivationData();
        activationInfo.activationId = activationCode;

        this.applyActivationDirect(activationInfo);
    }

	/**
	 * Applies a license file outcome to the Result and the cache. A loaded key drops the
	 * activation, so retrieveLicenseFromWeb finds no activation id and skips the request, and
	 * validateLicense then checks the file key. A failed read clears both the license and the
	 * activation.
	 */
	private void applyLicenseState(FileState targetFileState, LicenseData licenseInfo) throws MOASException
	{
        Result result = this.state.result;
        LicenseCache cache = this.state.cache;

        LicenseDataSource targetDataSource = LicenseDataSource.LicenseFile;
        this.state.resetFileState(targetFileState);

		// Marks the key as unvalidated (-1), or as absent (-2) when no key was read;
		// validateLicense replaces this value later.
		if (licenseInfo != null)
			licenseInfo.expirationDate = (licenseInfo.licenseKey == null) ? -2L : -1L;

		switch (targetFileState)
		{
		case DataLoaded:
			// License loaded from file, Log and License data
			if (licenseInfo != null)
			    result.license = licenseInfo;
			else
			    throw new MOASException("Internal Error: license data may not be null, when data has been loaded.");
			result.activation = null;

            this.state.dataSource = targetDataSource;
			cache.setLicense(licenseInfo.systemId, licenseInfo.licenseKey, licenseInfo.licenseeId, licenseInfo.expirationDate);
            cache.clearActivationCode();
            cache.setDataSource(this.state.dataSource);
			break;

		case Parsed:
			// File load has failed, now log and no license
			result.license = null;
			result.activation = null;

            this.state.dataSource = targetDataSource;
            cache.clearLicense();
            cache.clearActivationCode();
            cache.setDataSource(this.state.dataSource);

            break;

		// Synchronized (file unchanged or data already claimed) leaves the cached data in place.
		default:
			break;
		}
	}

    /**
     * Applies an activation file outcome the same way. After the switch, the listener is notified
     * whenever the Result holds an activation code, including one restored from the cache when the
     * file did not change.
     */
    private void applyActivationState(FileState targetFileState, ActivationData activationInfo)
    {
        Result result = this.state.result;
        LicenseCache cache = this.state.cache;

        LicenseDataSource targetDataSource = LicenseDataSource.ActivationFile;
        this.state.markFileState(targetFileState);

        switch (targetFileState)
        {
            case DataLoaded:
                // Activation loaded from file, Log and activation data
                result.license = null;
                result.activation = activationInfo;

                this.state.dataSource = targetDataSource;
                cache.clearLicense();
                cache.setActivationCode(activationInfo.activationId);
                cache.setDataSource(this.state.dataSource);
                break;

            case Parsed:
                // File load has failed, Log and no Activation
                result.license = null;
                result.activation = null;

                this.state.dataSource = targetDataSource;
                cache.clearLicense();
                cache.clearActivationCode();
                cache.setDataSource(this.state.dataSource);

                break;

            default:
                break;
        }
        // publish result
        if (hasActivationCode(result.activation))
            this.listener.onActivation(result.activation);
    }

    /**
     * Only a non-empty key from the server replaces the Result's license and the cached one and
     * stamps the acquisition time. The connection stage is recorded on the activation in every
     * case where an activation code exists.
     */
    private void updateConnectionState(ActivationInfo.ConnectionState connectionState, LicenseData licenseInfo)
    {
        Result result = this.state.result;
        LicenseCache cache = this.state.cache;

        if ((licenseInfo != null) && !TextUtils.isEmpty(licenseInfo.licenseKey))
        {
            // The key is non-empty in this branch, so the expiration is set to -1 until
            // validateLicense computes it.
            licenseInfo.expirationDate = (licenseInfo.licenseKey == null) ? -2L : -1L;

            // Saving the time of acquisition:
            this.state.lastAcquireTime = System.currentTimeMillis();
            result.license = licenseInfo;

            // save license: - we already know the details
            cache.setLicense(licenseInfo.systemId, licenseInfo.licenseKey, licenseInfo.licenseeId, licenseInfo.expirationDate);
            cache.setLastAcquireTime(this.state.lastAcquireTime);
        }

        if (hasActivationCode(result.activation))
        {
            result.activation.connectionState = connectionState;

            // With no file or direct source, the activation must have come from the cache, which
            // this records.
            if (this.state.dataSource.equals(LicenseDataSource.NoData))
                this.state.dataSource = LicenseDataSource.ActivationCache;
        }
    }

    /**
     * Stores the validated expiration in the cache; a missing or empty key leaves the cache
     * unchanged.
     */
    private void cacheLicense(LicenseData licenseInfo)
    {
        LicenseCache cache = this.state.cache;

        if ((licenseInfo != null) && !TextUtils.isEmpty(licenseInfo.licenseKey))
        {
            // save license: - we already know the details
            cache.setLicense(licenseInfo.systemId, licenseInfo.licenseKey, licenseInfo.licenseeId, licenseInfo.expirationDate);

            if (this.state.dataSource.equals(LicenseDataSource.NoData))
                this.state.dataSource = LicenseDataSource.ActivationCache;
        }
    }
    /**
     * Builds a fresh Session on each run. cache.load must come before the getters. The Result is
     * seeded with the cached license and activation, while dataSource stays NoData so the file
     * loaders may still replace them.
     */
    private void initState()
    {
        this.state = new Session(this.context);

        LicenseCache cache = this.state.cache;

        cache.load();
        Result result = this.state.result;

        String licenseKey = cache.getLicenseKey();
        if (licenseKey != null)
        {
            LicenseData licenseInfo = new LicenseData();
            licenseInfo.systemId = cache.getSystemId();
            licenseInfo.licenseKey = licenseKey;
            licenseInfo.licenseeId = cache.getLicenseeId();
            licenseInfo.expirationDate = cache.getExpirationDate();

            // initial result:
            result.license = licenseInfo;
        }

        String activationCode = cache.getActivationCode();
        if (activationCode != null)
        {
            ActivationData activationInfo = new ActivationData();
            activationInfo.activationId = activationCode;

            // initial result:
            result.activation = activationInfo;
        }
        this.state.lastAcquireTime = cache.getLastAcquireTime();
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute} by the
     * caller of this task.
     * <p>
     * This method can call {@link #publishProgress} to publish updates on the UI
     * thread.
     *
     * @param voids The parameters of the task.
     *
     * @return A result, defined by the subclass of this task.
     *
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    protected Result doInBackground(Void... voids)
    {
        // The state must exist before the switch, since every run method reads it.
        this.initState();

        try
        {
            switch (config.mode)
            {
                case Auto:
                    this.runAuto();
                    break;
                case Activation:
                    this.runActivation(config.activationCode);
                    break;
            }
        }
        catch(MOASException e)
        {
            // Keeps the message for onPostExecute; the Result still holds whatever the steps
            // stored before the failure.
            this.state.setErrorMessage(e.getMessage());
        }
        finally
        {
            // Close/Release any resource
            this.releaseCache();
        }

        // Returned even after an error so that partial data is still reported.
        return this.state.result;
    }

    /**
     * <p>Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.
     *
     * <p>This method won't be invoked if the task was cancelled.
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     *
     * @see #onPreExecute
     * @see #doInBackground
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    @Override
    protected void onPostExecute(Result result)
    {
        // publish result
        if ((result.license == null) && (result.activation == null))
            return;

        LicenseData license = result.license;
        // The type is taken from the final dataSource, for example 0 when everything came from the
        // cache without any source claiming it.
        int type = state.getType();

        // enforce type here:
        ValidationResult licensedata =
            (license == null) ?
                new ValidationResult(type, null, -1L, state.errorMessage) :
                new ValidationResult(type, license.licenseKey, license.expirationDate, license.statusMessage);

        BillingResult.Builder resultBuilder;

        // When there is no activation, a blank ActivationData with NoConnection and a null id is
        // sent, so the listener never receives null.
        ActivationInfo activation = (result.activation == null) ? new ActivationData() : result.activation;

        resultBuilder = BillingResult.newBuilder();
        // Uses the Play Billing response codes: 6 (ERROR) without a license and 0 (OK) with one.
        // The debug message is the session error or the license status.
        resultBuilder.setResponseCode(
            (license == null) ? 6 : 0);
                resultBuilder.setDebugMessage(licensedata.getErrorMessage());

        BillingResult billingResult = resultBuilder.build();

        // Send information to the listener whether activation was successful
        listener.onResult(licensedata, activation, billingResult);
    }

    /**
     * Receives the final result once on the UI thread; onActivation can be called earlier from the
     * background thread.
     */
    public interface Listener
    {
        /**
         * @param license A response object containing the license key, if successful
         * @param activation The activation result
         * @param result The billing result representing the return status
         */
        void onResult(LicenseValue<String> license, ActivationInfo activation, BillingResult result);

        /**
         * @param activation The activation result
         */
        void onActivation(ActivationInfo activation);
    }

    /**
     * License value returned to the listener. error holds either the session error or the
     * license's status message, including the valid-key text.
     */
    private class ValidationResult implements LicenseValue<String>
    {
        int type;
        String data;
        long expiration;
        String error;

        public void update(String value, long expiration, String error)
        {
            this.data = value;
            this.expiration = expiration;
            this.error = error;
        }

        /**
         * Returns the license key.
         *
         * @return A license key
         */
        @Override
        public String get()
        {
            return this.data;
        }

        /**
         * Sets the license key and resets the expiration date.
         * @param data A license key
         */
        @Override
        public void set(String data)
        {
            this.data = data;
            this.expiration = -1;
        }

        /**
         * Returns the expiration date of the key (if available).
         * @return expiration date in milliseconds
         */
        @Override
        public long getExpiration()
        {
            return this.expiration;
        }

        /**
         * Checks that a key is available and notifies the callback.
         * @param callback Callback to notify result
         * @return always true
         */
        @Override
        public boolean validate(LicenseValue.Callback callback)
        {
            // With an empty key, the value is reset to null data and expiration -1, and a default
            // message is used if none was set. The callback always runs and receives the current
            // error text, which for a present key is the status message.
            if (TextUtils.isEmpty(this.data))
            {
                if (TextUtils.isEmpty(error))
                    error = "No license available";
                update(null, -1L, error);
                logger.warn("-- %s: Validate failed", ValidationResult.class.getSimpleName());
            }
            callback.onValidated(this, error, null);
            return true;
        }

        @Override
        public void release()
        {
        }

        public String getErrorMessage()
        {
            return this.error;
        }

        @Override
        public int getType()
        {
            return type;
        }

        @Override
        public String toString()
        {
            // Only the first line is formatted with Locale.ROOT; the others use the default
            // locale.
            return String.format(Locale.ROOT, "Type: %d \n", this.type) +
                   String.format("Data: '%s' \n", this.data) +
                   String.format("Expiration: '%tc' \n", this.expiration) +
                   String.format("Error: '%s' \n", this.error);
        }

        private ValidationResult(int type, String value, long expiration, String error)
        {
            this.type = type;
            this.data = value;
            this.expiration = expiration;
            this.error = error;
        }
    }
}
