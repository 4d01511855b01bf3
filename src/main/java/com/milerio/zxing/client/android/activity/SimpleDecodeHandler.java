/*
 * Runs a barcode decode loop on an Android Handler. startDecoding posts message 0 after a delay,
 * and the handler then passes itself to the camera manager with follow-up codes 1, 2 and 3.
 * Message 3 is read as frame bytes in obj, with width and height in arg1 and arg2. A failed frame
 * posts message 1 to keep going, while a decoded frame sets DONE and hands the result to the
 * callback. The state field gates messages 1 to 3, so either stopDecoding or a success ends the
 * loop.
 */
package com.milerio.zxing.client.android.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.i;
import com.google.zxing.e;
import com.milerio.commons.logger.LogChannel;
import com.milerio.commons.logger.LogFactory;

public class SimpleDecodeHandler extends Handler {
	
	protected static LogChannel logger = LogFactory.getChannel("TEC-IT SimpleBarcodeDecoder");
	
	private enum State {
		WAITING,
		RUNNING,
		DONE,
		STOPPED;
	}
	
	/**
	 * Counts failed frames since the last message 0, which resets it.
	 */
	private int failureCount;
	
	private State state;
	
	private e reader;
	private CameraManager cameraManager;
	private DecodeCallback callback;
	
	public interface DecodeCallback {
		
		public void onDecoded(Result rawResult, Bitmap thumbnail);
	}
	
	public SimpleDecodeHandler(DecodeCallback callback, CameraManager cameraManager, e reader) {
		logger.debug("new decoder instance");
		this.reader = reader;
		this.cameraManager = cameraManager;
		this.callback = callback;
		state = State.WAITING;
		failureCount = 0;
		this.cameraManager.e();
	}
	
	/**
	 * Starts decoding after the specified delay.
	 * 
	 * @param delay
	 * 	delay in ms.
	 * @return <code>true</code> if decoding was started, <code>false</code> if it was already running
	 */
	public boolean startDecoding(long delay) { 
		boolean started = false;
		
		// Any state but RUNNING, including DONE and STOPPED, may restart. A second call while
		// running posts nothing and returns false.
		if (state != State.RUNNING) {
			state = State.RUNNING;
			
			this.sendEmptyMessageDelayed(0, delay);
			started = true;
		}
		
		return started;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 0:
			// handled in every state
			cameraManager.e();
			cameraManager.b(this, 1);
			// Resetting here restarts the failure threshold checked under message 3.
			failureCount = 0;
			break;
			
		case 1:
			if (state == State.RUNNING) {
				cameraManager.b(this, 3);
			}
			break;
			
		case 2:
			if (state == State.RUNNING) {
				cameraManager.a(this, 2);
			}
			break;
			
		case 3:
			if (state == State.RUNNING) {
				if (!decodeFrame((byte[])msg.obj, msg.arg1, msg.arg2)) {
					failureCount++;
					
					// Equality makes the extra call happen once per start, on the third failure.
					// Later failures skip it until message 0 resets the count.
					if (failureCount == 3) {
						cameraManager.a(this, 2);
					}
					
					this.sendEmptyMessage(1);
				}
			}
			break;
		}
	}
	
	/**
	 * Stops decoding.
	 */
	public boolean stopDecoding() {
		boolean stopped = false;
		
		// After a successful decode the state is DONE, so this returns false and makes no camera
		// manager call.
		if (state != State.STOPPED && state != State.DONE) {
			state = State.STOPPED;
			cameraManager.f();
			
			stopped = true;
		}
		
		return stopped;
	}
	
	/**
	 * Executes a single decoding.
	 */
	private boolean decodeFrame(byte[] data, int width, int height) {
		boolean ok = false;
		
		PlanarYUVLuminanceSource source = cameraManager.a(data, width, height);
		
		Result rawResult = null;
		// A null source skips decoding and leaves ok false, so the caller counts it as a failure.
		BinaryBitmap bitmap = (source == null ? null : new BinaryBitmap(new i(source)));
		
		if (bitmap == null) {
			logger.error("Error while retrieving the image");
		} else {
			System.currentTimeMillis();
			try { 
				rawResult = reader.a(bitmap); 
			} catch (ReaderException ex) { 
				// no barcode in this frame
			} finally { 
				// Being in finally, the reset follows every attempt, whether it found a code or
				// threw.
				reader.reset(); 
			}
			
			ok = (rawResult != null);
			
			if (ok) {
				// Setting DONE before the callback makes any queued message 1, 2 or 3 ignored,
				// which ends the loop.
				this.state = State.DONE;
				if (callback != null) 
					callback.onDecoded(rawResult, source.h());
			}
		}
		
		return ok;
	}
}
