package com.milerio.android.activity;

import static org.junit.Assert.*;

import android.view.View;

import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.inventory.android.ApplicationInventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The purchase screen with no store on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest
{
	@Test
	public void withoutAStoreNothingIsOwnedAndTheEditionStaysDefault()
	{
		IabListActivity screen = Robolectric.buildActivity(IabListActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertFalse(screen.hasPurchases);
		assertEquals(View.VISIBLE, screen.emptyLayout.getVisibility());
		assertEquals(View.GONE, screen.activeLayout.getVisibility());
		assertTrue(((ApplicationInventory) RuntimeEnvironment.getApplication()).isDefaultFlavor());
	}
}
