/*
 * Static helpers that answer whether lists of Android permissions are granted and whether
 * Bluetooth or GPS still needs switching on. The grant checks branch on the platform version: on
 * Marshmallow and later they use checkSelfPermission, earlier they use
 * checkCallingOrSelfPermission. The Bluetooth and GPS checks delegate to DeviceSettings.
 */
package app.permission;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.compat.DeviceSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionCompat {

    /**
     * Returns true for an empty list, because no permission fails the check.
     */
    public static boolean areAllGranted(final Context context, final List<String> permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return areGrantedMarshmallow(context, permissions);
        } else {
            return areGrantedLegacy(context, permissions);
        }
    }

    /**
     * Copies the array into a list and applies the same version-dependent check.
     */
    public static boolean areGrantedArray(final Context context, final String[] permissions) {

        List<String> plist = new ArrayList<>();
        Collections.addAll(plist, permissions);
        return areAllGranted(context, plist);
    }

    /**
     * True when every result is PERMISSION_GRANTED; an empty array also gives true.
     */
    public static boolean allGranted(final int[] grantResults) {

        boolean result = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Stops at the first permission that is not granted.
     */
    public static boolean areGrantedLegacy(final Context context, final List<String> permissions) {

        for (final String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean areGrantedMarshmallow(final Context context, final List<String> permissions) {

        for (final String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Below Marshmallow the version check is skipped and the list comes back empty, so nothing is
     * reported as denied there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static List<String> filterDenied(final Context context, final List<String> permissions) {

        List<String> denied = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (final String p : permissions) {
                if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(p);
                }
            }
        }
        return denied;
    }

    public static boolean isBluetoothEnabled() {
        return DeviceSettings.isBluetoothEnabled();
    }

    public static boolean isGpsEnabled(final Context context) {
        return DeviceSettings.isGpsEnabled(context);
    }

    /**
     * True only when the feature was requested and Bluetooth is currently off.
     */
    public static boolean needsBluetooth(boolean request) {
        return request && !isBluetoothEnabled();
    }

    /**
     * True only when the feature was requested and GPS is currently off.
     */
    public static boolean needsGps(Context context, boolean request) {
        return request && !isGpsEnabled(context);
    }
}
