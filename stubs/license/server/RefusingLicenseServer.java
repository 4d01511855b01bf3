package license.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server, which can't be had here: it listens on this machine and
 * refuses every request with the plain-text error answer that the licence client reads.
 */
public class RefusingLicenseServer implements Runnable, AutoCloseable
{
	public static final String REFUSAL = "License refused";

	public final ServerSocket socket;
	public int requests;

	public RefusingLicenseServer(int port) throws IOException
	{
		socket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this, "licence server stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run()
	{
		while (!socket.isClosed())
		{
			try (Socket client = socket.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
				String line;
				while ((line = in.readLine()) != null && !line.isEmpty())
				{
					// request line and headers are read and not used
				}
				requests++;
				byte[] body = REFUSAL.getBytes(StandardCharsets.US_ASCII);
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				out.flush();
			}
			catch (IOException closed)
			{
				// the socket was closed, or the client went away
			}
		}
	}

	@Override
	public void close() throws IOException
	{
		socket.close();
	}

	/** Runs the stand-in on the port of the licence server setting until the process ends. */
	public static void main(String[] args) throws Exception
	{
		new RefusingLicenseServer(Integer.parseInt(args.length > 0 ? args[0] : "8484"));
		Thread.currentThread().join();
	}
}
