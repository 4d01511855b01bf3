/*
 * Shows a list fragment and a detail fragment either side by side or one at a time, chosen in
 * onStart from the device's screen size and orientation. In single-pane layouts the back key
 * returns from the detail pane to the list unless the detail guard reports unsaved changes, in
 * which case confirmLeave shows the discard message instead. The current PaneMode is saved by
 * ordinal in the instance state so a single-pane layout can resume on the same pane. Subclasses
 * supply the guard and the list host, and both must be Fragments because the getters cast them.
 */
package com.milerio.inventory.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.milerio.android.TApplication;

import app.ui2.MessageDialogFragment;

public abstract class ListDetailFragmentActivity extends FragmentActivity {

    /**
     * The values are saved and restored by ordinal, so reordering them changes how saved state is
     * read back.
     */
    public enum PaneMode {
        LIST, DETAIL, BOTH;

        private PaneMode() {
        }
    }

    /**
     * Implemented by the detail fragment; getDetailFragment casts it to Fragment.
     */
    public static interface DetailGuard {
        boolean hasUnsavedChanges();
    }

    public static interface ListFragmentHost {
    }

    public PaneMode displayMode;

    /**
     * Returns true when the detail pane may be left: there is no guard, or it has no unsaved
     * changes. When it returns false and showMessage is set, the discard message is shown.
     */
    public boolean confirmLeave(boolean showMessage) {
        DetailGuard guard = getDetailGuard();
        if (guard != null && guard.hasUnsavedChanges()) {
            if (showMessage) {
                MessageDialogFragment.showMessageDialog(this, getDiscardMessage());
            }
            return false;
        }
        return true;
    }

    /* returns the details fragment */
    public abstract DetailGuard getDetailGuard();

    /* returns the message asking for discard changes  */
    public abstract String getDiscardMessage();

    /* returns the list fragment host */
    public abstract ListFragmentHost getListFragmentHost();

    public Fragment getDetailFragment() {
        return (Fragment) getDetailGuard();
    }

    public Fragment getListFragment() {
        return (Fragment) getListFragmentHost();
    }

    public View getSecondaryView() {
        return null;
    }

    public boolean isBothPaneShown() {
         return this.displayMode == PaneMode.BOTH;
    }

    /**
     * Does nothing in two-pane mode, where both fragments are already visible.
     */
    public void showDetailPane() {
        if (this.displayMode != PaneMode.BOTH) {
            this.applyPaneMode((this.displayMode = PaneMode.DETAIL));
        }
    }

    public void showListPane() {
        if (this.displayMode != PaneMode.BOTH) {
            this.applyPaneMode((this.displayMode = PaneMode.LIST));
        }
    }

    /**
     * Applies both visibility changes in one transaction.
     */
    public final void applyPaneMode(PaneMode displayMode) {
        Fragment listFragment = getListFragment();
        Fragment detailFragment = getDetailFragment();

        FragmentTransaction transaction = super.getSupportFragmentManager().beginTransaction();

        switch (displayMode) {
        case LIST:
            transaction.show(listFragment);
            transaction.hide(detailFragment);
            break;
        case DETAIL:
            transaction.hide(listFragment);
            transaction.show(detailFragment);
            break;
        case BOTH:
            transaction.show(listFragment);
            transaction.show(detailFragment);
            break;
        }
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored here but may be replaced in onStart, which makes the final choice from the
            // current screen.
            this.displayMode = PaneMode.values()[savedInstanceState.getInt("DualFragmentState")];
        }
    }

    public boolean shouldPopBackStack() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // see if we would need to switch to one window pane mode
            if (this.displayMode != PaneMode.BOTH && this.getDetailFragment().isVisible()) {
                // detail pane visible
                if (confirmLeave(true)) {
                    // nothing unsaved, go back to the list
                    this.showListPane();
                }
                return true;
            }
            // Subclasses can return false to swallow the back key instead of passing it on.
            if (!shouldPopBackStack()) {
                // don't popback
                return true;
            }
        }

        // handle everything else
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on displayMode having been set, which onStart always does before this runs.
        outState.putInt("DualFragmentState", this.displayMode.ordinal());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Orientation value 1 is Configuration.ORIENTATION_PORTRAIT.
        boolean portrait = super.getResources().getConfiguration().orientation == 1;

        // check whether we can have twin pane
        if (((TApplication)super.getApplication()).getDeviceInfo().getScreenSize() > 2 && !portrait) {
            this.displayMode = PaneMode.BOTH;
            View rv = this.getDetailFragment().getView();
            // Subclass layouts may tag a view "detailView"; it gets horizontal padding only in
            // two-pane mode.
            View dv = rv.findViewWithTag("detailView");
            if (dv != null)
                dv.setPadding(8, 0, 8, 0);
        } else {
            // hide secondary view
            View secondView = this.getSecondaryView();
            if (secondView != null) {
                secondView.setVisibility(View.GONE);
            }
            // set default pane mode
            if (this.displayMode == null) {
                // first start without a saved state
                this.displayMode = PaneMode.LIST;
            } else if (this.displayMode == PaneMode.BOTH) {
                // previous onstart was BOTH, so select by unsaved changes
                this.displayMode = getDetailGuard().hasUnsavedChanges() ? PaneMode.DETAIL : PaneMode.LIST;
            }
        }
        // Runs on every start, so the fragments always match displayMode, including after a
        // rotation.
        this.applyPaneMode(this.displayMode);
    }
}
