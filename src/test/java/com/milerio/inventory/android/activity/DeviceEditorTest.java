package com.milerio.inventory.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
		settings.typePref.getOnPreferenceChangeListener().onPreferenceChange(settings.typePref, "TCP_CLIENT");
		settings.deviceConfigPref.onClick();
		Intent edit = shadowOf(settings).getNextStartedActivity();
		assertEquals(INetClientPreferences.class.getName(), edit.getComponent().getClassName());

		INetClientPreferences editor = Robolectric.buildActivity(INetClientPreferences.class, edit).setup().get();
		assertFalse(editor.onPreferenceChange(editor.serverPortPref, "0"));
		assertFalse(editor.onPreferenceChange(editor.serverPortPref, "70000"));
		assertTrue(editor.onPreferenceChange(editor.serverAddressPref, "127.0.0.1"));
		assertTrue(editor.onPreferenceChange(editor.serverPortPref, "9100"));

		DeviceSettings device = new DeviceStore(RuntimeEnvironment.getApplication()).loadFirstDevice();
		assertEquals(DataSourceType.TCP_CLIENT, device.getSourceType());
		TcpClientSettings tcp = (TcpClientSettings) device.getDataSourceSettings();
		assertEquals("127.0.0.1", tcp.getAddress());
		assertEquals(9100, tcp.getPort());
		assertTrue(settings.deviceConfigPref.getSummary().toString().endsWith("127.0.0.1:9100"));
	}
}
