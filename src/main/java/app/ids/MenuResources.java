/*
 * Gives the menu resource ids of the generated R class under names used elsewhere: the options,
 * context and detail menus of the items, labels and template field screens.
 */
package app.ids;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class MenuResources
{
	public static final int items_list = R.menu.items_list;
	public static final int itemsOptions = R.menu.items_options;
	public static final int itemsContext = R.menu.items_context;
	public static final int itemDetailMenu = R.menu.item_detail;
	public static final int labelsOptions = R.menu.labels_options;
	public static final int labelsContext = R.menu.labels_context;
	public static final int templateFieldsOptions = R.menu.template_fields_options;
	public static final int templateFieldContext = R.menu.template_field_context;
	/**
	 * The field name differs from its resource name, template_field_detail_menu.
	 */
	public static final int templateFieldDetail = R.menu.template_field_detail_menu;
}
