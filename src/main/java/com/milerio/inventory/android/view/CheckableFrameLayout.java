/*
 * A relative layout that implements Checkable and shows a solid colour background while checked
 * and no background otherwise, so anything driving Checkable views can highlight it.
 */
package com.milerio.inventory.android.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import app.ids.ColorIds;

public class CheckableFrameLayout extends RelativeLayout implements Checkable
{

    public boolean checked;

    public ColorDrawable checkedBackground;

    public CheckableFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // In a layout editor preview the drawable stays null, so checking the view there shows no
        // background.
        if (isInEditMode())
            return;

        checkedBackground = new ColorDrawable(getResources().getColor(ColorIds.checkedBackground));
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        // Passing null removes the background.
        setBackgroundDrawable(this.checked ? checkedBackground : null);
    }

    @Override
    public void toggle()
    {
        this.setChecked(!this.checked);
    }
}
