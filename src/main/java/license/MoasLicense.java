/*
 * Holds one MOAS license key together with its validation state, where expirationDate doubles as a
 * status code. The value is -2 when there is no key or validation threw, -1 when a key is set but
 * not yet checked, -3 when validate found no key, and otherwise the validator's result. A key can
 * come from the app config, from a license file or from a server request through a lazily created
 * LicenseClient, and each of these ends in set(), which resets the status. validate() then builds
 * or refreshes the LicenseValidator and stores its result. release() closes the client.
 */
package license;

import app.log.Logger2;
import com.milerio.android.TApplication;
import licensing.AppConfig;
import licensing.LicenseProvider;
import validator.Validator;

import java.util.Locale;

/**
 * MOAS license provider
 */
public class MoasLicense  implements LicenseInterface
{
    public void logFormat(String sFormat, Object ...args)
    {
        if (logger != null)
            logger.info(sFormat, args);
    }
    public void logInfo(String s)
    {
        if (logger != null)
            logger.info(s);
    }

    public final TApplication application;
    public long expirationDate; // will be set via set() and validate()

    public final Logger2 logger;
    public int type;
    public String settings; // will be received from server
    public String licenseKey;
    public String systemId;
    public String licensee;
    public LicenseClient client;
    public LicenseValidator validator;

    public MoasLicense(TApplication application, Logger2 logger)
    {
        super();
        // The logger field is still null at this point, so this message is silently dropped by
        // logInfo.
        logInfo("LIC: MOASLicense");

        this.application = application;
        this.logger = logger;

        expirationDate    = -2L ;
        settings = null;
        licenseKey = null;
        systemId   = null;
        licensee   = null;
        client     = null;
        validator  = null;
        // The char 'M' is stored as its int code, 77.
        type       = 'M';
    }

    /**
     * Releases this license
     */
    @Override
    public void release()
    {
        if ( client != null )
        {
            client.close();
            client = null;
        }
    }

    /**
     * @see license.LicenseInterface#getSystemId()
     */
    @Override
    public String getSystemId()
    {
        return systemId;
    }

    /**
     * @see license.LicenseInterface#set(java.lang.String)
     */
    @Override
    public void set(String s)
    {
        licenseKey = s ;
        // Setting any key discards a previous positive validation, so a new key must go through
        // validate() again before it is treated as cached.
        expirationDate = s ==null ? -2L : -1L;

        logFormat("LIC: MOASLicense.set: licenseKey='%s'", licenseKey);
        logFormat("LIC: MOASLicense.set: expirationDate='%d'", expirationDate);
    }

    /**
     * @see license.LicenseInterface#getLicensee()
     */
    @Override
    public String getLicensee()
    {
        return licensee;
    }

    /**
     * @see license.LicenseInterface#readLicenseKeyFromAppConfig(AppConfig)
     */
    @Override
    public String readLicenseKeyFromAppConfig(AppConfig connection)
    {
        String key = null;

        // Sources are checked in priority order: all-devices, then single-device, then activation.
        // The activation branch and the no-match case both leave the key null, so set(null) clears
        // licenseKey and sets expirationDate to -2. When nothing matches, type also stays
        // unchanged.
        if (connection.hasLicenseForAllDevices())
        {
            key = connection.getAllDevicesLicenseKey();
            licensee = connection.getLicensee();

            type = 67;

            connection.setMode(AppConfig.Mode.License_AllDevices);

            logFormat("LIC: MOASLicense.readLicenseKeyFromAppConfig: - License for all devices read: licenseKey=%s, sLicensee=%s.", key, licensee);
        }
        else if (connection.hasLicenseForDevice())
        {
            key  = connection.getDeviceLicenseKey();
            systemId = connection.getSystemId();

            type = 67;

            connection.setMode(AppConfig.Mode.License_SingleDevice);

            logFormat("LIC: MOASLicense.readLicenseKeyFromAppConfig: - License for single device read: licenseKey=%s, sSystemId=%s.", key, systemId);
        }
        else if (connection.hasActivation())
        {
            type = 84;

            connection.setMode(AppConfig.Mode.Activation);

            logInfo("LIC: MOASLicense.readLicenseKeyFromAppConfig: - Activation read.");
        }

        set(key);

        return get();
    }

