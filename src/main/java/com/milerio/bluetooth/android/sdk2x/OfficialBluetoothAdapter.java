/*
 * Implements the Bluetooth adapter API on the platform BluetoothAdapter. Remote addresses become
 * OfficialConnection objects, and server sockets are RFCOMM listeners wrapped in OfficialServer.
 * The constructor throws TBluetoothException when the device has no default adapter, so later
 * methods use bluetoothAdapter without a null check. The secure flag is not used here;
 * OfficialBluetoothAdapterV10 passes it on.
 */
package com.milerio.bluetooth.android.sdk2x;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;

import com.milerio.bluetooth.android.AndroidBluetoothAdapter;

import bluetooth.BluetoothConnection;
import com.milerio.bluetooth.TBluetoothException;
import bluetooth.BluetoothServer;

import btofficial.OfficialConnection;
import btofficial.OfficialServer;

import java.util.UUID;

@SuppressLint("NewApi")
public class OfficialBluetoothAdapter extends AndroidBluetoothAdapter {

    /**
     * Fixed UUID that createServerSocket registers in the service record.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothAdapter bluetoothAdapter = null;
    
    public OfficialBluetoothAdapter(Context context) throws TBluetoothException {
        super(context);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) 
            throw new TBluetoothException("Bluetooth is not supported on this hardware platform");
    }
    
    @Override
    public BluetoothConnection createRemoteDevice(String address, boolean secure) {
        // An address not in the form "00:11:22:AA:BB:CC" makes getRemoteDevice throw
        // IllegalArgumentException, which is not wrapped here.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        return new OfficialConnection(bluetoothAdapter, device);
    }

    @Override
    public BluetoothServer createServerSocket(String serviceName) throws TBluetoothException {
        try {
            // This registers an RFCOMM service record with the given name. Any failure is wrapped
            // in a TBluetoothException.
            BluetoothServerSocket server = bluetoothAdapter.listenUsingRfcommWithServiceRecord(serviceName, SPP_UUID);
            return new OfficialServer(server);
        }
        catch (Exception e) {
            throw new TBluetoothException("Error while creating bluetooth server", e);
        }
    }
    
    @Override
    public boolean isEnabled() {
        return bluetoothAdapter.isEnabled();
    }
}
