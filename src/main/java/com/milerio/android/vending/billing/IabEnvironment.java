/*
 * Wraps a Google Play BillingClient and a file-based license state behind one process-wide
 * instance, with subclasses supplying the SKU lists, the purchase cache and the dialogs. install()
 * stores the instance and loads the license. startConnection() builds the client around the inner
 * BillingListener, which forwards each billing, purchase-load and license callback back into the
 * synchronized on… methods here. A successful setup queries owned purchases and hands them to
 * PurchaseLoadTask. Its result returns through onPurchaseProcessed to finishProcessing, which
 * refreshes the license and sends a broadcast. Outcomes reach the UI only as local broadcasts
 * keyed by TIabBroadcastReceiver actions, and callback failures go out as ERROR broadcasts.
 */
package com.milerio.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.compat.IntentUtils;
import app.log.Logger2;
import billing.LicenseException;
import billing.PurchaseCache;
import billing.PurchaseLicense;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.milerio.android.TApplication;
import com.milerio.commons.logger.LoggerFactory;
import validator.Validator;
import license.ActivationFile;
import license.LicenseFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import res.AppStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public abstract class IabEnvironment
{

	/**
	 * One listener object is passed to the billing client, to the acknowledge and consume calls
	 * and to both tasks, so every asynchronous result re-enters this instance.
	 */
	public final BillingListener listener;

	public static Logger2 log = LoggerFactory.getLogger("Examplesoft IabEnvironment");

	/**
	 * Always the application context (see the constructor), so holding it through the static
	 * instance does not keep an Activity alive. It is cast to TApplication in several methods, so
	 * the application object must be a TApplication.
	 */
	public final Context appContext;

	/**
	 * Set from the Play services check at construction and cleared by a failed setup.
	 * isBillingAvailable reports it.
	 */
	public boolean playServicesAvailable;

	/**
	 * Null until startConnection and again after shutdown. isClientReady tests only this
	 * reference, not whether the connection is actually up.
	 */
	public BillingClient billingClient;

	/**
	 * Last setup result, held until takeSetupResult reads and clears it.
	 */
	public BillingResult setupResult;

	/**
	 * Created lazily through the subclass's newState on the first startConnection and dropped on
	 * shutdown.
	 */
	public PurchaseCache currentState;

	/**
	 * Filled by addProductDetails and not cleared anywhere in this class. Callers only ever get a
	 * copy of it.
	 */
	public final Map<String, SkuDetails2> productDetails;

	/**
	 * Loaded in initLicense, attached in startConnection, detached in shutdown and refreshed after
	 * each purchase-processing run.
	 */
	public PurchaseLicense license;

	/**
	 * Purchase tokens for which an acknowledge or consume has already been issued, keyed by token.
	 * Repeated requests for the same token are skipped before the store confirms the first one.
	 */
	public final Map<String, Purchase> acknowledgedPurchases;

	// ----------------------------------------------------------------------------
	// Class Static Methods and Properties
	// ----------------------------------------------------------------------------

	public static IabEnvironment instance;

	/**
	 * Any result other than SUCCESS counts as unavailable.
	 */
	public static boolean isPlayServicesAvailable(Context context)
	{
		int errorCode = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
		return errorCode == ConnectionResult.SUCCESS;
	}

	/**
	 * Only one environment may exist per process, and a second install throws. The license is
	 * loaded straight away, so code that goes through getInstance can rely on license being set.
	 */
	public static IabEnvironment install(IabEnvironment environment)
	{
		if (instance != null)
			throw new IllegalStateException("Internal Error: IabEnvironment already created");

		instance = environment;
		instance.initLicense();
		return instance;
	}

	/**
	 * Fails fast with a NullPointerException carrying this message if install has not run yet.
	 */
	public static IabEnvironment getInstance()
	{
		return Objects.requireNonNull(instance, "Internal Error: No instance of IabEnvironment created.");
	}

	/**
	 * The assignment and the null check happen in one expression. A null license aborts with
	 * IllegalStateException.
	 */
	public void initLicense()
	{
		if ((license = ((TApplication) appContext).getLicenseManager().loadLicense()) == null)
			throw new IllegalStateException("Internal Error: No IabLicense available. Please see class LicenseInfo");
	}

	/**
	 * The query error is held back so that refreshLicenseInfo still runs when the store query
	 * fails. The error is rethrown afterwards.
	 */
	public synchronized void updatePurchaseInfo() throws LicenseException
	{
		log.debug("-- updatePurchaseInfo");

		LicenseException error = null;
		try
		{
			queryOwnedItems();
		}
		catch (LicenseException e)
		{
			error = e;
		}

		refreshLicenseInfo();

		if (error != null)
		{
			throw error;
		}

	}

	/**
	 * Starts an activation for the token only when the IAB state exists and the application has
	 * both a license key and a manual license. In that case it returns what startActivation
	 * reports; otherwise it returns false and does nothing.
	 */
	public boolean tryConsume(String purchaseToken)
	{
		TApplication activity = (TApplication) appContext;
		
		if (isStateCreated() && activity.hasLicenseKey() && activity.hasManualLicense())
        {
			MoasLicenseTask worker = MoasLicenseTask.create(IabState.getContext(iabState), null, null);
			return worker.startActivation(purchaseToken, listener);
        }
		
		return false;
	}

	/**
	 * Uses the same gating as tryConsume. The license and activation files are passed to the task
	 * only when the ready or active flag is set, and null is passed otherwise. The task reports
	 * back through listener.
	 */
	public void refreshLicenseInfo()
	{	
		TApplication activity = (TApplication) appContext;
		
		if (isStateCreated() && activity.hasLicenseKey() && activity.hasManualLicense())
        {
			LicenseFile licenseInfo = IabState.isReady(iabState) ? IabState.getLicenseInfo(iabState) : null;
			ActivationFile activationInfo = IabState.isActive(iabState) ? IabState.getActivationInfo(iabState) : null;

			MoasLicenseTask worker = MoasLicenseTask.create(IabState.getContext(iabState), licenseInfo, activationInfo);
			worker.startAutoRefresh(this.listener);
        }
	}

	public synchronized boolean isClientReady()
	{
		return getBillingClient() != null;
	}

	public synchronized BillingClient getBillingClient()
	{
		return billingClient;
	}

	/**
	 * Only the first SKU of the purchase is compared. The default stored list is empty, so this is
	 * false unless a subclass overrides getStoredPurchases.
	 */
	public boolean isInStoredList(Purchase purchase)
	{
		return getStoredPurchases().contains(purchase.getSkus().get(0));
	}

	public abstract List<String> getInAppSkus();

	public abstract List<String> getSubscriptionSkus();

	public abstract List<String> getSkuList();

	public abstract String getPublicKey();

	/**
	 * Empty by default. Subclasses may return SKUs that should count as already stored.
	 */
	public List<String> getStoredPurchases()
	{
		return new ArrayList<>();
	}

	/**
	 * False when no client exists. Otherwise the client is asked whether the subscriptions feature
	 * is supported.
	 */
	public boolean hasSubscriptions()
	{
		return isClientReady()
				? LicenseUtils.isBillingOk(billingClient.isFeatureSupported("subscriptions"))
				: false;
	}

	public synchronized boolean isBillingAvailable()
	{
		return playServicesAvailable;
	}

	/**
	 * Null both when no IAB state exists and when the state exists but no license status has been
	 * set yet.
	 */
	public synchronized LicenseStatus getIabState()
	{
		return null == iabState 
				? null
				: IabState.getLicenseState(iabState);
	}

	/**
	 * True once the state exists and either the ready or the active flag is set. createIabState
	 * copies these flags from isFullVersion and isTabletLayout.
	 */
	public synchronized boolean isReadyForLicense()
	{
		return isStateCreated() && (IabState.isReady(iabState) || IabState.isActive(iabState));
	}

	/**
	 * Walks from state to status to the status's response, returning null if either link is
	 * missing.
	 */
	public synchronized Validator<String> getLicenseData()
	{
		return null == iabState 
				? null 
				: IabState.getLicenseState(iabState) == null ? null : IabState.getLicenseState(iabState).getResponse();
	}

	/**
	 * Shallow copy, so callers can iterate it without holding the lock while addProductDetails
	 * changes the map.
	 */
	public synchronized Map<String, SkuDetails2> getProductDetails()
	{
		return new HashMap<>(productDetails);
	}

	public Context getContext()
	{
		return appContext;
	}

	/**
	 * Each step creates only what is missing, so repeated calls are harmless and this also serves
	 * as the reconnect path of the SERVICE_DISCONNECTED branches. The connection result arrives
	 * asynchronously through listener.onBillingSetupFinished. license.attach runs on every call,
	 * so install must have loaded the license first.
	 */
	public synchronized void startConnection()
	{
		log.debug("-- startup");

		if (!isClientReady())
		{
			log.debug("-- create IAB Client object");
			// The billing library requires enablePendingPurchases before build. The same listener
			// also receives the purchase updates.
			billingClient = BillingClient.newBuilder(appContext).enablePendingPurchases().setListener(listener).build();
		}

		// Covers both a freshly built client and an existing one whose connection has dropped.
		if (!billingClient.isReady())
		{
			log.debug("-- startup IAB Client");
			billingClient.startConnection(listener);
		}

		if (currentState == null)
		{
			log.debug("-- create IAB State object");
			currentState = newState();
		}

		license.attach(this);
	}

	/**
	 * The license is detached first. Then the client is ended and dropped, so isClientReady turns
	 * false and any callback still in flight is ignored by its isClientReady guard.
	 */
	public synchronized void shutdown()
	{
		log.debug("-- shutdown");

		license.detach();

		if (isClientReady())
		{
			log.debug("-- shutdown IAB Client");

			billingClient.endConnection();
			billingClient = null;
		}

		if (currentState != null)
		{
			currentState = null;
		}
	}

	/**
	 * Not synchronized itself, because startConnection and shutdown take the lock.
	 */
	public void onServiceDisconnected()
	{
		log.debug("-- onBillingServiceDisconnected");
		
		try 
		{
			startConnection();
		} 
		catch (RuntimeException e) 
		{
			// restart from scratch if reconnecting the existing client failed
			log.error("Connection lost and failed restart connection.");
			shutdown();
			startConnection();
		}
	}

	/**
	 * Read-once: a second call returns null until the next setup finishes.
	 */
	public synchronized BillingResult takeSetupResult()
	{
		BillingResult result = setupResult;
		setupResult = null;
		return result;
	}

	public synchronized PurchaseCache getCurrentState()
	{
		return currentState;
	}

	/**
	 * The result is stored before the client check, so takeSetupResult still sees it after a
	 * shutdown.
	 */
	public synchronized void onSetupFinished(BillingResult result)
	{
		log.debug("-- onBillingSetupFinished: result=%d - %s", result.getResponseCode(), result.getDebugMessage());

		setupResult = result;

		if (!isClientReady())
			return;

		switch (result.getResponseCode())
		{
			case BillingResponseCode.OK:
			{
				log.debug("-- Setup finished successfully");
				onSetupSuccess();
				break;
			}
			case BillingResponseCode.DEVELOPER_ERROR:
			{
				sendError(String.format(this.appContext.getString(AppStrings.errorBillingSetup),
						result.getDebugMessage()));
				break;
			}
			// Reconnects by reusing the existing client.
			case BillingResponseCode.SERVICE_DISCONNECTED:
			{
				log.debug("-- disconnected");
				startConnection();
				break;
			}
			// Any other code marks billing as unavailable, broadcasts the error and still
			// refreshes the file-based license info.
			default:
			{
				playServicesAvailable = false;
				sendError(String.format(this.appContext.getString(AppStrings.errorBillingSetup),
						result.getDebugMessage()));

				refreshLicenseInfo();
				break;
			}
		}
	}

	/**
	 * Entry point for purchase-flow results. Copying into a HashSet drops entries that are equal
	 * to one another before processing. A LicenseException from the already-owned re-query is
	 * broadcast rather than thrown.
	 */
	public synchronized void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		log.debug("-- onPurchasesUpdated: result=%d - %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
		log.debug("--                     purchases=%s", purchases);

		if (!isClientReady())
			return;

		try
		{
			switch (billingResult.getResponseCode())
			{
				case BillingResponseCode.OK:
				{
					log.debug("-- purchased have been updated");

					// A null list with OK skips processing.
					if (purchases != null)
						processPurchases(PurchaseLoadTask.PurchaseAction.PURCHASES_UPDATED, new HashSet<Purchase>(purchases));

					break;
				}
				case BillingResponseCode.USER_CANCELED:
				{
					log.debug("-- user canceled");
					break;
				}
				case BillingResponseCode.SERVICE_DISCONNECTED:
				{
					log.debug("-- disconnected");
					startConnection();
					break;
				}
				// Re-queries the store so the owned item comes in through the normal load path.
				case BillingResponseCode.ITEM_ALREADY_OWNED:
				{
					log.debug("-- already owned");
					updatePurchaseInfo();
					break;
				}
				default:
				{
					sendError(String.format(Locale.getDefault(),
							this.appContext.getString(AppStrings.errorPurchasesUpdated), billingResult.getDebugMessage()));

					break;
				}
			}
		}
		catch (LicenseException e)
		{
			sendError(e.getMessage());
		}
	}

	/**
	 * Skips tokens already acknowledged by the store or already requested here. The token is
	 * recorded right after the request is issued and before any response, so it is not requested
	 * again unless removeFromAcknowledged drops it.
	 */
	public synchronized void acknowledgePurchase(Purchase purchase)
	{
		log.debug("-- acknowledgePurchase: purchase=%s", purchase);

		if (!isClientReady() || isAcknowledged(purchase))
			return;

		AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken())
				.build();
		billingClient.acknowledgePurchase(acknowledgeParams, listener);

		addToAcknowledged(purchase);
	}

	public synchronized void onAcknowledgeResponse(BillingResult billingResult)
	{
		log.debug("-- onAcknowledgePurchaseResponse: result=%d - %s", billingResult.getResponseCode(),
				billingResult.getDebugMessage());

		if (!isClientReady())
			return;

		switch (billingResult.getResponseCode())
		{
			case BillingResponseCode.OK:
			{
				log.debug("-- purchase acknowledged");
				sendPurchaseAcknowledged();
				break;
			}
			case BillingResponseCode.USER_CANCELED:
			{
				log.debug("-- user canceled");
				break;
			}
			case BillingResponseCode.SERVICE_DISCONNECTED:
			{
				log.debug("-- disconnected");
				startConnection();
				break;
			}
			default:
			{
				sendError(String.format(this.appContext.getString(AppStrings.errorAcknowledgePurchase),
						billingResult.getDebugMessage()));
				break;
			}
		}

	}

	/**
	 * Uses the same guard and the same token map as acknowledgePurchase, so a token that is
	 * acknowledged or was already requested is skipped.
	 */
	public synchronized void consumePurchase(Purchase purchase)
	{
		log.debug("-- consumePurchase: purchase=%s", purchase);

		if (!isClientReady() || isAcknowledged(purchase))
			return;

		ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();
		billingClient.consumeAsync(consumeParams, listener);

		addToAcknowledged(purchase);
	}

	/**
	 * The parameter order here is (token, result). BillingListener.onConsumeResponse swaps the
	 * library's arguments to match it.
	 */
	public synchronized void onConsumeResponse(String purchaseToken, BillingResult billingResult)
	{
		log.debug("-- onConsumeResponse: result=%d - %s", billingResult.getResponseCode(),
				billingResult.getDebugMessage());

		log.debug("--                    purchaseToken=%s", purchaseToken);

		if (!isClientReady())
			return;

		switch (billingResult.getResponseCode())
		{
			case BillingResponseCode.OK:
			{
				log.debug("-- purchase consumed");
				// The subclass hook, which only logs in this class, runs before the broadcast.
				onPurchaseConsumed(purchaseToken, billingResult);
				sendPurchaseConsumed();

				break;
			}
			case BillingResponseCode.USER_CANCELED:
			{
				log.debug("-- user canceled");
				break;
			}
			case BillingResponseCode.SERVICE_DISCONNECTED:
			{
				log.debug("-- disconnected");
				startConnection();
				break;
			}
			default:
			{
				sendError(String.format(this.appContext.getString(AppStrings.errorConsumePurchase),
						billingResult.getDebugMessage()));
				break;
			}
		}
	}

	public synchronized boolean isStateCreated()
	{
		return iabState != null;
	}

	/**
	 * Either the store's own flag or a locally recorded token is enough.
	 */
	public synchronized boolean isAcknowledged(Purchase purchase)
	{
		return purchase.isAcknowledged() || acknowledgedPurchases.containsKey(purchase.getPurchaseToken());
	}

	/**
	 * Keyed by purchase token. A second add with the same token keeps the first Purchase.
	 */
	public synchronized void addToAcknowledged(Purchase purchase)
	{
		if (!acknowledgedPurchases.containsKey(purchase.getPurchaseToken()))
		{
			log.debug("-- addToAcknowledgedPurchases: purchase=%s", purchase);
			acknowledgedPurchases.put(purchase.getPurchaseToken(), purchase);
		}
	}

	public synchronized void removeFromAcknowledged(Purchase purchase)
	{
		if (acknowledgedPurchases.containsKey(purchase.getPurchaseToken()))
		{
			log.debug("-- removeFromAcknowledgedPurchases: purchase=%s", purchase);
			acknowledgedPurchases.remove(purchase.getPurchaseToken());
		}
	}

	/**
	 * Queries in-app purchases, and also subscriptions when the in-app query succeeded and
	 * subscriptions are supported. The switch below judges only the last query made. On a
	 * disconnect it reconnects instead of processing. Otherwise a non-empty result goes to
	 * PurchaseLoadTask and an empty one finishes immediately. Any error is thrown only after that
	 * dispatch.
	 */
	public void queryOwnedItems() throws LicenseException
	{
		log.debug("-- startQueryOwnedItems");

		boolean disconnected = false;
		LicenseException error = null;
		Set<Purchase> subscriptionResult = new HashSet<Purchase>();

		// A missing client, or one that is not connected yet, is an error. It still falls through
		// to the finish step below with an empty set before the error is thrown.
		if (!isClientReady() || !billingClient.isReady())
		{
			error = new LicenseException(appContext.getString(AppStrings.errorBillingNotReady));
		}
		else
		{
			Purchase.PurchasesResult queryResult
					= billingClient.queryPurchases(BillingClient.SkuType.INAPP);

			log.debug("-- INAPP: result.getResponseCode()='%d'", queryResult.getResponseCode());
			log.debug("-- INAPP: result.getBillingResult()='%d', '%s'", queryResult.getBillingResult()
					.getResponseCode(), queryResult.getBillingResult()
					.getDebugMessage());
			log.debug("-- INAPP: result.getPurchasesList()='%s'", queryResult.getPurchasesList());

			// when subscriptions are supported, the in-app result is kept and the
			// subscription result is evaluated below
			if (LicenseUtils.isResultOk(queryResult.getResponseCode()) && hasSubscriptions())
			{
				// The in-app purchases are added here before queryResult is replaced by the
				// subscription query, so they are kept whatever that query returns.
				subscriptionResult.addAll(LicenseUtils.toPurchaseSet(queryResult));
				queryResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

				log.debug("-- SUBS: result.getResponseCode()='%d'", queryResult.getResponseCode());
				log.debug("-- SUBS: result.getBillingResult()='%d', '%s'",
						queryResult.getBillingResult()
								.getResponseCode(),
						queryResult.getBillingResult()
								.getDebugMessage());

				log.debug("-- SUBS: result.getPurchasesList()='%s'",
						queryResult.getPurchasesList());
			}

			BillingResult billingResult = queryResult.getBillingResult();
			switch (queryResult.getResponseCode())
			{
				case BillingResponseCode.OK:
				// When subscriptions were queried, this adds them to the in-app purchases already
				// collected. Otherwise it adds the in-app purchases themselves. Example: 2 in-app
				// purchases plus 1 subscription with an OK SUBS query give a set of 3.
				case BillingResponseCode.ITEM_ALREADY_OWNED:
				{
					log.debug("-- query was successful");
					subscriptionResult.addAll(LicenseUtils.toPurchaseSet(queryResult));
					break;
				}
				case BillingResponseCode.USER_CANCELED:
				{
					log.debug("-- user canceled");
					break;
				}
				case BillingResponseCode.SERVICE_DISCONNECTED:
				{
					log.debug("-- disconnected");
					disconnected = true;
					break;
				}
				// Any in-app purchases collected earlier are still processed below before this
				// error is thrown.
				default:
				{
					log.error("Failed to query owned items: %d, %s", billingResult.getResponseCode(),
							billingResult.getDebugMessage());
					error = new LicenseException(this.appContext.getString(AppStrings.errorQueryOwnedItems));
					break;
				}
			}
		}

		// A disconnect takes precedence: nothing is processed, and no error has been set on that
		// path.
		if (disconnected)
			startConnection();
		else if (!subscriptionResult.isEmpty())
			processPurchases(PurchaseLoadTask.PurchaseAction.LOAD_PURCHASES, subscriptionResult);
		else
			finishProcessing(PurchaseLoadTask.PurchaseAction.LOAD_PURCHASES);

		if (error != null)
			throw error;

	}

	/**
	 * Callback from PurchaseLoadTask. Success finishes the run for the given mode, and failure is
	 * broadcast with the task's debug message.
	 */
	public synchronized void onPurchaseProcessed(PurchaseLoadTask.PurchaseAction processMode, BillingResult taskResult)
	{
		log.debug("-- onPurchaseProcessorFinished: result=%d - %s",
				taskResult.getResponseCode(),
				taskResult.getDebugMessage());

		log.debug("--                              mode=%s",
				processMode);

		if (!isClientReady())
			return;

		if (LicenseUtils.isBillingOk(taskResult))
		{
			log.debug("-- purchased have been processed");

			finishProcessing(processMode);
		}
		else
			sendError(taskResult.getDebugMessage());

	}

	public void processPurchases(PurchaseLoadTask.PurchaseAction processMode, Set<Purchase> allPurchases)
	{
		log.debug("-- updateState_ProcessPurchases: processMode=%s.", processMode);
		log.debug("--                               purchases: %s", allPurchases);

		// Processing runs through PurchaseLoadTask, and its result comes back through
		// onPurchaseProcessed.
		PurchaseLoadTask.create(getContext()).start(processMode, this, allPurchases, listener);
	}

	/**
	 * Hook for subclasses. The base version only logs.
	 */
	public void onPurchaseConsumed(String purchaseToken, BillingResult billingResult)
	{
		log.debug("-- updateState_PurchaseConsumed: purchaseToken=%s.", purchaseToken);
		log.debug("--                               result: %d - %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
	}

	/**
	 * Called on a successful setup. Query errors become an ERROR broadcast instead of escaping
	 * into the billing library's listener.
	 */
	public void onSetupSuccess()
	{
		try
		{
			log.debug("-- updateState_SetupFinished.");
			updatePurchaseInfo();
		}
		catch (LicenseException e)
		{
			sendError(e.getMessage());
		}
	}

	/**
	 * Every successful processing run and every empty, connected query ends here, and the license
	 * is refreshed before the broadcast. Only PURCHASES_UPDATED and LOAD_PURCHASES are handled;
	 * any other mode throws.
	 */
	public void finishProcessing(PurchaseLoadTask.PurchaseAction processMode)
	{
		log.debug("-- updateState_ProcessPurchasesFinished: mode=%s.", processMode);

		if (null != license)
		{
			license.refresh();
		}

		switch (processMode)
		{
			case PURCHASES_UPDATED:
			{
				sendPurchasesUpdated();
				break;
			}
			case LOAD_PURCHASES:
			{
				sendOwnedItemsLoaded();
				break;
			}
			default:
			{
				throw new IllegalStateException(
						String.format("Iternal error: Invalid process mode: %s", processMode));
			}
		}
	}

	/**
	 * Callback from MoasLicenseTask. Both outcomes store a LicenseStatus built from the same
	 * inputs, and the license-read broadcast goes out either way.
	 */
	public synchronized void onLicenseCalculated(Validator<String> licenseData, ConnectionStateProvider connectionState, BillingResult billingResult)
	{
		log.debug("-- MOAS license calculation finished!");

		if (!LicenseUtils.isBillingOk(billingResult))
			onLicenseFailed(licenseData, connectionState, billingResult);

		else
			onLicenseSucceeded(licenseData, connectionState, billingResult);

		sendLicenseRead();
	}
	
	/**
	 * Differs from onLicenseSucceeded only in having no expiry toast and in its log labels.
	 */
	public final void onLicenseFailed(Validator<String> licenseData, ConnectionStateProvider connectionState, BillingResult billingResult)
	{
		setLicenseState(LicenseStatus.createFromResponse(licenseData,
				connectionState,
				billingResult.getDebugMessage()));
		
		log.warning("LIC: Failed - License Data:\n%s", licenseData);
		log.warning("LIC: Failed - Activation State:\n%s", connectionState.getConnectionState());
		log.warning("LIC: Failed - Activation Code:\n%s", connectionState.getPublicKey());
		// The response code is formatted with Locale.ROOT, so its digits do not depend on the
		// device locale.
		log.warning("LIC: Failed - Result:\n%s",
				String.format(Locale.ROOT, 
						"Response: %d \n", 
						billingResult.getResponseCode())
						+ String.format(
							"Message: '%s' \n",
							billingResult.getDebugMessage()));
	}

	public final void onLicenseSucceeded(Validator<String> licenseData, ConnectionStateProvider connectionState, BillingResult billingResult)
	{
		LicenseStatus result = LicenseStatus.createFromResponse(licenseData, 
				connectionState,
				billingResult.getDebugMessage());

		setLicenseState(result);

		// Only NearlyExpired gives visible feedback, as a long toast shown through the application
		// context.
		switch (result.getValidationState())
		{
			case NearlyExpired:
				Toast.makeText(appContext, 
						AppStrings.licenseNearlyExpired, 
						Toast.LENGTH_LONG)
					.show();
					
				break;

			default:
				break;
		}
		
		log.warning("LIC: Success - License Data:\n%s", licenseData);
		log.warning("LIC: Success - Activation State:\n%s", connectionState.getConnectionState());
		log.warning("LIC: Success - Activation Code:\n%s", connectionState.getPublicKey());
		log.warning("LIC: Success - Result:\n%s",
				String.format(Locale.ROOT, 
						"Response: %d \n", 
						billingResult.getResponseCode())
						+ String.format(
							"Message: '%s' \n",
							billingResult.getDebugMessage()));
	}

	/**
	 * Local broadcasts stay inside this process. The action string comes from the enum through
	 * IntentUtils.enumKey.
	 */
	public void sendPurchasesUpdated()
	{
		log.debug("-- sendPurchasesUpdated");

		Intent updatedPurchases = new Intent(IntentUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.PURCHASES_UPDATED));
		LocalBroadcastManager.getInstance(appContext)
				.sendBroadcast(updatedPurchases);
	}

	public void sendOwnedItemsLoaded()
	{
		log.debug("-- sendOwnedItemsLoaded");

		Intent loadedItems = new Intent(IntentUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.OWNED_ITEMS_LOADED));
		LocalBroadcastManager.getInstance(appContext)
				.sendBroadcast(loadedItems);

	}

	/**
	 * The message travels in errorMessageExtra. It is null when the LicenseException passed in has
	 * no message.
	 */
	public void sendError(String message)
	{
		log.debug("-- sendError: sMsg=%s", message);

		Intent intent = new Intent(IntentUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.ERROR));
		intent.putExtra(TIabBroadcastReceiver.errorMessageExtra,
				message);

		LocalBroadcastManager.getInstance(appContext)
				.sendBroadcast(intent);
	}

	public final void sendPurchaseAcknowledged()
	{
		log.debug("-- sendPurchaseAcknowledged");

		Intent intent = new Intent(IntentUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.PURCHASE_ACKNOWLEDGED));
		LocalBroadcastManager.getInstance(appContext)
				.sendBroadcast(intent);
	}

	public final void sendPurchaseConsumed()
	{
		log.debug("-- sendPurchaseConsumed");

		Intent intent = new Intent(IntentUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.PURCHASE_CONSUMED));		
		LocalBroadcastManager.getInstance(appContext)
				.sendBroadcast(intent);
	}

	public final void sendLicenseRead()
	{

		Intent intent = new Intent(IntentUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.MOAS_LICENSE_READ));
		LocalBroadcastManager.getInstance(appContext)
				.sendBroadcast(intent);
	}

	public final void sendActivationCodeRead()
	{
		Intent intent = new Intent(IntentUtils.enumKey(TIabBroadcastReceiver.BroadcastAction.MOAS_ACTIVATION_CODE_READ));
		LocalBroadcastManager.getInstance(appContext)
				.sendBroadcast(intent);
	}

	/**
	 * Builds a status from activation data alone, without a server response. It is dropped when no
	 * IAB state exists (see setLicenseState).
	 */
	public final void applyLicenseData(ConnectionStateProvider activationData)
	{
		setLicenseState(LicenseStatus.createLocal(activationData));
	}

	/**
	 * Activation result: stores the local status first, then broadcasts that the activation code
	 * was read.
	 */
	public final synchronized void onLicenseReady(ConnectionStateProvider connectionState) 
	{
		applyLicenseData(connectionState);
		sendActivationCodeRead();
	}
    

	public synchronized boolean hasProductDetails()
	{
		return !productDetails.isEmpty();
	}

	/**
	 * Merges the given map in, and an existing key gets its details replaced.
	 */
	public synchronized void addProductDetails(Map<String, SkuDetails2> productDetails)
	{
		this.productDetails.putAll(productDetails);
	}

	/**
	 * Builds the state only once, and later calls keep the existing one. ready mirrors
	 * isFullVersion and active mirrors isTabletLayout, and these flags decide whether
	 * refreshLicenseInfo passes the license and activation files on. The license status starts
	 * null until a license callback sets it.
	 */
	public synchronized void createIabState()
	{
		if (null == iabState)
		{
			TApplication activity = (TApplication) appContext;

			iabState = new IabState();
			IabState.setContext(iabState, appContext);

			IabState.setReady(iabState, activity.isFullVersion());
			IabState.setActive(iabState, activity.isTabletLayout());

			IabState.setLicenseInfo(iabState, LicenseFile.create(activity, appContext.getString(AppStrings.licenseFileName), log));
			IabState.setActivationInfo(iabState, ActivationFile.open(activity, appContext.getString(AppStrings.activationFileName), log));

			IabState.setLicenseState(iabState, null);
		}
	}

	/**
	 * Does nothing before createIabState, so license results that arrive earlier are not kept.
	 */
	public final synchronized void setLicenseState(LicenseStatus state)
	{
		if (null != this.iabState)
		{
			IabState.setLicenseState(iabState, state);
		}
	}

	/**
	 * Called by subclass constructors. The license is loaded only when install calls initLicense,
	 * and iabState stays null until createIabState.
	 */
	public IabEnvironment(Context appContext) 
	{
		this.appContext = appContext.getApplicationContext();

		this.playServicesAvailable = isPlayServicesAvailable(appContext);
		this.billingClient = null;
		this.listener = new BillingListener();
		this.currentState = null;

		this.license = null;
		this.iabState = null;

		this.setupResult = null;
		this.productDetails = new HashMap<>();
		this.acknowledgedPurchases = new HashMap<>();
	}


	/**
	 * Called by startConnection when no cache exists yet.
	 */
	public abstract PurchaseCache newState();

	/**
	 * Delegates to the subclass factory, passing this environment along.
	 */
	public BillingManager createDialog(Activity activity)
	{
		return newDialog(this, activity);
	}

	public abstract BillingManager newDialog(IabEnvironment billingEnvironment, Activity context);


	/**
	 * Holds the licensing state read from the license and activation files.
	 */
	public static class IabState
	{
		public Context context;

		/**
		 * Copied from isFullVersion in createIabState.
		 */
		public boolean ready;
		/**
		 * Copied from isTabletLayout in createIabState.
		 */
		public boolean active;

		public LicenseFile licenseInfo;
		public ActivationFile activationInfo;
		public LicenseStatus licenseState;

		/**
		 * The accessors are static and take the instance explicitly. Each setter returns the value
		 * it stored.
		 */
		public static Context getContext(IabState e)
		{
			return e.context;
		}

		public static Context setContext(IabState e, Context path)
		{
			return e.context = path;
		}

		public static boolean isReady(IabState e)
		{
			return e.ready;
		}

		public static boolean setReady(IabState e, boolean trigger)
		{
			return e.ready = trigger;
		}

		public static boolean isActive(IabState e)
		{
			return e.active;
		}

		public static boolean setActive(IabState e, boolean trigger)
		{
			return e.active = trigger;
		}

		public static LicenseFile getLicenseInfo(IabState e)
		{
			return e.licenseInfo;
		}

		public static LicenseFile setLicenseInfo(IabState e, LicenseFile source)
		{
			return e.licenseInfo = source;
		}

		public static ActivationFile getActivationInfo(IabState e)
		{
			return e.activationInfo;
		}

		public static ActivationFile setActivationInfo(IabState e, ActivationFile source)
		{
			return e.activationInfo = source;
		}

		public static LicenseStatus getLicenseState(IabState e)
		{
			return e.licenseState;
		}

		public static LicenseStatus setLicenseState(IabState e, LicenseStatus state)
		{
			return e.licenseState = state;
		}
	}

	/**
	 * Null until createIabState, and the license methods test it before use.
	 */
	public IabState iabState;

	
	/**
	 * One adapter implements every billing and task callback interface. Each method forwards to
	 * the matching method of the enclosing environment, and as an inner class it keeps that
	 * environment reachable.
	 */
	public class BillingListener implements 
	BillingClientStateListener,
	ConsumeResponseListener,
	AcknowledgePurchaseResponseListener,
	PurchasesUpdatedListener, 
	PurchaseLoadTask.PurchaseCallback, 
	MoasLicenseTask.LicenseCallback
	{

		// PurchasesUpdatedListener
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
		{
			IabEnvironment.this.onPurchasesUpdated(billingResult, list);
		}

		// AcknowledgePurchaseResponseListener
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult)
		{
			IabEnvironment.this.onAcknowledgeResponse(billingResult);
		}

		// PurchaseLoadTask.PurchaseCallback
		@Override
		public void onResult(PurchaseLoadTask.PurchaseAction mode, BillingResult billingResult)
		{
			IabEnvironment.this.onPurchaseProcessed(mode, billingResult);
		}

		// BillingClientStateListener
		@Override
		public void onBillingSetupFinished(BillingResult result)
		{
			IabEnvironment.this.onSetupFinished(result);
		}

		// MoasLicenseTask.LicenseCallback
		@Override
		public void onActivationResult(ConnectionStateProvider connectionState)
		{
			IabEnvironment.this.onLicenseReady(connectionState);
		}

		@Override
		public void onLicenseResult(Validator<String> licenseData, ConnectionStateProvider connectionState, BillingResult result)
		{
			IabEnvironment.this.onLicenseCalculated(licenseData, connectionState, result);
		}

		// BillingClientStateListener
		@Override
		public void onBillingServiceDisconnected()
		{	
			IabEnvironment.this.onServiceDisconnected();
		}

		// ConsumeResponseListener
		@Override
		public void onConsumeResponse(BillingResult result, String purchaseToken)
		{
			// Swaps the arguments to match the environment's (token, result) order.
			IabEnvironment.this.onConsumeResponse(purchaseToken, result);
		}
	}

}
