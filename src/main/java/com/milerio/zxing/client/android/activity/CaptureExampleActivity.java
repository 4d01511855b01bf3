/*
 * Example scanning screen built on CaptureSkeletonActivity, which supplies the preview surface and
 * viewfinder that the delegate asks for and switches between scanning and a result view. Each
 * resume shows a prompt in the result view. The scan button hides the result and restarts scanning
 * through the delegate. A decoded barcode comes back through onBarcodeResult and fills the result
 * view again.
 */
package com.milerio.zxing.client.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.ViewfinderView;

public class CaptureExampleActivity extends CaptureSkeletonActivity implements View.OnClickListener {

  public View resultView;
  public Button scanButton;

  @Override
  public SurfaceView getPreviewSurface() {
    return (SurfaceView) super.findViewById(R.id.capture_example_preview);
  }

  @Override
  public void hideResultViews() {
    this.resultView.setVisibility(View.GONE);
    this.scanButton.setVisibility(View.GONE);
  }

  @Override
  public ViewfinderView getViewfinder() {
    return (ViewfinderView) super.findViewById(R.id.capture_example_viewfinder);
  }

  /**
   * A null bitmap keeps the old image but makes it invisible, so the resume prompt appears without
   * a picture.
   */
  public final void displayResult(String text, Bitmap barcode) {
    ImageView barcodeImage = (ImageView) findViewById(R.id.capture_example_image);
    if (barcode != null) {
      barcodeImage.setImageBitmap(barcode);
    }
    barcodeImage.setVisibility(barcode == null ? View.INVISIBLE : View.VISIBLE);

    ((TextView) findViewById(R.id.capture_example_barcode)).setText(text);

    getViewfinder().setVisibility(View.GONE);
    this.resultView.setVisibility(View.VISIBLE);
    this.scanButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void onClick(View v) {
    getViewfinder().setVisibility(View.VISIBLE);
    // If the delegate has no decoder yet, for example before the camera opens, startScanning
    // returns false and changes nothing.
    getDelegate().startScanning(0);
  }

  @Override
  public void onBarcodeResult(Result result, Bitmap barcode) {
    displayResult(result.getText(), barcode);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set before the lookups below, or findViewById returns null.
    super.setContentView(R.layout.capture_example);

    this.resultView = super.findViewById(R.id.capture_example_result);

    this.scanButton = (Button) super.findViewById(R.id.capture_example_scan);
    this.scanButton.setOnClickListener(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();

    displayResult("Press scan to start", null);
  }
}
