/*
 * Lets outside code see which dialog button of a preference was pressed: onClick first runs
 * DialogPreference's own handling, then passes the preference and the button code to the
 * registered listener, if there is one.
 */
package com.milerio.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Extension of {@link DialogPreference} that allows to add a custom listener to
 * this view.
 */
public class SimpleDialogPreference extends DialogPreference {

    public static interface OnDialogClickListener {

        void onDialogClick(Preference preference, int which);
    }

    /**
     * Holds one listener; setting another replaces it, and null turns forwarding off.
     */
    public OnDialogClickListener listener = null;

    public SimpleDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The superclass runs first so the preference's own click handling happens before the
        // listener is told.
        super.onClick(dialog, which);
        if (this.listener != null) {
            this.listener.onDialogClick(this, which);
        }
    }

    public SimpleDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
