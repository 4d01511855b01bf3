/*
 * Lists the datasource kinds and classifies them: the four server types count as servers, and
 * reconnecting is offered only for client types other than HTTP_CLIENT.
 */
package com.milerio.stdio.datasource;

public enum DatasourceType {
	BLUETOOTH_CLIENT,
	BLUETOOTH_SERVER,
	HTTP_CLIENT,
	TCP_CLIENT,
	TCP_SERVER,
	UDP_CLIENT,
	UDP_SERVER,
	WEBSOCKET_CLIENT,
	WEBSOCKET_SERVER;

	public boolean isReconnectAvailable() {
		return ((!isServer()) && (this != HTTP_CLIENT));
	}

	public boolean isServer() {
		switch (this) {
		case BLUETOOTH_SERVER:
		case TCP_SERVER:
		case UDP_SERVER:
		case WEBSOCKET_SERVER:
			return true;

		default:
			return false;
		}
	}
}
