package com.milerio.stdio.datasource;

import com.milerio.stdio.ResponseFormat;
import com.milerio.stdio.SettingsStore;
import com.milerio.stdio.exception.InvalidSettingsFormatException;
import com.milerio.stdio.util.StringUtils;

/**
 * Settings of a {@link DatasourceType#HTTP_CLIENT} DataSource.
 *
 */
public class HttpClientSettings extends DatasourceSettings {

	/**
	 * Default field names of the response format; DEFAULT_FORMAT is built from them.
	 */
	public static final String[] FIELD_NAMES = { "PROTOCOL", "STATUS_CODE", "STATUS_MESSAGE", "HEADERS", "BODY" };

	public static final DatasourceType DATASOURCE_TYPE = DatasourceConstants.HTTP_CLIENT;

	// Default settings are copied !
	// Use the getters to retrieve the current values
	private static final RequestMethod DEFAULT_METHOD = RequestMethod.GET;
	/**
	 * These shared defaults are copied by setResponseFormat and setResponse, so changing one
	 * instance's settings never alters them.
	 */
	private static final ResponseFormat DEFAULT_FORMAT = new ResponseFormat(FIELD_NAMES);
	private static final DataEncoding DEFAULT_ENCODING = DataEncoding.TEXT_UTF8URL;
	private static final ResponseSettings DEFAULT_RESPONSE = new ResponseSettings();

	@Override
	protected String getDefaultUrl() {
		return "httpbin.org/ip?";
	}

	@Override
	protected int getDefaultPort() {
		return -1;
	}

	protected String defaultContentType() {
		return "text/plain; charset=utf-8";
	}

	protected String defaultDataCharset() {
		return "utf-8";
	}

	protected RequestMethod defaultRequestMethod() {
		return HttpClientSettings.DEFAULT_METHOD;
	}

	protected ResponseFormat defaultResponseFormat() {
		return HttpClientSettings.DEFAULT_FORMAT;
	}

	protected DataEncoding defaultDataEncoding() {
		return HttpClientSettings.DEFAULT_ENCODING;
	}

	protected ResponseSettings defaultResponse() {
		return HttpClientSettings.DEFAULT_RESPONSE;
	}

	// ===

	/**
	 * Defines the encoding of the data which is send through the wire.
	 *
	 */
	public enum DataEncoding {
		/** Send (received) in textual raw format without additional encoding operation. */
		TEXT_RAW,
		TEXT_UTF8URL,
		BINARY_URL;

		/**
		 * Returns if the MIME-Type-Argument charset is a required part of a content-type HTTP header.
		 *
		 * @return <code>true</code> if <code>encoding</code> on HTTP calls requires an charset assertion
		 */
		public boolean charsetRequired() {
			// Both text encodings require a charset; only BINARY_URL omits it.
			return this != BINARY_URL;
		}

	}

	/**
	 * Defines the supported HTTP request methods.
	 *
	 */
	public enum RequestMethod {
		GET,
		POST
	}

	// ===

	private RequestMethod requestMethod;
	private ResponseFormat responseFormat;
	private DataEncoding dataEncoding;
	private String dataCharset;
	private String contentType;
	private ResponseSettings response;

	/** {@inheritDoc} */
	@Override
	public DatasourceType getDatasourceType() {
		return DATASOURCE_TYPE;
	}

	/**
	 * Defaultconstructor.
	 */
	public HttpClientSettings() {
		super();
		this.setRequestMethod(defaultRequestMethod());
		this.setResponseFormat(defaultResponseFormat());
		this.setDataEncoding(defaultDataEncoding());
		this.setDataCharset(defaultDataCharset());
		this.setContentType(defaultContentType());
		this.setResponse(defaultResponse());
	}

