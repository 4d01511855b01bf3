/*
 * Wraps a Play Billing client held by an IabEnvironment and turns its asynchronous callbacks into
 * local broadcasts for the UI. The inner listener sends SKU-detail responses and purchase updates
 * back to this class. loadSkuDetails either queries both SKU lists or reuses the stored details. A
 * successful response is wrapped into SkuDetails2 entries, marked selected when purchased, and
 * stored back into the environment. Readiness failures come up as LicenseException, which the
 * entry points turn into an ERROR broadcast through sendError, while DETAILS_LOADED signals
 * success.
 */
package com.milerio.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import billing.LicenseException;
import billing.PurchaseCache;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import app.compat.IntentUtils;
import app.log.Logger2;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import res.R;

/**
 * Handles the communication with Google Play
 */
public abstract class BillingManager {

	/** Loggers */
	public static Logger2 log = IabEnvironment.log;

	public final Context context;
	public final BillingClient billingClient;
	public final IabEnvironment licenseManager;
	public final Activity activity;
	/**
	 * Callback handed to querySkuDetailsAsync; it keeps no data of its own and only forwards to
	 * this instance.
	 */
	public final ClientListener cachedState;

	/**
	 * Non-static so its callbacks can reach the enclosing manager's synchronized methods.
	 */
	public class ClientListener implements PurchasesUpdatedListener, SkuDetailsResponseListener {

		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
			// The forwarded call runs under the outer instance's lock, so it cannot interleave
			// with loadSkuDetails or a launch.
			BillingManager.this.onPurchasesUpdated(billingResult, list);
		}

