package app.compat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import res.AppStrings;

public class FileUtils {

	/**
	 * Copies the data from Uri to file. Uri does not have to be readable with
	 * File class. If the uri refers to a normal file, also native uri can be
	 * created using Uri.fromFile(...). The function can be used for any uri
	 * which can be opened with ContentProvider.
	 * 
	 * @param context
	 *            Application context used for file access.
	 * @param uri
	 *            Uri of the source file.
	 * @param file
	 *            The target file.
	 * 
	 * @throws IOException
	 */
	public static void copyUriToFile(Context context, Uri uri, File file) throws IOException {
		copyToTarget(openUriInput(context, uri), () -> openFileOutput(file));
	}

	/**
	 * Copies data from a file to Uri.
	 * 
	 * @param context	Application context
	 * @param src		Source file
	 * @param target	Target uri
	 * @throws IOException
	 */
	public static void copyFileToUri(Context context, File src, Uri target) throws IOException {
		copyToTarget(openFileInput(src), () -> openUriOutput(context, target));
	}

	/**
	 * Copies a file to another file.
	 * 
	 * @param src		Source file
	 * @param target	Target file
	 * @throws IOException
	 */
	public static void copyFile(File src, File target) throws IOException {
		copyToTarget(openFileInput(src), () -> openFileOutput(target));
	}

	/** Opens the target stream of a copy. */
	private interface TargetOpener {
		OutputStream open() throws IOException;
	}

	/**
	 * Opens the target once the source is open and copies as copyStream does. When the target
	 * can't be opened, the source is closed before the error is passed on.
	 */
	private static void copyToTarget(InputStream in, TargetOpener target) throws IOException {
		OutputStream out;
		try {
			out = target.open();
		} catch (IOException | RuntimeException e) {
			if (in != null)
				try {
					in.close();
				} catch (IOException ignored) {
					// error while closing the stream, can be ignored
				}
			throw e;
		}
		copyStream(in, out);
	}

