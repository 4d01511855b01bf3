/*
 * Gives the drawable resource ids of the generated R class under field names that other code
 * refers to: the field background, three status icons and the toolbox button icon.
 */
package app.ids;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class DrawableResources
{
	public static final int fieldBackground = R.drawable.field_background;
	public static final int statusConnecting = R.drawable.status_connecting;
	public static final int statusDisabled = R.drawable.status_disabled;
	public static final int statusError = R.drawable.status_error;
	public static final int toolboxButtonIcon = R.drawable.toolbox_button_icon;
}
