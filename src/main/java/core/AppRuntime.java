package core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bluetooth.BluetoothAdapterApi;
import bluetooth.BluetoothAdapterFactory;

import com.milerio.bluetooth.TBluetoothException;
import com.milerio.stdio.adapter.AdapterState;

import platform.AppRuntimeConfig;

/**
 * The platform services that the data sources use: the network, whose state the socket sources
 * report, and the device's Bluetooth adapter.
 */
public class AppRuntime
{
	public static AppRuntime instance;

	public final Context context;
	public final Services services;
	public final DeviceManager deviceManager;

	public AppRuntime(AppRuntimeConfig config)
	{
		this.context = config.context;
		this.services = new Services();
		this.deviceManager = new DeviceManager();
	}

	public static AppRuntime init(AppRuntimeConfig config)
	{
		instance = new AppRuntime(config);
		return instance;
	}

	public static AppRuntime instance()
	{
		return instance;
	}

	public static AppRuntime getInstance()
	{
		return instance;
	}

	public Services service()
	{
		return services;
	}

	public DeviceManager getDeviceManager()
	{
		return deviceManager;
	}

	/** The services of the runtime */
	public class Services
	{
		public final Network network = new Network();

		/** @return the network service */
		public Network service()
		{
			return network;
		}
	}

	/** The network that socket data sources use */
	public class Network
	{
		/** @return READY while the device has a network connection */
		public AdapterState getState()
		{
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager == null)
				return AdapterState.NOT_AVAILABLE;
			NetworkInfo info = manager.getActiveNetworkInfo();
			return info != null && info.isConnected() ? AdapterState.READY : AdapterState.DISABLED;
		}
	}

	/** The device's hardware adapters */
	public class DeviceManager
	{
		public BluetoothAdapterApi bluetooth;

		/** @return the Bluetooth adapter, or one that reports NOT_AVAILABLE when the device has none */
		public synchronized BluetoothAdapterApi getBluetoothAdapter()
		{
			if (bluetooth == null)
			{
				try
				{
					bluetooth = BluetoothAdapterFactory.getInstance(context).createAdapter();
				}
				catch (TBluetoothException e)
				{
					bluetooth = new BluetoothAdapterApi.Missing(e);
				}
			}
			return bluetooth;
		}
	}
}
