package com.milerio.inventory.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.fragment.LabelsListFragment;

import data.DataAccess;

import nav.NavigationUtils;

import res.Ids;
import res.Layouts;

/**
 * Hosts the labels list fragment and owns the DataAccess it reads through getDataAccess. The
 * DataAccess is opened in onCreate and closed in onDestroy.
 */
public class LabelsListActivity
extends FragmentActivity
implements LabelsListFragment.Host {
    public DataAccess dataAccess;

    @Override
    public DataAccess getDataAccess() {
        return this.dataAccess;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        TApplication.logVerbose("ItemsListActivity onCreate");
        this.setContentView(Layouts.labels_list);
        this.dataAccess = new DataAccess(this);
        NavigationUtils.setupHomeButton(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dataAccess.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only this one item id is handled; it navigates up to the items list.
        if (menuItem.getItemId() != 16908332) {
            return false;
        }
        NavigationUtils.navigateUp(this, ItemsListActivity.class);
        return true;
    }

    @Override
    public void onLabelSelected(Object label, boolean selected) {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        TApplication.logVerbose("ItemsListActivity onSaveInstanceState");
    }

    /**
     * Actions 11, 18 and 19 go to the fragment: set the filter text, refresh, select a label.
     * Returns false when the fragment is absent or the action is not one of these.
     */
    @Override
    public boolean onAction(int action, Object argument) {
        LabelsListFragment labelsListFragment = (LabelsListFragment)super.getSupportFragmentManager().findFragmentById(Ids.labels_list_fragment);
        if (labelsListFragment != null) {
            if (action == 11) {
                labelsListFragment.setFilter(argument.toString());
                return true;
            }
            if (action == 18) {
                labelsListFragment.refresh();
                return true;
            }
            if (action == 19) {
                labelsListFragment.selectLabel(argument.toString());
                return true;
            }
        }
        return false;
    }
}
