package com.google.zxing.client.android;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Stand-in for the ZXing barcode scanner app's class of this name, which no registry serves:
 * closes the screen when its dialog is answered or cancelled.
 */
public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activity;

    public FinishListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
