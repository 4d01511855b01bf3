package capture;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.google.zxing.Result;
import com.google.zxing.client.android.ViewfinderView;

/**
 * A screen that hosts the in-app camera capture: it gives the capture its preview surface and
 * viewfinder, and shows what was decoded.
 */
public interface CaptureHost {

    SurfaceView getPreviewSurface();

    ViewfinderView getViewfinder();

    /** Hides the last result while a new scan runs */
    void hideResultViews();

    /** A code was decoded from the preview; barcode is the greyscale frame it was found in */
    void onBarcodeResult(Result result, Bitmap barcode);
}
