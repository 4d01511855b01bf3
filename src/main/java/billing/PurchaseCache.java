package billing;

import com.android.billingclient.api.Purchase;
import app.log.Logger2;
import com.milerio.android.vending.billing.IabEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchaseCache {
	
	// Constants
	
	public static Logger2 logger = IabEnvironment.log;
 
	// Attributes

	// List with all the product identifiers for the supported In-app products
	public List<String> skus = new ArrayList<String>();
	
	// List with all the owned product identifiers
	public List<String> ownedSkus = null;

	// List with all the pending product identifiers
	public List<String> pendingSkus = null;
	
	// Map of the purchases of all the available products
	public final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	
	// Constructors
	
	public PurchaseCache() {
		new ArrayList<String>();
		new ArrayList<String>();
	}
	
	// Methods
	
	public synchronized void addPurchase(Purchase purchase) {
		// Keyed by the purchase's SKU. A later purchase with the same key replaces the earlier one.
		purchases.put(purchase.getSkus().get(0), purchase);
	}
	
	public synchronized void clear() {
		purchases.clear();
	}
	
	public synchronized List<String> getSkus() {
		return skus;
	}
	
	public synchronized Set<String> getPurchaseSkus() {
		// Returns a copy, so callers can iterate without holding this cache's lock.
		return new HashSet<String>(purchases.keySet());
	}

	public synchronized Set<Purchase> getPurchaseList() {
		return new HashSet<Purchase>(purchases.values());
	}

	// WARNING: returns the original map, not a copy; do not modify content
	public synchronized Map<String, Purchase> getPurchaseMap() {
		return purchases;
	}

	public long extendExpiry(long time) {

		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(time);
		// Adds 30 calendar years in the default time zone, so leap days count. That is about 30 ×
		// 365.25 days, roughly 946,728,000,000 ms.
		calendar.add(Calendar.YEAR, 30);

		return calendar.getTimeInMillis();

	}

	public synchronized void setSkus(List<String> skus) {
		// Stores the caller's list itself, and getSkus returns that same list.
		this.skus = skus;
	}

	public synchronized void setOwnedSkus(List<String> skus) {
		this.ownedSkus = skus;
	}

	public synchronized void setPendingSkus(List<String> skus) {
		this.pendingSkus = skus;
	}

	public boolean validate(PurchaseLicense purchaseLicense, List<String> allowedSkus) {

		boolean result = false;
		
		// The order of allowedSkus decides which purchase is used when several are owned, because
		// the first match wins. A null list throws NullPointerException.
		for (String sku : allowedSkus) {
			if (getPurchaseMap().containsKey(sku)) {
				Purchase purchase = getPurchaseMap().get(sku);
				// A key mapped to null is skipped, and the search moves on to the next sku.
				if (purchase != null) {

					long calendar = purchase.getPurchaseTime();
					// The license time becomes purchase time plus 30 years, and extra is cleared
					// to null.
					purchaseLicense.assign(purchase.getSkus().get(0), extendExpiry(calendar), null);

					result = true;

					logger.debug("-- %s: Validate succeeded (%s)", getClass().getSimpleName(), sku);
					break;				
				}
			}

		}
		
		if (!result) {
			// On failure, value and time are reset and the reason is put into extra.
			purchaseLicense.assign(null, -1, "No license available");
			logger.trace("-- %s: Validate failed", getClass().getSimpleName());
		}
		
		return result;
		
	}

	public boolean checkRemote(PurchaseLicense purchaseLicense) {
		
		throw null;
		
	}

	@Override
	public String toString() {
		
		StringBuilder result = new StringBuilder();
		
		result.append("Purchases: ").append(purchases).append("\n");
		
		return result.toString();
	}
	
}
