package app.resources;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class ResourceIds
{
	public static final int SOURCE_TYPE_NAMES = R.array.source_type_names;
}
