/*
 * Gives bool resource ids of the generated R class, with field names equal to the resource names.
 * Each field is an id, not the boolean, so a caller reads the value through Resources.getBoolean.
 */
package app.ids;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class PreferenceDefaults
{
	public static final int UNIQUE_KEY = R.bool.UNIQUE_KEY;
	public static final int DETAIL_VIEW_MODE = R.bool.DETAIL_VIEW_MODE;
	public static final int EDIT_MODE_AUTO_SHOW = R.bool.EDIT_MODE_AUTO_SHOW;
	public static final int EDIT_MODE_AUTO_CLOSE = R.bool.EDIT_MODE_AUTO_CLOSE;
	public static final int EDIT_MODE_AUTO_NEW = R.bool.EDIT_MODE_AUTO_NEW;
	public static final int BLUETOOTH_DEVICE_ENABLED = R.bool.BLUETOOTH_DEVICE_ENABLED;
}
