package com.milerio.zxing.client.android.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import capture.CaptureHost;

/**
 * Base activity that forwards its lifecycle events to a
 * {@link CaptureDelegate}, which opens the camera and scans barcodes.
 */
public abstract class CaptureSkeletonActivity extends Activity implements CaptureHost {

  /**
   * The activity is passed both as the Activity and as the host, so subclasses must supply the
   * preview surface, the viewfinder and the result handling.
   */
  public CaptureDelegate delegate = new CaptureDelegate(this, this);

  public CaptureDelegate getDelegate() {
    return delegate;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    delegate.onConfigurationChanged(newConfig);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    delegate.onCreate();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onDestroy()
   */
  @Override
  public void onDestroy() {
    // Teardown runs the delegate first and the platform second, the reverse of creation. onPause
    // follows the same order.
    delegate.onDestroy();

    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Do not call super class if is a capture key
    return delegate.isCaptureKey(keyCode, event) || super.onKeyDown(keyCode, event);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onPause()
   */
  @Override
  public void onPause() {
    delegate.onPause();

    super.onPause();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume() {
    // The camera is opened only after the platform has resumed the activity.
    super.onResume();

    delegate.onResume();
  }

}
