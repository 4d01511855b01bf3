package com.milerio.android.configuration;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserManager;

import app.log.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.util.List;

/**
 * The configuration manager for this app. Reads the managed app restrictions and creates callbacks and feedback senders.
 */
public class AppConfigManager {

    /**
     * Logger for this android app
     */
    public final static Logger2 logger = LoggerFactory.getLogger("Acme " + AppConfigManager.class.getSimpleName());

    /**
     * Converts an array of {@link Parcelable} to an array of {@link Bundle}.
     * 
     * @param parcelables
     *            parcelables parcels
     * @return the converted array, or null if <code>parcelables</code> is null.
     */
    public static Bundle[] toBundles(Parcelable[] parcelables) {
        // Every element must be a Bundle, otherwise a ClassCastException is thrown. null gives
        // null, and an empty array gives an empty array.
        Bundle[] bundles;
        if (parcelables != null) {
            bundles = new Bundle[parcelables.length];
            for (int i = 0; i < parcelables.length; i++) {
                bundles[i] = (Bundle) parcelables[i];
            }
        } else {
            bundles = null;
        }
        return bundles;
    }

    /**
     * Created by the first getInstance() call. Only that call's context is used, and later
     * contexts are ignored.
     */
    public static AppConfigManager instance;

    /**
     * Returns the AppConfigManager singleton, creating it lazily.
     * 
     * @param context
     *            application context
     * @return the AppConfigManager singleton instance.
     */
    public static AppConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigManager(context);
        }
        return instance;
    }

    /**
     * Verifies if the app is running in a profile owner context (in this case <i>Work Profile</i>), as a MDM-managed profile.
     * 
     * @see DevicePolicyManager#isProfileOwnerApp
     * @see DevicePolicyManager#getActiveAdmins
     */
    @SuppressWarnings("deprecation")
    public static boolean isProfileOwner(Context context) {

        // Check if an active admin is the profile owner (which means this app is running in a work profile)
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean profileOwner = false;
        List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();

        // Has active admins?
        if (activeAdmins != null) {
            for (ComponentName componentName : activeAdmins) {
                // Get the package name of the active admin (the manager)
                String managerPackageName = componentName.getPackageName();

                // Is this active admin the profile owner?
                if (devicePolicyManager.isProfileOwnerApp(managerPackageName)) {
                    profileOwner = true;
                    break;
                }
            }
        }

        // Log that the profile owner is active
        if (profileOwner) {
            logger.trace("-- Running in work or managed profile.");
        }

        // return the result
        return profileOwner;
    }

    public final Context appContext;
    public Bundle restrictions;

    /**
     * Constructs the manager. No restrictions are loaded yet; use {@link #loadRestrictions()} for that.
     * 
     * @param context
     *            application or activity context
     */
    public AppConfigManager(Context context) {
        // The application context is kept so the manager does not hold on to an activity.
        this.appContext = context.getApplicationContext();
        this.restrictions = null;

        // Print an informative message on the log if we are running in the work profile
        isProfileOwner(context);
    }

    /**
     * Create a {@link TAppConfigCallback} object, associated with the application context and the listener.
     * <p>
     * You can later register/unregister the restriction receiver as needed (see {@link TAppConfigCallback#register()} and
     * {@link TAppConfigCallback#unregister()}).
     * <p>
     * <b>Important note:</b> the callback only holds a weak reference to the <code>listener</code>, so you should keep the listener alive for
     * the lifetime of the callback.
     * 
     * @param listener
     *            the listener for the {@link TAppConfigCallback#onReceive(Context, android.content.Intent)} calls.
     * @return the callback associated the given listener.
     */
    public TAppConfigCallback createCallback(TAppConfigCallback.ConfigChangeListener listener) {
        return new TAppConfigCallback(this.appContext, listener);
    }

    /**
     * Create a {@link FeedbackSender}, associated with the application context.
     * 
     * @return the <code>FeedbackSender</code> associated with this app configuration.
     */
    public FeedbackSender createFeedbackSender() {
        return new FeedbackSender(this.appContext);
    }

    /**
     * Returns a copy of the restrictions loaded by {@link #loadRestrictions()}.
     * 
     * @return the restriction bundle, or an empty bundle if none were loaded; never null.
     * 
     * @see AppConfigManager#loadRestrictions
     * @see RestrictionsManager#getApplicationRestrictions()
     */
    public synchronized Bundle getRestrictions() {
        // Returns a new Bundle on each call, so adding or removing keys on the result does not
        // change the stored restrictions.
        return (this.restrictions == null) ? new Bundle() : new Bundle(this.restrictions);
    }

    /**
     * Verifies if the {@link #getRestrictions()} are available or not.
     * 
     * @return <code>true</code> if there are restriction properties set with values; <code>false</code> means not yet read or empty.
     * 
     * @see #getRestrictions()
     */
    public synchronized boolean hasRestrictions() {
        return (this.restrictions != null && !this.restrictions.isEmpty());
    }

    /**
     * Verifies if the {@link #getRestrictions()}, if any, are complete or not.
     * 
     * @return <code>false</code> if the loaded restrictions are flagged as pending (API level 22 and later); <code>true</code> otherwise.
     */
    public synchronized boolean isConfigReady() {
        // KEY_RESTRICTIONS_PENDING is only checked from API 22 on. Before that, and when nothing
        // is loaded yet, the config counts as ready.
        return Build.VERSION.SDK_INT < 22
                || this.restrictions == null
                || !this.restrictions.getBoolean(UserManager.KEY_RESTRICTIONS_PENDING, false);
    }

    /**
     * Loads the application restrictions from the {@link RestrictionsManager} and logs if the configuration is not ready.
     */
    @SuppressWarnings("deprecation")
    public synchronized void loadRestrictions() {

        // fetch it now
        RestrictionsManager restrictionManager = (RestrictionsManager) this.appContext.getSystemService(Context.RESTRICTIONS_SERVICE);

        // Replaces the previous bundle. Because this method and the readers are synchronized,
        // readers see either the old bundle or the new one.
        this.restrictions = restrictionManager.getApplicationRestrictions();

        // Only logs. Nothing is retried, so callers must call loadRestrictions() again on a later
        // change.
        if (!isConfigReady()) {
            logger.info("App configuration is invalid.");
        }
    }
}
