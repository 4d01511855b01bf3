package com.milerio.android.vending.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.compat.IntentUtils;
import app.log.Logger2;

/**
 * This is a custom {@link BroadcastReceiver} capable of receiving events from {@link LocalBroadcastManager} for Google Play.
 */
public class TIabBroadcastReceiver extends BroadcastReceiver {

	/** Loggers */
	public static Logger2 log = IabEnvironment.log;

	/** Error message identifier */
	public static final String errorMessageExtra = IntentUtils
							.formatEnumName(TIabBroadcastReceiver.class, "ERROR_MSG");

	public final Context appContext;

	/** interface (implemented by client) for events delivered by {@link TIabBroadcastReceiver} */
	public interface BillingListener {
		/** called when an action is received by {@link TIabBroadcastReceiver} */
		public void onBroadcastAction(BroadcastAction action);
		/** delivers the status message with the error description */
		public void onError(String sMsg);
	}

	/** Actions that be sent using {@link LocalBroadcastManager} are defined here. These actions will be handled by the {@link TIabBroadcastReceiver}. */
	public enum BroadcastAction {
		/** Indicates an error that has to be displayed by the client. */
		ERROR,
		/** Informs the client that product details have been loaded. */
		DETAILS_LOADED,
		/** Informs the client that the owned items were loaded. */
		OWNED_ITEMS_LOADED,
		/** Informs the client that the purchase list was updated. */
		PURCHASES_UPDATED,
		/** Informs the client that a purchase was consumed. */
		PURCHASE_CONSUMED,
		/** Informs the client that a purchase was acknowledged. */
		PURCHASE_ACKNOWLEDGED,
		/** Informs the client that a MOAS activation code was read. */
		MOAS_ACTIVATION_CODE_READ,
		/** Informs the client that the MOAS license was read. */
		MOAS_LICENSE_READ};

	public final BillingListener listener;

	public TIabBroadcastReceiver(Context context, BillingListener listener) {
		super();
		// Keeps the application context rather than the one passed in, which may be an activity,
		// so the receiver does not hold that context past its lifetime.
		this.appContext = context.getApplicationContext();
		this.listener = listener;
	}

	/**
	 * If the message extra is absent, the listener receives null.
	 */
	public void handleError(Intent intent) {
		final String sMsg = intent.getStringExtra(errorMessageExtra);
		log.debug("-- onError: sMsg=%s", sMsg);
		log.debug("--          m_listener=%s", listener);
		
		// Without a listener the error is only logged and then dropped.
		if(listener != null)
			listener.onError(sMsg);
	}
	
	/**
	 * Registers the {@link TIabBroadcastReceiver} for all {@link BroadcastAction}s.
	 */
	public void register() {
		// The filter covers every BroadcastAction value. A new enum constant is registered
		// automatically and must also be handled in onReceive.
		IntentFilter iFilter = new IntentFilter();
		for (BroadcastAction action : TIabBroadcastReceiver.BroadcastAction.values()) {
			iFilter.addAction(IntentUtils.enumKey(action));
		}
		LocalBroadcastManager.getInstance(appContext).registerReceiver(this, iFilter);
	}

	/**
	 * Unregisters the {@link TIabBroadcastReceiver}.
	 */
	public void unregister() {
		// Calling this twice, or before register, is harmless because the exception for an unknown
		// receiver is swallowed.
		try {
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			// receiver is not registered
		}
	}

	/** @inheritDoc */
	@Override
	public void onReceive(Context context, Intent intent) {
		String sAction = intent.getAction();
		log.debug("-- Broadcast Received: %s", sAction);

		TIabBroadcastReceiver.BroadcastAction action = IntentUtils.parseEnum(BroadcastAction.class, sAction);

		// ERROR carries its text in an extra and goes to onError. Every other action is forwarded
		// unchanged, and is dropped when there is no listener.
		switch(action) {
			case ERROR:
				handleError(intent);
				break;
			case DETAILS_LOADED:
			case OWNED_ITEMS_LOADED:
			case PURCHASES_UPDATED:
			case PURCHASE_CONSUMED:
			case PURCHASE_ACKNOWLEDGED:
			case MOAS_ACTIVATION_CODE_READ:
			case MOAS_LICENSE_READ:
				if(listener != null)
					listener.onBroadcastAction(action);
				break;
		}
	}
}
