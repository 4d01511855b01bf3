package com.milerio.inventory.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.milerio.android.activity.WelcomeActivity;
import com.milerio.inventory.android.activity.ItemsListActivity;
import com.milerio.inventory.android.billing.TestIabApplicationInventory;
import com.milerio.stdio.android.service.StdIOLocalService;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartShowsWelcomeThenItemsList() {
        ItemsListActivity first = Robolectric.buildActivity(ItemsListActivity.class).create().get();
        Intent welcome = shadowOf(first).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // the welcome pages were seen
        TestIabApplicationInventory.afterWelcome();
        ItemsListActivity main = Robolectric.buildActivity(ItemsListActivity.class).setup().get();
        assertNotNull(main.listFragment);
        assertNotNull(main.detailFragment);
    }
}
