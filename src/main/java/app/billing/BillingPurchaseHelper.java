/*
 * Billing manager subclass with no behaviour of its own; it passes the environment and activity
 * straight to the base constructor.
 */
package app.billing;

import android.app.Activity;

import com.milerio.android.vending.billing.BillingManager;
import com.milerio.android.vending.billing.IabEnvironment;

public class BillingPurchaseHelper extends BillingManager {

    public BillingPurchaseHelper(IabEnvironment helper, Activity activity) {
        super(helper, activity);
    }

}
