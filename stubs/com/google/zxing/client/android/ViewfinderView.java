package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ZXing barcode scanner app's class of this name, which no registry serves: the
 * view over the camera preview, which marks the points where the decoder is finding a code.
 */
public final class ViewfinderView extends View {

    private final Paint paint = new Paint();
    private final List<ResultPoint> points = new ArrayList<>();
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.YELLOW);
    }

    /** The camera whose preview this view covers; it sees what this screen was shown */
    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        cameraManager.setFrameContext(getContext());
    }

    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (points) {
            points.add(point);
        }
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        synchronized (points) {
            for (ResultPoint point : points) {
                canvas.drawCircle(point.getX(), point.getY(), 6, paint);
            }
            points.clear();
        }
    }
}
