package app.datasource;

import com.milerio.stdio.adapter.AdapterState;
import device.error.ConnectionException;

public interface DataSource {
	public interface SourceInfo {
		boolean isServer();

		DataSourceType getType();

		/** @return true when the data ends, as an HTTP response does; the other sources run until closed */
		boolean isFinite();
	}

	public interface Listener {
		void onInfo(Object source);
		void onMessage(Object message);
		void onError(ConnectionException error);
	}

	/**
	 * Each source decides how delay is used; the TCP client passes it as its connect timeout.
	 */
	void connect2(int delay) throws ConnectionException;
	void disconnect();
	void close() throws ConnectionException;
	void closeQuietly();
	void setListener(Listener listener);
	AdapterState getState2();
	SourceInfo getInfo();
	/**
	 * Returns the number of bytes placed in dest; 0 or a negative count are possible.
	 */
	int read(byte[] dest) throws ConnectionException;
}
