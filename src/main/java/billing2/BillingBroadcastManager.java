package billing2;

import android.content.Context;
import android.content.IntentFilter;

/**
 * Registers and unregisters a {@link PurchaseReceiver} for purchase update broadcasts.
 */
public final class BillingBroadcastManager
{
    public final Context context;
    public final PurchaseReceiver receiver;

    public BillingBroadcastManager(Context context, PurchaseListener listener)
    {
        this.context = context;

        // The receiver keeps a back reference to this manager, and both register and unregister
        // act on this one instance.
        this.receiver = new PurchaseReceiver(this, listener);
    } // BillingBroadcastManager

    /** Registers the receiver for purchase update broadcasts. */
    public final void register()
    {
        // A new filter is built on each call, but a call while already registered is ignored by
        // the receiver's flag.
        this.receiver.register(
            this.context,
            new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
    } // register

    public final PurchaseListener getListener()
    {
        return PurchaseReceiver.getListener(this.receiver);
    }

    public final void unregister()
    {
        this.receiver.unregister(this.context);
    } // unregister

    public static PurchaseReceiver getReceiver(BillingBroadcastManager manager)
    {
        return manager.receiver;
    } // getReceiver
} // BillingBroadcastManager
