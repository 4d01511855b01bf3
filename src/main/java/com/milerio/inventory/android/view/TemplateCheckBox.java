/*
 * A form field that wraps a CheckBox and holds a Boolean. Incoming values go through
 * ValueConverter, each check change reaches commitChange(true), and the saved state is the checked
 * flag stored under the field's name.
 */
package com.milerio.inventory.android.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.ids.AttrIds;
import com.milerio.android.TApplication;
import data.csv.ValueConverter;

public class TemplateCheckBox extends FieldView<Boolean> implements CompoundButton.OnCheckedChangeListener
{

    public CheckBox checkBox;

    public TemplateCheckBox(Context context)
    {
        super(context);
    }

    public TemplateCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void saveState(Bundle state, String name)
    {
        super.saveState(state, name);
        state.putBoolean(name, checkBox.isChecked());
    }

    /**
     * Null, or a value that converts to null, unchecks the box, and a failed conversion is logged
     * and also unchecks it; the method returns true in every case.
     */
    @Override
    public boolean setValue(Object value, int commit)
    {
        boolean checked;
        try
        {
            Boolean boolValue = toBoolean(value);
            checked = boolValue != null && boolValue.booleanValue();
        }
        catch (Throwable t)
        {
            checked = false;
            TApplication.logException("Invalid boolean " + value, t);
        }

        // changeState becomes 2 when the box already shows the wanted state, otherwise the
        // caller's commit; it is set before setChecked, which calls onCheckedChanged right away
        // when the state flips.
        changeState = checked == checkBox.isChecked() ? 2 : commit;
        checkBox.setChecked(checked);
        return true;
    }

    @Override
    public void restoreState(Bundle state, String name)
    {
        // A missing key restores as unchecked, and commit 0 is passed in.
        setValue(state.getBoolean(name, false), 0);
    }

    @Override
    public View createContentView(Context context, AttributeSet attrs)
    {
        this.checkBox = new CheckBox(context, null, AttrIds.checkBoxStyle);
        this.checkBox.setId(nextId());

        this.checkBox.setOnCheckedChangeListener(this);

        if (attrs != null)
        {

            // Only a resource reference in the XML android:text attribute is used; a literal
            // string there gives 0 and is ignored.
            int textRes = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android", "text", 0);
            if (textRes != 0)
                checkBox.setText(context.getString(textRes));
        }

        return this.checkBox;
    }

    @Override
    public void setExtrasEnabled(boolean enabled)
    {
        this.checkBox.setEnabled(enabled);
    }

    /**
     * Null stays null instead of being passed to the converter.
     */
    public Boolean toBoolean(Object value)
    {
        return value == null ? null : ValueConverter.toBoolean(value);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        super.commitChange(true);
    }

    public boolean isChecked()
    {
        return this.checkBox.isChecked();
    }

    public void setChecked(boolean checked)
    {
        this.checkBox.setChecked(checked);
    }

    @Override
    public Boolean getValue()
    {
        return Boolean.valueOf(this.checkBox.isChecked());
    }

    /**
     * A checkbox always holds true or false, so it never counts as empty.
     */
    @Override
    public boolean isEmpty()
    {
        return false;
    }

    /**
     * The hint becomes the checkbox's visible label.
     */
    @Override
    public void setHint(CharSequence hint)
    {
        checkBox.setText(hint);
    }

}