		@Override
		public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
			BillingManager.this.onSkuDetailsResponse(billingResult, list);
		}
	}

	/**
	 * Context and billing client are taken from the environment at construction; the activity is
	 * only used as host for launchBillingFlow.
	 */
	public BillingManager(IabEnvironment aLicenseManager, Activity aActivity) {
		licenseManager = aLicenseManager;
		context = aLicenseManager.getContext();
		billingClient = aLicenseManager.getBillingClient();

		activity = aActivity;
		cachedState = new ClientListener();
	}

    /**
     * Get billing client.
     *
     * @return the billing client
     * @throws LicenseException the license exception
     */
    public BillingClient getBillingClient() throws LicenseException {
		// Readiness is checked on every access rather than once at construction, so a client that
		// disconnects later is refused with the not-ready message.
		if (!licenseManager.isClientReady())
			throw new LicenseException(context.getString(R.string.app_billing_not_ready));

        return billingClient;
    }

    /**
     * Gets the license manager, checking that the client is ready.
     *
     * @return the license manager
	 */
    public IabEnvironment getLicenseManagerChecked() throws LicenseException {
		IabEnvironment licenseManager = getLicenseManager();
		// Same readiness rule as getBillingClient; callers that swallow the exception end up
		// returning empty results instead of failing.
		if (!licenseManager.isClientReady())
			throw new LicenseException(context.getString(R.string.app_billing_not_ready));

		return licenseManager;
	}

	public IabEnvironment getLicenseManager() {
		return licenseManager;
	}

	/** Obtains current state. */
	public synchronized List<LicenseStatus> getOwnedItems() {
		// Returns a new LicenseStatus built from the stored one. The list is empty when the client is
		// not ready or no item exists.
		List<LicenseStatus> lstResult = new ArrayList<>();

		try {
			IabEnvironment licenseManager = getLicenseManagerChecked();

			LicenseStatus ownedItem = licenseManager.getIabState();
			if(ownedItem != null) {
				LicenseStatus ownedItemCopy = new LicenseStatus(ownedItem);
				lstResult.add(ownedItemCopy);
			}
		} catch (LicenseException e) {
			// no error message is displayed
		}
		return lstResult;
	}

	/** Obtains current state. */
	public synchronized Map<String, SkuDetails2> getSkuDetailsMap() {
		// Returns the environment's map itself, with no readiness check; refreshPurchaseState
		// changes its entries in place and then stores the same map back.
		return licenseManager.getProductDetails();
	}

	public synchronized List<SkuDetails2> getProductDetails() {
		List<SkuDetails2> lstResult = new ArrayList<>();

		try {
			// Each value is added through copy(), in the map's iteration order; a client that is
			// not ready yields an empty list.
			for(Map.Entry<String, SkuDetails2> entry : getLicenseManagerChecked().getProductDetails().entrySet())
				lstResult.add(entry.getValue().copy());
		} catch (LicenseException e) {
			// no error message is displayed
		}
		return lstResult;
	}

	/** Launches a purchase for a product */
	public void launchPurchase(SkuDetails aSkuDetails) throws LicenseException {
		log.debug("-- launchPurchase_Product: skuDetails=%s", aSkuDetails);

		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(aSkuDetails)
						.build();

		// getBillingClient throws before any flow starts when the client is not ready; the
		// BillingResult returned here is not inspected.
		getBillingClient().launchBillingFlow(activity, flowParams);
	}

	/** Launches a subscription */
	public void launchSubscription(SkuDetails aSkuDetails, Purchase aPurchaseCurrent) throws LicenseException {
		log.debug("-- launchPurchase_Subscription: skuDetails=%s", aSkuDetails);
		log.debug("--                              purchaseCurrent=%s", aPurchaseCurrent);

		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
		builder.setSkuDetails(aSkuDetails);
		// The old purchase's token is passed with proration mode 1 only when the current purchase
		// has a SKU. Otherwise a plain subscription flow starts.
		if(aPurchaseCurrent != null && !TextUtils.isEmpty(aPurchaseCurrent.getSkus().get(0))) {
			String sOldToken = aPurchaseCurrent.getPurchaseToken();

			builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
							.setOldSkuPurchaseToken(sOldToken)
							.setReplaceSkusProrationMode(1).build());
		}
		BillingFlowParams flowParams = builder.build();

		getBillingClient().launchBillingFlow(activity, flowParams);
	}

	public synchronized void loadSkuDetails(boolean bFullUpdate) {
		try {
			log.debug("-- loadSkuDetails: bFullUpdate=%s", bFullUpdate);
			// Example: nothing stored and bFullUpdate false gives a query; details stored and
			// bFullUpdate false reuse the cache and broadcast at once.
			boolean bNeedUpdate = !getLicenseManagerChecked().hasProductDetails() || bFullUpdate;
			if (bNeedUpdate)
				queryAllSkus();
			else {
				// State is still valid.
				refreshPurchaseState();
				// On the query path DETAILS_LOADED is sent later from onSkuDetailsResponse
				// instead, once for each successful response.
				sendPurchaseDetailsLoaded();
			}
		} catch (LicenseException e) {
			sendError(e.getMessage());
		}
	}

	public synchronized void onPurchasesUpdated(BillingResult aBillingResult, List<Purchase> aPurchaseList) {
		try {
			// Purchase handling itself is delegated to the environment; this layer only turns a
			// not-ready client into an error broadcast.
			getLicenseManagerChecked().onPurchasesUpdated(aBillingResult, aPurchaseList);
		} catch (LicenseException e) {
			sendError(e.getMessage());
		}
	}

	/**
	 * Response from querying of skuDetails.
	 *
	 * @param aBillingResult the result of the query
	 * @param aSkuDetailsList the {@link List} of {@link SkuDetails}
	 */
	public synchronized void onSkuDetailsResponse(BillingResult aBillingResult, List<SkuDetails> aSkuDetailsList) {
		log.debug("-- onSkuDetailsResponse: result=%d - %s", aBillingResult.getResponseCode(), aBillingResult.getDebugMessage());
		log.debug("--                       skuDetailsList=%s", aSkuDetailsList);
		try {
			// Codes follow the BillingResponseCode values: 0 OK, 1 user canceled, -1 service
			// disconnected. Since in-app and subscription queries answer separately, each
			// successful response builds its map from only its own list and broadcasts on its own.
			switch (aBillingResult.getResponseCode()) {
				case 0:
					log.debug("-- details loaded");
					updateStateFromSkuDetails(aSkuDetailsList);
					sendPurchaseDetailsLoaded();
					break;
				case 1:
					log.debug("-- user canceled");
					break;
				case -1:
					log.debug("-- disconnected");
					// Only the connection is restarted; the failed query is not sent again here.
					getLicenseManager().startConnection();
					break;
				default:
					sendError(String.format(Locale.getDefault(), context.getString(R.string.app_purchase_result_error), aBillingResult.getDebugMessage()));
			}
		} catch (LicenseException e) {
			sendError(e.getMessage());
		}
	}

	public synchronized void launchProductPurchase(SkuDetails aSkuDetails) {
		try {
			launchPurchase(aSkuDetails);
		} catch (LicenseException e) {
			sendError(e.getMessage());
		}
	}

	public synchronized void launchSubscriptionUpgrade(SkuDetails aSkuDetails) {
		try {
			// This local PurchaseCache shadows the listener field of the same name.
			PurchaseCache cachedState = getLicenseManagerChecked().getCurrentState();

			List<Purchase> lstOldPurchases = new ArrayList<>(cachedState.getPurchaseList());
			// Only the first cached purchase is replaced. Example: with none, a plain subscription
			// flow starts; with two, the first is replaced and the warning below is logged after
			// launch.
			launchSubscription(aSkuDetails, lstOldPurchases.size() > 0 ? lstOldPurchases.get(0) : null);

			if (lstOldPurchases.size() > 1)
				log.warning("More than 1 SKUs subscribed!!! Please examine the SKU list.");
		} catch (LicenseException e) {
			sendError(e.getMessage());
		}
	}

	/**
	 * Sends an Intent with an error message to the {@link TIabBroadcastReceiver}.
	 *
	 * @param sMsg the message describing the error
	 */
	public void sendError(String sMsg) {
		log.debug("-- sendError: sMsg=%s", sMsg);
		// The action string comes from the same enumKey mapping that
		// TIabBroadcastReceiver.register filters on, and the broadcast stays inside the app
		// process.
		Intent intent = new Intent(IntentUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.ERROR));
		intent.putExtra(TIabBroadcastReceiver.errorMessageExtra, sMsg);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** Notifies the {@link TIabBroadcastReceiver} that the details are loaded. */
	public void sendPurchaseDetailsLoaded() {
		log.debug("-- sendPurchaseDetailsLoaded");
		Intent intent = new Intent(IntentUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.DETAILS_LOADED));
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** Stores the current {@link SkuDetails2} map. */
	public synchronized void storeSkuDetails(Map<String, SkuDetails2> mapDetails) {
		licenseManager.addProductDetails(mapDetails);
	}

	public void queryAllSkus() throws LicenseException {
		IabEnvironment licenseManager = getLicenseManagerChecked();

		// In-app SKUs come from getSkuList and subscription SKUs from getSubscriptionSkus.
		querySkus(licenseManager.getSkuList(), licenseManager.getSubscriptionSkus());
	}

	public final void startQueryPurchases(String skuType, List<String> lstSkus) throws LicenseException {
		log.debug("-- startQueryPurchaseDetails: skuType=%s", skuType);
		log.debug("--                      lstSkus=%s", lstSkus);

		// An empty list sends no query, so no response and no DETAILS_LOADED arrive for that type.
		if(!lstSkus.isEmpty()) {

			// Billing availability is checked only when there is something to query.
			if (!getLicenseManagerChecked().isBillingAvailable())
				throw new LicenseException(context.getString(R.string.app_billing_unsupported));

			SkuDetailsParams params = SkuDetailsParams.newBuilder()
							.setType(skuType)
							.setSkusList(lstSkus)
							.build();

			getBillingClient().querySkuDetailsAsync(params, cachedState);
		}
	}

	/** Sends asynchronous queries for the details of the in-app and subscription SKUs. */
	public void querySkus(List<String> lstInApp, List<String> lstSubscription) throws LicenseException {

		// In-app goes first; if it throws, the subscription query is never sent.
		startQueryPurchases("inapp", lstInApp);
		startQueryPurchases("subs", lstSubscription);
	}

	public void refreshPurchaseState() throws LicenseException {
		// Selection flags are set on the live map before it is stored, so the stored entries carry
		// the current purchase state.
		Map<String, SkuDetails2> mapSkuDetails = getSkuDetailsMap();
		updatePurchaseState(mapSkuDetails);
		storeSkuDetails(mapSkuDetails);
	}
	/** Updates whether the user has the listed SKUs */
	public void updatePurchaseState(Map<String, SkuDetails2> mapSkuDetails) throws LicenseException {
		log.debug("-- updatePurchaseState: mapSkuDetails=%s", mapSkuDetails);
		// SKUs of purchases the environment currently holds; an entry is selected exactly when its
		// key is in this set.
		Set<String> skus = getLicenseManagerChecked().getCurrentState().getPurchaseSkus();

		for (String s:mapSkuDetails.keySet()) {
			SkuDetails2 details = mapSkuDetails.get(s);
			// Entries whose value is null are skipped.
			if(details != null)
				details.setSelected(skus.contains(s));
		}
	}

	public void updateStateFromSkuDetails(List<SkuDetails> skuDetailsList) throws LicenseException {
		log.debug("-- updateState_PurchaseDetailsLoaded: skuDetailsList=%s", skuDetailsList);
		Map<String, SkuDetails> mapDetails = new HashMap<>();

		// A repeated SKU keeps the last details in the list.
		for (SkuDetails details : skuDetailsList)
			mapDetails.put(details.getSku(), details);

		log.debug("-- mapDetails=%s", mapDetails);
		// The index runs on across both loops so in-app entries precede subscriptions. Example:
		// skuList [a, b], subscriptions [c], details for a and c gives a 0 and c 1.
		int i= 0;
		Map<String, SkuDetails2> mapResult = new HashMap<>();
		for(String sSku: getLicenseManagerChecked().getSkuList()) {
			if (mapDetails.containsKey(sSku)) {
				SkuDetails details = mapDetails.get(sSku);
				// The index is consumed even when wrap returns null, leaving a gap in the
				// numbering.
				SkuDetails2 skuDetails2 = SkuDetails2.wrap(details, i++);
				if (skuDetails2 != null)
					mapResult.put(sSku, skuDetails2);
			}
		}
		for(String sSku: getLicenseManagerChecked().getSubscriptionSkus()) {
			if (mapDetails.containsKey(sSku)) {
				SkuDetails details = mapDetails.get(sSku);
				SkuDetails2 skuDetails2 = SkuDetails2.wrap(details, i++);
				if (skuDetails2 != null)
					mapResult.put(sSku, skuDetails2);
			}
		}

		log.debug("-- mapResult=%s", mapResult);
		updatePurchaseState(mapResult);
		// Storing after updatePurchaseState means the environment receives entries whose selection
		// flags are already set.
		storeSkuDetails(mapResult);
	}
}
