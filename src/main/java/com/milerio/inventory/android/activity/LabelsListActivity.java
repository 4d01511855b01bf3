package com.milerio.inventory.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.fragment.LabelsListFragment;

import app.compat.ActivityUtil;

import inventory.template.ItemController;

import res.Ids;
import res.Layouts;

/**
 * Hosts the labels list fragment and owns the ItemController it reads through getItemController.
 * The controller is opened in onCreate and closed in onDestroy.
 */
public class LabelsListActivity
extends FragmentActivity
implements LabelsListFragment.LabelsActivityInteraction {
    public ItemController dataAccess;

    @Override
    public ItemController getItemController() {
        return this.dataAccess;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        TApplication.logVerbose("ItemsListActivity onCreate");
        this.setContentView(Layouts.labels_list);
        this.dataAccess = new ItemController(this);
        ActivityUtil.enableHomeUp(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dataAccess.closeConnection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only this one item id is handled; it navigates up to the items list.
        if (menuItem.getItemId() != 16908332) {
            return false;
        }
        ActivityUtil.switchActivity(this, ItemsListActivity.class);
        return true;
    }

    @Override
    public void updateSelection(Object label, boolean selected) {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        TApplication.logVerbose("ItemsListActivity onSaveInstanceState");
    }

    /**
     * Dialog results 11, 18 and 19 go to the fragment: create, delete and rename a label.
     * Returns false when the fragment is absent or the action is not one of these.
     */
    @Override
    public boolean onDialogResult(int action, Object argument) {
        LabelsListFragment labelsListFragment = (LabelsListFragment)super.getSupportFragmentManager().findFragmentById(Ids.labels_list_fragment);
        if (labelsListFragment != null) {
            if (action == 11) {
                return labelsListFragment.createLabel(argument.toString());
            }
            if (action == 18) {
                return labelsListFragment.deleteSelected();
            }
            if (action == 19) {
                return labelsListFragment.renameSelected(argument.toString());
            }
        }
        return false;
    }
}
