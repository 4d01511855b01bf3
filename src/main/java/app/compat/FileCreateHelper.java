/*
 * Runs the system create-document flow in two steps: startCreateDocument asks the user for a save
 * location, and onCreateDocumentResult, fed the result of that request, hands a local file and the
 * chosen Uri to FileUtils.copyFileToUri.
 */
package app.compat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.res.AppStrings;

import java.io.File;
import java.io.IOException;

public class FileCreateHelper {
    public static void startCreateDocument(Activity activity, int requestCode, String mime, String fileName) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime);
        i.putExtra(Intent.EXTRA_TITLE, fileName);
        try {
            activity.startActivityForResult(i, requestCode);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, activity.getString(AppStrings.createDocumentFailed), Toast.LENGTH_LONG).show();
        }
    }

    public static boolean onCreateDocumentResult(Context context, int resultCode, Intent data, File src) throws IOException {
        if (resultCode != Activity.RESULT_OK) return false;
        // A success result without data or Uri still returns true with nothing copied; an
        // IOException from the copy propagates.
        if (data != null && data.getData() != null) {
            Uri saveUri = data.getData();
            FileUtils.copyFileToUri(context, src, saveUri);
        }
        return true;
    }
}
