/*
 * Re-exposes view ids from the generated R class under this package's names. Each field copies one
 * R.id value unchanged, under the name of the id it copies.
 */
package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class ViewIds
{
	public static final int contentViewId = R.id.contentViewId;
	public static final int progressViewId = R.id.progressViewId;
	public static final int keyEditTextId = R.id.keyEditTextId;
	public static final int activateButtonId = R.id.activateButtonId;
	public static final int statusTextId = R.id.statusTextId;
	public static final int versionTextId = R.id.versionTextId;
	public static final int legalTextId = R.id.legalTextId;
	public static final int linksTextId = R.id.linksTextId;
}
