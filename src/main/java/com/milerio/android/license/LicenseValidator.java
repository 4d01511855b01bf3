/*
 * Turns license validation results and in-app billing broadcast events into one ValidationState,
 * and tells registered StateListeners when that state changes. With billing enabled, the
 * constructor registers a TIabBroadcastReceiver that reports back here. Each broadcast sets
 * iabEventReceived, and the listed actions start licenseInfo.validateLicense(). registerValidator
 * makes this object the LicenseInfo listener, so finished validations reach onResult. onResult
 * maps LicenseInfo.getStatus() to a state, notifies listeners on a change and then records
 * previousState. getLicenseState starts a validation while the state is still UNCHECKED.
 */
package com.milerio.android.license;

import com.android.billingclient.api.BillingResult;
import com.milerio.android.vending.billing.LicenseUtils;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;
import com.milerio.commons.logger.LoggerFactory;

import app.log.Logger2;
import validator.Validator;

import java.util.ArrayList;
import java.util.List;

public class LicenseValidator implements Validator.Callback, TIabBroadcastReceiver.BillingListener
{
	
	public static enum ValidationState 
	{
		VALID,
		VALIDATING,
		EXPIRED,
		MISSING,
		UNCHECKED,
		ERROR;
	}
	
	/**
	 * Shared object handed out by getInstance; it stays null until the first call.
	 */
	public static LicenseValidator instance;
	
	public final LicenseInfo licenseInfo;
    
	// true if in-app billing is enabled
    public final boolean iabEnabled;
    
    // A List of all registered listeners
    public final List<StateListener> listeners;
    
    public final Logger2 log = LoggerFactory.getLogger("TLicenseValidator"); //$NON-NLS-1$
    
    // Variables to store the different states
    public ValidationState state = ValidationState.UNCHECKED;
    /**
     * Holds the state from the last onResult, so notifyListeners can tell whether the state
     * changed.
     */
    public ValidationState previousState = state;
    
    // Used for initial Check
    public boolean iabEventReceived = false;
    

    
    
	// Constructor
	public LicenseValidator(boolean bIabEnabled, LicenseInfo hLicense, BillingResult hResult)
	{
        iabEnabled = bIabEnabled;
        
        licenseInfo = hLicense;
        
        listeners = new ArrayList<StateListener>();

        // Without billing, no receiver is registered, iabEventReceived stays false unless onError
        // is called, and onResult uses the non-billing branch.
        if (iabEnabled)
        {
            TIabBroadcastReceiver hBroadcastReceiver = new TIabBroadcastReceiver(licenseInfo.getApplication(), this);
            log.trace("TLicenseValidator TIabBroadcastReceiver registered");
            log.debug("-- TLicenseValidator: m_receiverIab = new TIabBroadcastReceiver"); //$NON-NLS-1$
            hBroadcastReceiver.register();  

            if (hResult != null)
            {
                 log.error("TLicenseValidator - iabResult from Environment = "+hResult.getDebugMessage());	
                // A failed billing result goes through onError, which marks an event as received
                // and starts a validation from inside the constructor.
                if (!LicenseUtils.isBillingOk(hResult))
                   onError(hResult.getDebugMessage());
            }
        }
    }

    public static LicenseValidator getInstance(boolean bIabEnabled, LicenseInfo hLicense, BillingResult hResult)
    { 
         // Only the first call's arguments are used; later calls return that same object and
         // ignore theirs.
         if (instance == null)
         {  
             instance = new LicenseValidator(bIabEnabled, hLicense, hResult);
         }
         return instance;
    }

