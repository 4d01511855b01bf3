package billing;

import app.log.Logger2;
import com.milerio.android.vending.billing.IabEnvironment;
import validator.Validator;

/**
 * Implementation of {@link Validator} based on a purchase.
 */
public class PurchaseLicense implements Validator<String> {

	// Attributes
	
	public String value = null;
	/**
	 * -1 means no time is assigned. set() and a failed validation both reset it to -1.
	 */
	public long time  = -1;

	public String extra = null;

	public IabEnvironment owner = null;
	public PurchaseCache source = null;

	static {
		// reading the shared logger initializes IabEnvironment
		Logger2 logger = IabEnvironment.log;
	}
	
	/**
	 * Returns the value associated with this License.
	 * 
	 * @return Value as a <code>String</code>
	 */
	@Override
	public String get() {
		return value;
	}
	
	/**
	 * Sets the value associated with this License and resets its time.
	 * 
	 * @param value
	 *            {@link String} containing raw data with which to build the
	 *            License
	 */
	@Override
	public void set(String value) {
		
    	this.value = value;
		this.time  = -1;
		
	}
	
	/** 
	 * Returns the time associated with this License.
	 *  
	 * @return Time in <code>long</code> format.
	 */
	@Override
	public long getExpiration() {
		return time;
	}

	@Override
	public void release() {
		detach();
		source = null;
	}

	/**
	 * Checks if the {@link Validator} is available.
	 * <p>
	 * Asks the purchase cache first and then the license data of the environment;
	 * the given listener is notified unless this license is free.
	 * 
	 * @param information	listener notified with this license and its message
	 * @return		True if the {@link Validator} is available.
	 */
	@Override
	public boolean validate(Validator.Callback information) {

		// Rebinds on every check so a changed environment state is picked up. With no owner, the
		// previous source is kept.
		bindSource(owner);
		
		boolean result = false;
		
		// A free license has no owner and no source. It returns false and never notifies the
		// listener.
		if (!isFree()) {
			
			result = source.checkRemote(this);
			if (!result) {
				
				// The environment's own license data is consulted only when the purchase cache did
				// not confirm the license.
				Validator<String> license = (owner != null ? owner.getLicenseData() : null);
				if (license != null) {
					result = license.validate(information);
				   	
				}
			}
			
			// Called whatever the result, with extra, which may be null.
			information.onResult(this, extra, null);
		   	
		}
		
		return result;
	}
	
    // ======================================================================

	/**
	 * Returns the Type of this {@link Validator}.
	 *  
	 * @return Always 66.
	 */
	@Override
	public int getType() {
		return 66;
	}

    public boolean isFree() {
    	// release() nulls both fields, so a released license counts as free.
    	return owner == null && source == null;
    }
    
    public void refresh() {
    	bindSource(owner);
    }
    
    public void attach(IabEnvironment environment) {
    	if (owner != null) {
    		detach();
    	}
        owner = environment;
    	// A null environment leaves source as it was, so the old source stays bound after
    	// attach(null).
    	bindSource(environment);
    }
    
    public void assign(String value, long time, String extra) {
    	
    	this.value = value;
    	this.time  = time;
    	
    	this.extra = extra;
    	
    }

	public void detach() {
        owner = null;
	}

	public final void bindSource(IabEnvironment environment) {
		
		if (environment != null) {
			source = environment.getCurrentState();
		}
		
	}
	
}
