/*
 * Picks the socket kind from the secure flag given at construction. With true, connect gets the
 * same authenticated, encrypted socket as the base class; with false, it gets an insecure RFCOMM
 * socket to the same service record UUID.
 */
package btofficial;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * RFCOMM connection that can also be made without authentication and encryption.
 */
@SuppressLint("MissingPermission")
public class OfficialConnectionV10 extends OfficialConnection
{
	public final boolean secure;

	public OfficialConnectionV10(BluetoothAdapter adapter, BluetoothDevice device, boolean secure)
	{
		super(adapter, device);
		this.secure = secure;
	}

	@Override
	public BluetoothSocket createSocket() throws IOException
	{
		return secure ? device.createRfcommSocketToServiceRecord(SPP_UUID) : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
	}
}