    /**
     * @see licensing.License#validate(licensing.Validator.Callback)
     */
    @Override
    public boolean validate(Validator.Callback c)
    {
        // Only a strictly positive value is reused without checking. A stored 0 is validated again
        // on every call.
        if (expirationDate > 0)
        {
            // valid
            c.onResult(this, "Cached license", null );

            return true;
        }
        if (licenseKey == null)
        {
            expirationDate = -3L;

            logInfo("LIC: MOASLicense.validate: licenseKey='null'");
            logFormat("LIC: MOASLicense.validate: expirationDate='%d'", expirationDate);

            c.onResult(this, "No license key", null);

            // This is the only path that returns false. Invalid keys and exceptions below still
            // return true and report their outcome through the callback.
            return false; // not valid

        }

        // check
		try
		{
			// The flag passed on is true exactly when no licensee is known, either null or empty.
			initValidator(systemId, licensee, licensee == null || licensee.length() == 0);

			expirationDate = validator.validate(licenseKey);

			logFormat("LIC: MOASLicense.validate: licenseKey='%s'", licenseKey);
			logFormat("LIC: MOASLicense.validate: expirationDate='%d'", expirationDate);
			logFormat("LIC: MOASLicense.validate: m_sLicensee='%s'", licensee);

			// Any negative result is reported as invalid. A result of 0 or more is reported as
			// valid, with the server settings text used as the message when one was received.
			if ( expirationDate < 0 )
			{
				c.onResult(this, "Invalid MOAS license key", null);
			}
			else
			{
				// valid
				c.onResult(this, settings == null ?"Valid MOAS license key":settings , null);
			}
		}
		catch (Throwable t)
		{
            // A failure resets the status to -2, so the next call validates again, provided a key
            // is still set.
            expirationDate = -2L;

            logFormat("LIC: MOASLicense.validate(Throwable): expirationDate='%d'", -2L);

            c.onResult(this, "Error while validating the license key", t);
        }

        return true;
    }

    /**
     * @see license.LicenseInterface#requestLicense(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public String requestLicense(String sURL, String sProductKey, String sLicensee, String strDeviceId,String strDeviceType,String strLocationId, String strLocationName)
        throws LicenseException
    {
        // The client is created once and reused for later requests until release() closes it.
        if (client == null)
        {
            client = new LicenseClient(application);
        }


        ActivationRequestBuilder.ActivationRequest req = client.getChecksumHelper().buildActivationRequest(
                sProductKey, sLicensee, strDeviceId,strDeviceType, strLocationId, strLocationName);
        LicenseClient.Response2 oResponse = client.fetchSigned(sURL, req);

        if (oResponse instanceof LicenseClient.ErrorResponse)
        {
            LicenseClient.ErrorResponse oErrorResponse = (LicenseClient.ErrorResponse) oResponse;
            // The server's message goes into the exception's details, so getDetailMessage returns
            // it instead of the generic text.
            throw new LicenseException("Request rejected by server", oErrorResponse.getErrorMessage());

        }

        LicenseClient.SuccessResponse oSuccessResponse = (LicenseClient.SuccessResponse) oResponse;

        // The settings are kept only to serve as the success message in validate().
        settings = oSuccessResponse.getSettings();

        // store system id
        systemId = oSuccessResponse.getSystemId();

        // store license key
        set(oSuccessResponse.getLicenseKey());

        return get();

    }

    /**
     * Sets the licensee (and enables/disables licensee checking) for the validator
     */
    public final void initValidator(final String sSystemId, final String sCustomId, final boolean bDisableIdCheck)
    {
        // The validator is built once. Every call overwrites its system id, licensee and enabled
        // flag.
        if ( validator == null ) {
            validator = new LicenseValidator(application, logger);
        }

        validator.setLicenseData(sSystemId);
        validator.setLicensee(sCustomId);
        validator.setEnabled(bDisableIdCheck);
    }

    /**
     * @see licensing.License#getType()
     */
    @Override
    public int getType()
    {
        return type;
    }

    /**
     * @see licensing.License#getExpirationDate()
     */
    @Override
    public long getExpiration()
    {
        return expirationDate;
    }

    /**
     * @see licensing.License#get()
     */
    @Override
    public String get()
    {
        return licenseKey;
    }

    /**
     * @see license.LicenseInterface#getContext()
     */
    @Override
    public LicenseProvider getContext()
    {
        return application;
    }

    /**
     * @see license.LicenseInterface#loadLicenseKeyFromFile(license.LicenseFile)
     */
    @Override
    public String loadLicenseKeyFromFile(LicenseFile liLicenseFile)
    {
        // The char 'F' is stored as its int code, 70.
        type = 'F';

        String sKey = liLicenseFile.loadLicense();
        logFormat("LIC: MOASLicense.loadLicenseKeyFromFile: license key ='%s'", sKey);
        // A missing key is only logged. The device id and licensee are still taken from the file,
        // and set(null) then marks the state as -2.
        if (sKey == null)
        {
            String sError = liLicenseFile.getRootName();
            logFormat("LIC: MOASLicense.loadLicenseKeyFromFile: Error='%s'", sError);
        }

        // now get system id and licensee
        systemId = liLicenseFile.getDeviceId();
        licensee = liLicenseFile.getLicenseeId();

        initValidator(systemId, licensee, liLicenseFile.isDeviceMatch());
        set(sKey);

        return get();
    }

    @Override
    public void setType(int eType)
    {
        type = eType;
    }

    @Override
    public void setSystemId(String systemId)
    {
        this.systemId = systemId;
    }

    @Override
    public void setLicensee(String licensee)
    {
        this.licensee = licensee;
    }

    @Override
    public String toString()
    {
        // Expiration and key are joined without a separator, so expiration 123 with key "AB" gives
        // "MOAS{123AB}". A value of 0 or below prints as invalid.
        return expirationDate > 0 && licenseKey != null
                ? String.format(Locale.US,"MOAS{%d%s}", expirationDate, licenseKey)
                : String.format(Locale.US,"MOAS{invalid, %s}",licenseKey);

    }
}
