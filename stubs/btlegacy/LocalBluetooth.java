package btlegacy;

import android.content.Context;

/**
 * Stand-in for the local adapter of the Bluetooth library of Android 1.x, which no registry
 * serves. Devices since Android 2.0 have no such stack, so this adapter is never enabled and
 * finds no remote device.
 */
public class LocalBluetooth
{
	public static LocalBluetooth getInstance(Context context)
	{
		return new LocalBluetooth();
	}

	public boolean isEnabled()
	{
		return false;
	}

	public RemoteBluetooth getRemoteDevice(String address) throws Exception
	{
		throw new Exception("No Android 1.x Bluetooth stack on this device");
	}
}
