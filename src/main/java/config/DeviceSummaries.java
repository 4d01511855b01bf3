package config;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.datasource.AddressSettings;
import app.datasource.DataSourceSettings;
import app.datasource.PortSettings;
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
	 * Name and source type of the device, and where it connects or listens, e.g.
	 * "Scanner (TCP_CLIENT) 127.0.0.1:9100".
	 */
	public static String describe(Context context, DeviceSettings settings)
	{
		String summary = context.getString(StringRes.deviceSummary, settings.getName(), settings.getSourceType());
		DataSourceSettings source = settings.getDataSourceSettings();
		if (source instanceof AddressSettings)
		{
			AddressSettings address = (AddressSettings) source;
			summary += " " + context.getString(StringRes.addressPart, address.getAddress(), address.getPort());
		}
		else if (source instanceof PortSettings)
		{
			summary += " " + context.getString(StringRes.portPart, ((PortSettings) source).getPort());
		}
		return summary;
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