	/**
	 * Copy constructor.
	 *
	 * @param source source from which to copy.
	 */
	public HttpClientSettings(HttpClientSettings source) {
		// Mutable parts pass through the copying setters, so the copy shares no ResponseFormat or
		// ResponseSettings with the source.
		super(source.url, source.port);
		this.setRequestMethod(source.requestMethod);
		this.setResponseFormat(source.responseFormat);
		this.setDataEncoding(source.dataEncoding);
		this.setDataCharset(source.dataCharset);
		this.setContentType(source.contentType);
		this.setResponse(source.response);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEqualTo(Settings object) {
		if (object instanceof HttpClientSettings) {
			HttpClientSettings settings = (HttpClientSettings) object;
			// responseFormat and response are non-null here, because both constructors set them
			// through setters that create new objects.
			return super.isEqualTo(object) &&
					(this.requestMethod == settings.requestMethod) &&
					this.responseFormat.isEqualTo(settings.responseFormat) &&
					(this.dataEncoding == settings.dataEncoding) &&
					StringUtils.areEqual(this.dataCharset, settings.dataCharset) &&
					StringUtils.areEqual(this.contentType, settings.contentType) &&
					this.response.isEqualTo(settings.response);
		}
		return false;
	}

	/**
	 * Sets the request method to use with this HTTP connection.
	 */
	public void setRequestMethod(RequestMethod requestMethod) {
		this.requestMethod = requestMethod;
	}

	/**
	 * Sets the format for all notifications sent from this data-source. The given format is copied.
	 */
	public void setResponseFormat(ResponseFormat responseFormat) {
		this.responseFormat = new ResponseFormat(responseFormat);
	}

	/**
	 * Defines how the received STDIO data is sent through the network.
	 *
	 * @param dataEncoding data-encoding algorithm.
	 */
	public void setDataEncoding(DataEncoding dataEncoding) {
		this.dataEncoding = dataEncoding;
	}

	/**
	 * Sets the contentType header. A <code>null</code> value is stored as empty string.
	 */
	public void setContentType(String contentType) {
		// Keeps contentType non-null so isEqualTo and writeSettings can use it directly.
		this.contentType = (contentType == null) ? "" : contentType;
	}

	/**
	 * Sets the value of the charset part of the contentType header. A <code>null</code> value is stored as empty
	 * string.
	 */
	public void setDataCharset(String dataCharset) {
		// Same rule as contentType: the charset is never stored as null through this setter.
		this.dataCharset = (dataCharset == null) ? "" : dataCharset;
	}

	/**
	 * Sets the response settings. The given settings are copied.
	 *
	 * @param response settings of received responses.
	 */
	public void setResponse(ResponseSettings response) {
		this.response = new ResponseSettings(response);
	}

	/**
	 * Returns the request method, which is used with this HTTP connection.
	 *
	 * @return requestMethod
	 */
	public RequestMethod getRequestMethod() {
		return requestMethod;
	}

	/**
	 * Returns how to transfer received STDIO-Output through the network part of the client connection.
	 *
	 * @return dataEncoding
	 */
	public DataEncoding getDataEncoding() {
		return dataEncoding;
	}

	/**
	 * Returns the character set used for the transferred data.
	 *
	 * @return dataCharset
	 */
	public String getDataCharset() {
		return dataCharset;
	}

	/**
	 * Returns the response settings.
	 *
	 * @return the response settings
	 */
	public ResponseSettings getResponse() {
		// Returns the stored object itself, so changes made by the caller modify these settings.
		return response;
	}

	/**
	 * Returns the contentType for HTTP settings.
	 *
	 * @return connection's contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * readSettings accepts only this version.
	 */
	private static final int VERSION_CODE = 1;

	/** {@inheritDoc} */
	@Override
	public int getVersion() {
		return HttpClientSettings.VERSION_CODE;
	}

	private static final String KEY_REQUESTMETHOD = "REQUEST_METHOD";
	private static final String KEY_RESPONSEFORMAT = "RESPONSE_FORMAT";
	private static final String KEY_DATAENCODING = "DATA_ENCODING";
	private static final String KEY_DATACHARSET = "DATA_CHARSET";
	private static final String KEY_CONTENTTYPE = "CONTENT_TYPE";

	/** {@inheritDoc} */
	@Override
	protected void readSettings(SettingsStore store, int version) throws InvalidSettingsFormatException {
		// version control
		switch (version) {
		// Any other version is rejected before any field is read.
		case 1:
			break;
		default:
			throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.UNKNOWN_DATASOURCE_VERSION);
		}

		// Base fields come first, in the same order as in writeSettings.
		super.readSettings(store, 1);
		// A missing key falls back to the default. A present name must match a constant exactly,
		// because valueOf is case-sensitive. For example, "post" fails with
		// UNKNOWN_REQUEST_METHOD.
		String aux = store.getString(KEY_REQUESTMETHOD, defaultRequestMethod().toString());
		try {
			this.requestMethod = RequestMethod.valueOf(aux);
		} catch (IllegalArgumentException e) {
			throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.UNKNOWN_REQUEST_METHOD);
		}
		this.responseFormat.read(store, KEY_RESPONSEFORMAT, defaultResponseFormat());
		aux = store.getString(KEY_DATAENCODING, defaultDataEncoding().toString());
		try {
			this.dataEncoding = DataEncoding.valueOf(aux);
		} catch (IllegalArgumentException e) {
			throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.UNKNOWN_DATA_ENCODING);
		}
		// Assigned directly, bypassing the null-to-empty rule of the setters.
		this.dataCharset = store.getString(KEY_DATACHARSET, defaultDataCharset());
		this.contentType = store.getString(KEY_CONTENTTYPE, defaultContentType());
		this.response.read(store, false, defaultResponse());
	}

	/** {@inheritDoc} */
	@Override
	protected void writeSettings(SettingsStore store, int version) {
		super.writeSettings(store, version);
		// These enums do not override toString, so it yields the constant name, which readSettings
		// parses back with valueOf.
		store.putString(KEY_REQUESTMETHOD, this.requestMethod.toString());
		this.responseFormat.write(store, KEY_RESPONSEFORMAT);
		store.putString(KEY_DATAENCODING, this.dataEncoding.toString());
		store.putString(KEY_DATACHARSET, this.dataCharset);
		store.putString(KEY_CONTENTTYPE, this.contentType);
		// The keys and the false flag must match those used in readSettings.
		this.response.write(store, false);
	}

	/** {@inheritDoc} */
	@Override
	public Settings copy() {
		return new HttpClientSettings(this);
	}

}
