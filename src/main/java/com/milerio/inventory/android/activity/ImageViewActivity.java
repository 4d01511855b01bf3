/*
 * Shows one image full screen from a URI string passed in the launching intent, or a text message
 * when no image could be loaded.
 */
package com.milerio.inventory.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.milerio.android.TApplication;

import app.ids.LayoutResources;
import app.ids.StringIds;
import app.ids.ViewIds;

public class ImageViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(LayoutResources.imageViewLayout);

		final Intent it = getIntent();
		final String imageUri = it.getStringExtra("com.milerio.inventory.URI");
		final Uri image = Uri.parse(imageUri);

		ImageView iv = (ImageView) findViewById(ViewIds.image);

		// A load failure is logged and not rethrown, so the drawable check below decides what is
		// shown.
		try {
			iv.setImageURI(image);
		} catch (Throwable e) {
			TApplication.logException("Could not load image from URI", e);
		}

		TextView tv = (TextView) findViewById(ViewIds.imageMessage);

		// A null drawable covers both a thrown load and a URI that yielded no image; hiding the
		// ImageView lets the message take its place.
		if (iv.getDrawable() == null) {
			tv.setText(StringIds.imageNotAvailable);
			tv.setVisibility(View.VISIBLE);
			iv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.GONE);
			iv.setVisibility(View.VISIBLE);
		}
	}
}
