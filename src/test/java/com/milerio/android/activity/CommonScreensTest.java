/*
 * Drives the settings password flow, a three-page HTML setup wizard, and the welcome, about and
 * credits screens under Robolectric. The password tests start PreferencesActivity and take the
 * intent it starts. They build SettingsPasswordActivity from that intent by hand and work its
 * AlertDialog through ShadowAlertDialog. The settings list stays invisible until the password
 * activity reports back, and a cancelled prompt finishes the settings. enterPassword holds the
 * shared steps of typing a password and pressing OK. The last test polls for the welcome screen's
 * backup file before it checks the about and credits pages.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import inventory.template.ItemController;
import res.DrawableRes;
import res.IdRes;
import wizard.WizardPage;

/**
 * The common screens that the settings open.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest
{
	@Test
	public void passwordIsSetWithAMatchingConfirmationAndThenGuardsTheSettings()
	{
		// setup() runs create, start and resume, so the preferences exist before the click.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		settings.onPreferenceClick(settings.findPreference("COMMON_PASSWORD"));
		// Robolectric records started activities without launching them, so the password activity
		// is built from this intent by hand.
		Intent change = shadowOf(settings).getNextStartedActivity();
		Robolectric.buildActivity(SettingsPasswordActivity.class, change).setup();
		// The password activity shows its form as an AlertDialog, so the latest dialog is the one
		// it just built.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText password = dialog.findViewById(IdRes.password_new);
		EditText confirm = dialog.findViewById(IdRes.password_confirm);

		password.setText("secret");
		// The two entries differ only by a trailing letter, so OK must keep the dialog open and
		// show the mismatch view.
		confirm.setText("secrets");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(IdRes.password_mismatch).getVisibility());

		confirm.setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		// matches() checks a candidate against the saved password: the exact word passes and the
		// near miss fails.
		PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), PreferenceStore.EncodingType.BASE64);
		assertTrue(store.matches("secret"));
		assertFalse(store.matches("secrets"));

		// the settings now ask for it: a wrong one keeps the dialog, the right one shows them
		settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// With a password saved, a fresh settings screen hides its list and asks for the password
		// first.
		assertEquals(View.INVISIBLE, settings.getListView().getVisibility());
		dialog = enterPassword(settings, "secrets");
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(IdRes.password_wrong).getVisibility());
		((EditText) dialog.findViewById(IdRes.password_current)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the dialog posted before the result is delivered.
		ShadowLooper.idleMainLooper();
		// The result is handed back by hand. After the right password, even RESULT_CANCELED leads
		// to the list being shown.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, settings.getListView().getVisibility());
		assertFalse(settings.isFinishing());

		// Cancel closes them
		settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// An empty password followed by Cancel must finish the settings once the cancelled result
		// comes back.
		dialog = enterPassword(settings, "");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(settings.isFinishing());
	}

	/** The password dialog that the settings start, with this password typed and OK pressed. */
	static AlertDialog enterPassword(PreferencesActivity settings, String password)
	{
		// Peeking leaves the intent queued, so the caller can still take it with
		// getNextStartedActivityForResult.
		return enterPassword(shadowOf(settings).peekNextStartedActivityForResult().intent, password);
	}

	static AlertDialog enterPassword(Intent enter, String password)
	{
		// Both helpers require an intent in ENTER_PASSWORD mode, so an intent in change mode fails
		// here.
		assertEquals(SettingsPasswordActivity.PasswordMode.ENTER_PASSWORD, enter.getSerializableExtra(SettingsPasswordActivity.modeExtra));
		Robolectric.buildActivity(SettingsPasswordActivity.class, enter).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(IdRes.password_current)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void settingsTurnedWhileThePasswordIsAskedWaitForItsAnswer()
	{
		// Saving with SettingsPasswordActivity.encoding makes the settings ask for the password on
		// start.
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), SettingsPasswordActivity.encoding).save("secret");
		ActivityController<PreferencesActivity> turned = Robolectric.buildActivity(PreferencesActivity.class).setup();
		Intent asked = shadowOf(turned.get()).getNextStartedActivityForResult().intent;
		// recreate() rebuilds the activity as a rotation does; the new instance must not start a
		// second prompt.
		PreferencesActivity settings = turned.recreate().get();
		assertEquals(View.INVISIBLE, settings.getListView().getVisibility());
		assertNull(shadowOf(settings).peekNextStartedActivityForResult());
		// The prompt started before recreation answers, and its result then goes to the new
		// instance.
		enterPassword(asked, "secret");
		ShadowLooper.idleMainLooper();
		// 113 is passed as the request code, and the result goes straight to onActivityResult.
		settings.onActivityResult(113, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, settings.getListView().getVisibility());
		assertFalse(settings.isFinishing());

		// Cancel closes them
		turned = Robolectric.buildActivity(PreferencesActivity.class).setup();
		settings = turned.recreate().get();
		// Here no password is entered, so a cancelled result finishes the recreated settings.
		settings.onActivityResult(113, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(settings.isFinishing());
	}

	/** A setup wizard of three pages, as a subclass opens it */
	public static class ThreePageWizard extends AbstractSetupWizardHTML
	{
		@Override
		public int getBackgroundResId()
		{
			return DrawableRes.wizard_dot_inactive;
		}

		@Override
		public int getPageCount()
		{
			// Three pages, so the wizard builds three dots and three page fragments.
			return 3;
		}

		@Override
		public WizardPage createPage(int pageIndex)
		{
			return new WizardPage();
		}
	}

	@Test
	public void htmlSetupWizardShowsItsPagesAndDotsAndPagesOn()
	{
		ThreePageWizard wizard = Robolectric.buildActivity(ThreePageWizard.class).setup().get();
		// Idling lets the pager attach its first fragment before that fragment's view is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(3, wizard.dots.length);
		assertTrue(wizard.pagerAdapter.fragments[0].getView().isShown());
		// Moving to index 1 must make that fragment active, the first one inactive, and swap the
		// dot drawables.
		wizard.pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertTrue(wizard.pagerAdapter.fragments[1].active);
		assertFalse(wizard.pagerAdapter.fragments[0].active);
		// getCreatedFromResId tells which drawable resource each dot image was loaded from.
		assertEquals(DrawableRes.wizard_dot_active, shadowOf(wizard.dots[1].getDrawable()).getCreatedFromResId());
		assertEquals(DrawableRes.wizard_dot_inactive, shadowOf(wizard.dots[0].getDrawable()).getCreatedFromResId());
	}

	@Test
	public void welcomeRunsTheBackupAndAboutAndCreditsShowTheirPages() throws Exception
	{
		// the database of the version before
		new ItemController(Robolectric.buildActivity(android.app.Activity.class).create().get()).closeConnection();
		// Backups are looked for in INVENTORY_DIR, under names starting with backup-.
		File inventory = new File(com.milerio.inventory.android.activity.SynchronizeWizard.INVENTORY_DIR);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		File[] backups = null;
		// The test waits for the backup by polling: up to 100 rounds of 50 ms, about 5 seconds,
		// idling the looper each round until a file appears.
		for (int i = 0; i < 100 && (backups == null || backups.length == 0); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			backups = inventory.listFiles((dir, name) -> name.startsWith("backup-"));
		}
		// Exactly one backup file must exist, and it must not be empty.
		assertTrue(backups != null && backups.length == 1 && backups[0].length() > 0);

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The about page loads its HTML with a base URL, and that data must contain Version.
		assertTrue(shadowOf(about.webView).getLastLoadDataWithBaseURL().data.contains("Version"));
		about.creditsButton.performClick();
		// The credits button starts CreditsActivity with a plain intent, which is built by hand
		// here.
		Intent credits = shadowOf(about).getNextStartedActivity();
		CreditsActivity page = Robolectric.buildActivity(CreditsActivity.class, credits).setup().get();
		assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("Credits"));
	}
}
