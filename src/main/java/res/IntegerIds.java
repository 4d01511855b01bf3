package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class IntegerIds
{
	public static final int licenseTier = R.integer.licenseTier;
	public static final int welcome_pages = R.integer.welcome_pages;
	public static final int demo_tick_interval = R.integer.demo_tick_interval;
	public static final int demo_timeout = R.integer.demo_timeout;
}
