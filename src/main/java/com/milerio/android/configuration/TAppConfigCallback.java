package com.milerio.android.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.log.Logger2;

import java.lang.ref.WeakReference;

/**
 * The Broadcast Receiver that must be registered in order to receive updates on the app restrictions / config.
 */
public class TAppConfigCallback extends BroadcastReceiver {

    /**
     * The callback interface for {@link TAppConfigCallback#onReceive(Context, Intent)}.
     */
    public interface ConfigChangeListener {
        /**
         * Called when a restriction change has been broadcasted.
         */
        public void onRestrictionsChanged();
    }

    public final static Logger2 logger = AppConfigManager.logger;

    /**
     * Weak references so a registered receiver keeps neither the context nor the listener alive.
     * Once the listener is collected, broadcasts are only logged.
     */
    public final WeakReference<Context> contextRef;
    public final WeakReference<ConfigChangeListener> listenerRef;

    /**
     * Creates the TAppConfigCallback and stores the weak-references to the context and listener.
     */
    public TAppConfigCallback(Context context, ConfigChangeListener listener) {
        // The application context is stored, so register() and unregister() always use the same
        // context.
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        this.listenerRef = new WeakReference<ConfigChangeListener>(listener);
    }

    /**
     * Register this receiver to get notification of the onRestrictionsChanged() calls
     */
    public void register() {
        // If the context was collected, register() does nothing.
        Context context = this.contextRef.get();
        if (context != null) {
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        }
    }

    /**
     * Unregister this receiver to no longer get notifications of the onRestrictionsChanged() calls
     */
    public void unregister() {
        Context context = this.contextRef.get();
        if (context != null) {
            try {
                // unregister() without a prior register() is ignored.
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException iae) {
                // Ignore. Thrown when the receiver is not registered.
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.debug("-- Broadcast Received: %s", action);
        // Any other action is logged and otherwise ignored.
        if ((action != null) && action.equals(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)) {
            ConfigChangeListener listener = this.listenerRef.get();
            if (listener != null) {
                listener.onRestrictionsChanged();
            } else {
                logger.debug("-- TAppConfigCallback.onReceive: listener already released.", action);

            }
        }
    }
}
