/*
 * Robolectric tests that run the ItemsSynchronizeActivity wizard end to end for CSV, XML and
 * Google Sheets export and import. seed() creates an ItemController over a plain activity and
 * registers a Google account on the device; save() stores rows with quantity 3.0. run() ticks the
 * direction and format, presses Next page by page while filling each page's fields, waits for the
 * wizard's static task runner and returns the final message. The fields fast and pick are read
 * inside run(), so a test sets them before calling it.
 */
package com.milerio.inventory.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ids.ViewIds;
import app.items.ItemRow;
import app.items.Template.ColumnRole;
import app.items.Template.ColumnType;
import inventory.template.ItemController;

/**
 * Export and import through the synchronize wizard, as the user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsSynchronizeActivityTest
{
	ItemController items;
	app.data.Template template;
	/** Whether the options page's fast mode is ticked */
	boolean fast;
	/** The account that the user picks on the Google page, or null to keep the device's */
	String pick;

	@Before
	public void seed()
	{
		// This controller reads and writes the store directly, apart from the wizard; the template
		// is read once and is still used to find columns after clearTemplate.
		items = new ItemController(Robolectric.buildActivity(Activity.class).create().get());
		template = items.getTemplateHolder().getTemplate();
		// With pick null, page 3 must offer this account as the device's default.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("someone@example.com", "com.google"));
	}

	int quantity()
	{
		for (int i = 0; i < template.getColumnCount(); i++)
			if (template.getColumn(i).getType() == ColumnType.QUANTITY)
				return i;
		return -1;
	}

	double quantityOf(String key)
	{
		// Reads the first QUANTITY column of the item found by key, as a double.
		return ((Number) items.findItemByKey(key).get().get(quantity())).doubleValue();
	}

	void save(String key, String description)
	{
		// The array is sized to the column count; columns that are not set stay null, and the
		// quantity is fixed at 3.0, which the CSV test later edits to 7.
		Object[] values = new Object[template.getColumnCount()];
		values[template.columnIndex(ColumnRole.KEY)] = key;
		values[template.columnIndex(ColumnRole.DESCRIPTION)] = description;
		values[quantity()] = 3.0;
		ItemRow row = new ItemRow(null, 0, template, null);
		row.values = values;
		// saveItem must return non-null, or the seeding fails the test here.
		assertNotNull(items.saveItem(row, null, null));
	}

	/**
	 * format is a radio button id; pathField is the id of the EditText for the file path. Sheets
	 * callers pass 0 and null, which are read only on pages 1 and 2.
	 */
	String run(boolean export, int format, int pathField, File file) throws Exception
	{
		ItemsSynchronizeActivity wizard = Robolectric.buildActivity(ItemsSynchronizeActivity.class).setup().get();
		((RadioButton) wizard.findViewById(export ? ViewIds.radioExport : ViewIds.radioImport)).setChecked(true);
		((RadioButton) wizard.findViewById(format)).setChecked(true);
		wizard.updateLabels();
		// At most four Next presses; the loop stops as soon as the result dialog has a message,
		// and the task wait below runs either way.
		for (int page = 0; page < 4 && wizard.dialogInfo.getMessage() == null; page++)
		{
			// Page numbers are read before each click: pages 1 and 2 take the file path, page 3
			// the Sheets document, sheet and account, and page 4 the fast mode box.
			if (wizard.page == 1 || wizard.page == 2)
				((EditText) wizard.findViewById(pathField)).setText(file.getPath());
			if (wizard.page == 4)
				wizard.fastModeBox.setChecked(fast);
			if (wizard.page == 3)
			{
				wizard.documentIdField.setText("Inventory");
				wizard.sheetNameField.setText("Items");
				if (pick == null)
					assertEquals("the device's account", "someone@example.com", wizard.getAccountName());
				else
					pickAccount(wizard, pick);
			}
			wizard.nextButton.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// the app's token task signs in with that account
			if (wizard.page == 3)
				awaitTokenTask(wizard);
			// an import asks to confirm
			if (wizard.dialogInfo.getMessage() == null && ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing())
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Waits up to 100 × 50 ms = 5 s for the background task, then idles so its result is
		// posted. The assertion makes a hung task fail the test instead of returning an early
		// message.
		for (int wait = 0; wait < 100 && ItemsSynchronizeActivity.getTaskRunner().isRunning(); wait++)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ItemsSynchronizeActivity.getTaskRunner().isRunning());
		// Null if no page produced a message; callers that need one assert it.
		return wizard.dialogInfo.getMessage();
	}

	/** Taps the account field; the picker, as the host, adds the account to the device and hands it back. */
	static void pickAccount(ItemsSynchronizeActivity wizard, String name)
	{
		// The picker must be started with request code 1000. The account is added to the device
		// before the result is delivered, so the wizard can find it by the name in
		// KEY_ACCOUNT_NAME.
		wizard.accountField.getControl().performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(wizard).getNextStartedActivityForResult();
		assertEquals(1000, picker.requestCode);
		shadowOf(AccountManager.get(wizard)).addAccount(new Account(name, "com.google"));
		shadowOf(wizard).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
		assertEquals(name, wizard.accountField.getText().toString());
	}

	static void awaitTokenTask(ItemsSynchronizeActivity wizard) throws InterruptedException
	{
		// Polls up to 100 × 20 ms = 2 s until the wizard leaves page 3, then returns without error
		// even if it has not.
		for (int wait = 0; wait < 100 && wizard.page == 3; wait++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void csvExportThenImportRestoresTheItems() throws Exception
	{
		save("A-1", "Hammer");
		save("B-2", "Saw");
		File csv = new File(RuntimeEnvironment.getApplication().getFilesDir(), "items.csv");

		run(true, ViewIds.radioFormatCsv, ViewIds.csvPath, csv);
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(3, lines.size());
		assertTrue(lines.get(1) + lines.get(2), (lines.get(1) + lines.get(2)).contains("Hammer"));

		// Clearing must leave no items, so the import below restores both from the file alone.
		assertTrue(items.clearTemplate());
		assertEquals(0, items.countItems());
		run(false, ViewIds.radioFormatCsv, ViewIds.csvPath, csv);
		assertEquals(2, items.refreshItemCount(true));
		assertEquals("Saw", items.findItemByKey("B-2").get().get(template.columnIndex(ColumnRole.DESCRIPTION)));
		assertEquals(3.0, quantityOf("B-2"), 0);

		// a file where one quantity changed updates that item only
		lines = Files.readAllLines(csv.toPath());
		// Rows start with the quoted key and fields are quoted and separated by ";". replaceFirst
		// changes the first cell equal to "3" in the B-2 row to "7".
		for (int i = 1; i < lines.size(); i++)
			if (lines.get(i).startsWith("\"B-2\""))
				lines.set(i, lines.get(i).replaceFirst(";\"3\";", ";\"7\";"));
		Files.write(csv.toPath(), lines);
		// Importing without clearing keeps two items: B-2 takes 7 and A-1 keeps 3.
		run(false, ViewIds.radioFormatCsv, ViewIds.csvPath, csv);
		assertEquals(2, items.refreshItemCount(true));
		assertEquals(7.0, quantityOf("B-2"), 0);
		assertEquals(3.0, quantityOf("A-1"), 0);
	}

	@Test
	public void xmlExportThenImportRestoresTheItems() throws Exception
	{
		save("C-3", "Drill");
		File xml = new File(RuntimeEnvironment.getApplication().getFilesDir(), "items.xml");

		run(true, ViewIds.radioFormatXml, ViewIds.xmlPath, xml);
		assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("Drill"));

		assertTrue(items.clearTemplate());
		run(false, ViewIds.radioFormatXml, ViewIds.xmlPath, xml);
		assertEquals(1, items.refreshItemCount(true));
		assertEquals("Drill", items.findItemByKey("C-3").get().get(template.columnIndex(ColumnRole.DESCRIPTION)));
	}

	@Test
	public void malformedFileEndsInTheErrorResult() throws Exception
	{
		save("A-1", "Hammer");
		File xml = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.xml");
		// A truncated XML document; the import must end in a message that is not the success one,
		// and the stored item must remain.
		Files.write(xml.toPath(), "<inventory><items><item".getBytes("UTF-8"));
		String result = run(false, ViewIds.radioFormatXml, ViewIds.xmlPath, xml);
		assertNotNull(result);
		assertFalse(result, result.startsWith("Synchronized successfully"));
		assertEquals(1, items.refreshItemCount(true));
	}

	@Test
	public void sheetsExportThenImportRestoresTheItems() throws Exception
	{
		save("D-4", "Pliers");
		assertTrue(run(true, ViewIds.radioFormatGoogle, 0, null).startsWith("Synchronized successfully"));
		assertTrue(items.clearTemplate());
		assertTrue(run(false, ViewIds.radioFormatGoogle, 0, null).startsWith("Synchronized successfully"));
		assertEquals(1, items.refreshItemCount(true));
		assertEquals("Pliers", items.findItemByKey("D-4").get().get(template.columnIndex(ColumnRole.DESCRIPTION)));
	}

	@Test
	public void onADeviceWithoutAnAccountTheFieldOpensThePickerAndThePickedAccountSignsIn() throws Exception
	{
		// With no account on the device, page 3 opens the picker, and run() answers it with pick.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();
		save("E-5", "Saw");
		pick = "picked@example.com";
		assertTrue(run(true, ViewIds.radioFormatGoogle, 0, null).startsWith("Synchronized successfully"));
		// The export must have created a spreadsheet named "Inventory", the document id run()
		// typed, under the picked account.
		assertNotNull(new app.sheets.GoogleSheetsProvider(pick).findSpreadsheetId("Inventory"));
	}

	@Test
	public void afterFastTransfersTheNextWizardRunsAndShowsTheOptionsAsTheyWere() throws Exception
	{
		save("A-1", "Hammer");
		// A fast Sheets export runs first; the CSV export after it, with fast off, must still
		// write the item.
		fast = true;
		assertTrue(run(true, ViewIds.radioFormatGoogle, 0, null).startsWith("Synchronized successfully"));
		// a CSV export after it is a normal one
		fast = false;
		File csv = new File(RuntimeEnvironment.getApplication().getFilesDir(), "items.csv");
		assertTrue(run(true, ViewIds.radioFormatCsv, ViewIds.csvPath, csv).startsWith("Synchronized successfully"));
		assertTrue(new String(Files.readAllBytes(csv.toPath()), "UTF-8").contains("Hammer"));

		// after a fast import, "Remove missing items" is not ticked
		fast = true;
		run(false, ViewIds.radioFormatCsv, ViewIds.csvPath, csv);
		// A new wizard must show fast mode still ticked and the first option box unticked after
		// the fast import.
		ItemsSynchronizeActivity next = Robolectric.buildActivity(ItemsSynchronizeActivity.class).setup().get();
		assertTrue(next.fastModeBox.isChecked());
		assertFalse(next.firstOptionBox.isChecked());
	}
}
