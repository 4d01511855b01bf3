package app.compat;

import android.content.Context;

import com.milerio.android.TApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Asset Utils provide utility functions for loading HTML content from assets.
 *
 */
public class AssetUtils {

	/**
	 * Base path for asset loading (for WebView and other URLs)
	 */
	public static final String ASSETS_BASE_URL = "file:///android_asset/"; 

	/**
	 * Returns true if a file exists in assets.
	 * 
	 * @param context Application context
	 * @param assetPath Path to the asset
	 * @return true iff the file exists
	 */
	public static boolean assetExists(Context context, String assetPath) {
		try (InputStream input = context.getAssets().open(assetPath)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Finds an existing path from a list of possible paths. Paths are tested
	 * from the beginning of the list. If multiple paths exist, the first one is
	 * used. If no existing paths were found, the base path followed by "/" is
	 * returned.
	 * 
	 * @param context
	 *            Context to be used for resources/assets access
	 * @param basePath
	 *            Base path for searching
	 * @param filePath
	 *            Path of the file
	 * 
	 * @return The folder path (ending with "/") that contains the file.
	 */
	public static String findLocalizedPath(Context context, String basePath, String filePath) {
		String currentLanguage = TApplication.getLocaleTag();

		// Construct paths using string concatenation
		List<String> pathOptions = new ArrayList<>();
		pathOptions.add(basePath + "-" + currentLanguage + "/");
		pathOptions.add(basePath + "/");
		pathOptions.add(basePath + "-en" + "/");

		// Return the first existing path
		for (String path : pathOptions) {
			if (assetExists(context, path + filePath)) {
				return path;
			}
		}

		// Nothing was found, return the default path.
		return basePath + "/";
	}

	/**
	 * Gets the path for HTML content, supporting different languages. The
	 * methods fetches the path to html content, according to different
	 * languages.
	 * 
	 * @param context
	 *            The application context.
	 * @param file
	 *            The requested file.
	 * @return Returns the asset folder path containing the HTML content.
	 */
	public static String getHtmlPath(Context context, String file) {
		return findLocalizedPath(context, "html", file);
	}

	/**
	 * Returns the base URL for loading assets from WebView and other contexts.
	 *
	 * @return The base URL for asset loading (e.g., "file:///android_asset/")
	 */
	public static String getAssetBaseUrl() {
		return ASSETS_BASE_URL;
	}
}
