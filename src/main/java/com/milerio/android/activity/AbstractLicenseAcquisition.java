/*
 * Collects a license key, validates it through the application's license manager and shows the
 * outcome in a dialog; pressing OK returns the license detail to the caller in the result intent.
 * A static handler is the validation callback, and onResume registers the current instance as its
 * listener while onPause clears it. The progress start time, dialog message and success flag are
 * saved in the instance bundle, so the progress view and the result survive recreation.
 */
package com.milerio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.commons.logger.LoggerFactory;

import validator.Validator;
import app.log.Logger2;
import app.license.LicenseValidationHandler;

/** Allow to collect some user-input (license-key) then perform a validation using the license manager
 * of the application.
 *
 * This class maintains the internal state in order to survive rotation and other activity life-cycle calls.
 * After a successful validation the license detail is passed to the caller via a result-intent.
 */
public abstract class AbstractLicenseAcquisition extends Activity implements LicenseValidationHandler.ValidationListener {
	public static Logger2 log = LoggerFactory.getLogger("LicenseAcquisition");
	/**
	 * Static, so every activity instance shares this one handler and it stays the same object
	 * across recreation.
	 */
	public final static LicenseValidationHandler activityHolder = new LicenseValidationHandler ();
	
	public String dialogMessage;
	public boolean lastSuccess;
	/**
	 * Start time in milliseconds, or 0 when no progress is showing; a positive value brings the
	 * progress view back after restore.
	 */
	public long progressStarted;
	/**
	 * Set only on success and returned to the caller under the "licenseDetail" extra.
	 */
	public String licenseDetail;
	
	public View contentView;
	public View progressView;
	
	// --- abstract methods ---
	
	public abstract String buildMessage (int code, int key, String msg, Throwable error);
	
	// --- implementation ---
	
	public boolean validateLicense (LicenseInfo licenseManager, String licenseKey, Validator.Callback listener) {
		licenseManager.setListener(listener);
		return licenseManager.validateWithData(licenseKey);
	}

	@Override
    public void onResult (int result, int code, String detail, Throwable error) {
		showResult(result, code, detail, error);
	}

	public void showResult (int result, int code, String detail, Throwable error ) {
		// Success depends only on code: 0 succeeds and any other value fails, so the fallback
		// calls in startValidation, which pass code 1, always end as failures.
		lastSuccess = code == 0;
		dialogMessage = buildMessage(result, code, detail, error);
		if (lastSuccess) {
			licenseDetail = detail;
		}
		// stop progress and show the final dialog
		showProgress(false);
		// Id 1 is the result dialog that onCreateDialog builds from dialogMessage and lastSuccess.
		showDialog(1);
		if (!lastSuccess) log.warnThrowable("License validation failed: "+detail, error);
	}
	
	/**
	 * Every OK press returns RESULT_OK, and licenseDetail is null unless a successful result
	 * stored it.
	 */
	private void onDialogOk (DialogInterface dialog, int which) {
		Intent result = new Intent ();
		result.putExtra("licenseDetail", licenseDetail);
		setResult(RESULT_OK, result);
		finish();
	}
	
	// --- automatic state management ---
	
    public final void restoreState (Bundle savedInstanceState) {
		// A null bundle means a first start, so the field defaults are kept.
		if (savedInstanceState == null) {
			return;
		} else {
			progressStarted = savedInstanceState.getLong("progressStarted");
			dialogMessage = savedInstanceState.getString("dlgMsg");
			lastSuccess = savedInstanceState.getBoolean("dlgSuccess", false);
			// A positive saved start time means validation was running, so the progress view is
			// shown again.
			showProgress(progressStarted>0);
		}
	}
	
	public void initProgress (Bundle savedInstanceState, View contentView, View progressView) {
		
		this.contentView = contentView;
		this.progressView = progressView;
		
		boolean licenseValidationStarted = getIntent().getBooleanExtra("progressStarted", false);
		// The caller can request an immediate start through the "progressStarted" extra; this
		// happens only on first creation, and a recreated activity restores its saved state
		// instead of starting again.
		if (savedInstanceState == null && licenseValidationStarted) {
			// start the validation immediately
			startValidation(null);
		} else {
			restoreState(savedInstanceState);
		}
	}
	
	public boolean startValidation (final String licenseKey) {
		// show the progress and start the license validation
		showProgress(true);
		boolean started = false;
		try {
			log.debug("validating license...");
			TApplication app = (TApplication)super.getApplication();
			LicenseInfo licenseManager = app.getLicenseManager();
			// The shared handler is passed as the callback, so the result reaches whichever
			// instance is currently registered as its listener.
			started = validateLicense(licenseManager, licenseKey, activityHolder);
			if (!started) {
				// A manager that does not start validation still produces a result dialog; code 1
				// marks it as failed.
				showResult(79, 1, "Service not available", null);
			}
		} catch (Throwable err) {
			showResult(79, 1, "Internal error", err);
		}
		return started;
	}
	
	public void showProgress (boolean show) {
		if (!show) {
			progressStarted = 0;
		} else if (progressStarted <= 0) {
			progressStarted = System.currentTimeMillis();
		}
		// Content and progress swap visibility; initProgress must have stored both views before
		// this runs.
		contentView.setVisibility(show ? View.GONE : View.VISIBLE);
		progressView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@Override
    public Dialog onCreateDialog (int id) {
		TApplication os = (TApplication)super.getApplication();
		switch (id) {
			case 1 : // result dialog
				return new AlertDialog.Builder(this)
					.setTitle(os.getDefaultAppName())
					.setIcon(lastSuccess ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
					.setCancelable(true)
					.setMessage(dialogMessage)
					.setPositiveButton(android.R.string.ok, (dialog,which) -> {
						AbstractLicenseAcquisition.this.onDialogOk(dialog, which);
					})
					.create();
				}
			
		// Other dialog ids are left to the base activity.
		return super.onCreateDialog(id);
	}
	
	@Override
    public void onPause () {
		super.onPause();
		// Detaches this instance from the shared handler while it is not in the foreground.
		activityHolder.setListener(null);
	}

	@Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	@Override
    public void onResume () {
		super.onResume();
		activityHolder.setListener(this);
	}

	@Override
    public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match those read in restoreState.
		outState.putLong("progressStarted", progressStarted);
		outState.putString("dlgMsg", dialogMessage);
		outState.putBoolean("dlgSuccess", lastSuccess);
	}
}
