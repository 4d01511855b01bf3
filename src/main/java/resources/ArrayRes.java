package resources;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class ArrayRes
{
	public static final int RESPONSE_FORMAT_LABELS = R.array.response_format_labels;
	public static final int RESPONSE_FORMAT_VALUES = R.array.response_format_values;
}
