/*
 * Settings for the HTTP client source: the address and port from AddressSettings, plus request
 * method, selected response fields, body encoding, charset, content type and SSL flag. Setters
 * store new FieldList and SslSettings objects, so instances do not share them with each other or
 * with the static defaults. readFields then fills those objects in place. Version 1 stores all of
 * these after the address and port, but keeps only the secure flag of the SSL settings.
 */
package app.datasource;

import static app.compat2.Strings.equalsNullSafe;

import core.FieldList;
import core.SettingsStore;
import device.error.FormatException;
import device.error.FormatException.FormatError;

public class HttpSettings extends AddressSettings
{
	public static enum RequestMethod {GET, POST}
	public static enum BodyEncoding
	{
		TEXT_RAW, TEXT_UTF8URL, BINARY_URL;

		/**
		 * TEXT_RAW and TEXT_UTF8URL are textual; fetch adds the charset to the Content-Type only
		 * for those two.
		 */
		public boolean isTextual()
		{
			return this != BINARY_URL;
		}
	}

	public static final DataSourceType TYPE = HttpClientDataSource.TYPE;

	/**
	 * Field names in the order fetch writes them; fetch checks these same strings with isSelected.
	 */
	public static final String[] KEYS = {"PROTOCOL", "STATUS_CODE", "STATUS_MESSAGE", "HEADERS", "BODY"};

	public static final RequestMethod DEFAULT_METHOD = RequestMethod.GET;
	/**
	 * Shared default; setResponseFormat wraps it in a new FieldList, so edits to an instance's
	 * format do not reach it.
	 */
	public static final FieldList FIELD_FORMAT = new FieldList(KEYS);
	public static final BodyEncoding DEFAULT_ENCODING = BodyEncoding.TEXT_UTF8URL;
	/**
	 * Shared default; setSsl copies it field by field.
	 */
	public static final SslSettings DEFAULT_SSL = new SslSettings();

	/**
	 * HTTP request method (GET or POST)
	 */
	public RequestMethod method;

	/**
	 * HTTP response data format
	 */
	public FieldList responseFormat;

	/**
	 * HTTP data encoding mode
	 */
	public BodyEncoding encoding;

	/**
	 * HTTP data charset
	 */
	public String charset;

	/**
	 * HTTP content-type header
	 */
	public String contentType;

	/**
	 * HTTP connection SSL/TLS settings
	 */
	public SslSettings ssl;

	/**
	 * AddressSettings' constructor has already run by now, using this class's defaultAddress and
	 * defaultPort.
	 */
	public HttpSettings()
	{
		setMethod(defaultMethod());
		setResponseFormat(defaultResponseFormat());
		setEncoding(defaultEncoding());
		setCharset(defaultCharset());
		setContentType(defaultContentType());
		setSsl(defaultSsl());
	}

	public HttpSettings(final HttpSettings other)
	{
		// Goes through the setters, so the copy gets its own FieldList and SslSettings rather than
		// the other's objects.
		super(other.address, other.port);
		setMethod(other.method);
		setResponseFormat(other.responseFormat);
		setEncoding(other.encoding);
		setCharset(other.charset);
		setContentType(other.contentType);
		setSsl(other.ssl);
	}

	public void setContentType(String contentType)
	{
		this.contentType = (contentType == null) ? "" : contentType;
	}

	public void setCharset(String charset)
	{
		this.charset = (charset == null) ? "" : charset;
	}

	public void setEncoding(BodyEncoding encoding)
	{
		this.encoding = encoding;
	}

	public void setMethod(RequestMethod method)
	{
		this.method = method;
	}

	public void setResponseFormat(FieldList responseFormat)
	{
		this.responseFormat = new FieldList(responseFormat);
	}

	public void setSsl(SslSettings ssl)
	{
		this.ssl = new SslSettings(ssl);
	}

	@Override
	public DataSourceSettings copy()
	{
		return new HttpSettings(this);
	}

	@Override
	public DataSourceType getType()
	{
		return TYPE;
	}

	@Override
	public void readFields(SettingsStore settings, int version) throws FormatException
	{
		switch (version)
		{
			case 1:
				super.readFields(settings, 1);
				// valueOf is case-sensitive, so a stored "get" fails just like an unknown name and
				// becomes a FormatException.
				String value = settings.getString("REQUEST_METHOD", defaultMethod().toString());
				try
				{
					method = RequestMethod.valueOf(value);
				}
				catch (IllegalArgumentException e)
				{
					throw new FormatException(FormatError.UNKNOWN_REQUEST_METHOD);
				}
				// Reads into this instance's own list, using the default format when the key is
				// missing.
				responseFormat.read(settings, "RESPONSE_FORMAT", defaultResponseFormat());
				value = settings.getString("DATA_ENCODING", defaultEncoding().toString());
				try
				{
					encoding = BodyEncoding.valueOf(value);
				}
				catch (IllegalArgumentException e)
				{
					throw new FormatException(FormatError.UNKNOWN_DATA_ENCODING);
				}
				charset = settings.getString("DATA_CHARSET", defaultCharset());
				contentType = settings.getString("CONTENT_TYPE", defaultContentType());
				// Passing false limits the read to SSL_ENABLED; the keystore fields keep their
				// current values.
				ssl.readFrom(settings, false, defaultSsl());
				break;
			default:
				throw new FormatException(FormatError.UNKNOWN_DATASOURCE_VERSION);
		}
	}

	@Override
	public void writeFields(SettingsStore settings, int version)
	{
		// Written in the same order readFields reads; ssl.writeTo with false stores only
		// SSL_ENABLED.
		super.writeFields(settings, version);
		settings.putString("REQUEST_METHOD", method.toString());
		responseFormat.write(settings, "RESPONSE_FORMAT");
		settings.putString("DATA_ENCODING", encoding.toString());
		settings.putString("DATA_CHARSET", charset);
		settings.putString("CONTENT_TYPE", contentType);
		ssl.writeTo(settings, false);
	}

	@Override
	public int getVersion()
	{
		return 1;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getCharset()
	{
		return charset;
	}

	public BodyEncoding defaultEncoding()
	{
		return DEFAULT_ENCODING;
	}

	public BodyEncoding getEncoding()
	{
		return encoding;
	}

	public String defaultContentType()
	{
		return "text/plain; charset=utf-8";
	}

	public String defaultCharset()
	{
		return "utf-8";
	}

	public RequestMethod defaultMethod()
	{
		return DEFAULT_METHOD;
	}

	public FieldList defaultResponseFormat()
	{
		return FIELD_FORMAT;
	}

	@Override
	public String defaultAddress()
	{
		return "httpbin.org/ip?";
	}

	@Override
	public int defaultPort()
	{
		return -1;
	}

	public SslSettings defaultSsl()
	{
		return DEFAULT_SSL;
	}

	public RequestMethod getMethod()
	{
		return method;
	}

	public SslSettings getSsl()
	{
		return ssl;
	}

	@Override
	public boolean matches(DataSourceSettings other)
	{
		if (other instanceof HttpSettings)
		{
			HttpSettings o = (HttpSettings) other;
			// ssl.matches compares all six SSL fields, not only the stored secure flag.
			return super.matches(other) && method == o.method
			       && responseFormat.matches(o.responseFormat)
			       && encoding == o.encoding
			       && equalsNullSafe(charset, o.charset)
				   && equalsNullSafe(contentType, o.contentType)
			       && ssl.matches(o.ssl);
		}
		else return false;
	}
}
