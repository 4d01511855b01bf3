/*
 * Gives the running platform's API level and builds a DeviceInfo from a context and its screen
 * size class.
 */
package app.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.milerio.android.DeviceInfo;

/**
 * Platform facts for the running device.
 */
public final class SdkFactory
{
	public static final int sdkInt = Build.VERSION.SDK_INT;

	private SdkFactory()
	{
	}

	public static DeviceInfo createDeviceInfo(Context context)
	{
		// The mask keeps only the size bits of screenLayout and drops the other layout flags.
		return new DeviceInfo(context, context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
	}
}
