/*
 * Turns a validator's callback into an Android Handler message and then into a ValidationListener
 * call on the handler's thread. onResult picks a message code from the source's expiration, puts
 * the source type in arg1 and the detail text in obj, and sends the message. It then logs any
 * error and, by default, releases the source. handleMessage reads the listener at that moment and
 * forwards the code, type and text; the Throwable passed to onResult is only logged and never
 * placed in the message.
 */
package app.license;

import android.os.Handler;
import android.os.Message;

import app.log.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import validator.Validator;

public class LicenseValidationHandler extends Handler implements Validator.Callback {
	
	public static Logger2 LOG = LoggerFactory.getLogger("LicenseValidationHandler");

	public interface ValidationListener {
		
		void onResult(int licenseType, int validationCode, String detailMessage, Throwable error);
		
	}
	
	/**
	 * True through the no-argument constructor; each result then releases its validator right
	 * after the message is sent.
	 */
	public boolean disposeAfterUse;
	
	public ValidationListener listener;
	
	public LicenseValidationHandler() {
		
		this(true);
		
	}
	
	public LicenseValidationHandler(boolean disposeAfterUse) {
		
		this.disposeAfterUse = disposeAfterUse;
		
	}
	
	public void setListener(ValidationListener listener) {
		
		this.listener = listener;
		
	}

	@Override
	public void onResult(Validator<?> source, String detailMsg, Throwable error) {
		
		Message message;
		
		long expiration = source.getExpiration();
		
		// message code derived from the expiration value
		if (expiration > 0) {
			// Any positive expiration gives code 0.
			message = obtainMessage(0);
			message.arg1 = source.getType();
			message.obj = detailMsg;
		}
		else if (expiration == -2L) {
			// Expiration -2 gives code 2; -1 gives code 3 only with the reset text and code 2
			// otherwise; zero or any other negative value gives code 1.
			message = obtainMessage(2);
			message.arg1 = source.getType();
			message.obj = detailMsg;
		}
		else if (expiration == -1L) {

			if(AndroidLicense.isResetMessage(detailMsg)) {

				message = obtainMessage(3);
				message.arg1 = source.getType();
				message.obj = detailMsg;

			} else {

				message = obtainMessage(2);
				message.arg1 = source.getType();
				message.obj = detailMsg;

			}

		}
		else {
			message = obtainMessage(1);
			message.arg1 = source.getType();
			message.obj = detailMsg;
		}
		
		message.sendToTarget();
		
		if(error != null) {
			
			LOG.warnThrowable("License validation exception: %s", error, detailMsg);
			
		}
		
		if (disposeAfterUse) {
			
			LOG.debug("disposing license %s", source.toString());
			
			source.release();
		}
	}
	
	@Override
	public void handleMessage(Message msg) {

		// Read once, so the listener called is the one set when the message is handled, not when
		// it was sent.
		ValidationListener listener = this.listener;
		int type = msg.arg1;

		if (listener == null) {

			LOG.debug("No license validation listener");

		} else {

			switch (msg.what) {

				case 0:
				case 2:
				case 3:

					listener.onResult(type, msg.what, (String) msg.obj, null);

					break;

				case 1:

					// For code 1, a null obj is reported as "No detail", a Throwable supplies both
					// the text and the error, and anything else is reported through toString.
					String detailMsg = null;
					Throwable error = null;

					Object obj = msg.obj;

					if (obj == null) {

						detailMsg = "No detail";

					} else if (obj instanceof Throwable) {

						detailMsg = (error = (Throwable) obj).getMessage();

					} else {

						detailMsg = obj.toString();

					}

					listener.onResult(type, msg.what, detailMsg, error);

					break;
			}
		}
	}

}
