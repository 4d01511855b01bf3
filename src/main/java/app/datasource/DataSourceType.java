/*
 * Lists the kinds of data source. isServer holds for the four server kinds, and isPersistent holds
 * for the four client kinds other than HTTP_CLIENT.
 */
package app.datasource;

public enum DataSourceType
{
	BLUETOOTH_CLIENT,
	BLUETOOTH_SERVER,
	HTTP_CLIENT,
	TCP_CLIENT,
	TCP_SERVER,
	UDP_CLIENT,
	UDP_SERVER,
	WEBSOCKET_CLIENT,
	WEBSOCKET_SERVER;

	public boolean isServer()
	{
		switch (this)
		{
			case TCP_SERVER:
			case UDP_SERVER:
			case BLUETOOTH_SERVER:
			case WEBSOCKET_SERVER:
				return true;
			default:
				return false;
		}
	}

	public boolean isPersistent()
	{
		return !isServer() && this != HTTP_CLIENT;
	}
}
