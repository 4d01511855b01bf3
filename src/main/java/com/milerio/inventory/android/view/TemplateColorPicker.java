/*
 * A form field holding a colour as a string; it shows the string tinted with the parsed colour, or
 * a "no colour" text when the value is null. openEditor opens a dialog with a ColorPicker preset
 * from the current value. OK stores the picked hex string, Clear stores null, and Cancel changes
 * nothing. Saved state is the value string under the field's name.
 */
package com.milerio.inventory.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;

import app.form.ValueField;
import app.ids.StringIds;
import ui.ColorPicker;

public class TemplateColorPicker extends ValueField<String>
{

    /**
     * Inner class so its button handlers can write back into the field that opened it.
     */
    public class ColorPickerDialog extends ColorPicker implements DialogInterface.OnClickListener
    {

        public ColorPickerDialog()
        {
            super(TemplateColorPicker.this.getContext());
        }

        public void showDialog()
        {
            new AlertDialog.Builder(TemplateColorPicker.this.getContext()) //
                    .setTitle(TemplateColorPicker.this.getContext().getString(StringIds.colorPickerTitle)) //
                    .setView(super.getView())//
                    .setPositiveButton(StringIds.buttonOk, this)
                    .setNeutralButton(StringIds.buttonClear, this)
                    .setNegativeButton(StringIds.buttonCancel, null) //
                    .create() //
                    .show();
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {

            // The negative button was given a null listener, so only positive and neutral clicks
            // arrive here.
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    TemplateColorPicker.this.setValue(super.getHexString(), 2);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    TemplateColorPicker.this.setValue(null, 2);
                    break;
            }
        }
    }

    public TemplateColorPicker(Context context)
    {
        super(context);
    }

    public TemplateColorPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

    @Override
    public void saveState(Bundle state, String name)
    {
        super.saveState(state, name);
        state.putString(name, super.getValue());
    }

    /**
     * Null shows the noColor text and stores null; any other value is shown and stored as its
     * string and parsed with Color.parseColor, for example "#00FF00". A string that fails to parse
     * keeps its text and value but gets a null tint.
     */
    @Override
    public boolean setValue(Object value, int commit)
    {
        Integer iColorint = null;
        String svalue = null, stext;
        final Context context = super.getContext();
        if (value == null)
        {
            stext = context.getString(StringIds.noColor);
        }
        else
        {
            svalue = value.toString();
            stext = svalue;
        }
        if (svalue != null)
        {
            try
            {
                // stext equals svalue on this path, because a null value skips the parse.
                iColorint = Color.parseColor(stext);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        super.setTextColor(iColorint);
        return super.assignValue(svalue, stext, commit, null);
    }

    @Override
    public void restoreState(Bundle state, String name)
    {
        // Restores with commit 0; a missing key acts like null and shows the no-colour text.
        super.restoreState(state, name);
        setValue(state.getString(name), 0);
    }

    @Override
    public boolean openEditor()
    {
        final ColorPickerDialog colorDialog = new ColorPickerDialog();
        // Presets the picker from the stored string, which may be null.
        colorDialog.setFromHex(super.getValue());
        colorDialog.showDialog();
        return true;
    }

}
