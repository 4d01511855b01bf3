package com.milerio.android.auth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resids.LayoutIds;
import app.resids.ViewIds;

/**
 * Form element that shows an account in a text view.
 */
public class FormEditAccount extends LinearLayout {

    /**
     * Set during construction by inflateLayout(). If the layout lacks formEditAccountText it stays
     * null, and the getters and setters throw NullPointerException.
     */
    public TextView control;

    public FormEditAccount(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        inflateLayout(context, attrs);

    }

    public final void inflateLayout(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Inflated with this layout as root and attached, so the inflated views become children of
        // this LinearLayout.
        layoutInflater.inflate(LayoutIds.formEditAccount, this);
        
        this.control = (TextView) findViewById(ViewIds.formEditAccountText);
    }

    /**
     * The control used to interact with this form element.
     */
    public TextView getControl() {
        return this.control;
    }

    /**
     * Convenience method that returns the text of the control.
     */
    public CharSequence getText() {
        return this.control.getText();
    }

    /**
     * Convenience method to set the click listener of the control.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // The listener goes to the inner text view, not to this layout, so only clicks on the
        // control are reported.
        this.control.setOnClickListener(listener);
    }

    /**
     * Convenience method that allows to set the text of the control
     */
    public void setText(String text) {
        this.control.setText(text);
    }
}
