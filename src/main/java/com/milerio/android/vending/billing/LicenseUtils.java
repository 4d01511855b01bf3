package com.milerio.android.vending.billing;

import android.content.Context;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.milerio.android.license.LicenseInfo;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import res.R;

/**
 * Utility methods.
 */
public class LicenseUtils {

	/** Status values for environment; the values indicate the current status of the license verification */
	public enum LicenseStatus {
		/** Initial status. */
		NotInit,
		/** Cannot validate the license. */
		CannotValidate,
		/** Currently validating. This status does not indicate if the license is valid or invalid. */
		Validating,
		/** The license is invalid. */
		Invalid,
		/** The license is valid but will expire soon. */
		NearlyExpired,
		/** The license expired. */
		Expired,
		/** The license is valid.*/
		Valid};

	/** from where did we get the license data? */
	public enum LicenseSource {
		/** License was never checked */
		NotInit,
		/** License from a license file */
		LicenseFile,
		/** License from an activation file */
		ActivationFile,
		/** License from an app configuration */
		LicenseConfig,
		/** Activation from an app configuration */
		ActivationConfig,
		/** Manually provided license */
		Manual };

	/** Calculates the number of days (rounded up) from the current time until a date in the future expressed in milliseconds.
	 * @return number of days
	 */
	public static long daysUntil(long millisFuture) {
		// A partial day counts as a whole day. For example, 36 hours ahead gives 1 day with 12
		// hours left over, so 2 is returned.
		long delta = millisFuture - System.currentTimeMillis();
		long days = delta / (1000 * 60 * 60 * 24);
		long rem = delta % (1000 * 60 * 60 * 24);
		days += rem != 0 ? 1 : 0;
		return days;
	}

	/** Helper method: converts a PurchasesResult to a set Purchase objects */
	public static Set<Purchase> toPurchaseSet(Purchase.PurchasesResult purchaseResult) {
		// A null purchase list gives an empty set. Duplicates collapse according to Purchase
		// equality.
		List<Purchase> lstPurchase = purchaseResult.getPurchasesList();
		return lstPurchase == null ? new HashSet<>() : new HashSet<>(lstPurchase);
	}

	/** Provides the color associated to the status */
	public static int colorFor(Context context, LicenseStatus status) {
		switch (status) {
			case Valid:
				return context.getResources().getColor(R.color.colorLicenseOk);
			case NearlyExpired:
				return context.getResources().getColor(R.color.colorLicenseWarning);
			case Expired:
			case Invalid:
			case CannotValidate:
				return context.getResources().getColor(R.color.colorLicenseFailed);
			// Validating shares the warning color with NearlyExpired. NotInit falls through to the
			// standard color.
			case Validating:
				return context.getResources().getColor(R.color.colorLicenseWarning);
			default:
				return context.getResources().getColor(R.color.colorLicenseStandard);
		}
	}

	/** Provides the message Text to be displayed for the status */
	public static String statusMessage(Context context, LicenseStatus status, long millisFuture, boolean isOfflineAllowed) {
		// 1296000000 ms = 15 days
		final String sDate = DateFormat.getDateInstance().format(millisFuture - (isOfflineAllowed ? 1296000000L : 0L));
		switch (status) {
			case Valid:
				if(LicenseInfo.isUnlimited(millisFuture))
					return context.getString(R.string.app_lic_status_ok_unlimited);
				return  context.getString(R.string.app_lic_status_ok, sDate);
			case NearlyExpired:
				// NearlyExpired shows a day count rather than the date, rounded up by daysUntil.
				long days = daysUntil(millisFuture);
				return context.getString(R.string.app_lic_status_warning, days);
			case Expired:
				return context.getString(R.string.app_lic_status_expired, sDate);
			case Invalid:
				return context.getString(R.string.app_lic_status_invalid);
			case CannotValidate:
				return context.getString(R.string.app_lic_status_cannot_validate);
			case Validating:
				return context.getString(R.string.app_lic_status_validating);
			default:
				return "--";
		}
	}

	/** Provides the label to be displayed for source */
	public static String sourceLabel(Context context, LicenseUtils.LicenseSource source) {
		switch (source) {
			case NotInit: return "---";
			case LicenseFile: return context.getString(R.string.app_lic_source_lic);
			case ActivationFile: return context.getString(R.string.app_lic_source_act);
			case LicenseConfig: return context.getString(R.string.app_lic_source_lic_cfg);
			case ActivationConfig: return context.getString(R.string.app_lic_source_act_cfg);
			case Manual: return context.getString(R.string.app_lic_source_moas);
			default: return "---";
		}
	}

	/** Checks if {@link BillingResult} is OK. */
	public static boolean isBillingOk(BillingResult billingResult) {
		// 0 is the Play Billing OK response code.
		return billingResult.getResponseCode() == 0;
	}

	/** Maps a {@link LicenseInfo.LicenseStatus} to a {@link LicenseStatus}. */
	public static LicenseStatus toLicenseStatus(LicenseInfo.LicenseStatus status, long timestamp) {
		// Only VALID is split by expiry. Any status other than VALID, EXPIRED or VALIDATING is
		// reported as Invalid.
		switch(status) {
			case VALID:
				return LicenseInfo.isExpiringSoon(timestamp) ? LicenseStatus.NearlyExpired : LicenseStatus.Valid;
			case EXPIRED:
				return LicenseStatus.Expired;
			case VALIDATING:
				return LicenseStatus.Validating;
			default:
				return LicenseStatus.Invalid;
		}
	}

	/** Maps a code to a {@link LicenseSource}. */
	public static LicenseSource licenseSourceFromCode(int sku) {
		switch(sku) {
			case 84: return LicenseSource.ActivationConfig;

			case 70: return LicenseSource.LicenseFile;
			case 65: return LicenseSource.ActivationFile;
			case 67: return LicenseSource.LicenseConfig;

			case 77: return LicenseSource.Manual;
		}
		// Any code not listed above maps to NotInit.
		return LicenseSource.NotInit;
	}

	/** Checks whether the result code is 0. */
	public static boolean isResultOk( int activationResult) {
		return activationResult == 0;
	}

}
