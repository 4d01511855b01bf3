/*
 * Holds the state and billing calls behind a product list screen. attach binds it to an activity
 * and gets a billing manager. buildDataList merges the available product details and the owned
 * licenses into one list of rows, and purchase starts a product purchase or a subscription upgrade
 * for a chosen SKU. The screen fields (selected SKU, wait flag, error text, progress count, button
 * flag) are plain mutable state behind getters and setters. saveState and restoreState copy them
 * to and from a Bundle under matching keys so they survive activity recreation.
 */
package app.billing.list;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import app.log.Logger2;

import com.milerio.android.vending.billing.BillingManager;
import com.milerio.android.vending.billing.IabEnvironment;
import com.milerio.android.vending.billing.LicenseStatus;
import com.milerio.android.vending.billing.ProductRef;
import com.milerio.android.vending.billing.SkuDetails2;
import com.milerio.android.vending.billing.activity.IabListActivity_Base;

import billing.PurchaseCache;

import java.util.ArrayList;
import java.util.List;

import res.AppStrings;

public class BillingListController
	{
	// ==============================================================================================
	// PROPERTIES
	// ==============================================================================================

	// logger shared with the list activity
	public static final Logger2	logger				= IabListActivity_Base.logger;

	// local data
	public Activity				activity			= null;
	/**
	 * Set only by attach from the environment singleton; it stays null before attach, so every
	 * method that reaches billing or billingManager needs attach to have run first.
	 */
	public IabEnvironment		billing				= null;
	/**
	 * Made per parent activity in attach; it is the source of both product details and owned
	 * items, and the target of every purchase launch.
	 */
	public BillingManager		billingManager		= null;

	// instance data
	public String				selectedSKU			= "";		// id of the SKU which has started the
																// purchase process
	public boolean				showWaitScreen		= true;
	/**
	 * Starts empty, but restoreState overwrites it with the bundle's ERROR value, which is null
	 * when that key is absent.
	 */
	public String				error				= "";

	public boolean				ordButtonEnabled	= false;

	// progress counter
	public int					progressStep		= 0;

	// ==============================================================================================
	// METHODS
	// ==============================================================================================

	public List<ProductRef> buildDataList()
		{
		// Product detail rows come first, then owned-license rows, so 3 SKUs and 1 owned item give
		// 4 entries in that order.
		List<ProductRef> list = new ArrayList<ProductRef>();

		// Fetched from the manager on every call; nothing is cached here, so findSelectedSku sees
		// the same live list.
		List<SkuDetails2> skuDetails = billingManager.getProductDetails();

		logger.debug("-- generateDataList: SKU Details=%s", skuDetails);

		// add the SKUs to the data list
		for (SkuDetails2 r : skuDetails)
			{
			list.add(new ProductRef(r));
			}

		// add the purchases to the data list
		for (LicenseStatus p : billingManager.getOwnedItems())
			{
			list.add(new ProductRef(p));
			}

		return list;
		}

	// ----------------------------------------------------------------------------------------------

	public String getError()
		{
		return error;
		}

	// ----------------------------------------------------------------------------------------------

	public int getProgress()
		{
		return progressStep;
		}

	// ----------------------------------------------------------------------------------------------

	public SkuDetails2 findSelectedSku()
		{
		// Scans every entry and keeps the last selected one, so if entries 1 and 3 are both
		// selected, entry 3 is returned; with none selected the result is null and callers must
		// handle it.
		SkuDetails2 skuDetails = null;

		for (SkuDetails2 r : billingManager.getProductDetails())
			{
			if (r.isSelected())
				{
				skuDetails = r;
				}
			}

		return skuDetails;
		}

	// ----------------------------------------------------------------------------------------------

	public void incrementProgress()
		{
		progressStep++;
		}

	// ----------------------------------------------------------------------------------------------

	public void attach(Activity parentActivity)
		{
		// update parent activity reference
		activity = parentActivity;
		billing = IabEnvironment.getInstance();
		// Calling attach again after the activity is recreated replaces both references with ones
		// bound to the new activity.
		billingManager = billing.createDialog(parentActivity);
		}

	// ----------------------------------------------------------------------------------------------

	public boolean isButtonEnabled()
		{
		return ordButtonEnabled;
		}

	// ----------------------------------------------------------------------------------------------

	public boolean isShowWaitLayout()
		{
		return showWaitScreen;
		}

	// ----------------------------------------------------------------------------------------------

	public void toggleWait(boolean show) throws billing.LicenseException
		{
		// True refreshes purchase info through the environment, false reloads SKU details through
		// the manager; a LicenseException from either goes to the caller.
		if (show)
			billing.updatePurchaseInfo();
		else
			billingManager.loadSkuDetails(false);
		}

	// ----------------------------------------------------------------------------------------------

	public void restoreState(Bundle savedInstanceState)
		{
		// restore previous properties
		selectedSKU = savedInstanceState.getString("SKU_SELECTED");
		// Keys must match saveState, and the bundle must be non-null. A missing SHOW_WAIT_LAYOUT
		// reads as false even though the field starts true, and missing PROGRESS or BUTTON_ENABLED
		// fall back to 0 and false.
		showWaitScreen = savedInstanceState.getBoolean("SHOW_WAIT_LAYOUT");
		error = savedInstanceState.getString("ERROR");
		progressStep = savedInstanceState.getInt("PROGRESS", 0);
		ordButtonEnabled = savedInstanceState.getBoolean("BUTTON_ENABLED", false);
		}

	// ----------------------------------------------------------------------------------------------

	public void purchase(final SkuDetails2 proposed)
		{
		// get current state of the purchases from the cache
		PurchaseCache cache = billing.getCurrentState();

		SkuDetails2.SkuType type = proposed.getSkuType();
		// The SKU id is both the value recorded as selected and the key looked up in the cached
		// purchase set.
		String sku = proposed.getSku();

		// keep reference to the id of the row in the UI from when the SKU was
		// selected to launch the purchase process
		setSelectedSKU(sku);

		// check if this item is already owned
		boolean isOwned = cache.getPurchaseSkus().contains(sku);

		// The SKU is recorded before this check, so it is kept even when no purchase is launched.
		// An owned in-app item only gets a toast, and a subscription launches the upgrade whether
		// owned or not. Any other type does nothing.
		switch (type)
			{
			case INAPP:
				if (isOwned)
					{
					Toast.makeText(activity, activity.getString(AppStrings.inapp_already_owned),
							Toast.LENGTH_LONG).show();
					break;
					}
				billingManager.launchProductPurchase(proposed);
				break;

			case SUBSCRIPTION:
				if (isOwned)
					{
					Toast.makeText(activity, activity.getString(AppStrings.subscription_already_owned),
							Toast.LENGTH_LONG).show();
					}

				// always upgrade
				billingManager.launchSubscriptionUpgrade(proposed);
				break;

			default:
				break;
			}
		}

	// ----------------------------------------------------------------------------------------------

	public void saveState(Bundle outState)
		{
		// persist current progress between screen rotations
		outState.putString("SKU_SELECTED", selectedSKU);
		// Mirrors restoreState key for key; renaming a key on one side only would silently reset
		// that value after rotation.
		outState.putBoolean("SHOW_WAIT_LAYOUT", showWaitScreen);
		outState.putString("ERROR", error);
		outState.putInt("PROGRESS", progressStep);
		outState.putBoolean("BUTTON_ENABLED", ordButtonEnabled);
		}

	// ----------------------------------------------------------------------------------------------

	public void setButtonEnabled(boolean enabled)
		{
		ordButtonEnabled = enabled;
		}

	// ----------------------------------------------------------------------------------------------

	public void setError(String error)
		{
		this.error = error;
		}

	// ----------------------------------------------------------------------------------------------

	public void setShowWaitLayout(boolean showWaitScreen)
		{
		this.showWaitScreen = showWaitScreen;
		}

	// ----------------------------------------------------------------------------------------------

	public void setProgress(int progress)
		{
		progressStep = progress;
		}

	// ----------------------------------------------------------------------------------------------

	public void setSelectedSKU(String sku)
		{
		selectedSKU = sku;
		}
	}
