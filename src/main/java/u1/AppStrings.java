package u1;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class AppStrings
{
	public static final int upgradeUrl = R.string.upgradeUrl;
}
