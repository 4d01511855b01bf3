/*
 * Lists purchasable products, fills in their details on a background thread and starts a purchase
 * when a row is tapped. The worker thread reports back through the static resultHandler, passing
 * the activity as msg.obj. A purchase outcome arrives in onActivityResult and is kept in
 * pendingResult until onResume applies it: "ok" saves acquiredLicense into licenseInfo, and any
 * other text goes to showResult. The resumed flag, set in onResume and cleared in onPause, decides
 * whether handler messages reach the UI at all.
 */
package com.milerio.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.a.a_2;
import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.license.LicenseManager;
import com.milerio.license.License;
import com.milerio.license.listener.ResultListener;

import java.util.HashMap;

/**
 * Google Play Billing License Acquisition activity.
 */
@SuppressWarnings("deprecation")
public class GooglePlayBillingLicense extends AbstractLicenseAcquisition implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
    
	/**
	 * Message codes: 1 refreshes the list and hides progress, 2 shows the no-internet dialog, 3
	 * shows the unsupported-service dialog; the dialog ids in onCreateDialog use the same numbers.
	 */
	static final Handler resultHandler = new Handler() {
		
	    public final void handleMessage(final android.os.Message msg) {
	    	GooglePlayBillingLicense billing = (GooglePlayBillingLicense) msg.obj;
    		// A message that arrives while the activity is not resumed is dropped rather than
    		// queued, so a query finishing after onPause leaves the list and progress display
    		// untouched.
    		if (billing.resumed) {
	    		switch (msg.what) {
	    		case 1 :
	    			((ProductAdapter) billing.productList.getAdapter()).notifyDataSetChanged();
	    			billing.showProgress(false);
	    			break;
	    			
	    		case 2 :
	    			billing.showDialog(2);
	    			break;

	    		case 3 :
	    			billing.showDialog(3);
	    			break;
	    		}
	    	}
	    }
    };
    
    /**
     * Mutable holder that starts with the SKU as title and empty text, so a row can be shown
     * before the details arrive.
     */
    private final class ProductItem {
    	String sku;
    	String title;
    	String description;
    	String price;

		public ProductItem(String sku) {
			this.sku = sku;
			this.title = sku;
			this.description = "";
			this.price = "" ;
		}
    }
    
    private static final class ProductDetailsListener implements a_2 {
    	private HashMap<String, ProductItem> products;
    	
    	ProductDetailsListener(final HashMap<String, ProductItem> _products) {
    		this.products = _products;
    	}

		@Override
		public final void a(final String sku, final String title, final String description, final String price) {
			// Details for a SKU that is not in the map are ignored.
			final ProductItem product = products.get(sku);
			if (product != null) {
				// Cuts the title at the first '(' when it is past index 0, e.g. "Pro (App)"
				// becomes "Pro " with the space kept; a title starting with '(' or lacking one
				// stays whole.
				final int pos = title.indexOf('(');
				product.title = pos > 0 ? title.substring(0, pos) : title;
				product.description = description;
				product.price = price;
			}
		}
	}
    
    private final class ProductAdapter extends ArrayAdapter<ProductItem> {
    
    	ProductAdapter(final Context context) {
    		super(context, R.layout.commons_billing_license_product, R.id.commons_billing_license_product_name);
    	}
		
		/**
		 * Adds placeholder rows on the calling thread, then fills the same ProductItem objects
		 * from the worker thread through the shared map, so code 1 only has to notify the adapter
		 * to show the new text.
		 */
		final void queryItemDetails(final String[] skus, final LicenseManager manager) {
	    	final HashMap<String, ProductItem> products = new HashMap<String, ProductItem>();
	    	for (String sku : skus) {
	    		ProductItem product = new ProductItem(sku);
	    		products.put(sku, product);
	    		super.add(product);
	    	}
    		final ProductDetailsListener listener = new ProductDetailsListener(products);
    		
    		final Thread thread = new Thread(new Runnable() {
				@Override
				public final void run() {
					// With no license manager, code 3 is posted and no query is made.
					if (manager == null) {
						resultHandler.obtainMessage(3, GooglePlayBillingLicense.this).sendToTarget();
					} else {
						try {
							manager.billingHelper.queryItemDetails(skus, listener);
							resultHandler.obtainMessage(1, GooglePlayBillingLicense.this).sendToTarget();
						} catch (Throwable t) {
							TApplication.logError("Error while querying item detail", t);
							resultHandler.obtainMessage(2, GooglePlayBillingLicense.this).sendToTarget();
						}
					}
				}
    		}, "Items detail query");
    		thread.start();
		}
		
		@Override
		public final View getView(final int position, View convertView, final ViewGroup parent) {
			// The superclass inflates or reuses the row, and its text in the name field is then
			// overwritten with the item title.
			convertView = super.getView(position, convertView, parent);
			
			final ProductItem item = super.getItem(position);
			((TextView)convertView.findViewById(R.id.commons_billing_license_product_name)).setText(item.title);
			((TextView)convertView.findViewById(R.id.commons_billing_license_product_price)).setText(item.price);
			((TextView)convertView.findViewById(R.id.commons_billing_license_product_descr)).setText(item.description);
			
			return convertView;
		}
    }
	
	private LicenseInfo licenseInfo;
	/**
	 * Null means no purchase outcome to apply; "ok" means success; any other value is an error
	 * message for showResult.
	 */
	private String pendingResult;
	/**
	 * Passed to showResult with an error; set to 2 by the purchase result listener.
	 */
	private int     resultCode;
	private boolean resumed;
    private ListView productList;
    
    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        super.setContentView(R.layout.commons_billing_license);
        
        final View licenseForm  = super.findViewById(R.id.billing_license_form);
        final View dialogFrame  = super.findViewById(R.id.billing_license_acquisition);
        final TApplication app  = (TApplication) super.getApplication();
        final ProductAdapter adapter = new ProductAdapter(this);

        this.productList = (ListView) super.findViewById(R.id.billling_license_products);
        this.productList.setOnItemClickListener(this);
        this.productList.setAdapter(adapter);
		// Set before queryItemDetails so the adapter gets this instance's license manager.
		this.licenseInfo = ((TApplication) super.getApplication()).licenseInfo;
        adapter.queryItemDetails(app.getProductIds(), this.licenseInfo.getLicenseManager());
        
        licenseForm.setVisibility(View.GONE);
        dialogFrame.setVisibility(View.VISIBLE);
        
        super.initAcquisition(savedInstanceState, licenseForm, dialogFrame);
        // Stays false until onResume, so handler messages sent during creation are dropped.
        this.resumed = false;
    }
    
    @Override
    protected void onResume() {
		this.resumed = true;
		super.onResume();
		
		if (this.pendingResult != null) {
			// onActivityResult stores this same literal, so the identity comparison matches it.
			if (this.pendingResult == "ok") {
				this.licenseInfo.license = acquiredLicense;
				this.licenseInfo.save();
				
			} else {
				showResult(this.licenseInfo.licenseType, this.resultCode, this.pendingResult, null);
			}
		}
		// Cleared so each outcome is applied once, even after later pauses.
		this.pendingResult = null;
    }

    @Override
	protected void onPause() {
		this.resumed = false;
		super.onPause();
		// The manager is disposed only when requestTime is zero or negative; otherwise it is kept
		// across the pause.
		if (this.requestTime <= 0L) {
			LicenseManager manager = this.licenseInfo.getLicenseManager();
			if (manager != null) {
				manager.dispose();
			}
		}
	}

	/** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(final int id) {
		final TApplication app = (TApplication) super.getApplication();
    	Dialog dialog;

    	// Both alerts cannot be cancelled, and their OK button calls onClick, which closes the
    	// activity.
    	switch (id) {
    	case 2 :
		    dialog = new AlertDialog.Builder(this)
		    	.setTitle(app.getAppName())
		    	.setIcon(android.R.drawable.ic_dialog_alert)
		    	.setCancelable(false)
		    	.setMessage(R.string.commons_error_no_internet)
		    	.setPositiveButton(android.R.string.ok, this)
		    	.create();
		    break;
		    
    	case 3 :
		    dialog = new AlertDialog.Builder(this)
		    	.setTitle(app.getAppName())
		    	.setIcon(android.R.drawable.ic_dialog_alert)
		    	.setCancelable(false)
		    	.setMessage(R.string.commons_billing_license_msg_unsupported_google_play_service)
		    	.setPositiveButton(android.R.string.ok, this)
		    	.create();
		    break;
		
    	default :
    		dialog = super.onCreateDialog(id);
    	}
    	
    	return dialog;
    }

	/** {@inheritDoc} */
    @Override
    protected final String resolveMessage(final int requestCode, final int errCode, String errMsg, final Throwable t) {
    	// Code 0 replaces the message with the success text; any other code is logged with its
    	// throwable and the message is returned unchanged.
    	if (errCode == 0) {
    		errMsg = getString(R.string.commons_billing_license_msg_success);
    		
    	} else {
			logger.error("License validation failed: " + errMsg, t);
    	}

		return errMsg;
    }
    
    /** {@inheritDoc} */
    public void onClick(final DialogInterface dialog, final int which) {
		this.finish();
	}
	
    /** {@inheritDoc} */
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {		
		// The tapped row's SKU, not its title, is handed to the acquisition flow.
		startAcquisition(((ProductItem) this.productList.getAdapter().getItem(position)).sku);
    }

	/** {@inheritDoc} */
	@Override
	protected final boolean acquireLicense(final LicenseInfo _licenseInfo, final String sku, final ResultListener listener) {
		LicenseManager manager = _licenseInfo.getLicenseManager();
		// No null check here, unlike queryItemDetails.
		return manager.purchase(sku, this, listener);  
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Only request code 9999 is handled, and other codes do nothing. pendingResult is set to
		// "ok" first; if the listener runs, it replaces that with errMsg and sets resultCode to 2,
		// and a null errMsg leaves nothing pending for onResume.
		if (requestCode == 9999) {
			this.pendingResult = "ok";
			this.licenseInfo.getLicenseManager().handleActivityResult(resultCode, intent, new ResultListener() {
				
				@Override
				public final void onResult(final License<?> license, final String errMsg, final Throwable throwable) {
					GooglePlayBillingLicense.this.resultCode = 2;
					GooglePlayBillingLicense.this.pendingResult = errMsg;
				}
			});
		}
	}
}
