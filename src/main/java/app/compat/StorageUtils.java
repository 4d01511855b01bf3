package app.compat;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Provides utility functions for getting path to the default download folder.
 */
public class StorageUtils {

	/**
	 * Fetches a File instance from default download folder.
	 * 
	 * @param filename
	 *            The subfolder and filename. Can be also full path to the file.
	 * @return Returns File class pointing to the query. The path is not
	 *         guaranteed to point to an existing file.
	 */
	@Deprecated
	public static File getDownloadFile(String filename) {
		return StorageDirectory.getInstance().getFile(filename);
	}

	/**
	 * Default storage directory data. 
	 */
	public static class StorageDirectory {
		public static StorageDirectory instance;
		
		public final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		public String path = rootPath + "/Download";
		
		public StorageDirectory() {
		}
		
		@SuppressLint({ "NewApi", "ObsoleteSdkInt" })
		public static StorageDirectory getInstance() {
			if (instance == null) {
				try {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
						instance = new StorageDirectory();
					} else {
						instance = new DownloadsStorageDirectory();
					}
				} catch (Throwable t) {
					instance = new StorageDirectory();
				}
			}
			return instance;
		}
		

		/**
		 * Gets the file from inside Download folder.
		 * 
		 * @param filename
		 *            The file path or name inside the folder.
		 * @return The new file instance.
		 */
		public File getFile(String filename) {
			return new File(path, filename);
		}

	}
	
	/**
	 * Storage directory that uses the public Downloads directory if it exists.
	 */
	@SuppressLint("NewApi")
	public static class DownloadsStorageDirectory extends StorageDirectory {

		public DownloadsStorageDirectory() {
			super();
			File downloadFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (downloadFile.exists()) {
				if(!downloadFile.getAbsolutePath().equals(path)) {
					path = downloadFile.getAbsolutePath();
				}
			}
		}
	}

}
