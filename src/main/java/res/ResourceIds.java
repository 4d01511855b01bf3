package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class ResourceIds
{
	public static final int allowDemo = R.bool.allowDemo;
	public static final int fullVersion = R.bool.fullVersion;
	public static final int is_subscription = R.bool.is_subscription;
	public static final int tabletLayout = R.bool.tabletLayout;
	public static final int show_credits = R.bool.show_credits;
}
