package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import res.LayoutIds;

/**
 * Contain the item ({@link LayoutIds#fragmentLayout}).<br>
 * Created by {@link ItemPagerAdapter}.
 */
public class ItemFragment extends Fragment implements View.OnTouchListener, View.OnFocusChangeListener {

    public void setItem(Item itemModel) {
    }

    /** Whether this page is the selected one. */
    public boolean active;

    /**
     * Called by the adapter with true for the selected page, false otherwise.
     *
     * @param active
     *            true if this fragment is the selected page
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so onCreate runs once per instance
        // and fields survive rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentLayout, container, false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // hide the soft keyboard when a text field loses focus
        if ((v instanceof EditText && !hasFocus)) {

            // Null when the fragment is not attached; the keyboard is then left as it is.
            final Activity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                InputMethodManager imm = (InputMethodManager) fragmentActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Flags 0 hide the keyboard even if the user opened it explicitly.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }
}
