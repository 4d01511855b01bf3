/*
 * Picks a Bluetooth adapter implementation for the running Android API level, using one shared
 * factory whose context is replaced on every getInstance call. createAdapter refuses the emulator
 * model "sdk" and reads the API level by reflection. Levels below 5 get the Gerdavax adapter, 5 to
 * 9 the official adapter, and 10 or above the V10 adapter. Any failure while building the adapter
 * is wrapped in a TBluetoothException.
 */
package bluetooth;

import android.content.Context;

import com.milerio.bluetooth.android.AndroidBluetoothAdapter;
import com.milerio.bluetooth.android.sdk1x.GerdavaxBluetoothAdapter;
import com.milerio.bluetooth.android.sdk2x.OfficialBluetoothAdapter;
import com.milerio.bluetooth.android.sdk2x.OfficialBluetoothAdapterV10;

import java.lang.reflect.Field;

import bluetooth.BluetoothAdapterProvider;
import com.milerio.bluetooth.TBluetoothException;

public class BluetoothAdapterFactory implements BluetoothAdapterProvider
{
	// static fields
	public static BluetoothAdapterFactory instance = null;
	
	// fields
	public Context context = null;
	
	/**
	 * Get singleton instance
	 *
	 * @return Singleton instance
	 */
	public static BluetoothAdapterFactory getInstance(Context context)
	{
		if ( instance == null )
		{
			instance = new BluetoothAdapterFactory();
		}
		
		// The context is overwritten on every call, so adapters created later receive the most
		// recent context passed in, not the first one.
		instance.context = context;
		
		return instance;
	}
	
	/**
	 * Creates a new instance of a bluetooth adapter
	 *
	 * @return the new instance
	 * @throws TBluetoothException if no available
	 */
	@Override
	public AndroidBluetoothAdapter createAdapter()
		throws TBluetoothException
	{
		if (android.os.Build.MODEL.equals("sdk"))
		{
			throw new TBluetoothException("Bluetooth disabled on SDK");
		}
		
		int apiLevel;
		
		try
		{
			// If reading the field fails, the level falls back to 3, which sends creation down the
			// Gerdavax path below.
			final Field fld = android.os.Build.VERSION.class.getDeclaredField("SDK_INT");
			apiLevel = fld.getInt(null);
		}
		catch (Throwable t)
		{
			apiLevel = 3;
		}
		
		try
		{
			if (apiLevel < 5)
			{
				return new GerdavaxBluetoothAdapter(context);
			}
			
			if (apiLevel < 10)
			{
				return new OfficialBluetoothAdapter(context);
			}
			
			return new OfficialBluetoothAdapterV10(context);
		}
		catch (Throwable t)
		{
			throw new TBluetoothException("Unexcepted error for SDK " + android.os.Build.VERSION.SDK_INT, t);
		}
	}
}
