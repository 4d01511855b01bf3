/*
 * Gives the layout resource ids of the generated R class under names used elsewhere. They cover
 * the synchronize wizard and its pages, the items list and detail screens, the labels list, and
 * the template field screens.
 */
package app.ids;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class LayoutResources
{
	/**
	 * Field names mix camel case, lower case with underscores and upper case, so refer to each one
	 * exactly as written.
	 */
	public static final int synchronizeWizard = R.layout.synchronize_wizard;
	public static final int syncPageStart = R.layout.sync_page_start;
	public static final int syncPageCsv = R.layout.sync_page_csv;
	public static final int syncPageXml = R.layout.sync_page_xml;
	public static final int syncPageGoogle = R.layout.sync_page_google;
	public static final int syncPageOptions = R.layout.sync_page_options;
	public static final int syncPageLast = R.layout.sync_page_last;
	/**
	 * This field keeps the resource's own underscore name.
	 */
	public static final int activity_items_list = R.layout.activity_items_list;
	public static final int fragmentItemsList = R.layout.fragment_items_list;
	public static final int listItem = R.layout.list_item;
	public static final int detailFragment = R.layout.detail_fragment;
	public static final int itemDetail = R.layout.item_detail;
	public static final int numberField = R.layout.number_field;
	public static final int quantityInput = R.layout.quantity_input;
	public static final int fragmentLabelsList = R.layout.fragment_labels_list;
	/**
	 * Upper-case name, unlike the camel-case fields around it.
	 */
	public static final int TEMPLATE_FIELDS_LIST_LAYOUT = R.layout.template_fields_list;
	public static final int templateFieldsFragment = R.layout.template_fields_fragment;
	public static final int templateFieldRow = R.layout.template_field_row;
	/**
	 * A field of the same name in MenuResources holds a menu id, not this layout id; the class
	 * name tells them apart.
	 */
	public static final int templateFieldDetail = R.layout.template_field_detail;
	public static final int imageViewLayout = R.layout.image_view;
}
