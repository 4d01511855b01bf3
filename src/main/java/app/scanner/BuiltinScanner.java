/*
 * Describes the camera scanners bundled with the app, each identified by "$landscape", "$portrait"
 * or "$system". createIntent turns the key into an orientation and picks the activity class stored
 * by setActivityClasses, falling back to the ZXing capture activities when none was set. Those
 * classes are static, so every instance shares them, and setActivityClasses must run before
 * createIntent for custom classes to take effect.
 */
package app.scanner;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CapturePortraitActivity;
import com.google.zxing.client.android.R;
import com.milerio.zxing.client.android.activity.CameraScannerInternalExtendedPreferences;

public class BuiltinScanner implements ScannerDefinition {

    public static Class<?> landscapeActivityClass;

    public static Class<?> portraitActivityClass;

    /**
     * Identifier stored in preferences and matched by the registry's findByKey.
     */
    public String key;

    public String name;

    public BuiltinScanner(String key, Context cx, int nameRes) {
        this.key = key;
        // The display name is resolved once here, so it follows the locale active at construction
        // time.
        this.name = cx.getString(nameRes);
    }

    /**
     * isOld picks the plain internal-scanner label instead of the landscape one; the registry uses
     * it when this is the only built-in scanner it registers.
     */
    public static BuiltinScanner createLandscape(Context cx, boolean isOld) {
        return new BuiltinScanner("$landscape", cx, isOld ? R.string.zxing_preferences_camera_scanner_internal
                : R.string.zxing_preferences_camera_scanner_internal_landscape);
    }

    public static BuiltinScanner createPortrait(Context cx) {
        return new BuiltinScanner("$portrait", cx, R.string.zxing_preferences_camera_scanner_internal_portrait);
    }

    public static BuiltinScanner createSystem(Context cx) {
        return new BuiltinScanner("$system", cx, R.string.zxing_preferences_camera_scanner_internal_system);
    }

    public static void setActivityClasses(Class<?> landscapeClz, Class<?> portraitClz) {
        landscapeActivityClass = landscapeClz;
        portraitActivityClass = portraitClz;
    }

    @Override
    public Intent createIntent(Context cx) {
        boolean useLandscape;
        Class<?> clz;
        if (key.equals("$system")) {
            // For "$system" the orientation is read at call time: portrait opens the portrait
            // activity, and any other orientation value opens the landscape one.
            useLandscape = cx.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        } else {
            // Every key other than "$portrait", including an unrecognised one, opens the landscape
            // activity.
            useLandscape = !key.equals("$portrait");
        }
        if (useLandscape) {
            clz = landscapeActivityClass != null ? landscapeActivityClass : CaptureActivity.class;
        } else {
            clz = portraitActivityClass != null ? portraitActivityClass : CapturePortraitActivity.class;
        }
        return new Intent(cx, clz);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Intent getSettingsIntent(Context cx) {
        return new Intent(cx, CameraScannerInternalExtendedPreferences.class);
    }

    @Override
    public boolean isBuiltIn() {
        return true;
    }

}
