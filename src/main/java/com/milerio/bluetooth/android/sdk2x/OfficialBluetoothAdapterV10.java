/*
 * Uses the parent's platform adapter but creates OfficialConnectionV10 objects, which also receive
 * the secure flag. Construction still fails when there is no Bluetooth adapter.
 */
package com.milerio.bluetooth.android.sdk2x;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import bluetooth.BluetoothConnection;
import com.milerio.bluetooth.TBluetoothException;

import btofficial.OfficialConnectionV10;

@SuppressLint("NewApi")
public class OfficialBluetoothAdapterV10 extends OfficialBluetoothAdapter {

    public OfficialBluetoothAdapterV10(Context context) throws TBluetoothException {
        super(context);
    }
    
    @Override
    public BluetoothConnection createRemoteDevice(String address, boolean secure) {
        // Address handling is the same as in the parent; only the connection type and the secure
        // flag differ.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        return new OfficialConnectionV10(bluetoothAdapter, device, secure);
    }
}
