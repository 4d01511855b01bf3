/*
 * Starts the items screen on an xlarge landscape configuration with one stored scanner device per
 * test and plays the scanner's side. That side uses loopback sockets, a local HTTP or WebSocket
 * peer, or Robolectric's Bluetooth shadows, and the test waits until the sent code shows in the
 * search widget. Background threads deliver the data, so helpers alternate short sleeps with main
 * looper idles, and awaitSource reads the first device of the test application's service. Two
 * tests wait for the ERROR state instead, and one of them restarts the device from the status
 * text.
 */
package com.milerio.inventory.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.billing.TestIabApplicationInventory;
import com.milerio.stdio.android.service.StdIOLocalService;
import com.milerio.stdio.device.DeviceState;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.datasource.AddressSettings;
import app.datasource.BluetoothClientStream;
import app.datasource.BluetoothServerStream;
import app.datasource.BluetoothSettings;
import app.datasource.UdpClientDataSource;
import app.datasource.DataSourceType;
import app.datasource.HttpSettings;
import app.datasource.PortSettings;
import app.stdio.config.DeviceStore;
import btofficial.OfficialConnection;
import btofficial.OfficialServer;
import stdio.device.DeviceSettings;

/**
 * Codes that a scanner device sends reach the items screen's search, through the I/O service. On a
 * tablet in landscape the list stays beside the detail of the item that each code opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DeviceScanTest
{
	/**
	 * Set by startWith and read by the helpers and close; it stays null when a test fails before
	 * starting the screen.
	 */
	ItemsListActivity main;
	ActivityController<ItemsListActivity> screen;

	/**
	 * Marks the welcome pages as seen, enables the Bluetooth device preference and saves the given
	 * device as the only one. Full activity setup then follows, which the tests expect to start
	 * that device.
	 */
	ItemsListActivity startWith(DeviceSettings device)
	{
		ApplicationInventory app = TestIabApplicationInventory.afterWelcome();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BLUETOOTH_DEVICE_ENABLED", true).commit();
		new DeviceStore(app).saveSingleDevice(device);
		screen = Robolectric.buildActivity(ItemsListActivity.class).setup();
		return main = screen.get();
	}

	/** The screen closes and its device stops, so that no device outlives its test. */
	@After
	public void close()
	{
		// With no screen started there is nothing to tear down. Otherwise pause, stop and destroy
		// run in lifecycle order, and the idle runs what they post.
		if (screen != null)
			screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 100 times, about 50 ms each (roughly 5 s), and returns the last query read, so a
	 * failing assertEquals shows what the search held.
	 */
	String awaitSearch(String expected) throws InterruptedException
	{
		String query = null;
		for (int i = 0; i < 100 && !expected.equals(query); i++)
		{
			pause();
			query = main.listFragment.searchWidget.getQuery().toString();
		}
		return query;
	}

	/** The data source of the device that the service runs, once it holds what connected says. */
	<T> T awaitSource(Class<T> type, java.util.function.Predicate<T> connected) throws InterruptedException
	{
		// Uses the same budget as awaitSearch and rereads the first device's dataSource each
		// round, since it may be missing or replaced while the device connects.
		for (int i = 0; i < 100; i++)
		{
			pause();
			java.util.List<stdio.device.StdIODevice> devices = TestIabApplicationInventory.service.clients;
			Object source = devices.isEmpty() ? null : devices.get(0).dataSource;
			// The predicate runs only after the type check, so it can read fields of the expected
			// source class.
			if (type.isInstance(source) && connected.test(type.cast(source)))
				return type.cast(source);
		}
		throw new AssertionError("no connected " + type.getSimpleName());
	}

	/**
	 * Binding port 0 lets the system pick a free port; the socket closes on return, so the device
	 * can bind that port.
	 */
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
		// The device's server may not be listening yet, so connecting is retried up to 100 times,
		// with each round idling the looper so startup work goes on.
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
		// In formatted mode each code is sent with a trailing newline, which the test expects to
		// end one scan.
		out.write("4006381333931\n".getBytes("US-ASCII"));
		out.flush();
		assertEquals("4006381333931", awaitSearch("4006381333931"));
		out.write("12345\n".getBytes("US-ASCII"));
		out.flush();
		assertEquals("12345", awaitSearch("12345"));
		scanner.close();
	}

	@Test
	public void tcpClientDeviceFillsTheSearchAndReconnectsAfterALostConnection() throws Exception
	{
		try (ServerSocket reader = new ServerSocket(0))
		{
			DeviceSettings device = new DeviceSettings(DataSourceType.TCP_CLIENT);
			((AddressSettings) device.getSettings()).setAddress("127.0.0.1");
			((AddressSettings) device.getSettings()).setPort(reader.getLocalPort());
			device.setFormattedMode(true);
			// A 100 ms reconnect pause keeps the wait for the second connection short after the
			// first is closed.
			device.setReconnectPause(100);
			startWith(device);
			Socket connection = accept(reader);
			connection.getOutputStream().write("4006381333931\n".getBytes("US-ASCII"));
			assertEquals("4006381333931", awaitSearch("4006381333931"));
			// Closing the accepted connection stands for a lost link; the next accept shows that
			// the client connected again.
			connection.close();
			connection = accept(reader);
			connection.getOutputStream().write("12345\n".getBytes("US-ASCII"));
			assertEquals("12345", awaitSearch("12345"));
			connection.close();
		}
	}

	/** The connection that the device makes to the reader, while the screen runs. */
	Socket accept(ServerSocket reader) throws Exception
	{
		// A 100 ms accept timeout over 50 rounds gives the device about 5 s, and the looper is
		// idled between attempts.
		reader.setSoTimeout(100);
		for (int i = 0; i < 50; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				return reader.accept();
			}
			catch (java.net.SocketTimeoutException notYet)
			{
			}
		}
		throw new AssertionError("the device did not connect");
	}

	@Test
	public void udpServerDeviceFillsTheSearch() throws Exception
	{
		int port = freePort();
		DeviceSettings device = new DeviceSettings(DataSourceType.UDP_SERVER);
		((PortSettings) device.getSettings()).setPort(port);
		device.setFormattedMode(true);
		startWith(device);
		byte[] code = "4006381333931\n".getBytes("US-ASCII");
		try (DatagramSocket scanner = new DatagramSocket())
		{
			String query = null;
			// UDP does not guarantee delivery and the server may not be bound yet, so the datagram
			// is resent up to 20 times, each followed by a full awaitSearch wait.
			for (int i = 0; i < 20 && !"4006381333931".equals(query); i++)
			{
				scanner.send(new DatagramPacket(code, code.length, InetAddress.getByName("127.0.0.1"), port));
				query = awaitSearch("4006381333931");
			}
			assertEquals("4006381333931", query);
		}
	}

	@Test
	public void udpClientDeviceFillsTheSearch() throws Exception
	{
		try (DatagramSocket scanner = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			DeviceSettings device = new DeviceSettings(DataSourceType.UDP_CLIENT);
			((AddressSettings) device.getSettings()).setAddress("127.0.0.1");
			((AddressSettings) device.getSettings()).setPort(scanner.getLocalPort());
			device.setFormattedMode(true);
			startWith(device);
			// Waits until the UDP client source has opened its socket before listening for its
			// datagram.
			awaitSource(UdpClientDataSource.class, udp -> udp.socket != null);
			// the scanner learns the client from the datagram that it sends on connecting
			DatagramPacket hello = new DatagramPacket(new byte[16], 16);
			// The 5 s timeout stops receive from blocking forever if no datagram comes.
			scanner.setSoTimeout(5000);
			scanner.receive(hello);
			byte[] code = "4006381333931\n".getBytes("US-ASCII");
			// The code goes back to the address and port that the hello came from.
			scanner.send(new DatagramPacket(code, code.length, hello.getSocketAddress()));
			assertEquals("4006381333931", awaitSearch("4006381333931"));
		}
	}

	@Test
	public void bluetoothClientDeviceFillsTheSearch() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The adapter is enabled and the remote address marked as bonded, so the client finds a
		// paired device.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")).setBondState(BluetoothDevice.BOND_BONDED);
		DeviceSettings device = new DeviceSettings(DataSourceType.BLUETOOTH_CLIENT);
		((BluetoothSettings) device.getSettings()).setAddress("00:11:22:33:44:55");
		device.setFormattedMode(true);
		startWith(device);
		BluetoothClientStream source = awaitSource(BluetoothClientStream.class, bluetooth -> bluetooth.inputStream != null);
		// The shadow socket's input stream feeder plays the scanner: bytes written here are read
		// through the device's stream.
		shadowOf(((OfficialConnection) source.socket).socket).getInputStreamFeeder().write("4006381333931\n".getBytes("US-ASCII"));
		assertEquals("4006381333931", awaitSearch("4006381333931"));
	}

	@Test
	public void bluetoothServerDeviceFillsTheSearch() throws Exception
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		DeviceSettings device = new DeviceSettings(DataSourceType.BLUETOOTH_SERVER);
		device.setFormattedMode(true);
		startWith(device);
		BluetoothServerStream source = awaitSource(BluetoothServerStream.class, bluetooth -> bluetooth.serverSocket != null);
		// deviceConnected on the shadow server socket hands back a socket for the remote device,
		// as if it had connected to the listening server.
		android.bluetooth.BluetoothSocket scanner = shadowOf(((OfficialServer) source.serverSocket).server)
				.deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(scanner).getInputStreamFeeder().write("4006381333931\n".getBytes("US-ASCII"));
		assertEquals("4006381333931", awaitSearch("4006381333931"));
	}

	@Test
	public void websocketServerDeviceFillsTheSearch() throws Exception
	{
		int port = freePort();
		DeviceSettings device = new DeviceSettings(DataSourceType.WEBSOCKET_SERVER);
		((PortSettings) device.getSettings()).setPort(port);
		device.setFormattedMode(true);
		startWith(device);
		org.java_websocket.client.WebSocketClient scanner = null;
		// A fresh client is made each round, since a Java-WebSocket client cannot be reused after
		// an attempt; connectBlocking waits up to 200 ms for the open.
		for (int i = 0; i < 50 && (scanner == null || !scanner.isOpen()); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			scanner = new org.java_websocket.client.WebSocketClient(new java.net.URI("ws://127.0.0.1:" + port)) {
				public void onOpen(org.java_websocket.handshake.ServerHandshake handshake) {}
				public void onMessage(String message) {}
				public void onClose(int code, String reason, boolean remote) {}
				public void onError(Exception ex) {}
			};
			if (!scanner.connectBlocking(200, java.util.concurrent.TimeUnit.MILLISECONDS))
				Thread.sleep(50);
		}
		assertTrue(scanner.isOpen());
		scanner.send("4006381333931\n");
		assertEquals("4006381333931", awaitSearch("4006381333931"));
		scanner.closeBlocking();
	}

	@Test
	public void websocketClientDeviceFillsTheSearch() throws Exception
	{
		int port = freePort();
		org.java_websocket.server.WebSocketServer reader = new org.java_websocket.server.WebSocketServer(
				new java.net.InetSocketAddress("127.0.0.1", port)) {
			public void onOpen(org.java_websocket.WebSocket scanner, org.java_websocket.handshake.ClientHandshake handshake)
			{
				// The reader sends the code as soon as the device connects, so the test only has
				// to wait for the search.
				scanner.send("4006381333931\n");
			}
			public void onClose(org.java_websocket.WebSocket scanner, int code, String reason, boolean remote) {}
			public void onMessage(org.java_websocket.WebSocket scanner, String message) {}
			public void onError(org.java_websocket.WebSocket scanner, Exception ex) {}
			public void onStart() {}
		};
		reader.start();
		try
		{
			DeviceSettings device = new DeviceSettings(DataSourceType.WEBSOCKET_CLIENT);
			((AddressSettings) device.getSettings()).setAddress("127.0.0.1");
			((AddressSettings) device.getSettings()).setPort(port);
			device.setFormattedMode(true);
			startWith(device);
			assertEquals("4006381333931", awaitSearch("4006381333931"));
		}
		finally
		{
			// In finally, so the server stops, waiting up to one second, even after a failed
			// assertion.
			reader.stop(1000);
		}
	}

	@Test
	public void httpClientDeviceFillsTheSearchWithTheAnswer() throws Exception
	{
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "4006381333931\n".getBytes("US-ASCII");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			DeviceSettings device = new DeviceSettings(DataSourceType.HTTP_CLIENT);
			HttpSettings http = (HttpSettings) device.getSettings();
			http.setAddress("127.0.0.1");
			http.setPort(server.getAddress().getPort());
			// Keeps only "BODY" among the selected response parts, so the search receives the
			// response body alone.
			http.responseFormat.selected.retainAll(java.util.Collections.singleton("BODY"));
			device.setFormattedMode(true);
			startWith(device);
			assertEquals("4006381333931", awaitSearch("4006381333931"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void httpClientDeviceWhoseHostRefusesEndsInTheErrorState() throws Exception
	{
		DeviceSettings device = new DeviceSettings(DataSourceType.HTTP_CLIENT);
		HttpSettings http = (HttpSettings) device.getSettings();
		http.setAddress("127.0.0.1");
		// Nothing listens on a free port, so each request is refused.
		http.setPort(freePort());
		startWith(device);
		// Polls until the presenter reports ERROR, within the same roughly 5 s budget.
		for (int i = 0; i < 100 && main.bluetoothPresenter.getConnectionState() != DeviceState.ERROR; i++)
			pause();
		assertEquals(DeviceState.ERROR, main.bluetoothPresenter.getConnectionState());
	}

	@Test
	public void takenPortEndsInTheErrorStateShownByTheStatusWidgetWhichRestartsTheDevice() throws Exception
	{
		// Holding this socket open keeps the port taken, so the device's server cannot bind it.
		ServerSocket taken = new ServerSocket(0);
		DeviceSettings device = new DeviceSettings(DataSourceType.TCP_SERVER);
		((PortSettings) device.getSettings()).setPort(taken.getLocalPort());
		// A single connection attempt moves the failure straight to the error state without
		// retries.
		device.setConnectionAttempts(1);
		startWith(device);
		for (int i = 0; i < 100 && main.listFragment.statusText.getVisibility() != View.VISIBLE; i++)
			pause();
		assertEquals(View.VISIBLE, main.listFragment.statusText.getVisibility());
		assertEquals(DeviceState.ERROR, main.bluetoothPresenter.getConnectionState());
		// a long press shows the button's text as its tooltip
		main.listFragment.toolboxButton.setText("Scanner");
		main.listFragment.toolboxButton.performLongClick();
		assertEquals("Scanner", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Releasing the port first lets the restart bind it; the loop then waits for STARTED and
		// for the status text to hide.
		taken.close();
		main.listFragment.statusText.performClick();
		for (int i = 0; i < 100 && (main.bluetoothPresenter.getConnectionState() != DeviceState.STARTED
				|| main.listFragment.statusText.getVisibility() != View.GONE); i++)
			pause();
		assertEquals(DeviceState.STARTED, main.bluetoothPresenter.getConnectionState());
		assertEquals(View.GONE, main.listFragment.statusText.getVisibility());
	}

	static void pause() throws InterruptedException
	{
		// The 50 ms sleep lets background threads make progress before the idle runs whatever they
		// posted to the main thread.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
