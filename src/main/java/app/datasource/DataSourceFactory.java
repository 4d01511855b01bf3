/*
 * Maps each DataSourceType to a settings class and a data source class. createSettings gives fresh
 * default settings for a type. create builds the source that matches settings.getType(), casting
 * the settings to the class createSettings uses for that same type.
 */
package app.datasource;

import java.util.Objects;

public class DataSourceFactory {

	public static DataSourceSettings createSettings(DataSourceType type) {
		switch (type) {
			case BLUETOOTH_SERVER: return new SppSettings();
			case BLUETOOTH_CLIENT: return new BluetoothSettings();
			case HTTP_CLIENT: return new HttpSettings();
			case TCP_SERVER: return new TcpServerSettings();
			case TCP_CLIENT: return new TcpClientSettings();
			case UDP_SERVER: return new UdpServerSettings();
			case UDP_CLIENT: return new UdpClientSettings();
			case WEBSOCKET_SERVER: return new WebSocketServerSettings();
			case WEBSOCKET_CLIENT: return new WebSocketClientSettings();
			default: throw new EnumConstantNotPresentException(DataSourceType.class, "Unknown data source type!");
		}
	}

	public static DataSource create(DataSourceSettings settings, DataSource.Listener listener) {
		// Null settings fail here with a NullPointerException carrying this message.
		Objects.requireNonNull(settings, "No data source settings!");
		switch (settings.getType()) {
			// Only the server types and WEBSOCKET_CLIENT receive the listener at construction; the
			// other clients start without one and need setListener. Settings whose getType
			// disagrees with their class fail the cast with a ClassCastException.
			case BLUETOOTH_SERVER: return new BluetoothServerStream((SppSettings) settings, listener);
			case BLUETOOTH_CLIENT: return new BluetoothClientStream((BluetoothSettings) settings);
			case HTTP_CLIENT: return new HttpClientDataSource((HttpSettings) settings);
			case TCP_SERVER: return new TcpServerDataSource((TcpServerSettings) settings, listener);
			case TCP_CLIENT: return new TcpClientDataSource((TcpClientSettings) settings);
			case UDP_SERVER: return new UdpServerDataSource((UdpServerSettings) settings, listener);
			case UDP_CLIENT: return new UdpClientDataSource((UdpClientSettings) settings);
			case WEBSOCKET_SERVER: return new WebSocketServerStream((WebSocketServerSettings) settings, listener);
			case WEBSOCKET_CLIENT: return new WebSocketClientStream((WebSocketClientSettings) settings, listener);
			// Reached only by a constant added to DataSourceType without a case here.
			default: throw new EnumConstantNotPresentException(DataSourceType.class, "Unknown data source type!");
		}
	}
}
