package com.milerio.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.milerio.android.PreferenceStore;
import com.milerio.inventory.android.activity.PreferencesActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import inventory.template.ItemController;
import res.IdRes;

/**
 * The common screens that the settings open.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest
{
	@Test
	public void passwordChangeNeedsAMatchingConfirmation()
	{
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		settings.onPreferenceClick(settings.findPreference("COMMON_PASSWORD"));
		Intent change = shadowOf(settings).getNextStartedActivity();
		Robolectric.buildActivity(SettingsPasswordActivity.class, change).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText password = dialog.findViewById(IdRes.password_new);
		EditText confirm = dialog.findViewById(IdRes.password_confirm);

		password.setText("secret");
		confirm.setText("secrets");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(IdRes.password_mismatch).getVisibility());

		confirm.setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), PreferenceStore.EncodingType.BASE64);
		assertTrue(store.matches("secret"));
		assertFalse(store.matches("secrets"));
	}

	@Test
	public void welcomeRunsTheBackupAndAboutAndCreditsShowTheirPages() throws Exception
	{
		// the database of the version before
		new ItemController(Robolectric.buildActivity(android.app.Activity.class).create().get()).closeConnection();
		File inventory = new File(com.milerio.inventory.android.activity.SynchronizeWizard.INVENTORY_DIR);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		File[] backups = null;
		for (int i = 0; i < 100 && (backups == null || backups.length == 0); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			backups = inventory.listFiles((dir, name) -> name.startsWith("backup-"));
		}
		assertTrue(backups != null && backups.length == 1 && backups[0].length() > 0);

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(shadowOf(about.webView).getLastLoadDataWithBaseURL().data.contains("Version"));
		about.creditsButton.performClick();
		Intent credits = shadowOf(about).getNextStartedActivity();
		CreditsActivity page = Robolectric.buildActivity(CreditsActivity.class, credits).setup().get();
		assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("Credits"));
	}
}
