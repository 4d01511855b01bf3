/*
 * Holds an image as bytes, shows it as a thumbnail and turns clicks into form actions for the
 * listener. setValue takes either a Bitmap, which it encodes as PNG, or ready bytes; it then
 * redraws the thumbnail and reports a modification only when the bytes differ from the previous
 * ones.
 */
package com.milerio.inventory.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ids.StringIds;

import java.io.ByteArrayOutputStream;

/**
 * Field of an image stored in the item (IMAGE columns): a thumbnail taken with the camera. Its
 * actions are 1001, take a photo, and 1004, view the image.
 */
public class ImageField extends FieldView<byte[]>
{
	public ImageView imageView;
	public Button cameraButton;
	public byte[] image;

	public ImageField(Context context)
	{
		super(context);
	}

	@Override
	public View createContentView(Context context, AttributeSet attrs)
	{
		LinearLayout row = new LinearLayout(context);
		imageView = new ImageView(context);
		imageView.setAdjustViewBounds(true);
		// densityDpi pixels is about one inch on screen, so at 320 dpi the thumbnail grows to at
		// most 320 pixels high.
		imageView.setMaxHeight(context.getResources().getDisplayMetrics().densityDpi);
		imageView.setOnClickListener(this);
		row.addView(imageView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		cameraButton = new Button(context);
		cameraButton.setText(StringIds.typeImage);
		cameraButton.setOnClickListener(this);
		row.addView(cameraButton);
		return row;
	}

	@Override
	public void onClick(View view)
	{
		if (listener == null)
			return;
		if (view == cameraButton)
			listener.onAction(this, 1001);
		else if (view == imageView && image != null)
			listener.onAction(this, 1004);
	}

	@Override
	public boolean setValue(Object value, int change)
	{
		byte[] old = image;
		// This is set before updateChanged, which reports the change only when it is
		// CHANGE_MODIFIED. A value that is neither a Bitmap nor a byte[] fails the cast below.
		changeState = change;
		if (value instanceof Bitmap)
		{
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, png);
			image = png.toByteArray();
		}
		else
			image = (byte[]) value;
		imageView.setImageBitmap(image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length));
		return updateChanged(old, image);
	}

	@Override
	public byte[] getValue()
	{
		return image;
	}

	@Override
	public boolean isEmpty()
	{
		return image == null;
	}

	@Override
	public void setExtrasEnabled(boolean enabled)
	{
		// Only the camera button is switched, so the thumbnail stays clickable and a stored image
		// can still be viewed when the field is not editable.
		cameraButton.setEnabled(enabled);
	}
}
