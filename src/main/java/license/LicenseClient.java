package license;

import com.milerio.android.TApplication;

import java.io.IOException;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The client for the license server.
 */
public class LicenseClient
{
	/**
	 * @see LicenseClient
	 */
	public interface Response2
	{
	}

	/**
	 * @see LicenseClient
	 */
	public interface SuccessResponse extends Response2
	{
		String getSystemId();

		String getLicenseKey();

		String getSettings();
	}

	/**
	 * @see LicenseClient
	 */
	public interface ErrorResponse extends Response2
	{
		String getErrorMessage();
	}

	// http client
	public LicenseHttpClient httpClient;

	// xml parser
	public final XmlPullParserFactory parserFactory;

	// checksum computing helper
	public final ActivationRequestBuilder checksum;

	/**
	 * Initializes the data of the client.
	 *
	 * @param application the holding application
	 * @throws LicenseException
	 */
	public LicenseClient(final TApplication application) throws LicenseException
	{
		try
		{
			httpClient = new LicenseHttpClient(application.getProductName());
			parserFactory = XmlPullParserFactory.newInstance();
			checksum = new ActivationRequestBuilder(application, MessageDigest.getInstance("SHA1"));
		}
		catch (Throwable t)
		{
			throw new LicenseException("System resources insufficient", t);
		}
	}

	/**
	 * Closes the client.
	 */
	public void close()
	{
		if (httpClient != null)
		{
			httpClient.shutdown();
			httpClient = null;
		}
	}

	/**
	 * Fetches a license from the given URL <b>sign</b> and tries to parse
	 * it according to the '<i>Content-Type</i>'.
	 *
	 * @param sign the URL of the request
	 * @return the response of the server
	 * @throws LicenseException will be thrown in case of a <b>communication error</b> or a
	 *                          <b>missing server response</b>
	 */
	public Response2 fetch(final String sign)
		throws LicenseException
	{
		HttpGet httpGet = null;
		Response2 oResponse = null;

		try
		{
			httpGet = new HttpGet(sign);

			final HttpResponse httpResponse = httpClient.execute(httpGet);

			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				throw new Exception("HTTP error " + httpResponse.getStatusLine().getStatusCode());
			}

			final HttpEntity entity = httpResponse.getEntity();

			if (entity != null)
			{
				// parse it
				oResponse = ResponseParser.parseResponse(entity.getContentType().getValue(), entity.getContent(), parserFactory);
				// the response has been read, so the request is not aborted
				httpGet = null;
			}
		}
		catch (IOException t)
		{
			throw new LicenseException("Communication with server failed", t);
		}
		catch (Throwable t)
		{
			throw new LicenseException("Communication error", t);
		}
		finally
		{
			if (httpGet != null)
			{
				httpGet.abort();
			}
		}

		// post-processing

		if (oResponse == null)
		{
			throw new LicenseException("Missing response from server");
		}

		return oResponse;
	}

	/**
	 * Fetches a 'signed' license based on <b>sBaseUrl</b> and <b>signedRequest</b> and tries to parse
	 * it according to the '<i>Content-Type</i>'.
	 *
	 * @param sBaseUrl        the base URL of the MOAS service without any trailing slash
	 * @param signedRequest the request holding the signature and the body
	 * @return the response of the server
	 * @throws LicenseException will be thrown in case of a <b>communication error</b> or a
	 *                          <b>missing server response</b>
	 */
	public Response2 fetchSigned(String sBaseUrl, final ActivationRequestBuilder.ActivationRequest signedRequest) throws LicenseException
	{
		return fetch(sBaseUrl + "/" + signedRequest);
	}

	/**
	 * Provides the {@link ActivationRequestBuilder}.
	 *
	 * @return the specific helper
	 */
	public ActivationRequestBuilder getChecksumHelper()
	{
		return checksum;
	}


}
