package com.milerio.zxing.client.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.FinishListener;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.ViewfinderResultPointCallback;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import capture.CaptureHost;

import app.scanner.ScannerPreferences;

import app.permission.PermissionCompat;

/**
 * Opens the camera, drives the decoder and forwards the decoded results to
 * the host activity.
 */
public class CaptureDelegate implements DecodeHandler.ResultCallback, SurfaceHolder.Callback {

  public InactivityTimer inactivityTimer;
  public BeepManager beepManager;
  public CameraManager cameraManager;
  public ViewfinderView viewfinder;
  /**
   * Set by the surface callbacks. onResume uses it to choose between opening the camera now or
   * waiting for surfaceCreated.
   */
  public boolean hasSurface;
  public String characterSet;
  public Collection<BarcodeFormat> formats;
  public ScannerPreferences prefs;
  public int orientation;
  public boolean scanning;
  public Activity activity;
  public DecodeHandler decoder;
  public CaptureHost host;
  /**
   * True only between onResume and onPause. onConfigurationChanged restarts the camera only while
   * it is set.
   */
  public boolean started = false;

  /**
   * This is built in the activity's field initializer, before onCreate, so nothing here touches
   * the window or resources.
   */
  public CaptureDelegate(Activity activity, CaptureHost host) {
    this.activity = activity;
    this.host = host;

    this.cameraManager = null;
    this.decoder = null;
    this.viewfinder = null;
    this.hasSurface = false;
    this.inactivityTimer = null;
    this.beepManager = null;
    this.orientation = 0;
    this.prefs = null;
    this.scanning = false;
    this.started = false;
  }

  /**
   * Prepares and creates the decoder
   * 
   * @return DecodeHandler the initialized decoder
   */
  public final DecodeHandler createDecoder() {
    // Needs prefs and cameraManager, which onResume sets. Creating the handler also starts the
    // preview, so the driver must already be open.
    Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

    // An empty collection counts as unset, so the formats fall back to the preferences.
    if (formats == null || formats.isEmpty()) {
      formats = prefs.getBarcodeFormats();
    }
    hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

    if (!prefs.isRemoveSymbologyId()) {
      // ZXing tests this hint by its key alone, so the null value still enables it. EnumMap
      // accepts null values.
      hints.put(DecodeHintType.ASSUME_GS1, null);
    }

    if (characterSet != null) {
      hints.put(DecodeHintType.CHARACTER_SET, characterSet);
    }

    // Possible result points are drawn on the host's viewfinder while decoding.
    hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderResultPointCallback(this.host.getViewfinder()));

    MultiFormatReader reader = new MultiFormatReader();
    reader.setHints(hints);

    return new DecodeHandler(this, this.cameraManager, reader);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.milerio.zxing.client.android.activity.DecodeHandler.ResultCallback#onResult
   * (com.google.zxing.Result, android.graphics.Bitmap)
   */
  @Override
  public void onResult(Result rawResult, Bitmap barcode) {
    // A result counts as activity and restarts the inactivity countdown.
    inactivityTimer.onActivity();

    host.onBarcodeResult(rawResult, barcode);
  }

  /**
   * Displays an error message dialog.
   */
  public final void showCameraError() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    builder.setTitle(this.activity.getString(R.string.app_name));

