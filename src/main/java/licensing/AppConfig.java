package licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.milerio.android.TApplication;
import com.milerio.android.configuration.AppConfigManager;
import com.milerio.android.vending.billing.MoasLicenseTask;

/**
 * The licence part of the app's managed configuration (app restrictions set by a device
 * administrator): a licence key for all devices or for this device, or an activation code. The
 * licence found last is stored in the preferences "app_config".
 */
public class AppConfig
{
	public static final String KEY_LICENSE_ALL_DEVICES = "license_key_all_devices";
	public static final String KEY_DEVICE_ID_ALL_DEVICES = "device_id_all_devices";
	public static final String KEY_LICENSE_DEVICE = "license_key";
	public static final String KEY_SYSTEM_ID = "system_id";
	public static final String KEY_LICENSEE = "licensee";
	public static final String KEY_ACTIVATION_CODE = "activation_code";

	/** Which configuration entry the licence was taken from */
	public enum Mode
	{
		None, License_AllDevices, License_SingleDevice, Activation
	}

	public final Context context;
	public Bundle restrictions;
	public Mode mode;
	public SharedPreferences.Editor pending;

	public AppConfig(Context context)
	{
		this.context = context;
		this.restrictions = new Bundle();
		this.mode = Mode.None;
	}

	public static AppConfig create(TApplication application)
	{
		AppConfig config = new AppConfig(application);
		config.load();
		return config;
	}

	/** Reads the app restrictions again, through the app's configuration manager */
	public void load()
	{
		AppConfigManager manager = AppConfigManager.getInstance(context);
		manager.loadRestrictions();
		restrictions = manager.getRestrictions();
	}

	/** @return false when a licence key is given without the id that it is bound to */
	public boolean isValid()
	{
		return (!has(KEY_LICENSE_ALL_DEVICES) || has(KEY_DEVICE_ID_ALL_DEVICES) || has(KEY_LICENSEE))
				&& (!has(KEY_LICENSE_DEVICE) || has(KEY_SYSTEM_ID));
	}

	public boolean has(String key)
	{
		return !TextUtils.isEmpty(restrictions.getString(key));
	}

	public boolean hasLicenseForAllDevices()
	{
		return has(KEY_LICENSE_ALL_DEVICES);
	}

	public String getAllDevicesLicenseKey()
	{
		return restrictions.getString(KEY_LICENSE_ALL_DEVICES);
	}

	public String getAllDevicesDeviceId()
	{
		return restrictions.getString(KEY_DEVICE_ID_ALL_DEVICES);
	}

	public boolean hasLicenseForDevice()
	{
		return has(KEY_LICENSE_DEVICE);
	}

	public String getDeviceLicenseKey()
	{
		return restrictions.getString(KEY_LICENSE_DEVICE);
	}

	public String getSystemId()
	{
		return restrictions.getString(KEY_SYSTEM_ID);
	}

	public String getLicensee()
	{
		return restrictions.getString(KEY_LICENSEE);
	}

	public boolean hasActivation()
	{
		return has(KEY_ACTIVATION_CODE);
	}

	public String getActivationCode()
	{
		return restrictions.getString(KEY_ACTIVATION_CODE);
	}

	public Mode getMode()
	{
		return mode;
	}

	public void setMode(Mode mode)
	{
		this.mode = mode;
	}

	/** Keeps the licence that the licence task found, until commit */
	public void storeLicense(MoasLicenseTask.LicenseInfo info)
	{
		pending = context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
				.putString("mode", mode.name())
				.putInt("type", info.getType())
				.putLong("expiration", info.getExpiration())
				.putString("error", info.getError());
	}

	public void commit()
	{
		if (pending != null)
			pending.commit();
		pending = null;
	}
}
