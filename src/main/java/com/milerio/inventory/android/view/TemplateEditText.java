/*
 * A free-text form field over an EditText. Empty text reads as a null value, every text change
 * calls commitChange(true), and saved state is the raw text under the field's name.
 */
package com.milerio.inventory.android.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import app.ids.AttrIds;

public class TemplateEditText extends FieldView<String> implements TextWatcher
{

    public EditText editText;

    public TemplateEditText(Context context)
    {
        super(context);
    }

    public TemplateEditText(Context context, AttributeSet attrs)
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
        // Set before setText, which triggers onTextChanged and commitChange at once; null clears
        // the field.
        this.changeState = commit;
        this.editText.setText(value == null ? null : value.toString());
        return true;
    }

    @Override
    public void restoreState(Bundle state, String name)
    {
        super.restoreState(state, name);
        // Restores with commit 1; a missing key gives null and leaves the field empty.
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

        // In a layout editor preview no gravity or text listener is set.
        if (!super.isInEditMode())
        {
            editText.setGravity(Gravity.TOP);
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

    /**
     * A count of 1 switches to plain single-line text input; any other count fixes the height at
     * that many lines and leaves the input type alone.
     */
    public TemplateEditText setLineCount(int count)
    {
        if (count == 1)
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            editText.setLines(count);
        return this;
    }

    @Override
    public void setTextColorStateList(int resid)
    {
        editText.setTextColor(getResources().getColorStateList(resid));
    }

    @Override
    public String getValue()
    {
        final CharSequence text = editText.getText();
        // Empty text gives null, so a blank field reads as no value rather than "".
        return text.length() == 0 ? null : text.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Fires for each edit, including text set by setValue and restoreState.
        super.commitChange(true);
    }

    @Override
    public void setHint(CharSequence hint)
    {
        editText.setHint(hint);
    }

}
