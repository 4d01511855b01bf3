/*
 * Gives the ids of XML resources of the generated R class for the device settings screens:
 * Bluetooth, inet and websocket clients and servers, the HTTP client and request, and the connect
 * and data settings.
 */
package app.resources;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class PreferenceXmlRes
{
	/**
	 * Field names mix upper case and camel case; the resource names all begin with stdio_.
	 */
	public static final int BLUETOOTH_CLIENT = R.xml.stdio_bluetooth_client;
	public static final int BLUETOOTH_SERVER = R.xml.stdio_bluetooth_server;
	public static final int inetClientPrefs = R.xml.stdio_inet_client;
	public static final int inetServerPrefs = R.xml.stdio_inet_server;
	public static final int websocketClientPrefs = R.xml.stdio_websocket_client;
	public static final int websocketServerPrefs = R.xml.stdio_websocket_server;
	public static final int HTTP_CLIENT = R.xml.stdio_http_client;
	public static final int httpRequestPrefs = R.xml.stdio_http_request;
	public static final int CONNECT = R.xml.stdio_connect;
	public static final int DATA = R.xml.stdio_data;
}
