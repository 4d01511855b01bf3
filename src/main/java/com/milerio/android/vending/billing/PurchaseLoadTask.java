package com.milerio.android.vending.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.HashSet;
import java.util.Set;

import billing.LicenseException;
import billing.LicenseVerifier;
import billing.PurchaseCache;
import app.log.Logger2;
import res.AppStrings;

/**
 * Async task performing the loading and validation of all the purchases
 * from the underlying library.
 */
public class PurchaseLoadTask extends AsyncTask<Void, Void, PurchaseLoadTask.LoadResult> {
	public static Logger2 log = IabEnvironment.log;

	/**
	 * The kind of load operation.
	 */
	public enum PurchaseAction {
		LOAD_PURCHASES,
		PURCHASES_UPDATED
	}

	/**
	 * The callback triggered at the end of the purchase load operation.
	 */
	public interface PurchaseCallback {
		void onResult(PurchaseAction action, BillingResult billingResult);
	}

	/**
	 * Set of parameters for the loading operation.
	 */
	public static class LoadRequest {
		/** The kind of load requested. */
		public final PurchaseAction action;
		/** The billing environment to use for loading. */
		public final IabEnvironment manager;
		/** The list of purchases to process. */
		public final Set<Purchase> purchases;

		/**
		 * rawPurchases must be non-null; it is copied below.
		 */
		public LoadRequest(PurchaseAction requestedAction, IabEnvironment iabManager, Set<Purchase> rawPurchases) {
			action = requestedAction;
			manager = iabManager;
			// Copy, so that later changes to the caller's set do not affect the task.
			purchases = new HashSet<>(rawPurchases);
		}
	}

	/**
	 * The result of the loading operation.
	 */
	public static class LoadResult {
		/** The kind of load performed. */
		public final PurchaseAction action;

		public LoadResult(PurchaseAction action) {
			this.action = action;
		}
	}

	/**
	 * The result of the async task, including data and error.
	 */
	public static class Outcome {
		/** The data of the result. */
		public final LoadResult result;
		/** The error message, if any. */
		public String errorMessage;

		public final void setMessage(String msg) {
			errorMessage = msg;
		}

		/**
		 * A null errorMessage means success; onPostExecute relies on this.
		 */
		public Outcome(PurchaseAction action) {
			result = new LoadResult(action);
			errorMessage = null;
		}
	}

	/** The callback function; will be notified of the result of the operation. */
	public PurchaseCallback callback;

	/**
	 * Only the application context is kept, so the task never holds on to an Activity.
	 */
	@SuppressLint("StaticFieldLeak")
	public final Context context;

	public Outcome outcome;

	public LoadRequest request;

	/**
	 * request and callback stay null until start() sets them, so the task must be run through
	 * start(), not execute().
	 */
	public PurchaseLoadTask(Context ctx) {
		this.context = ctx.getApplicationContext();
		this.request = null;
		this.callback = null;
	}

	/**
	 * Create a new instance of the task.
	 *
	 * @param ctx The current Activity or Application object.
	 *
	 * @return The new instance; cannot be <code>null</code>.
	 *
	 * @see #start(PurchaseAction, IabEnvironment, Set, PurchaseCallback)
	 */
	public static PurchaseLoadTask create(Context ctx) {
		return new PurchaseLoadTask(ctx);
	}

