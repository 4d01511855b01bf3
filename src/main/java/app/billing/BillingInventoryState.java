/*
 * Purchase cache whose remote check validates a license against a new list copy of the cached
 * SKUs, holding the object's lock.
 */
package app.billing;

import java.util.ArrayList;

import billing.PurchaseCache;
import billing.PurchaseLicense;

public class BillingInventoryState extends PurchaseCache {

    @Override
    public synchronized boolean checkRemote(PurchaseLicense license) {
        return this.validate(license, new ArrayList<String>(getSkus()));
    }

}
