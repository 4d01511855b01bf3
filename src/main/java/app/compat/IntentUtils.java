package app.compat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.security.InvalidParameterException;
import java.util.Objects;

import res.AppStrings;

/**
 * Provides access to common android methods.
 * 
 */
public class IntentUtils {

	/**
	 * Outputs the key of an enum in the form "CanonicalClassName.NAME".
	 *
	 * @param enumInstance The enum constant.
	 * @return The key for the parameter
	 */
	public static String enumKey(Enum<?> enumInstance) {
		return formatEnumName(enumInstance.getClass(), enumInstance.name());
	}
	
	/**
	 * Formats a key as "CanonicalClassName.variableName".
	 *   
	 * @param root The class whose canonical name is used.
	 * @param variableName The name appended after the dot.
	 * @return The formatted key.
	 */
	public static String formatEnumName(Class<?> root, String variableName) {
		return String.format("%s.%s", root.getCanonicalName(), variableName);
	}

	/**
	 * Opens an URI in Browser, Outlook, etc. Throws an exception if the scheme
	 * or, for non-mailto URIs, the authority is missing. Shows a toast if no
	 * application can open the URI.
	 * 
	 * @param uri
	 *            Address to be opened.
	 * 
	 */
	public static void openUrl(Context context, Uri uri) {
		Objects.requireNonNull(uri, "URL may not be null.");
		if (uri.getScheme() == null) {
			throw new InvalidParameterException(String.format("Invalid URL: %s.\nScheme is missing.", uri.toString()));
		}

		Intent intent;
		if (uri.getScheme().equalsIgnoreCase("mailto")) {
			intent = new Intent(Intent.ACTION_SENDTO, uri);
		}
		else {
			if (uri.getAuthority() == null) {
				throw new InvalidParameterException(String.format("Invalid URL: %s.\nAuthority part is missing.", uri.toString()));
			}
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}

		try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
			Toast.makeText(context, AppStrings.no_app_for_url, Toast.LENGTH_SHORT).show();
        }
	}

	public static void openUrlString(Context context, String sUri) {
		openUrl(context, Uri.parse(sUri));
	}

	public static <T extends Enum<T>> T parseEnum(Class<T> enumType, String sParam) {
		Objects.requireNonNull(enumType, "enumType == null");
		Objects.requireNonNull(sParam, "sParam == null");
		int splitter = sParam.lastIndexOf('.');
		if (splitter < 0 || splitter >= sParam.length() - 1) {
			throw new IllegalArgumentException(String.format("Invalid parameter: %s", sParam));
		}

		return Enum.valueOf(enumType, sParam.substring(splitter + 1));
	}

}
