/*
 * Wraps one of several license validators behind a single Validator<String> and chooses which one
 * answers. The constructor uses a fixed SimpleValidator when the app's package name ends in .demo.
 * Otherwise it uses an AndroidLVLicense, which an AcquisitionMoasLicense replaces when a license
 * interface is given and that license either holds a value or needs no activation key. validate,
 * get, getType and getExpiration forward to the chosen delegate. set can switch the delegate again
 * or store a detail message that the next validate reports instead of validating, and release
 * passes the release call on and drops the delegate.
 */
package app.license;

import android.content.Context;

import app.log.Logger2;
import com.milerio.android.license.AcquisitionMoasLicense;
import com.milerio.android.license.AndroidLVLicense;
import com.milerio.commons.logger.LoggerFactory;
import validator.SimpleValidator;
import licensing.LicenseCode;
import validator.Validator;
import license.LicenseFile;
import license.LicenseInterface;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AndroidLicense implements Validator<String> {

	public final Context context;

	/**
	 * Validator that every forwarding method uses; the constructor always leaves it set, and
	 * release clears it.
	 */
	public Validator<String> delegate;
	public AndroidLVLicense androidLicense;
	public AcquisitionMoasLicense moasLicense;
	/**
	 * One-shot message stored by set for the REMOVE or EXPIRED values; the next validate reports
	 * it and then clears it.
	 */
	public String detailMessage;

	static {
		new LicenseCode(79, 0L);
	}

	public static Logger2 LOG = LoggerFactory.getLogger("AndroidLicense");

    public AndroidLicense(Context context, String forPackage, LicenseInterface licenseInterface, String packageName, LicenseFile licenseFileStartupLicenseInformations) {

        this.context = context;

		this.delegate = null;
		this.moasLicense = null;
		this.androidLicense = null;
		this.detailMessage = null;

        // A demo build gets a fixed SimpleValidator and never creates the Android or MOAS
        // licenses, which is why set can recognise demo mode by the delegate's type.
        if(context.getPackageName().endsWith(".demo")) {
			moasLicense = null;
			this.delegate = new SimpleValidator(68);

            LOG.info("LIC: AndroidLicense - DEMO!");

        } else {

            androidLicense = new AndroidLVLicense(context, forPackage);
            delegate = androidLicense;

            if(licenseInterface != null) {

                moasLicense = new AcquisitionMoasLicense(context, packageName, licenseFileStartupLicenseInformations, licenseInterface);

                // MOAS takes over only if it already holds a value or needs no activation key;
                // otherwise the Android license stays the delegate.
                if(moasLicense.get() == null && moasLicense.isActivationKeyNeeded()) {

					LOG.info("LIC: AndroidLicense - activation key null!");

                } else {

					delegate = moasLicense;

					LOG.info("LIC: AndroidLicense - MOAS license!");

				}

            } else {

				LOG.info("LIC: AndroidLicense - MOAS is null!");

			}

        }

		LOG.trace("Android license internal: %s", delegate.toString());

    }

	public static boolean isResetMessage(String message) {

		// Matches the exact text that set stores for the REMOVE value, so a handler can tell a
		// user reset from other results.
		return message != null && message.equals("License is reset by user");

	}

	@Override
	public boolean validate(Callback listener) {

		LOG.info("LIC: AndroidLicense.validate - IN");

		// A pending detail message replaces validation: the listener gets it with no error, the
		// message is cleared, and true is returned without calling the delegate.
		if(detailMessage != null) {

			LOG.info("LIC: AndroidLicense.validate - detail command set");

			listener.onResult(AndroidLicense.this, detailMessage, null);

			detailMessage = null;

			return true;

		}

		LOG.trace("Start validation of %s", delegate.toString());

		LOG.info("LIC: AndroidLicense.validate - validating");

		// The result goes through notifyListener so the listener sees this wrapper as the source;
		// its type and expiration then come from the delegate through the forwarding methods.
		return delegate.validate((source, detail, error) -> notifyListener(listener, source, detail, error));
	}

	@Override
	public void release() {

		if(delegate != null) {

			delegate.release();

			// Clearing the reference keeps a second release from reaching the same delegate.
			delegate = null;

		}

	}

	// reports the result as coming from this wrapper, not from the validated delegate
	private void notifyListener(Callback listener, Validator<?> source, String detailMsg, Throwable error) {

		listener.onResult(this, detailMsg, error);

	}

	@Override
	public int getType() {

		return delegate.getType();

	}

	@Override
	public long getExpiration() {		

		return delegate.getExpiration();
		
	}

	@Override
	public String get() {

		return delegate.get();

	}

	@Override
	public void set(String value) {

		// In demo mode any value is ignored, apart from clearing a pending message.
		if(delegate instanceof SimpleValidator) {

			detailMessage = null;

			LOG.info("LIC: AndroidLicense.set - DEMO");

		} else {

			if(value != null && value.equalsIgnoreCase("REMOVE")) { // test value to reset complete license

				detailMessage = "License is reset by user";

				if(androidLicense != null) {

					androidLicense.reset();

				}

				if(moasLicense != null)
					moasLicense.reset();

				LOG.info("LIC: AndroidLicense.set - RESET LICENSE");

			} else if(value != null && value.equalsIgnoreCase("EXPIRED")) { // test value to set license expired

				detailMessage = "License is expired by user";

				Calendar calendar = GregorianCalendar.getInstance();
				// Only the year is moved to 2000, so the resulting instant lies long before now
				// and both licenses get an expiration in the past.
				calendar.set(Calendar.YEAR, 2000);

				if(androidLicense != null)
					androidLicense.setCachedValue( calendar.getTimeInMillis() );

				if(moasLicense != null)
					moasLicense.setExpirationDate( calendar.getTimeInMillis() );

				LOG.info("LIC: AndroidLicense.set - LICENSE EXPIRED");

			} else {

				detailMessage = null;

				// An empty string counts as null; with a MOAS license that needs an activation
				// key, this keeps the Android license as the delegate.
				if(value == null || value.length() == 0)
					value = null;

				// Falls back to the Android license first, then hands the value to MOAS and
				// repeats the constructor's choice.
				delegate = androidLicense;

				if(moasLicense != null) {

					moasLicense.set(value);

					if(value == null && moasLicense.isActivationKeyNeeded()) {


						LOG.info("LIC: AndroidLicense.set - activation key null!");

					} else {

						delegate = moasLicense;

						LOG.info("LIC: AndroidLicense.set - MOAS license!");

					}

				} else {

					LOG.info("LIC: AndroidLicense.set - MOAS is null!");

				}

				LOG.trace("AndroidLicense set %s", delegate.toString());

			}

		}

	}
	
	@Override
	public String toString() {
	
		// getExpiration here goes to the delegate, so the text shows the delegate's expiration.
		return "Android license (" + delegate + (moasLicense == null ? " no" : " with") + " MOAS: " + getExpiration() + ")";
		
	}

}
