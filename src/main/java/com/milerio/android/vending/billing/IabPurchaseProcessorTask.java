/*
 * Processes a set of Play Billing purchases on a background thread and reports a BillingResult
 * through a Callback. process copies the purchases into a ProcessRequest and starts the task.
 * doInBackground keeps purchased items whose signature matches the BillingLogs public key, then
 * acknowledges, consumes or registers each one through BillingLogs and adds it to a
 * PurchaseUpdateBuilder. A TIabException stops the run and is stored in ProcessState, which
 * onPostExecute turns into an error result.
 */
package com.milerio.android.vending.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.milerio.android.R;
import com.milerio.commons.logger.LogChannel;

import java.util.HashSet;
import java.util.Set;

public class IabPurchaseProcessorTask extends AsyncTask<Void, Void, IabPurchaseProcessorTask.ProcessResult>
{
	protected static LogChannel logger = BillingLogs.logger;
	
	/**
	 * Holds the application context, so no Activity is kept alive by the task.
	 */
	@SuppressLint("StaticFieldLeak")
	private Context context;

    private Callback callback;

    private ProcessRequest request;
    private ProcessState state;

    private IabPurchaseProcessorTask(Context context)
	{
		this.context = context.getApplicationContext();

        this.request = null;
        this.callback = null;
	}

    public static IabPurchaseProcessorTask create(Context context)
	{
		return new IabPurchaseProcessorTask(context);
    }

    /**
     * Reads the public key from the request, so it can only be used after process has set one.
     */
    private boolean isSignatureValid(Purchase purchase)
    {
        logger.trace("-- isSignatureValid", new Object[]{});

        return SignatureVerifier.verify(this.request.billingLogs.getPublicKey(), purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Stores the request and callback, then executes; an AsyncTask instance can be executed once,
     * so each batch needs a new task.
     */
    void process(
        ProcessMode mode, BillingLogs billingLogs, Set<Purchase> purchases, Callback callback)
	{
        this.request = this.new ProcessRequest(mode, billingLogs, purchases);
        this.callback = callback;
		this.execute();
	}

	private void createState()
	{
        this.state = this.new ProcessState(request.mode);
	}

	private String generatePayload(Purchase purchase)
	{
        logger.trace("-- generatePayload: purchase=%s", new Object[]{purchase});
        return "";
	}
	
	@Override
    protected ProcessResult doInBackground(Void... voids)
	{
        try
        {
            this.createState();

            BillingLogs billingLogs = this.request.billingLogs;
            Set<Purchase> purchases = this.request.purchases;

            logger.trace("-- doInBackground", new Object[]{});
            logger.trace("--                Purchases: %s", purchases.toString());

            Set<Purchase> updatedPurchases = new HashSet<>();
            for (Purchase purchase : purchases)
            {
                // Play Billing purchase states: 1 is PURCHASED and 2 is PENDING. Pending purchases
                // are only logged, and other states are dropped.
                switch (purchase.getPurchaseState())
                {
                    case 1:
                        // Purchased: verify the signature
                        if (!isSignatureValid(purchase))
                        {
                            // A single bad signature aborts the whole batch before any purchase is
                            // acknowledged, consumed or registered.
                            throw new TIabException(
                                this.context.getString(
                                    R.string.commons_billing_license_msg_ERR_VERIFICATION_FAILED));
                        }

                        // Build list of elements to return to caller
                        updatedPurchases.add(purchase);

                        break;
                    case 2:
                    {
                        logger.trace("-- purchase %s - %s is pending.", purchase.f(), purchase.d());
                    }
                }
            }

            // Notify purchases have changed
            PurchaseUpdateBuilder purchaseUpdateBuilder = billingLogs.createPurchaseUpdateBuilder();
            purchaseUpdateBuilder.setListener(billingLogs.getListener());
            purchaseUpdateBuilder.setHandler(billingLogs.getHandler());
            purchaseUpdateBuilder.setExecutor(billingLogs.getExecutor());
            purchaseUpdateBuilder.begin();

            for (Purchase purchase : updatedPurchases)
            {
                if (purchase.g())
                {
                    // ack purchase
                    billingLogs.acknowledgePurchase(purchase);

                    if (!verifyPurchase(purchase))
                        throw new TIabException(this.context.getString(R.string.commons_billing_license_msg_ERR_VERIFICATION_FAILED));
                    purchaseUpdateBuilder.add(purchase);
                }
                else if (billingLogs.isConsumable(purchase))
                {
                    billingLogs.consumePurchase(purchase, this.generatePayload(purchase));
                    purchaseUpdateBuilder.add(purchase);
                }
                else
                {
                    billingLogs.registerPurchase(purchase, this.generatePayload(purchase));
                    purchaseUpdateBuilder.add(purchase);
                }
            }
        }
        catch(TIabException ex)
        {
            logger.error("-- Error: %s", new Object[] {ex.getMessage()});
            this.state.setError(ex.getMessage());
        }

        return this.state.result;
	}

    /**
     * Reports 0 (OK) when no error was stored and 6 (ERROR) with the message otherwise, echoing
     * the mode of the run.
     */
    @Override
    protected void onPostExecute(ProcessResult result)
    {
        BillingResult billingResult;
        if (this.state.error == null)
        {
            BillingResult.Builder billingResultBuilder = BillingResult.newBuilder();
            billingResultBuilder.setResponseCode(0);
            billingResult = billingResultBuilder.build();
        }
        else
        {
            BillingResult.Builder billingResultBuilder = BillingResult.newBuilder();
            billingResultBuilder.setResponseCode(6);
            billingResultBuilder.setDebugMessage(this.state.error);
            billingResult = billingResultBuilder.build();
        }
        this.callback.onProcessed(result.mode, billingResult);
    }

    private boolean verifyPurchase(Purchase purchase)
	{
		return true;
    }

    public enum ProcessMode
    {
        LOAD_PURCHASES,
        PURCHASES_UPDATED
    }

    /**
     * Callback that notifies when the purchase processing finishes.
     */
    public interface Callback
    {
        /**
         * Called to notify that the purchase processing completed.
         *
         * @param mode Mode of execution chosen for this run, either 'load' or 'update'
         * @param result The result of the operation.
         */
        void onProcessed(ProcessMode mode, BillingResult result);
    }



    private class ProcessState
    {
        private ProcessResult result;
        private String error;

        private ProcessState(ProcessMode mode)
        {
            this.result = new ProcessResult(mode);
            this.error = null;
        }

        private void setError(String error)
        {
            this.error = error;
        }
    }

    class ProcessResult
    {
        private ProcessMode mode;

        private ProcessResult(ProcessMode mode)
        {
            this.mode = mode;
        }
    }

    /**
     * The purchases are copied into a new set, so later changes to the caller's set do not affect
     * the run.
     */
    private class ProcessRequest
    {
        private ProcessMode mode;
        private BillingLogs billingLogs;
        private Set<Purchase> purchases;

        private ProcessRequest(ProcessMode mode, BillingLogs billingLogs, Set<Purchase> purchases)
        {
            this.mode = mode;
            this.billingLogs = billingLogs;
            this.purchases = new HashSet<>(purchases);
        }
    }
}
