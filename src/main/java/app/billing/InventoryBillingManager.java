/*
 * Billing environment for the inventory app that supplies the base class with dialog and state
 * factories, SKU lists and the public key. getInstance builds a new instance and passes it through
 * IabEnvironment.install, returning whatever install hands back cast to this type. The two edition
 * package names form the SKU list. The subscription and in-app lists start empty.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

import com.milerio.android.TApplication;
import com.milerio.android.vending.billing.BillingManager;
import com.milerio.android.vending.billing.IabEnvironment;

import billing.PurchaseCache;

import java.util.ArrayList;
import java.util.List;

public class InventoryBillingManager extends IabEnvironment {

    public List<String> editionPackages = new ArrayList<String>();

    public List<String> ownedSkus;

    public List<String> pendingSkus;

    public InventoryBillingManager(Context context) {
        super(context);

        this.editionPackages.add("com.milerio.inventory.android.business");
        this.editionPackages.add("com.milerio.inventory.android.personal");

        this.ownedSkus = new ArrayList<String>();
        this.pendingSkus = new ArrayList<String>();
    }

    public static InventoryBillingManager getInstance(Context context) {
        return (InventoryBillingManager) IabEnvironment.install(new InventoryBillingManager(context));
    }

    @Override
    public BillingManager newDialog(IabEnvironment helper, Activity activity) {
        return new BillingPurchaseHelper(helper, activity);
    }

    @Override
    public PurchaseCache newState() {
        return new BillingInventoryState();
    }

    @Override
    public BillingInventoryState getCurrentState() {
        // The cast holds as long as the current state was built by newState, which only creates
        // BillingInventoryState.
        return (BillingInventoryState) super.getCurrentState();
    }

    @Override
    public List<String> getSkuList() {
        return this.editionPackages;
    }

    @Override
    public String getPublicKey() {
        // Requires getContext() to return a TApplication; any other context makes the cast throw
        // ClassCastException.
        return ((TApplication) getContext()).getLicenseHash();
    }

    @Override
    public List<String> getSubscriptionSkus() {
        return this.ownedSkus;
    }

    @Override
    public List<String> getInAppSkus() {
        return this.pendingSkus;
    }

}
