package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.InputStream;

/**
 * Stand-in for the capture screen of the ZXing barcode scanner app, which no registry serves. The
 * camera is a device that is not rebuilt: the frame is an image that the run supplies, as the
 * extra SCAN_IMAGE (a content or file uri) or as the file camera-frame.png in the app's files. The
 * frame is decoded with ZXing and the text is returned as SCAN_RESULT, like the app does.
 */
public class CaptureActivity extends Activity
{
	public static final String FRAME_FILE = "camera-frame.png";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Result result = decode(readFrame());
		// With no code in the frame the scanner keeps waiting, until Back returns no result.
		if (result != null)
		{
			setResult(RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
					.putExtra("SCAN_RESULT", result.getText())
					.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString()));
			finish();
		}
	}

	public Bitmap readFrame()
	{
		return readFrame(this, getIntent().getStringExtra("SCAN_IMAGE"));
	}

	/** The frame that the camera sees: the given image, else the frame file; null if none */
	public static Bitmap readFrame(Context context, String image)
	{
		Uri uri = image != null ? Uri.parse(image) : Uri.fromFile(new File(context.getFilesDir(), FRAME_FILE));
		try (InputStream in = context.getContentResolver().openInputStream(uri))
		{
			return BitmapFactory.decodeStream(in);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static Result decode(Bitmap frame)
	{
		if (frame == null)
			return null;
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		try
		{
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels))));
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
