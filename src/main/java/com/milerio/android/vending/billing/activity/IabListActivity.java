package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.billing.list.ProductListAdapter;
import app.compat.FileUtils;
import app.compat.HtmlUtil;
import app.compat.NetworkUtil;
import app.permission.AskPermissionManager;

import com.android.billingclient.api.SkuDetails;
import com.milerio.android.TApplication;
import com.milerio.android.permission.PermissionType;
import com.milerio.android.vending.billing.IabEnvironment;
import com.milerio.android.vending.billing.ProductRef;

import java.util.EnumSet;
import java.util.List;

import res.AppStrings;
import res.ColorIds;
import res.IdRes;
import res.LayoutIds;
import res.MenuIds;

/**
 * An activity showing the available and purchased Items.
 */
public class IabListActivity extends IabListActivity_Base implements ActivationDialogFragment.ActivationCodeListener {

	/** Caches the items to update in the menu section. */
	public MenuHolder menuHolder;

	/** The text to be displayed at the bottom of the screen just below the Item list. */
	public String subtitle;

	/** The text to be displayed as title (bold, colored). */
	public SpannableStringBuilder styledTitle;

    /**
     * Only one of emptyLayout and activeLayout is visible at a time; updateListView switches
     * between them.
     */
    public LinearLayout emptyLayout;
    public LinearLayout activeLayout;

    /** True when at least one subscription is available on the configured list. */
	public boolean hasPurchases;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(LayoutIds.activity_iab_list);

		// Holder for the menu items
		this.menuHolder = new MenuHolder();
		
		// Build the screen title as a span (bold, colored, 170%)
		this.styledTitle = buildStyledTitle();

		// Map In-App Items to title and subtitle according to this activity
		TApplication app = (TApplication) getApplication();
		// With subscriptions configured, the subscription title is used. Otherwise the product
		// title is used, and the subtitle is formatted with the activation page.
		boolean hasSubscriptions = !app.getBillingHelper().getSubscriptionSkus().isEmpty();

		this.hasPurchases = true;

		if (hasSubscriptions) {
			setTitle(AppStrings.title_subscriptions);
			subtitle = getString(AppStrings.subtitle_subscriptions);
		} else {
			setTitle(AppStrings.title_products);
			String activationPage =  getString(AppStrings.activation_page);
			subtitle = getString(AppStrings.subtitle_products, activationPage);
			this.hasPurchases = false;
		}

		super.onCreate(savedInstanceState);
		
