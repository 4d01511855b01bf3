package com.milerio.bluetooth.android;

import android.content.Context;

import bluetooth.BluetoothAdapterApi;

/**
 * Base class of the Bluetooth adapters for the Android platform.
 */
public abstract class AndroidBluetoothAdapter implements BluetoothAdapterApi {
	
	/**
	 * Subclasses pass their Context here; this constructor stores nothing.
	 */
	public AndroidBluetoothAdapter(Context context) {
		super();
	
	}
	  
	
}
