/*
 * A numeric form field over an EditText. The text is stored and saved as a string and turned into
 * a Number only when read, through ValueConverter. Every text change calls commitChange(true).
 * Decimal mode sets both the keyboard input type and which conversion getValue uses.
 */
package com.milerio.inventory.android.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import app.ids.AttrIds;
import data.csv.ConversionException;
import data.csv.ValueConverter;

public class TemplateEditNumber extends FieldView<Number> implements TextWatcher
{

    public EditText editText;

    public boolean decimal;

    public TemplateEditNumber(Context context)
    {
        super(context);
    }

    public TemplateEditNumber(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void saveState(Bundle state, String name)
    {
        super.saveState(state, name);
        state.putString(name, editText.getText().toString());
    }

    @Override
    public boolean setValue(Object value, int commit)
    {
        // changeState is set before setText, because setText fires onTextChanged, and so
        // commitChange, right away; unlike the checkbox, no comparison with the current text is
        // made.
        this.changeState = commit;
        this.editText.setText(value == null ? null : value.toString());
        return true;
    }

    @Override
    public void restoreState(Bundle state, String name)
    {
        super.restoreState(state, name);
        // Restores with commit 1; a missing key gives null, and that clears the text.
        this.setValue(state.getString(name), 1);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public View createContentView(Context context, AttributeSet attrs)
    {
        this.editText = new EditText(context, null, AttrIds.editTextStyle);
        this.editText.setId(nextId());

        // In a layout editor preview no listener or input type is set, and decimal stays false.
        if (!super.isInEditMode())
        {
            editText.setGravity(Gravity.TOP);
            // Fields start in decimal mode until setDecimalMode(false) is called.
            setDecimalMode(true);
            editText.addTextChangedListener(this);
        }
        return this.editText;
    }

    @Override
    public boolean isEmpty()
    {
        return editText.getText().length() == 0;
    }

    @Override
    public void setExtrasEnabled(boolean enabled)
    {
        this.editText.setEnabled(enabled);
    }

    @Override
    public void setTextColorStateList(int resid)
    {
        editText.setTextColor(getResources().getColorStateList(resid));
    }

    /**
     * A failed conversion is logged and read as null, not thrown.
     */
    @Override
    public Number getValue()
    {
        try
        {
            return toNumber(editText.getText());
        }
        catch (Throwable t)
        {
            Log.e("TemplateEditNumber", "Error while converting to number", t);
            return null;
        }
    }

    /**
     * Decimal mode uses toNumberOrFail and integer mode toNumber, both from ValueConverter.
     */
    public Number toNumber(Object value) throws ConversionException
    {
        if (decimal)
            return ValueConverter.toNumberOrFail(value);
        else
            return ValueConverter.toNumber(value);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Fires for each edit, including text set by setValue.
        super.commitChange(true);
    }

    public TemplateEditNumber setDecimalMode(boolean decimal)
    {
        // Both modes accept a sign; decimal mode adds the decimal-point flag, giving
        // TYPE_CLASS_NUMBER | DECIMAL | SIGNED.
        int mask = decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED
                : InputType.TYPE_NUMBER_FLAG_SIGNED;

        this.decimal = decimal;
        this.editText.setInputType(InputType.TYPE_CLASS_NUMBER | mask);

        return this;
    }

    @Override
    public void setHint(CharSequence hint)
    {
        editText.setHint(hint);
    }

}
