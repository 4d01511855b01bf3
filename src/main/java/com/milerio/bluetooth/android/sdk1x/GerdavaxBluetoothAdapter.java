/*
 * Implements the Bluetooth adapter API over the LocalBluetooth instance obtained for the context,
 * wrapping remote devices in LegacyConnection objects. Server sockets are not offered:
 * createServerSocket always throws. isEnabled reports false when the query fails.
 */
package com.milerio.bluetooth.android.sdk1x;

import android.content.Context;

import com.milerio.bluetooth.android.AndroidBluetoothAdapter;

import bluetooth.BluetoothConnection;
import com.milerio.bluetooth.TBluetoothException;
import bluetooth.BluetoothServer;

import btlegacy.LocalBluetooth;
import btlegacy.RemoteBluetooth;

import btlegacyconn.LegacyConnection;

public class GerdavaxBluetoothAdapter extends AndroidBluetoothAdapter {

    /**
     * Obtained once in the constructor, and used by both createRemoteDevice and isEnabled.
     */
    public LocalBluetooth manager;
    
    public GerdavaxBluetoothAdapter(Context context) {
        super(context);
        this.manager = LocalBluetooth.getInstance(context);
    }

    @Override
    public BluetoothConnection createRemoteDevice(String address, boolean secure) throws TBluetoothException {
        // Any failure, including a bad address, is rethrown as a TBluetoothException that names the
        // address.
        try {
            RemoteBluetooth remoteDevice = manager.getRemoteDevice(address);
            return new LegacyConnection(remoteDevice);
        } catch (Exception e) {
            throw new TBluetoothException("Failed create remote device "+address, e);
        }
    }

    @Override
    public BluetoothServer createServerSocket(String serviceName) throws TBluetoothException {
        // Fails for every service name, so callers must handle TBluetoothException here.
        throw new TBluetoothException("Not yet supported");
    }
    
    @Override
    public boolean isEnabled() {
        try {
            return manager.isEnabled();
        } catch (Exception e) {
            // A failed query counts as disabled after its stack trace is printed.
            e.printStackTrace();
            return false;
        }
    }

}
