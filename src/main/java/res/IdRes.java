/*
 * Republishes ids from the generated R.id class as constants. Each field copies the R.id field of
 * the same name, one for one, so code can reach these ids through this class.
 */
package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class IdRes
{
	/**
	 * Ids with the welcome prefix.
	 */
	public static final int welcome_pager = R.id.welcome_pager;
	public static final int welcome_dots = R.id.welcome_dots;
	public static final int welcome_title = R.id.welcome_title;
	/**
	 * Ids with the ask_permissions and permission_item prefixes.
	 */
	public static final int ask_permissions_cancel = R.id.ask_permissions_cancel;
	public static final int ask_permissions_ok = R.id.ask_permissions_ok;
	public static final int ask_permissions_continue = R.id.ask_permissions_continue;
	public static final int permission_item_name = R.id.permission_item_name;
	public static final int permission_item_reason = R.id.permission_item_reason;
	public static final int permission_item_checkbox = R.id.permission_item_checkbox;
	/**
	 * Ids with the dialog prefix.
	 */
	public static final int dialog_message = R.id.dialog_message;
	public static final int dialog_ok = R.id.dialog_ok;
	public static final int dialog_settings = R.id.dialog_settings;
	/**
	 * Unprefixed ids, which take the R.id fields of the same short names.
	 */
	public static final int title = R.id.title;
	public static final int subtitle = R.id.subtitle;
	public static final int price = R.id.price;
	public static final int icon = R.id.icon;
	public static final int type = R.id.type;
	public static final int status = R.id.status;
	public static final int description = R.id.description;
	/**
	 * Ids with the iab prefix; three more follow after the demo group.
	 */
	public static final int iab_loading_layout = R.id.iab_loading_layout;
	public static final int iab_error_layout = R.id.iab_error_layout;
	public static final int iab_footer_text = R.id.iab_footer_text;
	public static final int iab_status_view = R.id.iab_status_view;
	public static final int iab_active_layout = R.id.iab_active_layout;
	public static final int iab_empty_layout = R.id.iab_empty_layout;
	public static final int iab_manage_button = R.id.iab_manage_button;
	public static final int iab_refresh_button = R.id.iab_refresh_button;
	public static final int iab_empty_view = R.id.iab_empty_view;
	/**
	 * Ids with the demo prefix, continued further down after the wizard and help groups.
	 */
	public static final int demo_close_button = R.id.demo_close_button;
	public static final int help_html_view = R.id.help_html_view;
	/**
	 * Ids with the wizard prefix.
	 */
	public static final int wizard_logo = R.id.wizard_logo;
	public static final int wizard_title = R.id.wizard_title;
	public static final int wizard_text = R.id.wizard_text;
	public static final int wizard_detail_layout = R.id.wizard_detail_layout;
	public static final int wizard_back_button = R.id.wizard_back_button;
	public static final int wizard_next_button = R.id.wizard_next_button;
	public static final int wizard_pager = R.id.wizard_pager;
	public static final int wizard_dots_layout = R.id.wizard_dots_layout;
	/**
	 * Ids with the help prefix; help_html_view appears above.
	 */
	public static final int help_back_button = R.id.help_back_button;
	public static final int help_close_button = R.id.help_close_button;
	public static final int demo_help_button = R.id.demo_help_button;
	public static final int demo_progress_bar = R.id.demo_progress_bar;
	public static final int demo_loading_layout = R.id.demo_loading_layout;
	public static final int demo_error_layout = R.id.demo_error_layout;
	public static final int demo_header_text = R.id.demo_header_text;
	public static final int demo_footer_text = R.id.demo_footer_text;
	public static final int demo_empty_view = R.id.demo_empty_view;
	public static final int demo_error_view = R.id.demo_error_view;
	public static final int demo_error_message_view = R.id.demo_error_message_view;
	public static final int demo_item_list = R.id.demo_item_list;
	/**
	 * The remaining iab ids, declared apart from the group above.
	 */
	public static final int iab_error_view = R.id.iab_error_view;
	public static final int iab_error_message_view = R.id.iab_error_message_view;
	public static final int iab_item_list = R.id.iab_item_list;
	/**
	 * Ids with the menu prefix.
	 */
	public static final int menu_load_license = R.id.menu_load_license;
	public static final int menu_enter_code = R.id.menu_enter_code;
	/**
	 * Ids with the about prefix.
	 */
	public static final int about_html_view = R.id.about_html_view;
	public static final int about_close_button = R.id.about_close_button;
	public static final int about_credits_button = R.id.about_credits_button;
	/**
	 * Ids with the password prefix.
	 */
	public static final int password_wrong = R.id.password_wrong;
	public static final int password_empty = R.id.password_empty;
	public static final int password_mismatch = R.id.password_mismatch;
	public static final int password_current = R.id.password_current;
	public static final int password_new = R.id.password_new;
	public static final int password_confirm = R.id.password_confirm;
	/**
	 * The permission_message id, kept apart from the permission_item group above.
	 */
	public static final int permission_message = R.id.permission_message;
	/**
	 * Ids with the whats_new prefix, ending the list.
	 */
	public static final int whats_new_web = R.id.whats_new_web;
	public static final int whats_new_continue = R.id.whats_new_continue;
	public static final int whats_new_agree = R.id.whats_new_agree;
	public static final int whats_new_opt_in = R.id.whats_new_opt_in;
	public static final int whats_new_link_first = R.id.whats_new_link_first;
	public static final int whats_new_link_second = R.id.whats_new_link_second;
}
