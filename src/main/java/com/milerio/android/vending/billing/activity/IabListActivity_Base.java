/*
 * Lists billing products in an activity, with a controller that holds the product data and the
 * error text. onCreate creates and attaches the controller, restores its state, then calls
 * afterInit, bindViews and setLoading(true) in that order; onResume asks the controller to reload
 * with the wait layout shown. Between onStart and onStop a broadcast receiver sends billing events
 * to onBroadcastAction and errors to onError. onError stores the message on the controller and,
 * after a short timer, ends the loading state on the UI thread. updateListView refreshes the empty
 * and error views and can restart the loader, whose results fill the adapter in onLoadFinished.
 * Clicking a SKU row starts a purchase.
 */
package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;
import com.milerio.android.vending.billing.ProductRef;
import com.milerio.android.vending.billing.SkuDetails2;
import com.milerio.commons.logger.LoggerFactory;

import billing.LicenseException;
import app.billing.list.BillingListController;
import app.billing.list.ProductListAdapter;
import loader.AbstractItemLoader;
import app.log.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base activity that lists the {@link ProductRef} items provided by the billing controller.
 * Subclasses bind the views and show or hide the loading state.
 */
public abstract class IabListActivity_Base extends Activity
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<ProductRef>>,
        TIabBroadcastReceiver.BillingListener {

    /* Sub-class : ItemListLoader */
    /* -------------------------- */
    public static class ItemListLoader extends AbstractItemLoader<ProductRef> {

        /**
         * Weak, so a loader that outlives the activity does not keep it in memory; loadData then
         * returns an empty list.
         */
        public WeakReference<IabListActivity_Base> activityRef;

        public ItemListLoader(IabListActivity_Base activity) {
            super(activity);
            this.activityRef = new WeakReference<IabListActivity_Base>(activity);
        }

        @Override
        public List<ProductRef> loadData() {
            IabListActivity_Base activity = activityRef.get();
            // Can still return null, since getSortedItems passes a null controller list through.
            return activity == null ? new ArrayList<ProductRef>() : activity.getSortedItems();
        }
    }

    /* Members */
    /* ------- */
    public static Logger2 logger = LoggerFactory.getLogger("TEC-IT IabListActivity");

    /** Class controller */
    public BillingListController controller;

    /** {@link Runnable} that ends the loading state on the UI thread */
    public final Runnable refreshTask = () -> stopLoading();
    public boolean refreshPending = false;

    public ListView itemList;
    public ProductListAdapter adapter;
    
    public TextView headerText, footerText;
    public Button primaryButton, secondaryButton;
    public TIabBroadcastReceiver receiver;
    
	public RelativeLayout loadingLayout;
	public TextView statusView;
	public RelativeLayout errorLayout;
	public TextView errorView;
	
	public TextView emptyView;	
	public TextView errorMessageView;
  
    /* User Interface */
    /* -------------- */
    public abstract void bindViews();
    
	/**
	 * True is set at start-up and by each handled broadcast; false comes from onLoadFinished and
	 * from the refresh scheduled by showError.
	 */
	public abstract void setLoading(boolean enabled);
    
    /** Intended to be overridden */
    public void afterInit() {
    	// Nothing to do
    }

    /* Private Methods */
    /* --------------- */

    private void stopLoading() {
        setLoading(false);
    }
    
    /* Protected Methods */
    /* ----------------- */

    /** Sets the internal error message to an empty string. */
    public void hideError() {
        // Stores an empty string rather than null, because updateListView calls isEmpty on the
        // error text.
        controller.setError("");
        logger.debug("-- hideError: sErrorMsg=%s", "--");
    }

    /**
     * Initializes the various controls of the dialog.
     */
    public void initialize() {
        afterInit();
        bindViews();
        setLoading(true);
    }

    /**
     * Asks the controller to reload the items; failures are reported through {@link #onError(String)}.
     */
    public void loadItems(boolean showWaitLayout) {
    	try {
            // A LicenseException is not thrown on; its message is shown through onError.
            controller.toggleWait(showWaitLayout);
        } catch (LicenseException e) {
            onError(e.getMessage());
        }
    }

    /**
     * Called from ItemListLoader.loadData. It sorts the controller's list in place with
     * ProductRefComparator.
     */
    public List<ProductRef> getSortedItems() {
        // Build the list of items
        List<ProductRef> items = controller.buildDataList();
        if (items != null) {
            Collections.sort(items, new ProductRef.ProductRefComparator());
        }

        return items;
    }
    
    /**
     * Restores the controller state.
     * 
     * @param state
     *            the state object, may be null.
     */
    public void restoreState(Bundle state) {
        if (state != null) {
            controller.restoreState(state);
        }
    }

    /**
     * Saves the controller state.
     */
    public void saveState(Bundle outState) {
        controller.saveState(outState);
    }

    /* Public Methods / BillingListener interface */
    /* ------------------------------------------ */

    @Override
    public void onBroadcastAction(TIabBroadcastReceiver.BroadcastAction action) {
        // DETAILS_LOADED only clears the error and the wait layout. The owned-items and the two
        // activation or license events also reload the items without the wait layout. Both paths
        // leave the loading state on until a result or an error ends it, and other actions are
        // ignored.
        switch (action) {
            case DETAILS_LOADED:
                hideError();
                controller.setShowWaitLayout(false);
                setLoading(true);
                break;
            case OWNED_ITEMS_LOADED:
            case MOAS_ACTIVATION_CODE_READ:
            case MOAS_LICENSE_READ:
                hideError();
                loadItems(false);
                setLoading(true);
                break;
            default:
                break;
        }
    }

    /**
     * Process error message returned via {@link TIabBroadcastReceiver.BillingListener#onError(String)}.
     */
    @Override
    public void onError(String sErrorMsg) {
        logger.debug("-- onError: sErrorMsg=%s", sErrorMsg);
        // Only a message containing this exact text restarts the billing connection; any other
        // message is just shown.
        if (!TextUtils.isEmpty(sErrorMsg) && sErrorMsg.contains("-1012:Google Play Service not started")) {
            logger.error("IabListActivity - error -1012:Google Play Service not started");
            logger.error("try killing Iab and restarting it");
            TApplication app = (TApplication) getApplication();
            app.getBillingHelper().shutdown();
            if (app.getBillingHelper() != null) {
                app.getBillingHelper().startConnection();
            } else {
                app.initBilling();
            }
        }
        // Done before showError, so the wait layout is already off when the delayed refresh runs.
        controller.setShowWaitLayout(false);

        showError(sErrorMsg);
    }

    /**
     * Stores the error message and schedules a refresh on the UI thread.
     */
    public void showError(String sErrorMsg) {
        logger.debug("-- showError: sErrorMsg=%s", sErrorMsg);
        controller.setError(sErrorMsg);

        // A new timer for each error. Its task runs once after 50 ms, posts the refresh to the UI
        // thread and cancels its own timer so the timer thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                postRefresh();
                timer.cancel();
            }
        }, 50);
    }

    public final void postRefresh() {
        // refreshTask only calls setLoading(false). runOnUiThread runs it at once on the UI
        // thread, or posts it from any other thread.
        runOnUiThread(refreshTask);
    }
    
    /**
     * Updates the empty and error views. If {@code enableList} is set, the loader is restarted so the list of
     * products is reloaded in another thread.
     */
    public void updateListView(boolean enableList) {
    	
    	boolean bIsEmpty = controller.buildDataList().isEmpty();
        String sErrorMsg = controller.getError();

        logger.debug("-- updateListView: sErrorMsg=%s", sErrorMsg);

        // The same error text goes to errorView and errorMessageView, and both are hidden when the
        // text is empty.
        emptyView.setVisibility(bIsEmpty ? View.VISIBLE : View.GONE);
        errorView.setText(sErrorMsg);
        errorView.setVisibility(sErrorMsg.isEmpty() ? View.GONE : View.VISIBLE);
        
        errorMessageView.setText(sErrorMsg);
        errorMessageView.setVisibility(sErrorMsg.isEmpty() ? View.GONE : View.VISIBLE);

        if (enableList) {
            // restartLoader with id 0 drops any load still in progress and starts a new one; its
            // result arrives in onLoadFinished.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

	public BillingListController getController() {
		return controller;
	}

	public void setAdapter(ProductListAdapter adapter) {
		this.adapter = adapter;
	}	
    
    
    /* Public Methods / Activity interface */
    /* ----------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = new BillingListController();
        // Must exist before restoreState, which passes the saved bundle to it.
        controller.attach(this);

        restoreState(savedInstanceState);
        initialize();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		ProductRef item = (ProductRef) itemList.getItemAtPosition(position);
		// Only SKU items react, and only when they carry SkuDetails; other rows are ignored.
		switch (item.getType()) {
		    case SKU:
		        SkuDetails2 details = item.getSkuDetails();
		        if (details != null) {
		            controller.purchase(details);
		        }
		        break;
		    default:
		}		
	}

	@Override
	public void onLoadFinished(Loader<List<ProductRef>> loader, List<ProductRef> items) {
		
		// Results are dropped until setAdapter has been called, and the loading state then stays
		// on.
		if (adapter != null) {
		    
		    setLoading(false);
            
		    // Cleared first, so a new result replaces the list instead of adding to it; null items
		    // leave the list empty.
		    adapter.clear();
            if (items != null) {
                adapter.addAll(items);
            } 
		}
	}	

    @Override
    public void onLoaderReset(Loader<List<ProductRef>> loader) {
        if (adapter != null) {
            adapter.clear(); // No data available any more, empty the list.
        }
    }    
        
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, including the first one after onCreate, and always shows the wait
		// layout.
		loadItems(true);
		
		// Reset flag on resume.
		refreshPending = false;		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}	

	@Override
	public void onStart() {
		super.onStart();

		logger.debug("-- onStart: m_receiver = new TIabBroadcastReceiver");
		// A new receiver on each start, paired with unregister in onStop, so billing events arrive
		// only while the activity is started.
		receiver = new TIabBroadcastReceiver(this, this);

		logger.debug("-- onStart: m_receiver.register()");
		receiver.register();
	}

	@Override
	public void onStop() {
		super.onStop();

		// unregisters BroadcastReceiver
		receiver.unregister();
		logger.debug("-- onStop: m_receiver.unregister()");
	}
	
}
