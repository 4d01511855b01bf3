/*
 * Re-exposes layout resource ids from the generated R class under this package's own constant
 * names. Each field copies one R.layout id unchanged.
 */
package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class LayoutIds
{
	/**
	 * The constant name differs from the layout file here: manualLicenseLayout points at the
	 * manual_license layout.
	 */
	public static final int manualLicenseLayout = R.layout.manual_license;
	public static final int welcome = R.layout.welcome;
	public static final int welcome_wait = R.layout.welcome_wait;
	public static final int activity_ask_permissions = R.layout.activity_ask_permissions;
	public static final int ask_permissions_item = R.layout.ask_permissions_item;
	public static final int dialog_ask_permissions = R.layout.dialog_ask_permissions;
	public static final int product_row = R.layout.product_row;
	public static final int activity_iab_list = R.layout.activity_iab_list;
	public static final int activity_demo_jammer = R.layout.activity_demo_jammer;
	public static final int help_activity = R.layout.help_activity;
	public static final int setup_wizard = R.layout.setup_wizard;
	public static final int setup_wizard_html = R.layout.setup_wizard_html;
	/**
	 * fragmentLayout points at the wizard_page layout, so its name does not match the file it
	 * refers to.
	 */
	public static final int fragmentLayout = R.layout.wizard_page;
	/**
	 * licenseInfoLayout points at the license_info layout.
	 */
	public static final int licenseInfoLayout = R.layout.license_info;
	public static final int about_activity = R.layout.about_activity;
	public static final int password_change = R.layout.password_change;
	public static final int password_enter = R.layout.password_enter;
	public static final int activity_permission = R.layout.activity_permission;
	public static final int whats_new = R.layout.whats_new;
}
