/*
 * Media helpers: ask the media scanner to index files, load an image thumbnail for a Uri, and
 * build a timestamped path for a new picture or video under the public Pictures directory.
 * getThumbnail picks its lookup by platform level: below KitKat it reads the image row id and asks
 * MediaStore for a stored thumbnail, otherwise it asks DocumentsContract for one of a fixed size.
 */
package app.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.milerio.android.TApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaUtil {
    public static void broadcastMediaScan(Context context, Uri uri) {
        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        i.setData(uri);
        context.sendBroadcast(i);
    }

    /**
     * Get media stored image thumbnail.
     */
    @SuppressLint("NewApi")
    public static Bitmap getThumbnail(Context context, Uri uri, boolean getBigThumbnail) {
        if (uri == null) return null;

        // Below KitKat the Uri is treated as a MediaStore row: its _ID is read, and the cursor is
        // closed in finally even if the query throws.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            long id = 0;
            Cursor cursor = null;
            try {
                String[] filePathColumn = {MediaStore.Images.Media._ID};
                cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    if (cursor.moveToFirst()) {
                        id = cursor.getLong(columnIndex);
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }

            // The id stays 0 when the query yields no cursor or no row, and then null is returned without a
            // thumbnail lookup.
            if (id == 0) return null;

            // use android thumbnail lookup
            int kind = getBigThumbnail ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
            return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, kind, null);
        }

        // Big thumbnails request 512x384 and small ones 96x96; any Throwable is passed to
        // TApplication.logException and turns into a null result.
        Point size = getBigThumbnail ? new Point(512, 384) : new Point(96, 96);
        try {
            return DocumentsContract.getDocumentThumbnail(
                    context.getContentResolver(), uri, size, null);
        } catch (Throwable t) {
            TApplication.logException("Error while getting document thumbnail", t);
        }
        return null;
    }

    /**
     * Create a file for an image or a video in the "Pictures" directory of the
     * external storage.
     */
    @SuppressLint("NewApi")
    public static File createMediaFile(int mediaType, String appName) throws IOException {
        // Only the directory is created here; the returned File names a path that this method does
        // not create.
        File appRootDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);

        // Create the storage directory if it does not exist
        if (!appRootDir.exists() && !appRootDir.mkdirs())
            throw new IOException("failed to create directory '" + appRootDir.getPath() + "'");

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        File mediaFile;
        // Type 1 yields IMG_<timestamp>.jpg and type 2 VID_<timestamp>.mp4; any other value
        // returns null after the directory was already made.
        if (mediaType == 1) {
            // Picture
            mediaFile = new File(appRootDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (mediaType == 2) {
            // Video
            mediaFile = new File(appRootDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Notifies the media library of added files.
     */
    public static void scanFiles(Context context, String[] files) {
        // With null for the MIME types, the scanner infers them from the file extensions, and no
        // completion callback is registered.
        MediaScannerConnection.scanFile(context, files, null, null);
    }
}
