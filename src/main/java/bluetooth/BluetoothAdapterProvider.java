package bluetooth;

import com.milerio.bluetooth.TBluetoothException;

/**
 * Creates the Bluetooth adapter of the platform.
 */
public interface BluetoothAdapterProvider
{
	BluetoothAdapterApi createAdapter() throws TBluetoothException;
}
