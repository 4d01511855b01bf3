package app.res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class AppStrings
{
	public static final int createDocumentFailed = R.string.createDocumentFailed;
	public static final int tosVersion = R.string.tosVersion;
	public static final int privacyPolicyVersion = R.string.privacyPolicyVersion;
}
