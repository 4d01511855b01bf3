/*
 * Wraps one Apache HttpClient that sends every request with a fixed user agent through a pooled
 * connection manager. http connections use httpclient's plain socket factory. https connections
 * use PlatformSslSocketFactory, which connects a plain socket, layers the platform's default TLS
 * socket over it, and checks the host name after the handshake. shutdown closes the client and
 * ignores any close error.
 */
package license;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP client of the licence server requests, identified by the product name.
 * Its sockets come from the platform: httpclient's own SSL factory needs the
 * org.apache.http.conn.ssl classes that Android's framework holds in an older form.
 */
public class LicenseHttpClient
{
	public final CloseableHttpClient client;

	public LicenseHttpClient(String userAgent)
	{
		client = HttpClientBuilder.create().setUserAgent(userAgent)
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new PlatformSslSocketFactory()).build()))
			.build();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException
	{
		return client.execute(request);
	}

	public void shutdown()
	{
		try
		{
			client.close();
		}
		catch (IOException ignored)
		{
		}
	}

	/**
	 * TLS sockets of the platform, checked against the host name as {@link HttpsURLConnection} checks them.
	 */
	static class PlatformSslSocketFactory implements LayeredConnectionSocketFactory
	{
		@Override
		public Socket createSocket(HttpContext context)
		{
			// Returns an unconnected socket; connectSocket binds and connects it.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote, InetSocketAddress local, HttpContext context) throws IOException
		{
			// Binds to a local address only when the connection manager supplies one.
			if (local != null)
				socket.bind(local);
			socket.connect(remote, timeout);
			// Passes the host name rather than the resolved address, so the certificate check
			// below uses the name the request was made for.
			return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException
		{
			// autoClose is true, so closing the TLS socket also closes the connected socket
			// beneath it.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			// The handshake is started explicitly so that the session holds the peer's
			// certificates before the name check reads them.
			ssl.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession()))
			{
				// On a name mismatch, the socket is closed and the connection fails with
				// SSLPeerUnverifiedException, which is an IOException that execute passes on.
				ssl.close();
				throw new SSLPeerUnverifiedException("Certificate does not match " + target);
			}
			return ssl;
		}
	}
}
