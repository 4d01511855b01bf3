package billing2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zza;

import java.util.List;

/** Receiver that listens for purchase updates directly from Play. */
public final class PurchaseReceiver extends BroadcastReceiver
{
    public final BillingBroadcastManager manager;
    public final PurchaseListener listener;
    /**
     * Guards against registering twice or unregistering a receiver the context does not hold;
     * register and unregister keep it in step.
     */
    public boolean registered;

    public PurchaseReceiver(
        BillingBroadcastManager manager,
        PurchaseListener listener)
    {
        this.manager = manager;
        this.listener = listener;
    } // PurchaseReceiver

    public static PurchaseListener getListener(PurchaseReceiver receiver)
    {
        return receiver.listener;
    } // getListener

    /**
     * Forwards a purchase update broadcast to the listener.
     *
     * @param context the receiving context.
     * @param intent the purchase update broadcast.
     */
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        BillingResult result = zza.zzc(intent, "BillingBroadcastManager");
        List<Purchase> purchases = zza.zzf(intent.getExtras());

        // The listener is called on every broadcast with whatever the two helper calls return.
        listener.onPurchasesUpdated(result, purchases);

    } // onReceive

    /**
     * Registers the manager's receiver, unless it is already registered.
     */
    public final void register(Context context, IntentFilter intentFilter)
    {
        if (!this.registered) {
            // When the manager created this receiver, the manager's receiver is this same
            // instance.
            context.registerReceiver(BillingBroadcastManager.getReceiver(manager), intentFilter);
            this.registered = true;
        }
    } // register

    /**
     * Unregisters the manager's receiver, or logs that it was not registered.
     */
    public final void unregister(Context context)
    {
        if (this.registered) {
            context.unregisterReceiver(BillingBroadcastManager.getReceiver(manager));
            this.registered = false;
        }
        else {
            // A second unregister only logs and returns, so callers need not track state
            // themselves.
            zza.zzb("BillingBroadcastManager", "Receiver is not registered.");
        }
    } // unregister
} // PurchaseReceiver