	/** Here lives the real loading. */
	@Override
	public LoadResult doInBackground(Void... ignored) {
		// Runs off the UI thread. Any LicenseException ends the whole load: the cache is left
		// untouched and the message is stored in outcome.
		try {
			// Created first so that the catch block always has an outcome to write to.
			initOutcome();
			IabEnvironment manager = getManager(request);
			final Set<Purchase> rawPurchases = getPurchases(request);
			log.debug("-- doInBackground");
			log.debug("--                Purchases: %s", rawPurchases.toString());

			// apply security checks
			Set<Purchase> verifiedPurchases = new HashSet<>();
			// Purchased entries (1) are kept only with a valid signature. Pending ones (2) are
			// logged and left out of the cache, and other states are dropped silently.
			for (Purchase purchase : rawPurchases) {
			    int purchaseState = purchase.getPurchaseState();
				if (purchaseState == 1) {
					// purchased
					if (isSignatureValid(purchase)) {
						verifiedPurchases.add(purchase);
					} else {
						// A single bad signature aborts the batch, so none of the other purchases
						// are applied either.
						throw new LicenseException(context.getString(AppStrings.purchase_signature_invalid));
					}
				} else if (purchaseState == 2) {
					// pending
					log.debug("-- purchase %s - %s is pending.", purchase.getSkus().get(0), purchase.getPurchaseToken());
				}
			}
			final PurchaseCache purchaseCache = manager.getCurrentState();
			if (purchaseCache == null) {
				throw new LicenseException(context.getString(AppStrings.purchase_cache_unavailable));
			}

			// Store SKU, Owned and Pending List
			purchaseCache.setSkus(manager.getSkuList());
			purchaseCache.setOwnedSkus(manager.getSubscriptionSkus());
			purchaseCache.setPendingSkus(manager.getInAppSkus());
			// Cleared after the lists are set; the cache is then rebuilt only from verified
			// purchases.
			purchaseCache.clear();
			// Each verified purchase takes exactly one of the three paths and is then always added
			// to the cache.
			for (Purchase sub : verifiedPurchases) {
				if (sub.isAcknowledged()) {
					manager.removeFromAcknowledged(sub);
				} else if (manager.isInStoredList(sub)) {
					// Immediately consume Items
					manager.consumePurchase(sub);
				} else {
					// Acknowledge purchase
					manager.acknowledgePurchase(sub);
				}
				purchaseCache.addPurchase(sub);
			}
		} catch (LicenseException exc) {
			log.error("-- Error: %s", exc.getMessage());
			setErrorMessage(outcome, exc.getMessage());
		}
		return getResult(outcome);
	}

	public final void initOutcome() {
		outcome = new Outcome(getRequestedAction(request));
	}

	/**
	 * Verifies the signature of a purchase.
	 *
	 * @param p The Purchase object.
	 *
	 * @return <code>true</code> if the signature is correct,
	 *     <code>false</code> if the signature violates the security
	 *     constraints.
	 */
	public final boolean isSignatureValid(Purchase p) {
		log.debug("-- isSignatureValid");
		return LicenseVerifier.verifyPurchase(getManager(request).getPublicKey(), p.getOriginalJson(), p.getSignature());
	}

	/** Notifies the operation result. */
	@Override
	public void onPostExecute(LoadResult result) {
		BillingResult billingResult;
		String errorMessage = getErrorMessage(outcome);
		if (errorMessage == null) {
			// Success is built with code 0; an error uses code 6 and carries the message.
			billingResult = BillingResult.newBuilder().setResponseCode(0).build();
		} else {
		    billingResult = BillingResult.newBuilder().setResponseCode(6).setDebugMessage(errorMessage).build();
		}
		callback.onResult(getAction(result), billingResult);
	}

	/**
	 * Starts the load operation.
	 *
	 * @param action The kind of load.
	 * @param manager The billing environment.
	 * @param purchases The list of purchases to process.
	 * @param theCallback The callback to notify of the operation result.
	 */
	public void start(PurchaseAction action, IabEnvironment manager, Set<Purchase> purchases,
			PurchaseCallback theCallback) {
		// An AsyncTask instance can be executed only once, so each task handles a single request.
		request = new LoadRequest(action, manager, purchases);
		callback = theCallback;

		this.execute();
	}

	private static PurchaseAction getAction(LoadResult result) {
		return result.action;
	}

	private static PurchaseAction getRequestedAction(LoadRequest request) {
		return request.action;
	}

	private static IabEnvironment getManager(LoadRequest request) {
		return request.manager;
	}

	private static Set<Purchase> getPurchases(LoadRequest request) {
		return request.purchases;
	}

	private static String getErrorMessage(Outcome outcome) {
		return outcome.errorMessage;
	}

	private static LoadResult getResult(Outcome outcome) {
		return outcome.result;
	}

	private static void setErrorMessage(Outcome outcome, String errorMessage) {
		outcome.setMessage(errorMessage);
	}
}
