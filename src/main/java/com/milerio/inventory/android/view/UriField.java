package com.milerio.inventory.android.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.StringIds;

/**
 * Field of an image file that the item refers to (IMAGEFILE columns), kept as its uri. Its
 * actions are 1002, take a photo, 1003, view the image, and 1005, pick an image.
 */
public class UriField extends FieldView<Uri>
{
	public TextView uriView;
	public Button cameraButton;
	public Button pickButton;
	public String uri;

	public UriField(Context context)
	{
		super(context);
	}

	@Override
	public View createContentView(Context context, AttributeSet attrs)
	{
		LinearLayout row = new LinearLayout(context);
		uriView = new TextView(context);
		uriView.setOnClickListener(this);
		row.addView(uriView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		cameraButton = new Button(context);
		cameraButton.setText(StringIds.typeImage);
		cameraButton.setOnClickListener(this);
		row.addView(cameraButton);
		pickButton = new Button(context);
		pickButton.setText(StringIds.typeImageFile);
		pickButton.setOnClickListener(this);
		row.addView(pickButton);
		return row;
	}

	@Override
	public void onClick(View view)
	{
		if (listener == null)
			return;
		if (view == cameraButton)
			listener.onAction(this, 1002);
		else if (view == pickButton)
			listener.onAction(this, 1005);
		else if (view == uriView && uri != null)
			listener.onAction(this, 1003);
	}

	@Override
	public boolean setValue(Object value, int change)
	{
		String old = uri;
		changeState = change;
		uri = value == null ? null : value.toString();
		uriView.setText(uri == null ? null : Uri.parse(uri).getLastPathSegment());
		return updateChanged(old, uri);
	}

	/** The image viewer's caller reads the value as a uri; the store keeps its text. */
	@Override
	public Uri getValue()
	{
		return uri == null ? null : Uri.parse(uri);
	}

	@Override
	public boolean isEmpty()
	{
		return uri == null;
	}

	@Override
	public void setExtrasEnabled(boolean enabled)
	{
		cameraButton.setEnabled(enabled);
		pickButton.setEnabled(enabled);
	}
}
