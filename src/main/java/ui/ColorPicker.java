/*
 * Builds a color editor from an inflated layout with four channel controls (alpha, red, green and
 * blue), each pairing a text field with a 0-255 slider, plus a hex label that previews the color.
 * Typing in a field parses the text, stores the value, moves the slider and refreshes the preview.
 * Dragging a slider writes its value into the field, which goes through that same text path.
 * Values set in code are written to the field, and the text listener then refreshes the preview.
 */
package ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import resources.IdRes;
import resources.LayoutIds;

public class ColorPicker
{
    public View view;
    public ColorChannelControl[] channels;
    public TextView hexLabel;

    public ColorPicker(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        this.view = inflater.inflate(LayoutIds.colorPicker, null, false);

        // The channel order alpha, red, green, blue is the order getColor, getHexString and
        // setFromHex all index by.
        this.channels = new ColorChannelControl[] {
            new ColorChannelControl(IdRes.alphaText, IdRes.alphaSeek),
            new ColorChannelControl(IdRes.redText, IdRes.redSeek),
            new ColorChannelControl(IdRes.greenText, IdRes.greenSeek),
            new ColorChannelControl(IdRes.blueText, IdRes.blueSeek),
        };

        this.hexLabel = (TextView)this.view.findViewById(IdRes.colorHex);

        // Every channel starts at its fallback value, so the first preview is alpha 255 with red,
        // green and blue at 0, shown as "#FF000000".
        updatePreview(null);
    } // ColorPicker

    public int getColor()
    {
        return Color.argb(
            ColorChannelControl.getValue(this.channels[0]),
            ColorChannelControl.getValue(this.channels[1]),
            ColorChannelControl.getValue(this.channels[2]),
            ColorChannelControl.getValue(this.channels[3]));
    } // getColor

    public String getHexString()
    {
        // Each channel becomes two uppercase hex digits in ARGB order. For example, 255, 16, 0,
        // 171 give "#FF1000AB".
        return "#" +
            String.format(
                "%02X%02X%02X%02X",
                ColorChannelControl.getValue(this.channels[0]),
                ColorChannelControl.getValue(this.channels[1]),
                ColorChannelControl.getValue(this.channels[2]),
                ColorChannelControl.getValue(this.channels[3]));
    } // getHexString

    public final void updatePreview(ColorChannelControl channel)
    {
        this.hexLabel.setText(getHexString());
        this.hexLabel.setBackgroundColor(getColor());
    } // updatePreview

    public boolean setFromHex(String text)
    {
        try {
            // The string is parsed before any channel is changed, so text that can't be parsed
            // returns false and leaves all four channels as they were.
            int color = Color.parseColor(text);

            // With updateControls false, each value is written into its text field. The text
            // listener then re-applies it and refreshes the preview.
            ColorChannelControl.setValue(this.channels[0], Color.alpha(color), false);
            ColorChannelControl.setValue(this.channels[1], Color.red(color), false);
            ColorChannelControl.setValue(this.channels[2], Color.green(color), false);
            ColorChannelControl.setValue(this.channels[3], Color.blue(color), false);

            return true;
        }
        catch (Throwable throwable) {
            return false;
        }
    } // setFromHex

    public View getView()
    {
        return this.view;
    } // getView

    public class ColorChannelControl
        implements TextWatcher, SeekBar.OnSeekBarChangeListener
    {
        public EditText input;
        public SeekBar slider;
        public int value;

        /**
         * The controls are looked up in the picker's view, so the view must be inflated before any
         * channel is built.
         */
        public ColorChannelControl(int inputId, int sliderId)
        {
            this.input = (EditText)getViewOf(ColorPicker.this)
                .findViewById(inputId);
            this.slider = (SeekBar)getViewOf(ColorPicker.this)
                .findViewById(sliderId);

            this.slider.setMax(255);
            // The initial value is applied before the listeners are attached. Its setText
            // therefore can't reach updatePreview while hexLabel is still unassigned.
            applyValue(-1, false);

            this.slider.setOnSeekBarChangeListener(this);
            this.input.addTextChangedListener(this);
        } // ColorChannelControl

        public static int getValue(ColorChannelControl channel)
        {
            return channel.value;
        } // getValue

        public static void setValue(ColorChannelControl channel, int value, boolean updateControls)
        {
            channel.applyValue(value, updateControls);
        } // setValue

        public final void applyValue(int value, boolean updateControls)
        {
            // out of range values fall back to opaque alpha or to zero
            if ((value < 0) || (value > 255)) {
                // An out-of-range value makes alpha fully opaque (255) and any color channel 0.
                // For example, -1 from unparsable text in the red field gives 0.
                if (this.input.getId() == IdRes.alphaText)
                    value = 255;
                else
                    value = 0;
            }

            this.value = value;
            this.slider.setProgress(value);

            // The text is written only when the change did not come from the field itself. A field
            // edit calls this with true and refreshes the preview instead, which avoids a
            // write-back loop through the text listener.
            if (!updateControls)
                this.input.setText(String.valueOf(this.value));
            else
                refreshPreview(ColorPicker.this, ColorChannelControl.this);
        } // applyValue

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // NOT USED
        } // beforeTextChanged

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // NOT USED
        } // onTextChanged

        @Override
        public void afterTextChanged(Editable s)
        {
            int value = -1;

            try {
                // An empty field counts as 0, while text that isn't an integer leaves -1 and falls
                // back in applyValue. For example, "abc" in the alpha field gives 255.
                value = (s.length() > 0) ? Integer.parseInt(s.toString()) : 0;
            }
            catch (NumberFormatException nfe) { }

            applyValue(value, true);
        } // afterTextChanged

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Progress set by applyValue has fromUser false, so only drags are echoed into the
            // text field and then applied through afterTextChanged.
            if (fromUser)
                this.input.setText(String.valueOf(progress));
        } // onProgressChanged

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            // NOT USED
        } // onStartTrackingTouch

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // NOT USED
        } // onStopTrackingTouch
    } // ColorChannelControl

    public static View getViewOf(ColorPicker colorPicker)
    {
        return colorPicker.view;
    } // getViewOf

    public static void refreshPreview(ColorPicker picker, ColorChannelControl channel)
    {
        picker.updatePreview(channel);
    } // refreshPreview
} // ColorPicker
