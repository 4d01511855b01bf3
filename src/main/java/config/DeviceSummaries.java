package config;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.resources.StringRes;
import stdio.device.DeviceSettings;

/**
 * One-line descriptions of devices for preference summaries and device lists.
 */
public final class DeviceSummaries
{
	private DeviceSummaries()
	{
	}

	/**
	 * Name and source type of the device, e.g. "Scanner (BLUETOOTH_CLIENT)".
	 */
	public static String describe(Context context, DeviceSettings settings)
	{
		return context.getString(StringRes.deviceSummary, settings.getName(), settings.getSourceType());
	}

	/**
	 * Text for a Bluetooth device type as {@link BluetoothDevice#getType()} gives it.
	 */
	public static String describeType(Context context, int type)
	{
		switch (type)
		{
			case BluetoothDevice.DEVICE_TYPE_CLASSIC:
				return context.getString(StringRes.typeClassic);
			case BluetoothDevice.DEVICE_TYPE_LE:
				return context.getString(StringRes.typeLowEnergy);
			case BluetoothDevice.DEVICE_TYPE_DUAL:
				return context.getString(StringRes.typeDual);
			default:
				return context.getString(StringRes.typeUnknown);
		}
	}
}
