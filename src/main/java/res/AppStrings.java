package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class AppStrings
{
	public static final int LICENSE_FILE = R.string.LICENSE_FILE;
	public static final int LICENSE_NAME = R.string.LICENSE_NAME;
	public static final int acquireErrorText = R.string.acquireErrorText;
	public static final int acquireSuccessAltText = R.string.acquireSuccessAltText;
	public static final int acquireSuccessText = R.string.acquireSuccessText;
	public static final int activationFileName = R.string.activationFileName;
	public static final int activationReadError = R.string.activationReadError;
	public static final int activation_page = R.string.activation_page;
	public static final int appName = R.string.appName;
	public static final int ask_permissions_title = R.string.ask_permissions_title;
	public static final int configInvalid = R.string.configInvalid;
	public static final int decoyFileName = R.string.decoyFileName;
	public static final int errorAcknowledgePurchase = R.string.errorAcknowledgePurchase;
	public static final int errorBillingNotReady = R.string.errorBillingNotReady;
	public static final int errorBillingSetup = R.string.errorBillingSetup;
	public static final int errorBothFiles = R.string.errorBothFiles;
	public static final int errorConsumePurchase = R.string.errorConsumePurchase;
	public static final int errorDecoyFile = R.string.errorDecoyFile;
	public static final int errorPurchasesUpdated = R.string.errorPurchasesUpdated;
	public static final int errorQueryOwnedItems = R.string.errorQueryOwnedItems;
	public static final int errorRecoveryFile = R.string.errorRecoveryFile;
	public static final int inapp_already_owned = R.string.inapp_already_owned;
	public static final int inapp_availability = R.string.inapp_availability;
	public static final int inapp_type = R.string.inapp_type;
	public static final int invalidKeyText = R.string.invalidKeyText;
	public static final int invalid_activation_code = R.string.invalid_activation_code;
	public static final int licenseErrorText = R.string.licenseErrorText;
	public static final int licenseFileName = R.string.licenseFileName;
	public static final int licenseNearlyExpired = R.string.licenseNearlyExpired;
	public static final int licenseReadError = R.string.licenseReadError;
	public static final int missing_permissions_message = R.string.missing_permissions_message;
	public static final int missing_permissions_title = R.string.missing_permissions_title;
	public static final int moas_more_info = R.string.moas_more_info;
	public static final int moas_subtitle = R.string.moas_subtitle;
	public static final int moas_title = R.string.moas_title;
	public static final int no_connection = R.string.no_connection;
	public static final int notSetText = R.string.notSetText;
	public static final int productName = R.string.productName;
	public static final int recoveryFileName = R.string.recoveryFileName;
	public static final int serverRejected = R.string.serverRejected;
	public static final int statusFormat = R.string.statusFormat;
	public static final int status_title = R.string.status_title;
	public static final int subscription_already_owned = R.string.subscription_already_owned;
	public static final int subscription_availability = R.string.subscription_availability;
	public static final int subscription_type = R.string.subscription_type;
	public static final int subtitle_products = R.string.subtitle_products;
	public static final int subtitle_subscriptions = R.string.subtitle_subscriptions;
	public static final int title_products = R.string.title_products;
	public static final int title_subscriptions = R.string.title_subscriptions;
	public static final int validatingText = R.string.validatingText;
	public static final int welcome_base_url = R.string.welcome_base_url;
	public static final int welcome_title_last_page = R.string.welcome_title_last_page;
	public static final int welcome_title_page = R.string.welcome_title_page;
	public static final int permission_camera_title = R.string.permission_camera_title;
	public static final int permission_camera_description = R.string.permission_camera_description;
	public static final int permission_contacts_title = R.string.permission_contacts_title;
	public static final int permission_read_contacts_description = R.string.permission_read_contacts_description;
	public static final int permission_get_accounts_description = R.string.permission_get_accounts_description;
	public static final int permission_location_title = R.string.permission_location_title;
	public static final int permission_location_description = R.string.permission_location_description;
	public static final int permission_phone_title = R.string.permission_phone_title;
	public static final int permission_read_phone_state_description = R.string.permission_read_phone_state_description;
	public static final int permission_call_phone_description = R.string.permission_call_phone_description;
	public static final int permission_sms_title = R.string.permission_sms_title;
	public static final int permission_sms_description = R.string.permission_sms_description;
	public static final int permission_storage_title = R.string.permission_storage_title;
	public static final int permission_storage_description = R.string.permission_storage_description;
	public static final int cancel = android.R.string.cancel;
	public static final int activationKeyInfo = R.string.activationKeyInfo;
	public static final int activationKeyTitle = R.string.activationKeyTitle;
	public static final int buttonNegative = R.string.buttonNegative;
	public static final int buttonPositive = R.string.buttonPositive;
	public static final int file_manager_missing_title = R.string.file_manager_missing_title;
	public static final int file_manager_missing_message = R.string.file_manager_missing_message;
	public static final int install_file_manager = R.string.install_file_manager;
	public static final int no_app_for_url = R.string.no_app_for_url;
	public static final int purchase_signature_invalid = R.string.purchase_signature_invalid;
	public static final int purchase_cache_unavailable = R.string.purchase_cache_unavailable;
}
