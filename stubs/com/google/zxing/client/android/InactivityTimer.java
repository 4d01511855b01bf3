package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ZXing barcode scanner app's class of this name, which no registry serves:
 * closes the capture screen after five minutes without a scan while it is shown.
 */
public final class InactivityTimer {

    public static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish;
    private boolean running;

    public InactivityTimer(Activity activity) {
        this.finish = activity::finish;
    }

    /** A scan happened: the five minutes start again */
    public synchronized void onActivity() {
        handler.removeCallbacks(finish);
        if (running) {
            handler.postDelayed(finish, INACTIVITY_DELAY_MS);
        }
    }

    public synchronized void onPause() {
        running = false;
        handler.removeCallbacks(finish);
    }

    public synchronized void onResume() {
        running = true;
        onActivity();
    }

    public void shutdown() {
        onPause();
    }
}
