/*
 * A non-cancellable product-list screen with a timed countdown. When the screen is set up, a
 * CountDownTimer advances the controller's progress once per tick and refreshes the views; when it
 * finishes, it enables the close button and fills the progress bar. Until then, back presses and
 * touches outside the window do not close it. A PURCHASES_UPDATED broadcast closes it at once;
 * other broadcasts go to the base class. The progress count and the button-enabled flag live in
 * the controller, and this activity reads them back on each refresh.
 */
package com.milerio.android.vending.billing.activity;

import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.billing.list.BillingListController;
import app.billing.list.ProductListAdapter;

import com.milerio.android.vending.billing.ProductRef;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;

import java.util.List;

import res.AppStrings;
import res.IdRes;
import res.IntegerIds;
import res.LayoutIds;

public class DemoJammerActivityInAppBilling extends IabListActivity_Base {

	public ProgressBar progressBar;
	public Button closeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(LayoutIds.activity_demo_jammer);
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
	}

	@Override
	public Loader<List<ProductRef>> onCreateLoader(int id, Bundle args) {
		return new ItemListLoader(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Catches the broadcasts sent to this activity.
	 * Closes the activity once the purchases are updated.
	 * 
	 * @param eAction The broadcast information.
	 */
	@Override
	public void onBroadcastAction(TIabBroadcastReceiver.BroadcastAction eAction) {
		// Tracks whether this class handled the action, so the base handler runs only for actions
		// not handled here.
		boolean done = false;

		logger.error("onIabEventReceived - eAction: " + eAction.toString());	

		switch (eAction) {
		case PURCHASES_UPDATED:
			finish();
			done = true;
			break;
		default:
			break;
		}
		
		if (!done) {
			super.onBroadcastAction(eAction);
		}
	}

	/**
	 * Prevents the activity cancellation to be called by the user.
	 */
	@Override
	public void onBackPressed() {
		// Back is ignored while the controller keeps the close button disabled, which lasts until
		// the countdown finishes.
		if (getController().isButtonEnabled()) {
			super.onBackPressed();
		}
	}

	/**
	 * Catches the click on the close button.
	 * @param v The click event.
	 */
	private void onCloseClicked(View v) {
		finish();
	}	

	/**
	 * Catches the click on the help button.
	 * @param v The click event.
	 */
	private void onHelpClicked(View v) {
		// Opens the help URL from a string resource with a generic view intent.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getApplicationContext().getString(AppStrings.demo_help_url) )); 
		startActivity(browserIntent);
	}	
	
	/** Updates the content of the list view, based upon current data content. */
	@Override
	public void setLoading(boolean enable) {
		BillingListController controller = getController();

		// Refresh the message panel according to current state
		boolean errorOccurred = controller.isShowWaitLayout();
		loadingLayout.setVisibility(errorOccurred ? View.GONE : View.VISIBLE);
		errorLayout.setVisibility(errorOccurred ? View.VISIBLE : View.GONE);
		
		// The bar's value is the controller's step count, on the scale set by setMax in afterInit.
		progressBar.setProgress(controller.getProgress());
		closeButton.setEnabled(controller.isButtonEnabled());
		
		// Refresh the data list
		updateListView(enable);
	}
	
	@Override
	public void afterInit() {
		closeButton = (Button) findViewById(IdRes.demo_close_button);
		closeButton.setOnClickListener(v -> onCloseClicked(v));	
		
		Button helpButton = (Button) findViewById(IdRes.demo_help_button);
		helpButton.setOnClickListener(v -> onHelpClicked(v));

		int timeUnit = getApplicationContext().getResources().getInteger(IntegerIds.demo_tick_interval);
		int timeout = getApplicationContext().getResources().getInteger(IntegerIds.demo_timeout);
		// Integer division gives the number of ticks; for example, a 10000 ms timeout with 1000 ms
		// ticks gives a maximum of 10.
		int steps = timeout / timeUnit;
		progressBar = (ProgressBar) findViewById(IdRes.demo_progress_bar);
		progressBar.setMax(steps);

		// Only the time not yet covered by stored progress is counted down; for example, 4 steps
		// done, 1000 ms ticks and a 10000 ms timeout leave 6000 ms.
		int timeLeft = timeout - (getController().getProgress() * timeUnit);
		new CountDownTimer(timeLeft, timeUnit) {
			@Override
			public void onFinish() {
				getController().setButtonEnabled(true);
				// Fills the bar to its maximum, so it ends full even if fewer ticks fired than
				// there are steps.
				getController().setProgress(progressBar.getMax());
				setLoading(false);
			}
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Each tick adds one step to the controller's progress before the views are
				// refreshed.
				getController().incrementProgress();
				setLoading(false);
			}
		}.start();
	}

	@Override
	public void bindViews() {
		loadingLayout = (RelativeLayout) findViewById(IdRes.demo_loading_layout);
		errorLayout = (RelativeLayout) findViewById(IdRes.demo_error_layout);
		
		// Header text hidden
		headerText = (TextView) findViewById(IdRes.demo_header_text);
		// The header is hidden; only the footer text is shown.
		headerText.setVisibility(View.GONE);
		footerText = (TextView) findViewById(IdRes.demo_footer_text);
		footerText.setText(AppStrings.demo_footer);
		
		// Empty view and error view
		emptyView = (TextView) findViewById(IdRes.demo_empty_view);
		errorView = (TextView) findViewById(IdRes.demo_error_view);
		errorMessageView = (TextView) findViewById(IdRes.demo_error_message_view);
	
		// The items list and its adapter
		ProductListAdapter adapter = new ProductListAdapter(this);
		itemList = (ListView) findViewById(IdRes.demo_item_list);
		itemList.setOnItemClickListener(this);
		// Single-choice mode lets at most one product be selected in the list at a time.
		itemList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		itemList.setAdapter(adapter);
		
		// The same adapter is attached to the list and given to the base class.
		setAdapter(adapter);
	}
}
