package com.milerio.inventory.android.billing;

import com.milerio.android.permission.AskPermissionConfiguration;
import com.milerio.android.vending.billing.IabEnvironment;

import app.scanner.ScannerPreferences;
import app.scanner.ScannerRegistry;
import inventory.template.TemplateHolder;
import inventory.template.TransactionalConnection;

/**
 * The application as Robolectric starts it for each test: every test is a new process start, so
 * the singletons that a real process loses with it are dropped before the start.
 */
public class TestIabApplicationInventory extends IabApplicationInventory {

    @Override
    public void onCreate() {
        AskPermissionConfiguration.instance = null;
        IabEnvironment.instance = null;
        TransactionalConnection.helper = null;
        TemplateHolder.instance = null;
        ScannerRegistry.instance = null;
        ScannerPreferences.instance = null;
        app.data.Template.cache = new app.data.Template.TemplateCache();
        super.onCreate();
    }
}
