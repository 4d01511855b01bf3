/*
 * Drives the manual licence screen under Robolectric. It types a key, clicks activate and pumps
 * the main looper until the screen records a dialog message. It then checks that the application
 * and a fresh settings screen still report the unpaid edition.
 */
package com.milerio.android.activity;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.activity.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A made-up licence key typed into the manual licence screen is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualLicenseTest
{
	@Test
	public void madeUpKeyIsRefusedAndTheEditionStaysDefault() throws Exception
	{
		ManualLicense screen = Robolectric.buildActivity(ManualLicense.class).setup().get();
		((EditText) screen.findViewById(res.ViewIds.keyEditTextId)).setText("ABCD-1234-EFGH");
		screen.activateButton.performClick();
		// The activation answer arrives asynchronously, so this polls at most 100 times, 50 ms
		// apart (about 5 s), and stops as soon as dialogMessage is set.
		for (int i = 0; i < 100 && screen.dialogMessage == null; i++)
		{
			Thread.sleep(50);
			// Runs the main-thread work that the activation posted, which Robolectric's paused
			// looper would otherwise hold back.
			ShadowLooper.idleMainLooper();
		}
		assertFalse(screen.lastSuccess);
		assertNotNull(screen.dialogMessage);
		ApplicationInventory app = (ApplicationInventory) RuntimeEnvironment.getApplication();
		assertTrue(app.isDefaultFlavor());
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// the settings show the unpaid edition's limit
		assertEquals("This edition holds up to 30 items.", settings.buildLicenseMessage(5, app));
	}
}