    @Override
    public void onError(String sMessage)
    {
        // Routed as an ERROR broadcast so an error also counts as a received event and starts a
        // validation.
        onBroadcastAction(TIabBroadcastReceiver.BroadcastAction.ERROR);
        log.error("Error during License checks: "+sMessage);
    }

    
    // **************** Validator.Callback override ****************************
    @Override
    public void onResult (Validator<?> hInquirer,  String sMessage, Throwable hCause)
    {
    	if (iabEnabled == false)
    	{
    		// Any Throwable gives ERROR whatever the license status is; a MISSING status becomes
    		// ERROR only when the message contains "error".
    		if (hCause == null)
    		{
    			// getStatus() goes through checkExpiration(), which can itself start a validation
    			// when no expiration is known yet.
    			switch (licenseInfo.getStatus())
    			{
    				case  VALID:  		  state = ValidationState.VALID;	  break;
    				case  VALIDATING:	  state = ValidationState.VALIDATING; break;
    				case  MISSING:		  if (sMessage != null && sMessage.contains("error"))	
    											   state = ValidationState.ERROR;
    				      else state = ValidationState.MISSING;
    					                      break;
    				case  EXPIRED:        state = ValidationState.EXPIRED;    break;
    				default:              state = ValidationState.UNCHECKED;
    			}
    		}
    		else 
                state = ValidationState.ERROR;       		
    			
    	}
    	else 
    	{
    		// Until some billing event has arrived, results are held at UNCHECKED, even a VALID
    		// one.
    		if (iabEventReceived)
    		{
    			 switch (licenseInfo.getStatus())
     			 {
     				case  VALID:  		  state = ValidationState.VALID;	  break;
     				case  VALIDATING:	  state = ValidationState.VALIDATING; break;
     				case  MISSING:		  if (sMessage != null && sMessage.contains("error"))	  //  se è il sMessage preso dal result provided
     											   state = ValidationState.ERROR;
     				      else state = ValidationState.MISSING;
     					                      break;
     				case  EXPIRED:        state = ValidationState.EXPIRED;    break;
     				default:              state = ValidationState.ERROR;
     			 }
    		}
    		else
            {
			    state = ValidationState.UNCHECKED;
            }
    	}
    	log.trace("ValidationState: "+state.name());	         
        // notifyListeners runs before previousState is updated, so each change is announced once;
        // a repeated result with the same state is not announced.
        notifyListeners();  
        previousState = state;
    }


    // any Iab event has been received
    @Override
    public void onBroadcastAction(TIabBroadcastReceiver.BroadcastAction eAction)
    {
      log.debug("onIabEventReceived: Action= "+eAction.name());
      iabEventReceived = true;
      switch (eAction)
      {
         case PURCHASE_CONSUMED:	
         case PURCHASE_ACKNOWLEDGED: 
         case PURCHASES_UPDATED: 	
         case DETAILS_LOADED: 	
         case MOAS_LICENSE_READ:	
         case OWNED_ITEMS_LOADED: 	
         case ERROR: 	
        	                  log.trace("Validation started after IabEvent received");
 	                          // Each listed action re-runs validation; any other action only marks
 	                          // that an event was received.
 	                          licenseInfo.validateLicense();
    	                      break;
    	  default:           break;
      }
    }

    public final ValidationState getLicenseState()
    {
    	// A read while UNCHECKED starts a validation but still returns UNCHECKED, because the
    	// result arrives later through onResult.
    	if (state == ValidationState.UNCHECKED)
    	    { log.trace("Validation started in getLicenseState (currently state: UNCHECKED license)"); 
    	      licenseInfo.validateLicense(); }
        	
        return state;
    }    

    public boolean isLicenseUsable()
    {
    	// Each getLicenseState call can start a validation while UNCHECKED. UNCHECKED counts as
    	// usable, EXPIRED gives false after three reads, and MISSING or ERROR also give false.
    	return (getLicenseState() == ValidationState.VALIDATING ||
    			getLicenseState() == ValidationState.VALID ||
    			getLicenseState() == ValidationState.UNCHECKED	);
    }
    
    public final void notifyListeners()
    {
        if (previousState != state)
            // If state has changed notify all listeners
   	    {
        	     // onStateChanged carries no value, so a listener has to read getLicenseState
        	     // itself.
        	     for (StateListener listener : listeners)
        	     {
                    listener.onStateChanged();
        	     }
   	    }	 
     }	
      
     public void registerValidator()
     {
         // Needed before results reach onResult: LicenseInfo's ValidationCallback forwards each
         // result only to the listener set here.
         licenseInfo.setListener(this);
     }

    // Interface needed by follower who want to register his own (in this way it is warned of changes in the validator)
    public interface StateListener
    {
        public void onStateChanged();
    }
}
