/*
 * Re-exposes string resource ids from the generated R class under this package's names: dialog
 * button labels, sync messages and error texts. Each field copies one R.string id unchanged.
 */
package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class Strings
{
	public static final int button_cancel = R.string.button_cancel;
	public static final int button_close = R.string.button_close;
	public static final int button_ok = R.string.button_ok;
	public static final int sync_title = R.string.sync_title;
	public static final int sync_cancelling = R.string.sync_cancelling;
	public static final int sync_exporting = R.string.sync_exporting;
	public static final int sync_importing = R.string.sync_importing;
	public static final int sync_completed = R.string.sync_completed;
	/**
	 * error_failed, error_general and error_authentication are unnumbered messages, kept apart
	 * from the error_code_ series below.
	 */
	public static final int error_failed = R.string.error_failed;
	public static final int error_general = R.string.error_general;
	public static final int error_authentication = R.string.error_authentication;
	/**
	 * The error_code_ fields are numbered only in their names. Nothing here maps a numeric code to
	 * a field, so a caller has to pick the right field itself.
	 */
	public static final int error_code_5 = R.string.error_code_5;
	public static final int error_code_7 = R.string.error_code_7;
	public static final int error_code_8 = R.string.error_code_8;
	public static final int error_code_9 = R.string.error_code_9;
	public static final int error_code_11 = R.string.error_code_11;
	public static final int error_code_12 = R.string.error_code_12;
	public static final int error_code_100 = R.string.error_code_100;
	public static final int error_code_101 = R.string.error_code_101;
	public static final int error_code_102 = R.string.error_code_102;
	public static final int error_code_200 = R.string.error_code_200;
	public static final int error_code_400 = R.string.error_code_400;
	public static final int error_code_401 = R.string.error_code_401;
	public static final int error_code_402 = R.string.error_code_402;
	/**
	 * error_detail and error_hint close the list as two more unnumbered strings.
	 */
	public static final int error_detail = R.string.error_detail;
	public static final int error_hint = R.string.error_hint;
}
