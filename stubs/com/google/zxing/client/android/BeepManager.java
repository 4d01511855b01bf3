package com.google.zxing.client.android;

/**
 * Stand-in for the ZXing barcode scanner app's class of this name, which no registry serves. The
 * in-app capture creates none; it only asks an existing one to read its settings again. The
 * stand-in plays no sound, so it has no settings to read.
 */
public final class BeepManager {

    public void updatePrefs() {
    }
}
