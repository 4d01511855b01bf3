/*
 * License class for the inventory application. It narrows the application type and prefers a
 * license returned by loadLicense over the inherited lookup. It creates plain PurchaseLicense
 * objects.
 */
package app.billing;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.billing.IabApplicationInventory;

import billing.PurchaseLicense;
import validator.Validator;
import app.format.InventoryLicense;

public class InventoryAppBilling extends InventoryLicense {

    public InventoryAppBilling(TApplication parent) {
        super(parent);
    }

    @Override
    public IabApplicationInventory getApplication() {
        return (IabApplicationInventory) super.getApplication();
    }

    @Override
    public Validator<String> obtainLicense() {
        // A null result from loadLicense falls back to the superclass lookup; any non-null value
        // is returned as is.
        final Validator<String> cached = loadLicense();
        if (cached == null) {
            return super.obtainLicense();
        }
        return cached;
    }

    @Override
    public PurchaseLicense createLicense() {
        return new PurchaseLicense();
    }

}
