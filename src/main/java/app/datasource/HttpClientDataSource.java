/*
 * Fetches one HTTP response per connect and hands it to read as a single block of bytes. connect2
 * resets the state and calls send, which runs fetch on its own thread. That thread queues the
 * result or stores the exception in failure. read then throws that failure, copies out one queued
 * response, or returns 0 while none has arrived. A non-null request marks the source as connected,
 * and close clears it.
 */
package app.datasource;

import com.milerio.stdio.adapter.AdapterState;
import core.AppRuntime;
import util.BufferQueue;
import util.QueueMode;
import device.error.ConnectionException;
import device.error.NotConnectedException;
import net.Cancellable;
import net.SocketConfig;

import core.FieldList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClientDataSource extends BaseDataSource
{
	public static final DataSourceType TYPE = DataSourceType.HTTP_CLIENT;

	/**
	 * Responses waiting for read; each element is one whole answer built by fetch.
	 */
	public BufferQueue<byte[]> queue = new BufferQueue<>(QueueMode.GROW, 0);
	public SocketConfig request = null;
	public Cancellable call = null;
	/**
	 * Volatile because the request thread writes it and the reading thread checks it.
	 */
	public volatile ConnectionException failure = null;
	public final HttpSettings settings;

	public HttpClientDataSource(HttpSettings settings)
	{
		this.settings = settings;
	}

	/**
	 * Sends the request that the settings describe on a thread of its own; its answer, in the
	 * chosen response format, is queued for read.
	 */
	public Cancellable send()
	{
		final Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					queue.add(fetch());
				}
				catch (Exception e)
				{
					// the next read reports the failure; a new connect sends again
					failure = new ConnectionException(e);
				}
			}
		}, "HTTP_CLIENT (request)");
		thread.start();
		return new Cancellable()
		{
			@Override
			public void cancel()
			{
				// Cancelling only interrupts the request thread.
				thread.interrupt();
			}
		};
	}

	/**
	 * One request: GET, or POST with an empty body of the configured content type and, for
	 * textual encodings, charset. The answer holds the selected fields, one per line, the body
	 * last.
	 */
	public byte[] fetch() throws IOException
	{
		// The URL is the scheme chosen by the SSL flag, then the address, a colon, the port and a
		// trailing slash, so an address holding a path places it before the port.
		URL url = new URL((settings.getSsl().isSecure() ? "https" : "http") + "://" + settings.getAddress() + ":"
				+ settings.getPort() + "/");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try
		{
			connection.setRequestMethod(settings.getMethod().toString());
			if (settings.getMethod() == HttpSettings.RequestMethod.POST)
			{
				connection.setDoOutput(true);
				// With content type text/plain, encoding TEXT_RAW and charset utf-8, the header is
				// "text/plain; charset=utf-8"; with BINARY_URL the charset part is left off.
				connection.setRequestProperty("Content-Type", settings.getContentType()
						+ (settings.getEncoding().isTextual() ? "; charset=" + settings.getCharset() : ""));
				// Opening and closing the output stream sends the POST with an empty body.
				connection.getOutputStream().close();
			}
			int status = connection.getResponseCode();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			FieldList format = settings.responseFormat;
			// Header field 0 of HttpURLConnection is the status line, such as "HTTP/1.1 200 OK",
			// whose first word is the protocol.
			String statusLine = connection.getHeaderField(0);
			if (format.isSelected("PROTOCOL") && statusLine != null)
				answer.write((statusLine.split(" ")[0] + "\n").getBytes(StandardCharsets.ISO_8859_1));
			// With PROTOCOL, STATUS_CODE and STATUS_MESSAGE selected, that status line yields
			// "HTTP/1.1\n200\nOK\n" before any headers, each line encoded as ISO-8859-1.
			if (format.isSelected("STATUS_CODE"))
				answer.write((status + "\n").getBytes(StandardCharsets.ISO_8859_1));
			if (format.isSelected("STATUS_MESSAGE"))
				answer.write((connection.getResponseMessage() + "\n").getBytes(StandardCharsets.ISO_8859_1));
			// Keys start at index 1 to skip the status line, and the loop stops at the first
			// missing key.
			if (format.isSelected("HEADERS"))
				for (int i = 1; connection.getHeaderFieldKey(i) != null; i++)
					answer.write((connection.getHeaderFieldKey(i) + ": " + connection.getHeaderField(i) + "\n")
							.getBytes(StandardCharsets.ISO_8859_1));
			if (format.isSelected("BODY"))
			{
				// For statuses of 400 and up, getInputStream throws, so the error stream is read
				// instead; it can be null when there is no body.
				InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				if (body != null)
				{
					byte[] buffer = new byte[4096];
					for (int n; (n = body.read(buffer)) > 0;)
						answer.write(buffer, 0, n);
					body.close();
				}
			}
			return answer.toByteArray();
		}
		finally
		{
			// Runs on both success and failure, releasing the connection.
			connection.disconnect();
		}
	}

	@Override
	public void disconnect()
	{
		closeQuietly();
	}

	@Override
	public void close()
	{
		if (call != null) call.cancel();
		queue.clear();
		request = null;
		call = null;
	}

	@Override
	public DataSourceType getType()
	{
		return TYPE;
	}

	@Override
	public AdapterState getState2()
	{
		return AppRuntime.instance().service().service().getState();
	}

	/**
	 * Drops queued responses and sends the request; delay is not used.
	 */
	@Override
	public void connect2(int delay)
	{
		// The built config serves only as the non-null marker that read checks.
		request = new SocketConfig.SocketConfigBuilder().build();
		queue.clear();
		// failure is cleared before the new thread starts so that a quick failure of this request
		// is not wiped out, and queue.clear drops answers to earlier requests.
		failure = null;
		call = send();
	}

	@Override
	public int read(byte[] dest) throws ConnectionException
	{
		// Thrown before connect2 or after close.
		if (request == null) throw new NotConnectedException();
		// failure stays set until the next connect2, so every read after a failed request throws
		// it again.
		if (failure != null) throw failure;
		int size = 0;
		// Returns 0 while the response has not yet arrived, so callers poll.
		if (queue.size() > 0)
		{
			try
			{
				byte[] response = queue.take();
				size = response.length;
				// A response longer than dest ends up as a ConnectionException.
				if (size > dest.length) throw new IndexOutOfBoundsException("Read buffer too small.");
				System.arraycopy(response, 0, dest, 0, size);
			}
			catch (InterruptedException e)
			{
				throw new ConnectionException(e);
			}
			catch (IndexOutOfBoundsException e)
			{
				throw new ConnectionException(e);
			}
		}
		return size;
	}
}
