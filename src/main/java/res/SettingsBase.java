package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class SettingsBase
{
	public static final int PREFERENCES_MAIN = R.xml.preferences_main;
	public static final int PREFERENCES_ABOUT = R.xml.preferences_about;
}
