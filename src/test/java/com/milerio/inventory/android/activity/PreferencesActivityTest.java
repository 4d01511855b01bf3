/*
 * Robolectric tests of PreferencesActivity: opening it from the items screen menu and clearing the
 * inventory, exporting the settings through a create-document request and importing them back
 * while an unrelated file is refused, and the creator preference filling the origin column of the
 * next saved item. saveItemA1 stores an item keyed A-1 through ItemController.saveItem and is
 * shared by two tests.
 */
package com.milerio.inventory.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.view.Window;
import android.preference.PreferenceManager;

import com.milerio.inventory.android.billing.TestIabApplicationInventory;
import com.milerio.android.activity.SimpleDialogPreference;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.ids.ViewIds;
import app.items.IndexedValues;
import app.items.ItemRow;
import app.items.ItemStore.Record;
import app.items.Template.ColumnRole;
import inventory.template.ItemController;

/**
 * The settings screen that the items screen's menu opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest
{
	@Test
	public void clearInventoryEmptiesTheList()
	{
		// The item is saved through its own controller; the count read through that same
		// controller after the clear shows that the clear reached the shared store.
		ItemController items = new ItemController(Robolectric.buildActivity(Activity.class).create().get());
		assertNotNull(saveItemA1(items));

		// opened from the items screen's menu
		TestIabApplicationInventory.afterWelcome();
		ItemsListActivity main = Robolectric.buildActivity(ItemsListActivity.class).setup().get();
		assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(ViewIds.menu_preferences)));
		// The menu's intent is only peeked, then used to build PreferencesActivity, so the
		// settings screen runs with exactly the intent the menu produced.
		Intent open = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(PreferencesActivity.class.getName(), open.getComponent().getClassName());
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, open).setup().get();
		SimpleDialogPreference clear = (SimpleDialogPreference) settings.findPreference("CLEAR_INVENTORY");
		// Calls the preference's dialog handler directly with the positive button, as confirming
		// the dialog does.
		clear.onClick(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, items.refreshItemCount(true));
	}

	@Test
	public void exportedSettingsAreImportedBackAndOtherFilesRefused() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit() writes the value at once, before the export reads the preferences.
		prefs.edit().putString("CREATOR", "Ann").commit();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		File export = new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.xml");

		settings.exportPreferences();
		ShadowActivity.IntentForResult create = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
		// The create-document request is answered with a file URI in the app's files directory,
		// and the export must write a non-empty file there.
		shadowOf(settings).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(export)));
		assertTrue(export.length() > 0);

		prefs.edit().putString("CREATOR", "Bob").commit();
		// The value is changed after the export, so reading the exported one back proves the
		// import restored it.
		settings.importPreferences(Uri.fromFile(export));
		assertEquals("Ann", prefs.getString("CREATOR", null));

		File other = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
		try (FileWriter out = new FileWriter(other))
		{
			out.write("shopping list");
		}
		// A plain text file must leave the value as it was and show a toast starting with "Could
		// not import".
		settings.importPreferences(Uri.fromFile(other));
		assertEquals("Ann", prefs.getString("CREATOR", null));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Could not import"));
	}

	@Test
	public void creatorNameIsKeptOnTheNextItem()
	{
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		EditTextPreference creator = (EditTextPreference) settings.findPreference("CREATOR");
		// Clicking the preference fills its edit text with a default name before anything is
		// typed.
		settings.onPreferenceClick(creator);
		assertEquals("Android Emulator", creator.getEditText().getText().toString());
		creator.setText("Ann");

		ItemController items = new ItemController(Robolectric.buildActivity(Activity.class).create().get());
		app.data.Template template = items.getTemplateHolder().getTemplate();
		Object rowId = saveItemA1(items).getRowId();
		// The item saved after setText carries the new creator name in its ORIGIN column.
		assertEquals("Ann", items.findItemById((Long) rowId).get().get(template.columnIndex(ColumnRole.ORIGIN)));
	}

	/** An item with the key A-1 and nothing else, saved as the form saves it. */
	static Record<IndexedValues> saveItemA1(ItemController items)
	{
		app.data.Template template = items.getTemplateHolder().getTemplate();
		// Only the key column is set and all others stay null; the returned record carries the row
		// id.
		Object[] values = new Object[template.getColumnCount()];
		values[template.columnIndex(ColumnRole.KEY)] = "A-1";
		ItemRow row = new ItemRow(null, 0, template, null);
		row.values = values;
		return items.saveItem(row, null, null);
	}
}
