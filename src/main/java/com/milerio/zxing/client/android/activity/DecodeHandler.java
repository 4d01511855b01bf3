package com.milerio.zxing.client.android.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import app.log.Logger2;

import com.milerio.commons.logger.LoggerFactory;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 */
public class DecodeHandler extends Handler {

  /**
   * The LOG
   */
  public static Logger2 LOG = LoggerFactory.getLogger("TEC-IT SimpleBarcodeDecoder");

  /**
   * Handler callbacks run on the thread whose looper the handler was created with.
   */
  public static interface ResultCallback {
    public void onResult(final Result result, Bitmap barcode);
  }

  /**
   * WAITING after construction, RUNNING after start, DONE after a successful decode, STOPPED after
   * stop.
   */
  public enum DecodeState {
    WAITING, RUNNING, DONE, STOPPED,
  }

  public DecodeState state;
  public int attemptCount;
  public MultiFormatReader reader;
  public ResultCallback callback;
  public CameraManager cameraManager;

  /**
   * Creates the decoder and starts the camera preview.
   * 
   * @param callback receives the decoded results
   * @param cameraManager the camera to read the frames from
   * @param reader the configured barcode reader
   */
  public DecodeHandler(ResultCallback callback, CameraManager cameraManager, MultiFormatReader reader) {
    LOG.debug("new decoder instance");

    this.reader = reader;
    this.cameraManager = cameraManager;
    this.callback = callback;
    this.state = DecodeState.WAITING;
    this.attemptCount = 0;

    cameraManager.startPreview();
  }

  public final boolean decodeFrame(byte[] data, int width, int height) {
    // This initializes the image. After creation the object contains the cropped
    // rectangle
    PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
    // A null source means the frame could not be cropped. It is logged and counts as a failed
    // attempt.
    BinaryBitmap bitmap = (source == null) ? null : new BinaryBitmap(new HybridBinarizer(source));

    Result found = null;
    if (bitmap == null) {
      // Error: on null image. This can happen when our data buffer is wrong or
      // corrupt
      LOG.error("Error while retrieving the image");
    } else { // if we found an image
      System.currentTimeMillis();
      try {
        // Try search for barcodes in the image
        found = reader.decodeWithState(bitmap);
      } catch (ReaderException e) {
        // Nothing to do on found nothing
      } finally {
        // The reader is reset after every frame, found or not, so no state carries over.
        reader.reset();
      }
    }

    // It there is some result, notify to the callback
    if (found != null) {
      state = DecodeState.DONE;
      if (callback != null) {
        // The source is not null here, because a result implies a bitmap was built.
        callback.onResult(found, source.renderCroppedGreyscaleBitmap());
      }
    }

    return found != null;
  }

  public boolean start(long delayMilis) {
    boolean started = false;
    // A running handler ignores start. From WAITING, DONE or STOPPED it posts message 0 after the
    // delay.
    if (state != DecodeState.RUNNING) {
      state = DecodeState.RUNNING;
      this.sendEmptyMessageDelayed(0, delayMilis);
      started = true;
    }
    return started;
  }

  public boolean stop() {
    boolean stopped = false;
    // A handler in DONE or STOPPED is left untouched and returns false.
    if (state != DecodeState.STOPPED && state != DecodeState.DONE) {
      state = DecodeState.STOPPED;
      cameraManager.stopPreview();
      stopped = true;
    }
    return stopped;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.os.Handler#handleMessage(android.os.Message)
   */
  @Override
  public void handleMessage(Message message) {
    // Skip the message if is not decoding
    if (message.what != 0 && state != DecodeState.RUNNING) {
      // skip the message
    } else {
      // Codes: 0 start, 1 request frame, 2 autofocus, 3 frame with data in obj and width and
      // height in arg1 and arg2. Only code 0 passes when not RUNNING.
      switch (message.what) {
        // Start: restart the preview
        case 0: {
          cameraManager.startPreview();

          // Request one scan with the current frame
          cameraManager.requestPreviewFrame(this, 1);

          // Reset so that each start gets its own count toward autofocus.
          attemptCount = 0;
        }
        break;

        // Request a new frame to decode
        case 1: {
          cameraManager.requestPreviewFrame(this, 3);
        }
        break;

        // Auto focus
        case 2: {
          cameraManager.requestAutoFocus(this, 2);
        }
        break;

        // A preview frame arrived
        case 3: {
          byte[] dataFrame = (byte[]) message.obj;
          boolean decoded = decodeFrame(dataFrame, message.arg1, message.arg2);

          if (!decoded) {

            // Focus after three decode attempts
            attemptCount++;
            // Equality, not greater-or-equal, so focus is requested once per run. Failures 1 and 2
            // retry, 3 focuses, 4 onward only retry.
            if (attemptCount == 3) {
              cameraManager.requestAutoFocus(this, 2);
            }

            // Try again
            this.sendEmptyMessage(1);
          }
        }
        break;
      }
    }
  }

}
