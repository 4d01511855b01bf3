package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices paired with this one.
 */
public final class BluetoothDevices
{
	private BluetoothDevices()
	{
	}

	/**
	 * Returns the paired devices, or an empty list when there is no adapter or no permission.
	 */
	public static List<BluetoothDeviceInfo> getDevices()
	{
		List<BluetoothDeviceInfo> result = new ArrayList<BluetoothDeviceInfo>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
		{
			return result;
		}
		try
		{
			for (BluetoothDevice device : adapter.getBondedDevices())
			{
				result.add(new BluetoothDeviceInfo(device.getName(), device.getAddress(), device.getType()));
			}
		}
		catch (SecurityException e)
		{
			// no Bluetooth permission: nothing to list
		}
		return result;
	}
}
