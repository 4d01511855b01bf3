/*
 * Derives a file name to show for a Uri, choosing the method by scheme; a null Uri or one without
 * a scheme gives null.
 */
package app.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

public class UriUtil {

    public static String getDisplayName(Context context, Uri uri) {

        String scheme = (uri != null) ? uri.getScheme() : null;
        String fileName = null;

        if (scheme != null) {
            if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
                // Any exception here, such as from a null cursor or an empty result, is swallowed
                // and leaves null.
                try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    cursor.moveToFirst();
                    fileName = cursor.getString(index);
                } catch (Exception e) { /* ignore */ }
            } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
                String path = uri.getPath();
                if (path != null) {
                    fileName = (new File(path)).getName();
                }
            } else {
                // Other schemes, such as http, use the last path segment.
                fileName = uri.getLastPathSegment();
            }
        }

        return fileName;
    }
}
