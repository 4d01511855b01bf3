/*
 * Opens an RFCOMM socket to one remote device's serial port service and hands out its streams.
 * connect must come first: it stops discovery, gets a socket from createSocket, which subclasses
 * override to pick the socket kind, and blocks until the link is up. The stream getters then read
 * that shared socket field, which close releases and clears.
 */
package btofficial;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import bluetooth.BluetoothConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * RFCOMM connection to the serial port profile of a remote device.
 */
@SuppressLint("MissingPermission")
public class OfficialConnection implements BluetoothConnection
{
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public final BluetoothAdapter adapter;
	public final BluetoothDevice device;
	public BluetoothSocket socket;

	public OfficialConnection(BluetoothAdapter adapter, BluetoothDevice device)
	{
		this.adapter = adapter;
		this.device = device;
	}

	/**
	 * Gives an authenticated, encrypted socket that finds the remote service by its service record
	 * with SPP_UUID.
	 */
	public BluetoothSocket createSocket() throws IOException
	{
		return device.createRfcommSocketToServiceRecord(SPP_UUID);
	}

	@Override
	public void connect() throws IOException
	{
		// Discovery slows a connection down, so it is stopped first.
		adapter.cancelDiscovery();
		socket = createSocket();
		socket.connect();
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	@Override
	public void close() throws IOException
	{
		// The socket is null before connect or after an earlier close, so such a call does nothing
		// further.
		if (socket != null)
			socket.close();
		socket = null;
	}

	@Override
	public boolean isPaired()
	{
		return device.getBondState() == BluetoothDevice.BOND_BONDED;
	}
}
