package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.milerio.android.TApplication;
import com.milerio.android.vending.billing.activity.IabListActivity;

import u1.AppStrings;

/**
 * Starts the upgrade flow from any dialog button; which button was clicked is never checked.
 */
public class UpgradeClickListener implements android.content.DialogInterface.OnClickListener {

    public Activity activity;

    public UpgradeClickListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates the upgrade intent.
     *
     * @param activity
     *            the calling activity
     * @param urlResId
     *            the URL as resource ID
     * @return the intent for the upgrade
     */
    public static Intent createUpgradeIntent(final Activity activity, final int urlResId) {

        // Throws ClassCastException if the application object is not a TApplication.
        final TApplication application = (TApplication) activity.getApplication();
        return buildIntent(activity, urlResId, application.hasBillingSupport());
    }

    /**
     * Build the upgrade intent.
     *
     * @param context
     *            the context to get resources.
     * @param urlResId
     *            the URL as string resource Id. Only used if billing is not
     *            supported.
     * @param hasBillingSupport
     *            true if the billing is supported.
     * @return the upgrade intent
     */
    public static Intent buildIntent(final Context context, final int urlResId, boolean hasBillingSupport) {

        Intent upgradeIntent;

        // With billing, urlResId is ignored and the in-app list opens. Without it, the string
        // resource must hold a URI for the view intent.
        if (hasBillingSupport) {
            upgradeIntent = new Intent(context, IabListActivity.class);
        } else {
            final Uri uri = Uri.parse(context.getString(urlResId));
            upgradeIntent = new Intent(Intent.ACTION_VIEW, uri);
        }
        return upgradeIntent;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.
     * DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) {

        final Intent upgradeIntent = createUpgradeIntent(activity, AppStrings.upgradeUrl);
        // startActivity throws ActivityNotFoundException if no installed app handles the intent,
        // for example a URI no browser accepts.
        activity.startActivity(upgradeIntent);

    }
}
