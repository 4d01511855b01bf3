package resources;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class PreferenceIds
{
	public static final int nameView = R.id.nameView;
	public static final int addressView = R.id.addressView;
	public static final int detailView = R.id.detailView;
	public static final int deviceList = R.id.deviceList;
	public static final int emptyView = R.id.emptyView;
}
