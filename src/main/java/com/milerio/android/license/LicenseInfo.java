package com.milerio.android.license;

import android.text.format.DateUtils;

import com.milerio.android.TApplication;

import billing.PurchaseLicense;
import license.LicenseFile;
import license.MoasLicense;
import app.license.AndroidLicense;
import app.log.Logger2;
import res.AppStrings;
import validator.SimpleValidator;
import validator.Validator;

import com.milerio.commons.logger.LoggerFactory;

import java.util.Calendar;

/**
 * Holds the license state of the application. The expiration value doubles as status: negative
 * means missing, zero means validating, a past time means expired and a future time means valid
 * (see statusOf).
 */
public class LicenseInfo
{
    public static Logger2 logger = LoggerFactory.getLogger("ACME LicenseInfo"); //$NON-NLS-1$

    /** Validation state */
    public static enum LicenseStatus
    {
    	
         MISSING,    	 
         VALIDATING,
         VALID,
         EXPIRED;

    }

    public static final long NEVER_EXPIRES;
    /**
     * clear() resets the time fields first, so the value is midnight of that far-future day in the
     * default time zone. Expirations at or after it count as unlimited.
     */
    static
    {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2099, Calendar.DECEMBER, 31);
        NEVER_EXPIRES = c.getTimeInMillis();
    }

    /** Application context */
    public final TApplication m_app;

    /** The file path of the <i>license file</i> within the application folder */
    public final String m_sLicenseFile;

    /* The License information */
    public Long m_lMoasExpire;
    public String m_sMessage;

    public Validator.Callback m_hCallback;
    public PurchaseLicense m_hLicense;
    public int m_nLicenseType;

    /** The time (millisecond) of the last license acquire process */
    public long m_lLastAcquireTime;

    public class ValidationCallback implements Validator.Callback
    {
        public final LicenseInfo m_hOwner;

        public ValidationCallback (LicenseInfo hOwner)
        {
            m_hOwner = hOwner;
        }

        @Override
        public void onResult (Validator< ? > hInquirer, String sMessage, Throwable hCause)
        {
        	// The result must be applied first so that the status check below reads the new
        	// expiration.
        	LicenseInfo.this.applyResult (hInquirer);
        	
            if (logger.isEnabled ())
                logger.debug ("License validation: end validation %1$d -> %2$s", m_hOwner.m_lMoasExpire, sMessage); //$NON-NLS-1$
            
            // the license is missing: keep the error message read from the result
            if (statusOf (m_hOwner.m_lMoasExpire) == LicenseStatus.MISSING)
            {
                logger.error("License validation error while setting data: %s", sMessage, hCause); //$NON-NLS-1$
                setMessage (m_hOwner, sMessage);
            }
            else
            {
                // reset the message
                setMessage (m_hOwner, null);
            }

            // if a callback has been set -> call it
            if (getListener (m_hOwner) != null)
            
                getListener (m_hOwner).onResult (hInquirer, sMessage, hCause);

            // clean the validator if necessary
            if (getLicense (m_hOwner) != hInquirer)
            
                hInquirer.release ();
        }
    };

    /**
     * Creates a new instance for the specified application context
     *
     * @param hApplication The calling application
     */
    public LicenseInfo(TApplication hApplication)
    {

        m_app = hApplication;
        m_sLicenseFile = hApplication.getString(AppStrings.LICENSE_FILE);

        logger.info("LIC: LicenseInfo: m_sLicenseFile set to '%s'", m_sLicenseFile); //$NON-NLS-1$

        m_lMoasExpire = null;
        m_sMessage = null;
        m_hCallback = null;
        m_hLicense = null;

          m_lLastAcquireTime = 0;
          m_nLicenseType = -1;
    }

    /**
     * @param hInfo InApp billing license Info or Custom one
     * @return The expiration time stamp provided from the licensing serve (expressed in milliseconds)
     */
    public static Long getExpiration(LicenseInfo hInfo)
    {
        return hInfo.m_lMoasExpire;
    }

    /**
     * 
     * @param hInfo InApp billing license Info or Custom one
     * @param sMessage The error message
     * @return The message, see {@link #getMessage()}
     */
    public static String setMessage(LicenseInfo hInfo, String sMessage)
    {
        hInfo.m_sMessage = sMessage;
        return sMessage;
    }

    /**
     * @param hInfo InApp billing license Info or Custom one
     * @return The listener for validation completed
     */
    public static Validator.Callback getListener(LicenseInfo hInfo)
    {
        return hInfo.m_hCallback;
    }

    /**
     * @param hInfo InApp billing license Info or Custom one
     * @return The loaded license
     */
    public static PurchaseLicense getLicense(LicenseInfo hInfo)
    {
        return hInfo.m_hLicense;
    }

    /**
     * @param lExpire The expiration time expressed in milliseconds
     * @return The system status derived from license validation status
     */
    public static LicenseStatus statusOf (long lExpire)
    {
        // Negative values map to MISSING and 0 to VALIDATING. An expiration equal to the current
        // time still counts as VALID.
        return lExpire < 0 ? LicenseStatus.MISSING
                        : lExpire == 0 ? LicenseStatus.VALIDATING
                                        : lExpire >= System.currentTimeMillis () ? LicenseStatus.VALID
                                                        : LicenseStatus.EXPIRED;
    }

    /**
     * @param lExpire The expiration time expressed in milliseconds
     * @return {@link true} if applications is categorized as <i>Unlimited</i>
     */
    public static boolean isUnlimited(long lExpire)
    {
        return lExpire >= NEVER_EXPIRES;
    }

    /**
     * @param lExpire The expiration time expressed in milliseconds
     * @return {@link true} if validation has done and licensing data is available (even if expire)
     */
    public static boolean isLicensed(long lExpire)
    {
        LicenseStatus eStatus = statusOf (lExpire);
        return (eStatus != LicenseStatus.MISSING && eStatus != LicenseStatus.VALIDATING);
    }

    /**
     * @param lExpire The expiration time expressed in milliseconds
     * @return {@link true} if validation has done and licensing data is available (no expire)
     */
    public static boolean isValid(long lExpire)
    {
        return statusOf (lExpire) == LicenseStatus.VALID;
    }

    /**
     * @param lExpire The expiration time expressed in milliseconds
     * @return {@link true} if validation has done and licensing is expired
     */
    public static boolean isExpired(long lExpire)
    {
        return statusOf (lExpire) == LicenseStatus.EXPIRED;
    }

    /**
     * @param lExpire expiration time in msec
     * @return {@link true} if validation has done and licensing is expiring soon (30 days)
     */
    public static boolean isExpiringSoon (long lExpire)
    {
        // The expiration is moved 30 days earlier. For example, a license ending in 10 days gives
        // a time 20 days in the past, so the result is true. Already expired licenses are also
        // true. Values of 0 or below stay negative, read as MISSING and give false.
        return isExpired(lExpire - 30 * 24 * 60 * 60 * 1000L);
    }

    /* ************************************************************************ */

    /**
     * Obtains the license validator: the loaded license, a demo validator or a new Android license
     * 
     * @return A reference to the license validator
     * @see #validateLicense()
     * @see #loadLicense()
     */
    public Validator<String> obtainLicense()
    {
    	// A license from loadLicense wins. Only when it is null does a demo or Android validator
    	// get built.
    	Validator<String> hValidator = loadLicense ();
    	
    	if (hValidator == null)
    	{
    		if (m_app.isDemoPackage())
    			hValidator = new SimpleValidator (68);
    		else
    		{    
        		// standard validation
    			MoasLicense hMoasLicense = new MoasLicense(m_app, logger);
    			logger.info("LIC: TApplication.createDefaultLicense: Create new Android License"); //$NON-NLS-1$
    			hValidator = new AndroidLicense(m_app, m_app.getLicenseHash(), hMoasLicense, m_app.getString(AppStrings.LICENSE_NAME), LicenseFile.create(m_app, m_sLicenseFile, logger));
    		}
    	}
    	
    	return hValidator;
    }

    /**
     * Perform a license acquisition for the current application version, if necessary.
     * <p>
     * If the license has expired and more than one hour has elapsed since the last acquisition attempt, then a new acquire is
     * started.
     *
     * @return The expiration date of the current acquisition, in milliseconds
     */
    public long checkExpiration()
    {
        // null means no validation has ever run.
        if (m_lMoasExpire == null)
        {
            // check validation
            validateLicense ();
        }
        else if (m_lMoasExpire > 5000l && m_lMoasExpire < System.currentTimeMillis ())
        {
            // presumably the license has expired in the meantime we try to
            // update and re-check the status

            long lCurrentTime = System.currentTimeMillis ();

            // status check should take place only when the last check took place long ago
            boolean bNewCheckPending;
            bNewCheckPending = (lCurrentTime - m_lLastAcquireTime) > DateUtils.HOUR_IN_MILLIS;

            if (bNewCheckPending)
            {
                m_lLastAcquireTime = lCurrentTime;
                logger.debug ("Starting license acquisition procedure..."); //$NON-NLS-1$
                validateLicense ();
            }
        }

        return m_lMoasExpire;
    }

    /**
     * @return The calling application
     */
    public TApplication getApplication()
    {
        return m_app;
    }

    /**
     * @return The message produced in the last validation procedure (license missing)
     */
    public String getMessage()
    {
        // Never returns null.
        return (m_sMessage == null ? "" : m_sMessage);
    }

    /**
     * Load the license, creating it again if missing or free
     *
     * @return A reference to the loaded license data, <b>do not</b> delete it
     * @see #validateLicense()
     */
    public PurchaseLicense loadLicense()
    {
    	// A free license is recreated on every call. Here createLicense returns null, so
    	// obtainLicense then falls back to a new validator.
    	if (m_hLicense == null || m_hLicense.isFree()){

    		m_hLicense = createLicense ();
    	}

        return m_hLicense;
    }
    
    public PurchaseLicense createLicense()
    {
    	return null;
    }
    

    /**
     * @return The type of the last read license
     */
    public int getLicenseType()
    {
        return m_nLicenseType;
    }
    
    /**
     * @return The current status of application license
     */
    public LicenseStatus getStatus()
    {
        // This can start a validation as a side effect through checkExpiration.
        return statusOf (checkExpiration ());
    }


    /**
     * @return {@code true} if this is the demo package and the license type is not 66
     */
    public boolean isStoreAvailable()
    {
        return (m_nLicenseType != 66 &&
        		m_app.isDemoPackage());  
    }

    /**
     * 
     * @param hValidator The object that produced the result to apply
     * @return {@code true} if the assignment has been performed
     */
    public boolean applyResult (Validator< ? > hValidator)
    {

        boolean bTakeIntoAccount = true;

        // A MISSING result of type 66 does not overwrite an expiration that is already licensed.
        // The stored type and expiration stay unchanged.
        if (statusOf (hValidator.getExpiration()) == LicenseStatus.MISSING
            && isLicensed (m_lMoasExpire)
            && hValidator.getType() == 66)
        {
            logger.trace ("Ignoring the upgrade in-app billing wrong license"); //$NON-NLS-1$
            bTakeIntoAccount = false;
        } else {
	        m_nLicenseType = hValidator.getType();
	        m_lMoasExpire = hValidator.getExpiration();
	        
			logger.trace ("License expiration: %d", m_lMoasExpire); //$NON-NLS-1$
		}
        return bTakeIntoAccount;                         
    }

    /**
     * Sets the listener notified when a validation completes or setting the data fails
     *
     * @param hCallback
     *            The listener
     */
    public void setListener(Validator.Callback hCallback)
    {
        m_hCallback = hCallback;
    }

    /**
     * Validate the current application version.
     *
     * @return {@code true} if the validation has started
     * @see #loadLicense()
     */
    public boolean validateLicense()
    {
    	return startValidation (obtainLicense ());
    }

    /**
     * 
     * @param hValidator  The active-waiting object for result update
     * @return true if the validation has started, false if has terminated
     * @see {@link #isLicensed(long)} and {@link #isExpired(long)} for evaluate after the call
     */
    public boolean startValidation(Validator<String> hValidator)
    {
    	// The purchase license is kept so that it is not released below and loadLicense can reuse
    	// it.
    	if (hValidator instanceof PurchaseLicense)
    	{
    		m_hLicense = (PurchaseLicense) hValidator;
    	}
    	    	
		boolean bStarted;
		
		m_nLicenseType = hValidator.getType();
		
		// check if the result has already been produced
		m_lMoasExpire = hValidator.getExpiration();
		// Any value other than -1 means the result is already known. In that case no validation
		// runs and the callback is never invoked.
		if (m_lMoasExpire != -1)
		
			bStarted = false;
		else
	    {
	        // 0 marks VALIDATING until the callback applies the result.
	        m_lMoasExpire = 0l;
	        
	        // validation do not need any input
	        bStarted = hValidator.validate(new ValidationCallback(this));
        
	        if (!bStarted)
	        {
	            // something go wrong -> the result has only to be applied
	            logger.debug ("License validation for " +hValidator + " not started!"); // //$NON-NLS-1$ //$NON-NLS-2$
	            // This restores -1, so the status reads MISSING.
	            m_lMoasExpire = -1L;
	        }
	        else if (logger.isEnabled ())
	        
	            logger.debug ("License validation started");
	    }

    	// Validators that are not held as m_hLicense are released once no callback is pending.
    	if (!bStarted && m_hLicense != hValidator)
    		hValidator.release ();

        return bStarted;
    }
    
    /**
     * Validate the current application getting the application data from the input string
     *
     * @param sData The application data
     * @return {@code true} if the validation has started
     * @see #loadLicense()
     */
    public boolean validateWithData(String sData)
    {
    	Validator<String> hValidator = obtainLicense ();
    	// With null data nothing is set, and this behaves like validateLicense.
    	if (sData != null)
    	{
    		try
    		{
    			// -1 is set before set() so a failure can be seen. -3 is negative and reads as
    			// MISSING when the listener is notified. startValidation still runs afterwards and
    			// reads the validator's expiration again.
    			m_lMoasExpire = -1L;
    			hValidator.set (sData);
    		}
    		catch (Exception hException)
    		{
            	m_lMoasExpire = -3L;
                logger.warnThrowable ("License validation error while setting data", hException); //$NON-NLS-1$
                if (m_hCallback != null)

                    m_hCallback.onResult (hValidator, "Error while setting data", hException); //$NON-NLS-1$
    		}
    	}

        return startValidation (hValidator);
    }
    
    
}