	/**
	 * Copies data from input stream to output stream. The function reads the whole input stream
	 * and closes both streams.
	 * 
	 * @param inputStream	Source stream
	 * @param outputStream	Target stream
	 * @throws IOException
	 */
	public static void copyStream(InputStream inputStream, OutputStream outputStream)
			throws IOException {
		try {
			byte[] buf = new byte[1024];
			int len;
			while ((len = inputStream.read(buf)) > 0) {
				outputStream.write(buf, 0, len);
			}
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					// error while closing the stream, can be ignored
				}
			if (outputStream != null)
				try {
					outputStream.close();
				} catch (IOException e) {
					// error while closing the stream, can be ignored
				}
		}
	}
	
	public static File copyUriToCache(Context context, Uri uri, String targetFileName)
			throws IOException {
		File target = new File(context.getCacheDir(), targetFileName);
		FileUtils.copyUriToFile(context, uri, target);
		return target;
	}

	/**
	 * Creates the parent directories of the given path and, if requested, the file itself.
	 *
	 * @param path
	 *            The path to file.
	 * @param createExclusively
	 *            True to create the file, failing if it already exists.
	 * @throws IOException 
	 *             Throws if creating the file has not succeeded
	 */
	public static void createFile(String path, boolean createExclusively) throws IOException {
		File file = new File(path);
		File parent =  file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
			if (!parent.isDirectory()) {
				throw new IOException("Cannot create directory '" + parent.getAbsolutePath() + "'.");
			}
		}

		if (createExclusively && (!file.createNewFile() || !file.isFile())) {
			throw new IOException("Cannot create file '" + file.getAbsolutePath() + "'.");
		}
	}
	
	/**
	 * Creates a file in application's external data directory. Filename can be relative path to external data directory.
	 * 
	 * @param context
	 *            Context to get the files.
	 * @param filename
	 *            Filename of the output file.
	 * @return Returns a File object pointing to external file.
	 */
	public static File getExternalFile(Context context, String filename) {
		File baseDirectory = context.getExternalFilesDir(null);
		return new File(baseDirectory, filename);
	}

	/**
	 * Creates a file in application's internal data directory. Filename can be relative path to internal data directory.
	 * 
	 * @param context
	 *            Context to get the files.
	 * @param filename
	 *            Filename of the output file.
	 * @return Returns a File object pointing to internal file.
	 */
	public static File getInternalFile(Context context, String filename) {
		return new File(context.getFilesDir(), filename);
	}

	/**
	 * Checks if the direct file access is enabled.
	 * From Android 10 (API 29) by default file system access is only granted for files created by the app,
	 * unless legacy external storage is in effect, for example through
	 * <p>android:requestLegacyExternalStorage="true"</p> 
	 * 
	 * @return True iff legacy external storage is in effect or the device runs below Android 10, otherwise false.
	 */
	public static boolean hasLegacyExternalStorage() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return Environment.isExternalStorageLegacy();
        }
        return true;
	}
	
	/**
	 * Opens the Play Store page of a file manager if a file opening dialog is missing.
	 * 
	 * @param activity Activity passed from the file picking method. 
	 */
	public static void openPlayStore(Activity activity, DialogInterface di, int i) {
		// For File Manager
		Intent i2 = new Intent(Intent.ACTION_VIEW);
		i2.setData(Uri
				.parse("https://play.google.com/store/apps/details?id=com.rhmsoft.fm&hl=en"));
		activity.startActivity(i2);
	}
	
	/**
	 * Stops showing the dialog when clicking the Cancel button.
	 * 
	 * @param di Dialog interface passed from the file open dialog creation.
	 * @param i Integer passed from the file open dialog creation.
	 */
	public static void cancelDialog(DialogInterface di, int i) {
		di.cancel();
	}

	public static void moveFile(File srcFile, File dstFile) throws IOException {
		if (srcFile.renameTo(dstFile) == false) {
			copyFile(srcFile, dstFile);
			if (!srcFile.delete()) {
				// Trying to clean up, but there's not much else we can do
				dstFile.delete();
				throw new IOException("Cannot remove the file '" + srcFile.getAbsolutePath() + "'");
			}
		}
	}

	public static void moveFilePath(String src, String dst) throws IOException {
		moveFile(new File(src), new File(dst));
	}

	/**
	 * Let the user pick a file to be used.
	 * 
	 * @param activity
	 *            Activity that uses the result.
	 * @param requestCode
	 *            Request code of the file pick activity.
	 * @param filterType
	 *            Filtered file type. Use null or empty for all files.
	 */
	public static void pickFile(Activity activity, int requestCode, String filterType) {
		try {
			if (filterType == null || filterType.isEmpty()) {
				filterType = "*/*";
			}

			// Create a Native Android Intent and add filtering.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(filterType);
			intent.addCategory(Intent.CATEGORY_OPENABLE);

			// Create a Samsung Intent (added as Initial intent).
			Intent samsungIntent = new Intent(
					"com.sec.android.app.myfiles.PICK_DATA");
			samsungIntent.putExtra("CONTENT_TYPE", filterType);

			// Create an intent Chooser. Add the native and the Samsung intents
			// as initial intents.
			Intent chooseIntent = Intent.createChooser(intent, null);
			chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					new Intent[] { samsungIntent });
			activity.startActivityForResult(chooseIntent, requestCode);
			
		} catch (Exception anfe) {

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setTitle(AppStrings.file_manager_missing_title);
			builder.setMessage(AppStrings.file_manager_missing_message);
			
			AlertDialog alert = builder.setPositiveButton(AppStrings.install_file_manager, (di, i) -> openPlayStore(activity, di, i))
					.setNegativeButton(AppStrings.cancel, (di, i) -> cancelDialog(di, i))
					.create();
			alert.show();
			
		}
	}

	/**
	 * Opens an input stream for a "content" or "file" uri.
	 * 
	 * @throws IOException
	 */
	public static InputStream openUriInput(Context context, Uri uri) throws IOException {
		String scheme = uri.getScheme();
		if ("content".equals(scheme)) {
			return context.getContentResolver().openInputStream(uri);
		} else if ("file".equals(scheme)) {
			if (uri.getPath() != null) {
				return openFileInput(new File(uri.getPath()));
			} else {
				throw new IOException("Invalid file uri");
			}
		}
		throw new IOException("Unknown scheme");
	}
	
	/**
	 * Opens an input stream for a file.
	 * 
	 * @throws FileNotFoundException
	 */
	public static InputStream openFileInput(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}
	
	/**
	 * Opens an output stream for a "content" or "file" uri.
	 * 
	 * @throws IOException
	 */
	public static OutputStream openUriOutput(Context context, Uri uri) throws IOException {
		String scheme = uri.getScheme();
		if ("content".equals(scheme)) {
			return context.getContentResolver().openOutputStream(uri);
		}
		else if ("file".equals(scheme)) {
			if (uri.getPath() != null) {
				return openFileOutput(new File(uri.getPath()));
			}
			else {
				throw new IOException("Invalid file uri");
			}
		}
		else {
			throw new IOException("Unknown scheme");
		}
	}
	
	/**
	 * Opens an output stream for a file.
	 * 
	 * @throws FileNotFoundException
	 */
	public static OutputStream openFileOutput(File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}

}
