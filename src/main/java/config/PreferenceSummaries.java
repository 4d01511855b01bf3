/*
 * Builds the summary texts for device preference entries from string resources and a
 * DeviceSettings object. The three value summaries only insert the given string into a format.
 * connectSummary and dataSummary read the device's settings and join their parts. requestSummary
 * describes the HTTP request of the device's data source. Every method is static and keeps no
 * state.
 */
package config;

import android.content.Context;

import app.datasource.DataSourceSettings;
import app.datasource.HttpSettings;
import app.resources.StringRes;
import stdio.device.DeviceSettings;

/**
 * Summaries shown under the device preference entries.
 */
public final class PreferenceSummaries
{
	/**
	 * Private, so the class is never instantiated.
	 */
	private PreferenceSummaries()
	{
	}

	public static String timeoutSummary(Context context, String value)
	{
		// Uses the same milliseconds format as delaySummary, and the value is inserted as given,
		// without parsing.
		return context.getString(StringRes.millisecondsSummary, value);
	}

	public static String delaySummary(Context context, String value)
	{
		return context.getString(StringRes.millisecondsSummary, value);
	}

	public static String sizeSummary(Context context, String value)
	{
		return context.getString(StringRes.bytesSummary, value);
	}

	public static String connectSummary(Context context, DeviceSettings device)
	{
		String summary = context.getString(StringRes.connectSummary, device.getConnectAttempts(),
				device.getConnectTimeout());
		if (device.isAutoReconnect())
		{
			// The reconnect text is appended directly after the connect text with no separator, so
			// any spacing must come from the resource.
			summary += context.getString(StringRes.reconnectSummary, device.getReconnectAttempts());
		}
		return summary;
	}

	public static String dataSummary(Context context, DeviceSettings device)
	{
		// When assembly is off, none of the other data options is shown.
		if (!device.isAssemblyEnabled())
		{
			return context.getString(StringRes.dataUnchangedSummary);
		}
		StringBuilder summary = new StringBuilder();
		if (device.isPacketSizeEnabled())
		{
			summary.append(context.getString(StringRes.bytesSummary, String.valueOf(device.getPacketSize())));
		}
		if (device.isTimeoutEnabled())
		{
			// append adds ", " only after an earlier part. With packet size off and timeout and
			// delimiter on, the result is "<timeout>, <delimiter>" with no leading comma. With all
			// three off, the result is an empty string.
			append(summary, context.getString(StringRes.millisecondsSummary, String.valueOf(device.getTimeout())));
		}
		if (device.isDelimiterEnabled())
		{
			append(summary, context.getString(StringRes.delimiterSummary, device.getDelimiter()));
		}
		return summary.toString();
	}

	public static String requestSummary(Context context, DeviceSettings device)
	{
		DataSourceSettings settings = device.getDataSourceSettings();
		// A source that is not HttpSettings, including null, gives an empty summary.
		if (!(settings instanceof HttpSettings))
		{
			return "";
		}
		HttpSettings http = (HttpSettings) settings;
		if (http.getMethod() == HttpSettings.RequestMethod.GET)
		{
			return http.getMethod().toString();
		}
		// Any method other than GET also shows the content type and the encoding, as in "POST
		// <type> (<encoding>)".
		return http.getMethod() + " " + http.getContentType() + " (" + http.getEncoding() + ")";
	}

	private static void append(StringBuilder summary, String part)
	{
		if (summary.length() > 0)
		{
			summary.append(", ");
		}
		summary.append(part);
	}
}
