/*
 * Extends LicenseInfo so that each result the superclass accepts also sets the application's
 * package flavor and expired state. Rejected results return false and leave the application
 * unchanged.
 */
package app.format;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.inventory.android.ApplicationInventory;

import billing.PurchaseLicense;

import validator.Validator;

public class InventoryLicense extends LicenseInfo {

    /**
     * Create the license handler for the application
     */
    public InventoryLicense(TApplication application) {
        super(application);
    }

    /**
     * Return the associated application
     */
    @Override
    public ApplicationInventory getApplication() {
        return (ApplicationInventory) super.getApplication();
    }

    @Override
    public boolean applyResult(Validator<?> result) {
        final ApplicationInventory application = getApplication();
        // The application is only changed after the superclass accepts the result.
        if (!super.applyResult(result)) return false;

        // Set application package and expiration
        String packageName = result instanceof PurchaseLicense && result.get() != null ? result.get().toString() : application.getPackageName();
        // Expiration is compared with the current time in milliseconds. An expiration equal to now
        // does not count as expired.
        boolean expired = result.getExpiration() < System.currentTimeMillis();

        application.applyPackageFlavor(packageName, expired);
        return true;
    }

}
