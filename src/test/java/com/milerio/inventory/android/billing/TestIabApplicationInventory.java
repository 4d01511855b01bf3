package com.milerio.inventory.android.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.milerio.android.permission.AskPermissionConfiguration;
import com.milerio.android.vending.billing.IabEnvironment;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.stdio.android.service.StdIOLocalService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.scanner.ScannerPreferences;
import app.scanner.ScannerRegistry;
import inventory.template.TemplateHolder;
import inventory.template.TransactionalConnection;

/**
 * The application as Robolectric starts it for each test: every test is a new process start, so
 * the singletons that a real process loses with it are dropped before the start.
 */
public class TestIabApplicationInventory extends IabApplicationInventory {

    /** The I/O service that {@link #afterWelcome()} bound. */
    public static StdIOLocalService service;

    @Override
    public void onCreate() {
        AskPermissionConfiguration.instance = null;
        app.permission.AskPermissionManager.instance = null;
        com.milerio.android.configuration.AppConfigManager.instance = null;
        com.milerio.android.PreferenceStore.instance = null;
        app.format.SoundPlayer.instance = null;
        com.milerio.android.license.LicenseValidator.instance = null;
        com.milerio.android.activity.CommonPreferences.manualLicenseAllowed = null;
        IabEnvironment.instance = null;
        TransactionalConnection.helper = null;
        TemplateHolder.instance = null;
        ScannerRegistry.instance = null;
        ScannerPreferences.instance = null;
        app.data.Template.cache = new app.data.Template.TemplateCache();
        super.onCreate();
    }

    /**
     * The application after its welcome pages were seen, with the I/O service bound as the
     * system binds a declared service.
     */
    public static ApplicationInventory afterWelcome() {
        ApplicationInventory app = (ApplicationInventory) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LAST_VERSION_CODE", app.getVersionCode()).commit();
        service = Robolectric.buildService(StdIOLocalService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StdIOLocalService.class),
                service.onBind(new Intent(app, StdIOLocalService.class)));
        return app;
    }
}
