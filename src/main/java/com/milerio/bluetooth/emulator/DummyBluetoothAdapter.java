package com.milerio.bluetooth.emulator;

import bluetooth.BluetoothAdapterApi;
import bluetooth.BluetoothConnection;
import bluetooth.BluetoothException;
import bluetooth.BluetoothServer;

import simulation.BluetoothDevice;
import simulation.SerialNumberSource;

/**
 * Dummy implementation of {@link BluetoothAdapterApi} with emulated devices
 */
public class DummyBluetoothAdapter implements BluetoothAdapterApi {

	/**
	 * Serial numbers delivered by the first emulated device
	 */
	public static final String[] serialNumbers = { "S440010300010340", "PQ53278987", "53287986436436909786",
		"FNHGD678798532", "55748798", "FZUFDO888886353", "N808916" };

	public boolean enabled;

	public BluetoothDevice[] devices;



	/**
	 * Constructor
	 */
	public DummyBluetoothAdapter() {
		// Three emulated devices. Only the first has a name and a serial number source; the others
		// have just an address.
		devices = new BluetoothDevice[3];

		for (int i = 0; i < devices.length; i++) {

			if (i == 0) {
				devices[i] = new BluetoothDevice("VoyagerBT 5605430688", "00:0C:A7:01:CE:DE",
					new SerialNumberSource(serialNumbers, 1000L), null);
			} else {
				// For i = 1 and 2 this gives "01:11:22:33:AA:BB" and "02:11:22:33:AA:BB".
				devices[i] = new BluetoothDevice("0" + i + ":11:22:33:AA:BB");
			}
		}
	}



	/**
	 * Find the {@link BluetoothConnection} for a given MAC address
	 * 
	 * @param mac
	 *            MAC address
	 * @param reload
	 *            <code>true</code> to enforce reload of bonded devices
	 */
	@Override
	public BluetoothConnection findConnection(String mac, boolean reload) {

		// Search registered devices by MAC address
		for (int i = 0; i < devices.length; i++) {
			// The reload flag has no effect, because the device array is built once in the
			// constructor.
			if (devices[i].getAddress().equals(mac)) {
				return devices[i];
			}
		}
		// Returned when no emulated device has the given address.
		return null;
	}



	@Override
	public BluetoothServer openServer(String serverName) throws BluetoothException {
		throw new BluetoothException("Not yet supported");

	}



	@Override
	public boolean isEnabled() {
		// False until a caller sets the public field.
		return enabled;
	}

}
