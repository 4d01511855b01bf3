/*
 * Button that shows an icon above its empty text and keeps any text given to it as a tooltip,
 * shown as a short toast on long press. The icon comes from the layout's android:src attribute or
 * a setImageDrawable call.
 */
package com.milerio.inventory.android.view;

import app.ids.AttrIds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ToolboxButton extends Button
    implements View.OnLongClickListener
{

    public String tooltip;

    public ToolboxButton(Context context, AttributeSet attributeset)
    {
        // Uses the theme attribute toolboxButtonStyle for default styling.
        super(context, attributeset, AttrIds.toolboxButtonStyle);
        applyAttributes(context, attributeset);
    }

    public final void applyAttributes(Context context, AttributeSet attributeset)
    {
        if(attributeset != null)
        {
            int i = attributeset.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
            if(i != 0)
                setImageDrawable(i);
        }
    }

    @Override
    public boolean onLongClick(View view)
    {
        if(tooltip != null)
            Toast.makeText(super.getContext(), tooltip, 0).show();
        // Returns true so the long press is consumed and no click follows.
        return true;
    }

    public void setImageDrawable(int i)
    {
        Drawable drawable = super.getContext().getResources().getDrawable(i);
        // setCompoundDrawables draws nothing for a drawable without bounds, so its intrinsic size
        // is set first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        setImageDrawable(drawable);
    }

    public void setImageDrawable(Drawable drawable)
    {
        super.setCompoundDrawables(null, drawable, null, null);
    }

    // The text is kept as tooltip only, the button itself shows no text
    @Override
    public void setText(CharSequence charsequence, TextView.BufferType buffertype)
    {
        tooltip = charsequence.toString();
        // A long press shows a tooltip once there is one; the constructor sets "" when the
        // layout gives no text.
        if (tooltip.length() > 0)
            setOnLongClickListener(this);
        super.setText(null, buffertype);
    }
}
