/*
 * Tracks consent to the terms of service and the privacy policy by storing, in default shared
 * preferences, the versions read from string resources and comparing them on each check.
 */
package app.compat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.res.AppStrings;

public class ConsentPrefs {

    public static boolean isTosAccepted(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Acceptance holds only while the stored value equals the current resource version, so
        // changing that resource turns this false until storeAcceptedVersions runs again.
        return prefs.getString("tos_version", "").equals(ctx.getString(AppStrings.tosVersion));
    }

    public static boolean isPrivacyPolicyAccepted(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("privacy_policy_version", "").equals(ctx.getString(AppStrings.privacyPolicyVersion));
    }

    public static void storeAcceptedVersions(Context ctx) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        prefs.putString("tos_version", ctx.getString(AppStrings.tosVersion));
        prefs.putString("privacy_policy_version", ctx.getString(AppStrings.privacyPolicyVersion));
        prefs.apply();
    }
}