    final String[] requiredPermissions = new String[]{Manifest.permission.CAMERA};
    // Missing camera permission gets its own message. Any other failure gets the generic camera
    // error. OK and cancel both finish the activity.
    if (!PermissionCompat.areGrantedArray(this.activity, requiredPermissions)) {
      builder.setMessage(this.activity.getString(R.string.commons_toast_no_camera_permissions));
    } else {
      builder.setMessage(this.activity.getString(R.string.msg_camera_framework_bug));
    }
    builder.setPositiveButton(R.string.button_ok, new FinishListener(this.activity));
    builder.setOnCancelListener(new FinishListener(this.activity));
    builder.show();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder,
   * int, int, int)
   */
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
   */
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // The flag stops a second open when the surface is reported again or onResume has already
    // opened the camera.
    if (holder != null && !hasSurface) {
      hasSurface = true;
      openCamera(holder);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // The camera is not closed here. onPause closes the driver.
    hasSurface = false;
  }

  /**
   * Return the orientation
   * 
   * @return true if is landscape mode
   */
  public boolean isLandscape() {
    // Zero means not cached; it is the value of ORIENTATION_UNDEFINED. onPause resets it, so the
    // next resume reads the current configuration.
    if (orientation == 0) {
      orientation = activity.getResources().getConfiguration().orientation;
    }
    return orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * Opens the camera driver and creates the decoder
   * 
   * @param holder the preview surface holder
   */
  public final void openCamera(SurfaceHolder holder) {
    // Any Throwable, including runtime errors from the driver, is logged and turned into the error
    // dialog, which finishes the activity.
    try {
      cameraManager.openDriver(holder);

      // Only create a new decoder if there is none
      if (decoder == null) {
        decoder = createDecoder();
      }
    } catch (Throwable t) {
      Log.e("CaptureSkeletonDelegate", "Error while initializing the camera", t);
      showCameraError();
    }
  }

  /**
   * Restarts the camera after a configuration change and resumes scanning if
   * it was running.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    if (started) {
      // Saved before onPause, because stopScanning clears the scanning flag.
      boolean isScanningFlag = this.scanning;

      // The pause/resume cycle builds a new CameraManager with the new orientation. The
      // orientation cache was cleared by onPause.
      onPause();

      // We setup any layout dependent pieces again
      onResume();

      // We must call StartScanning() again, as it needs
      // this view to be setup
      if (isScanningFlag) {
        startScanning(0);
      }
    }
  }

  /**
   * Actions on create event
   */
  public void onCreate() {
    // The screen stays on for the whole life of the activity, not just while scanning.
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Set inactivity timer
    inactivityTimer = new InactivityTimer(activity);

    // Save the orientation
    this.orientation = this.activity.getResources().getConfiguration().orientation;
  }

  /**
   * Actions on destroy event
   */
  public void onDestroy() {
    // Requires onCreate to have run, since the timer is created there.
    inactivityTimer.shutdown();
  }

  /**
   * Actions on pause event
   */
  public void onPause() {
    started = false;
    // This must come before the decoder is cleared, because stopping works only through the
    // decoder.
    stopScanning();

    decoder = null;

    inactivityTimer.onPause();
    cameraManager.closeDriver();
    // The callback is removed only when the surface is gone. onResume registers it again and waits
    // for surfaceCreated.
    if (!hasSurface) {
      SurfaceHolder surfaceHolder = host.getPreviewSurface().getHolder();
      surfaceHolder.removeCallback(this);
    }

    // Initialize the orientation
    orientation = 0;
  }

  /**
   * Actions on resume event
   */
  public void onResume() {
    // A new CameraManager is created on every resume, with the current orientation. The viewfinder
    // gets the same instance.
    started = true;

    // CameraManager must be initialized here
    cameraManager = new CameraManager(activity.getApplication(), isLandscape());

    // Get the viewfinder
    viewfinder = host.getViewfinder();
    viewfinder.setCameraManager(cameraManager);
    viewfinder.setVisibility(View.VISIBLE);

    // Reset the decoder
    decoder = null;

    // Preview surface must be initialized here
    SurfaceView previewSurface = host.getPreviewSurface();

    // is there a fix surface?
    SurfaceHolder surfaceHolder = previewSurface.getHolder();
    if (hasSurface) {
      // The activity was paused but not stopped, so the surface still exists.
      // Therefore
      // surfaceCreated() won't be called, so init the camera here.
      openCamera(surfaceHolder);
    } else {
      // Install the callback and wait for surfaceCreated() to init the camera.
      surfaceHolder.addCallback(this);
      // Before Honeycomb, a camera preview surface had to be declared as push buffers.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        setSurfaceType(surfaceHolder);
      }
    }

    // Update the beep preference
    if (beepManager != null) {
      beepManager.updatePrefs();
    }

    // Reset activity timer
    inactivityTimer.onResume();

    // Saving the prefs
    prefs = ScannerPreferences.getInstance(this.activity);
    // Preferences are read again on each resume, so changes made on the preference screen apply
    // from the next resume onward.
    characterSet = prefs.getCharset();
    formats = prefs.getBarcodeFormats();
  }

  @SuppressWarnings("deprecation")
  public final void setSurfaceType(SurfaceHolder surfaceHolder) {
    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }

  /**
   * The period is the delay in milliseconds before the first start message. Returns false and
   * changes nothing when there is no decoder.
   */
  public boolean startScanning(long period) {
    boolean started = false;

    // Start scanning
    DecodeHandler currentDecoder = decoder;
    if (currentDecoder != null) {
      scanning = true;
      currentDecoder.start(period);

      // Delegate to the host activity
      this.viewfinder.setVisibility(View.VISIBLE);
      this.host.hideResultViews();

      started = true;
    }

    return started;
  }

  /**
   * Returns false and changes nothing when there is no decoder.
   */
  public boolean stopScanning() {
    boolean stopped = false;

    DecodeHandler currentDecoder = decoder;
    if (currentDecoder != null) {
      scanning = false;

      currentDecoder.stop();

      // Delegate to the host
      this.viewfinder.setVisibility(View.GONE);

      stopped = true;
    }

    return stopped;
  }

  /**
   * Checks whether the specified key is a scan key.
   * 
   * @param keyCode The key code.
   * @param event The key even.
   * @return true if the specified key event is a scan action.
   */
  public boolean isCaptureKey(int keyCode, KeyEvent event) {
    // Only classifies the key. Focus and camera keys return true, so the activity does not pass
    // them to the platform.
    return (keyCode == KeyEvent.KEYCODE_FOCUS) || (keyCode == KeyEvent.KEYCODE_CAMERA);
  }
}
