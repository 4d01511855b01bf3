package app.settings;

import android.content.Context;

import com.milerio.inventory.android.R;

/**
 * Feature switches that the build sets in its bool resources.
 */
public final class ResourceFlags {

    private ResourceFlags() {
    }

    /**
     * Whether the version entry opens the about screen instead of the licence info dialog.
     */
    public static boolean isEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.aboutActivity);
    }
}
