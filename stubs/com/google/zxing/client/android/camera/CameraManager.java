package com.google.zxing.client.android.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Stand-in for the ZXing barcode scanner app's camera manager, which no registry serves. The
 * camera is a device that is not rebuilt: its preview frame is the image that the capture
 * stand-in reads, the extra SCAN_IMAGE of the screen that shows the preview or the file
 * camera-frame.png in the app's files, read when the preview starts. Each requested frame is sent
 * to the handler one frame interval later as its luminance plane, with the width and height as
 * arguments; with no image no frame comes.
 */
public final class CameraManager {

    /** How long the camera takes to focus before it reports */
    public static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    /** The time between two preview frames, at 30 frames a second */
    public static final long FRAME_INTERVAL_MS = 33L;

    private final Context context;
    private Context frameContext;
    private boolean open;
    private boolean previewing;
    private byte[] luminance;
    private int width;
    private int height;

    /** The frame is delivered as the image is, whatever the screen's orientation */
    public CameraManager(Context context, boolean landscape) {
        this.context = context;
        this.frameContext = context;
    }

    /** The screen that shows the preview; its SCAN_IMAGE extra is what the camera sees */
    public void setFrameContext(Context frameContext) {
        this.frameContext = frameContext;
    }

    /** Fails as the device does when the app may not use the camera */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new IOException("The camera cannot be opened");
        }
        open = true;
    }

    public synchronized void closeDriver() {
        open = false;
        previewing = false;
    }

    /** The camera sees the frame image as it is now */
    public synchronized void startPreview() {
        previewing = open;
        if (!previewing) {
            return;
        }
        String image = frameContext instanceof Activity ? ((Activity) frameContext).getIntent().getStringExtra("SCAN_IMAGE") : null;
        Bitmap frame = CaptureActivity.readFrame(frameContext, image);
        if (frame == null) {
            luminance = null;
            return;
        }
        width = frame.getWidth();
        height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        luminance = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luminance[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
    }

    public synchronized void stopPreview() {
        previewing = false;
    }

    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (previewing && luminance != null) {
            handler.sendMessageDelayed(handler.obtainMessage(message, width, height, luminance), FRAME_INTERVAL_MS);
        }
    }

    public synchronized void requestAutoFocus(Handler handler, int message) {
        if (previewing) {
            handler.sendMessageDelayed(handler.obtainMessage(message, Boolean.TRUE), AUTO_FOCUS_INTERVAL_MS);
        }
    }

    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
