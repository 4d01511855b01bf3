package bluetooth;

import com.milerio.bluetooth.TBluetoothException;
import com.milerio.stdio.adapter.AdapterState;

/**
 * A Bluetooth adapter: connections to remote devices over the serial port profile and a server
 * that accepts them.
 */
public interface BluetoothAdapterApi
{
	BluetoothConnection createRemoteDevice(String address, boolean secure) throws TBluetoothException;

	BluetoothServer createServerSocket(String serviceName) throws TBluetoothException;

	boolean isEnabled();

	/** @return READY when enabled, DISABLED otherwise */
	default AdapterState getState()
	{
		return isEnabled() ? AdapterState.READY : AdapterState.DISABLED;
	}

	/** The adapter of a device without Bluetooth */
	class Missing implements BluetoothAdapterApi
	{
		public final TBluetoothException cause;

		public Missing(TBluetoothException cause)
		{
			this.cause = cause;
		}

		@Override
		public BluetoothConnection createRemoteDevice(String address, boolean secure) throws TBluetoothException
		{
			throw cause;
		}

		@Override
		public BluetoothServer createServerSocket(String serviceName) throws TBluetoothException
		{
			throw cause;
		}

		@Override
		public boolean isEnabled()
		{
			return false;
		}

		@Override
		public AdapterState getState()
		{
			return AdapterState.NOT_AVAILABLE;
		}
	}
}
