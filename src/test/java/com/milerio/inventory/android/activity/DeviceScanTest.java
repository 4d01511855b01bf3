package com.milerio.inventory.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.stdio.android.service.StdIOLocalService;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.datasource.DataSourceType;
import app.datasource.PortSettings;
import app.stdio.config.DeviceStore;
import stdio.device.DeviceSettings;

/**
 * Codes that a scanner device sends reach the items screen's search, through the I/O service. On a
 * tablet in landscape the list stays beside the detail of the item that each code opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DeviceScanTest
{
	ItemsListActivity main;

	ItemsListActivity startWith(DeviceSettings device)
	{
		ApplicationInventory app = (ApplicationInventory) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LAST_VERSION_CODE", app.getVersionCode())
				.putBoolean("BLUETOOTH_DEVICE_ENABLED", true).commit();
		new DeviceStore(app).saveSingleDevice(device);
		StdIOLocalService service = Robolectric.buildService(StdIOLocalService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StdIOLocalService.class),
				service.onBind(new Intent(app, StdIOLocalService.class)));
		return main = Robolectric.buildActivity(ItemsListActivity.class).setup().get();
	}

	String awaitSearch(String expected) throws InterruptedException
	{
		String query = null;
		for (int i = 0; i < 100 && !expected.equals(query); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			query = main.listFragment.searchWidget.getQuery().toString();
		}
		return query;
	}

	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@Test
	public void tcpServerDeviceFillsTheSearch() throws Exception
	{
		int port = freePort();
		DeviceSettings device = new DeviceSettings(DataSourceType.TCP_SERVER);
		((PortSettings) device.getSettings()).setPort(port);
		device.setFormattedMode(true);
		startWith(device);

		Socket scanner = null;
		for (int i = 0; i < 100 && scanner == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				scanner = new Socket("127.0.0.1", port);
			}
			catch (java.io.IOException notYet)
			{
				Thread.sleep(50);
			}
		}
		assertNotNull(scanner);
		OutputStream out = scanner.getOutputStream();
		out.write("4006381333931\n".getBytes("US-ASCII"));
		out.flush();
		assertEquals("4006381333931", awaitSearch("4006381333931"));
		out.write("12345\n".getBytes("US-ASCII"));
		out.flush();
		assertEquals("12345", awaitSearch("12345"));
		scanner.close();
	}
}
