/*
 * Tests the device settings reached from the settings screen. Choosing TCP_CLIENT and opening the
 * device page leads to INetClientPreferences, whose change handlers accept or refuse values and
 * store accepted ones, together with values from its data and connect subpages, so a fresh
 * DeviceStore loads them. The second test exports the settings to a file returned from a
 * create-document request, replaces the device and imports the file back.
 */
package com.milerio.inventory.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import com.milerio.stdio.android.preference.activity.ConnectPreferences;
import com.milerio.stdio.android.preference.activity.DataPreferences;
import com.milerio.stdio.android.preference.activity.INetClientPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.datasource.DataSourceType;
import app.datasource.TcpClientSettings;
import app.stdio.config.DeviceStore;
import stdio.device.DeviceSettings;

/**
 * The scanner connection edited from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceEditorTest
{
	@Test
	public void tcpClientAddressAndPortAreStoredAndBadPortsRefused() throws Exception
	{
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Calls the type preference's change listener directly, as a user choice would, so the
		// device page then opens the TCP client editor.
		settings.typePref.getOnPreferenceChangeListener().onPreferenceChange(settings.typePref, "TCP_CLIENT");
		settings.deviceConfigPref.onClick();
		Intent edit = shadowOf(settings).getNextStartedActivity();
		assertEquals(INetClientPreferences.class.getName(), edit.getComponent().getClassName());

		INetClientPreferences editor = Robolectric.buildActivity(INetClientPreferences.class, edit).setup().get();
		// A refused change returns false. The test expects ports 0 and 70000 to be refused and
		// 9100 to be accepted.
		assertFalse(editor.onPreferenceChange(editor.serverPortPref, "0"));
		assertFalse(editor.onPreferenceChange(editor.serverPortPref, "70000"));
		assertTrue(editor.onPreferenceChange(editor.serverAddressPref, "127.0.0.1"));
		assertTrue(editor.onPreferenceChange(editor.serverPortPref, "9100"));

		// A new DeviceStore reads from storage, showing that accepted changes were saved at once
		// and not only held in the editor.
		DeviceSettings device = new DeviceStore(RuntimeEnvironment.getApplication()).loadFirstDevice();
		assertEquals(DataSourceType.TCP_CLIENT, device.getSourceType());
		TcpClientSettings tcp = (TcpClientSettings) device.getDataSourceSettings();
		assertEquals("127.0.0.1", tcp.getAddress());
		assertEquals(9100, tcp.getPort());
		assertTrue(settings.deviceConfigPref.getSummary().toString().endsWith("127.0.0.1:9100"));

		// the data page's delimiter and the connect page's attempts
		editor.onPreferenceClick(editor.dataPagePreference);
		// Each subpage is started for result and built from the recorded intent.
		DataPreferences data = Robolectric.buildActivity(DataPreferences.class,
				shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
		assertTrue(data.onPreferenceChange(data.delimiterPreference, ";"));
		editor.onPreferenceClick(editor.connectPagePreference);
		ConnectPreferences connect = Robolectric.buildActivity(ConnectPreferences.class,
				shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
		assertTrue(connect.onPreferenceChange(connect.attemptsPreference, "5"));
		device = new DeviceStore(RuntimeEnvironment.getApplication()).loadFirstDevice();
		assertEquals(";", device.getDelimiter());
		assertEquals(5, device.getConnectAttempts());
		// The port set earlier survives the saves made by the subpages.
		assertEquals(9100, ((TcpClientSettings) device.getDataSourceSettings()).getPort());
	}

	@Test
	public void deviceSettingsExportImportRestoresThem() throws Exception
	{
		DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
		DeviceSettings device = new DeviceSettings(DataSourceType.TCP_CLIENT);
		((TcpClientSettings) device.getDataSourceSettings()).setPort(9100);
		// Saves a TCP client device with port 9100 as the state that the export should capture.
		store.saveSingleDevice(device);
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		File export = new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.xml");
		settings.exportPreferences();
		Intent create = shadowOf(settings).getNextStartedActivityForResult().intent;
		// Answering the create-document request with a file URI makes the screen write its export
		// there.
		shadowOf(settings).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(export)));

		// A UDP_SERVER device replaces the TCP one, so the import has something to restore.
		device = new DeviceSettings(DataSourceType.UDP_SERVER);
		store.saveSingleDevice(device);
		settings.importPreferences(Uri.fromFile(export));
		device = store.loadFirstDevice();
		assertEquals(DataSourceType.TCP_CLIENT, device.getSourceType());
		assertEquals(9100, ((TcpClientSettings) device.getDataSourceSettings()).getPort());
	}
}