		// Re-attach to an open activation dialog
		ActivationDialogFragment dialog = ActivationDialogFragment.findInActivity(this);
		// A dialog still open from an earlier instance of this activity gets its listener pointed
		// at this one.
		if (dialog != null) {
			dialog.setListener(this);
		}
	}	

	@Override
	public void bindViews() {
		this.loadingLayout = (RelativeLayout) findViewById(IdRes.iab_loading_layout);
		this.errorLayout = (RelativeLayout) findViewById(IdRes.iab_error_layout);
		        
		footerText = (TextView) findViewById(IdRes.iab_footer_text);
		
		statusView = (TextView) findViewById(IdRes.iab_status_view);

		activeLayout = (LinearLayout) findViewById(IdRes.iab_active_layout);
		emptyLayout  = (LinearLayout) findViewById(IdRes.iab_empty_layout);
				
		// Manage button only when subscriptions are configured
		primaryButton = (Button) findViewById(IdRes.iab_manage_button);
		primaryButton.setOnClickListener(v -> onManageClicked(v));
		primaryButton.setVisibility(this.hasPurchases ? View.VISIBLE : View.GONE);
		
		secondaryButton = (Button) findViewById(IdRes.iab_refresh_button);
		secondaryButton.setOnClickListener(v -> onRefreshClicked(v));
		
		// Empty view, error view and error message view
		emptyView = (TextView) findViewById(IdRes.iab_empty_view);
		errorView = (TextView) findViewById(IdRes.iab_error_view);
		errorMessageView = (TextView) findViewById(IdRes.iab_error_message_view);

		// The items list and its adapter
		ProductListAdapter adapter = new ProductListAdapter(this);
		itemList = (ListView) findViewById(IdRes.iab_item_list);
		itemList.setOnItemClickListener(this);
		itemList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		itemList.setAdapter(adapter);
		
		setAdapter(adapter);
		
	}

	@Override
	public Loader<List<ProductRef>> onCreateLoader(int id, Bundle args) {
		return new ItemListLoader(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// 110: request code used when opening the license file
		if (resultCode == Activity.RESULT_OK && requestCode == 110) {
			TApplication application = (TApplication) getApplication();
			application.handleLicenseIntent(resultData);
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.iab_list_menu, menu);
		bindMenuItems(menu, menuHolder);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		TApplication application = (TApplication) getApplication();
		// The purchaseItem, bound to menu_load_license, shows in the full version or the tablet
		// layout. The refreshItem, bound to menu_enter_code, shows only in the tablet layout.
		boolean showPurchase = application.isFullVersion() || application.isTabletLayout();
		this.menuHolder.purchaseItem.setVisible(showPurchase);

		boolean showRefresh = application.isTabletLayout();
		this.menuHolder.refreshItem.setVisible(showRefresh);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == IdRes.menu_load_license) {
			startPurchaseFlow();
		}
		if (itemId == IdRes.menu_enter_code) {
			connectBilling();
		}
		return true;
	}


	@Override
	public void onStart() {
		super.onStart();

		IabEnvironment iabHelper = IabEnvironment.getInstance();
		if (iabHelper.isReadyForLicense()) {
			EnumSet<PermissionType> permissions = EnumSet.noneOf(PermissionType.class);
			if (((TApplication)getApplicationContext()).hasManualLicense()) {
				permissions.add(PermissionType.READ_PHONE_STATE);
			}
			if (FileUtils.hasLegacyExternalStorage()) {
				permissions.add(PermissionType.WRITE_EXTERNAL_STORAGE);
			}
			// Has anything to ask for?
			if (!permissions.isEmpty()) {
				AskPermissionManager manager = AskPermissionManager.getInstanceForActivity(this, 0, IabListActivity.class);

				manager.checkRequiredPermissions(permissions);	
			}
		}
	}

	/** Go to the Subscription Management page. */
	private void onManageClicked(View v) {
		openSubscriptionManagement();
	}
	
	/**
	 * Opens the Google Play Store page showing the
	 * subscriptions, for the selected item if any.
	 */
	public final void openSubscriptionManagement() {
		logger.debug("manageSubscriptions()");

		String packageName = getPackageName();
		SkuDetails currentItem = getController().findSelectedSku();
		String sku = currentItem != null ? currentItem.getSku(): null;
		Uri uri;
		if (TextUtils.isEmpty(sku)) {
	        uri = Uri.parse("https://play.google.com/store/account/subscriptions");
		} else {
	        uri = Uri.parse(String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, packageName));
		}

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}


	/** Catches the Refresh button. */
	private void onRefreshClicked(View v) {
		refresh();
	}
	
	/** Start a reload of the Play Store data. */
	public final void refresh() {
	    // Offline only triggers a notice; the reload still starts.
	    if (!NetworkUtil.isOnline(getApplicationContext())) {
	        Toast.makeText(getApplicationContext(), AppStrings.no_connection, Toast.LENGTH_SHORT).show();
	    }
		loadItems(true);
	}

	public final void startPurchaseFlow() {
		TApplication application = (TApplication) getApplication();
		application.openFileChooser(this, 110);
	}
	
	public final void connectBilling() {
	    // Offline shows a notice and opens nothing. At most one activation dialog is open at a
	    // time.
	    if (!NetworkUtil.isOnline(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), AppStrings.no_connection, Toast.LENGTH_SHORT).show();
	    } else if (ActivationDialogFragment.findInActivity(this) == null) {
	        ActivationDialogFragment dialog = ActivationDialogFragment.newInstance();
	        dialog.setListener(this);
	        dialog.show2(this);
	    }
	}
	
	public void setSubtitle(String info){
		// INVISIBLE rather than GONE, so the footer keeps its space when there is no subtitle.
		if (TextUtils.isEmpty(info)) {
			footerText.setVisibility(View.INVISIBLE);
		} else {
			footerText.setVisibility(View.VISIBLE);
			footerText.setText(HtmlUtil.fromHtml(info));
			footerText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		refreshPending = true;
	}
	
	/** Updates the content of the list view, based upon current data content. */
	@Override
	public void updateListView(boolean doLoad) {

        boolean isListEmpty = getController().buildDataList().isEmpty();
        String status = getController().getError();
        emptyView.setVisibility(isListEmpty ?  View.VISIBLE : View.GONE);

        // Show the error, if any
        errorView.setText(status);
        errorView.setVisibility(status.isEmpty() ?  View.GONE : View.VISIBLE);

        // Disable Details View
        errorMessageView.setVisibility(View.GONE);

        // Show Details or Empty State
		if (isListEmpty) {
			statusView.setVisibility(View.GONE);
			activeLayout.setVisibility(View.GONE);
			activeLayout.setEnabled(false);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyLayout.setEnabled(true);
		} else {
			statusView.setVisibility(View.VISIBLE);
			activeLayout.setVisibility(View.VISIBLE);
			activeLayout.setEnabled(true);
			emptyLayout.setVisibility(View.GONE);
			emptyLayout.setEnabled(false);
		}
		
		// Then either load or refresh
		if (doLoad) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	/** Updates the content of the list view, based upon current data content. */
	@Override
	public void setLoading(boolean enable) {
		// setSubtitle also sets refreshPending, which the check below reads.
		setSubtitle(subtitle);
		statusView.setText(styledTitle);

		// Refresh the message panel according to current state
		boolean errorOccurred = getController().isShowWaitLayout();
		if (errorOccurred && !refreshPending) {
			loadingLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		} else {
			loadingLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
		}
		
		// Refresh the data list
		updateListView(enable);
	}
	
	@Override
	public void onCodeEntered(String code) {
		// A rejected code only shows a notice.
		boolean result = IabEnvironment.getInstance().tryConsume(code);		
		if (!result) {
		    Toast.makeText(getApplicationContext(), AppStrings.invalid_activation_code, Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Create a styled title for the view.
     */
	public final SpannableStringBuilder buildStyledTitle() {
        String fullTitle = getString(AppStrings.status_title);
		SpannableStringBuilder str = new SpannableStringBuilder(fullTitle);
		RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.7f);

        int proTitleIndex = 0;
        int color = getResources().getColor(ColorIds.status_title_color);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
		StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);

		str.setSpan(sizeSpan, 0, str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		str.setSpan(colorSpan, proTitleIndex, str.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		str.setSpan(styleSpan, proTitleIndex,
				str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		return str;
	}

	/** Holds the menu items to update. */
	public static class MenuHolder {
		public MenuItem purchaseItem;
		public MenuItem refreshItem;
	}

	/**
	 * The two items are found by these ids; onPrepareOptionsMenu sets their visibility, so both
	 * ids must exist in iab_list_menu.
	 */
	public final void bindMenuItems(Menu menu, MenuHolder items) {
		items.purchaseItem = menu.findItem(IdRes.menu_load_license);
		items.refreshItem = menu.findItem(IdRes.menu_enter_code);
	}
	
}
