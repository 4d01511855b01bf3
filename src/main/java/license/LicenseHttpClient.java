package license;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * HTTP client of the licence server requests, identified by the product name.
 */
public class LicenseHttpClient
{
	public final CloseableHttpClient client;

	public LicenseHttpClient(String userAgent)
	{
		client = HttpClientBuilder.create().setUserAgent(userAgent).build();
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
}
