/*
 * Exercises the in-app purchase screens when no billing store answers. The settings entry opens
 * the purchase list, which ends in its empty and error state. The enter-code menu opens an
 * activation dialog that passes on a stripped code. A local refusing licence server answers an
 * activation, a picked file that is not a licence is refused, and the demo screen keeps its close
 * button disabled until its countdown ends. Each test first calls online, and the After method
 * drains the delayed refresh.
 */
package com.milerio.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.milerio.android.vending.billing.activity.ActivationDialogFragment;
import com.milerio.android.vending.billing.activity.DemoJammerActivityInAppBilling;
import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.activity.PreferencesActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import license.server.RefusingLicenseServer;

import res.AppStrings;
import res.IdRes;

/**
 * The purchase screen with no store on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest
{
	/** The screen's refresh after an error comes from a timer 50 ms later: it runs before the test ends. */
	@After
	public void runPendingRefresh() throws InterruptedException
	{
		// Waiting 300 ms leaves ample margin over the refresh delay, so the following idle runs
		// the posted refresh; tests also call this directly before checking the screen.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void withoutAStoreNothingIsOwnedAndTheEditionStaysDefault() throws Exception
	{
		online();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Robolectric records the intent that this click starts instead of launching it, so the
		// next line reads it back.
		settings.onPreferenceClick(settings.findPreference("IN_APP_PURCHASE"));
		Intent open = shadowOf(settings).getNextStartedActivity();
		assertEquals(IabListActivity.class.getName(), open.getComponent().getClassName());
		// Builds the list screen from the captured intent, so it gets the same extras the settings
		// screen sent.
		IabListActivity screen = Robolectric.buildActivity(IabListActivity.class, open).setup().get();
		runPendingRefresh();
		// With no store there are no purchases: the empty view and a non-empty error text show,
		// while the layout for active purchases stays hidden.
		assertFalse(screen.hasPurchases);
		assertTrue(screen.emptyView.isShown());
		assertFalse(screen.activeLayout.isShown());
		assertTrue(screen.errorView.isShown());
		assertFalse(screen.errorView.getText().toString().isEmpty());
		assertTrue(((ApplicationInventory) RuntimeEnvironment.getApplication()).isDefaultFlavor());
	}

	@Test
	public void enterCodeOpensTheActivationDialogWhichRefusesAnEmptyCode()
	{
		online();
		IabListActivity screen = Robolectric.buildActivity(IabListActivity.class).setup().get();
		List<String> sent = new ArrayList<>();
		// " - " holds only a space and a dash, so nothing may be sent; " AB-12 " shows that the
		// same stripping keeps letters and digits, giving "AB12".
		enterCode(screen, " - ", sent);
		assertTrue(sent.isEmpty());
		enterCode(screen, " AB-12 ", sent);
		assertEquals(Arrays.asList("AB12"), sent);
	}

	/**
	 * Opens the enter-code dialog from the menu, checks that the screen is its listener and
	 * optionally swaps in one that records each sent code. It then types the code and presses the
	 * positive button. With sent null the screen stays the listener, so the code takes the real
	 * activation path.
	 */
	static void enterCode(IabListActivity screen, String code, List<String> sent)
	{
		screen.onOptionsItemSelected(new RoboMenuItem(IdRes.menu_enter_code));
		// The dialog fragment is shown through a transaction posted to the main looper; idling
		// here lets findInActivity find it.
		ShadowLooper.idleMainLooper();
		ActivationDialogFragment activation = ActivationDialogFragment.findInActivity(screen);
		assertSame(screen, activation.getListener());
		if (sent != null)
			activation.setListener(sent::add);
		activation.keyInput.setText(code);
		((AlertDialog) activation.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void anActivationCodeRefusedByTheServerEndsInItsMessage() throws Exception
	{
		online();
		// try-with-resources closes the server on port 8484 even when an assertion fails.
		try (RefusingLicenseServer server = new RefusingLicenseServer(8484))
		{
			IabListActivity screen = Robolectric.buildActivity(IabListActivity.class).setup().get();
			enterCode(screen, "AB-12", null);
			SharedPreferences result = screen.getSharedPreferences("app_config", Context.MODE_PRIVATE);
			// Polls up to 100 times at 100 ms for the "error" key in the app_config preferences,
			// which the activation path is expected to write.
			for (int wait = 0; wait < 100 && !result.contains("error"); wait++)
			{
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			// Exactly one request must reach the server, so the code is sent once and not retried.
			assertEquals(1, server.requests);
			assertEquals(screen.getString(AppStrings.serverRejected), result.getString("error", null));
			assertTrue(((ApplicationInventory) RuntimeEnvironment.getApplication()).isDefaultFlavor());
		}
	}

	@Test
	public void licenceFileThatIsNotOneIsRefused() throws Exception
	{
		online();
		IabListActivity screen = Robolectric.buildActivity(IabListActivity.class).setup().get();
		screen.onOptionsItemSelected(new RoboMenuItem(IdRes.menu_load_license));
		// The load-licence menu starts a picker for result; the test answers it with a plain text
		// file instead of a licence.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		File notes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
		Files.write(notes.toPath(), "shopping list".getBytes("UTF-8"));
		// Delivering RESULT_OK with the file's URI runs the screen's result handling at once, so
		// the toast can be read on the next line.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
		assertEquals("The file inventory-tablet.lic was not found.", ShadowToast.getTextOfLatestToast());
		assertTrue(((ApplicationInventory) RuntimeEnvironment.getApplication()).isDefaultFlavor());
	}

	@Test
	public void demoScreenShowsTheUnavailableStoreAndClosesOnlyAfterItsCountdown() throws Exception
	{
		online();
		DemoJammerActivityInAppBilling screen = Robolectric.buildActivity(DemoJammerActivityInAppBilling.class).setup().get();
		runPendingRefresh();
		assertTrue(screen.errorView.isShown());
		assertTrue(screen.errorMessageView.isShown());
		assertFalse(screen.errorView.getText().toString().isEmpty());
		// While the countdown runs, the close button is disabled and Back must not finish the
		// screen.
		assertFalse(screen.closeButton.isEnabled());
		screen.onBackPressed();
		assertFalse(screen.isFinishing());

		// Advances the main looper's clock by the demo_timeout resource, in milliseconds, so every
		// posted countdown step runs and the progress bar reaches its maximum.
		ShadowLooper.idleMainLooper(screen.getResources().getInteger(res.IntegerIds.demo_timeout), java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(screen.closeButton.isEnabled());
		assertEquals(screen.progressBar.getMax(), screen.progressBar.getProgress());
		screen.closeButton.performClick();
		assertTrue(screen.isFinishing());
	}

	/** Installed with its internet permission, on a device online over wifi. */
	static void online()
	{
		// Grants INTERNET, then sets each network's type name field by reflection, since
		// NetworkInfo has no public setter for it: WIFI for the wifi type and MOBILE for all
		// others.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		for (NetworkInfo network : connectivity.getAllNetworkInfo())
			ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
	}
}
