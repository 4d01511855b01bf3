package com.milerio.inventory.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import inventory.template.ItemController;

/**
 * Export and import through the synchronize wizard, as the user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsSynchronizeActivityTest
{
	ItemController items;
	app.data.Template template;

	@Before
	public void seed()
	{
		items = new ItemController(Robolectric.buildActivity(Activity.class).create().get());
		template = items.getTemplateHolder().getTemplate();
	}

	void save(String key, String description)
	{
		Object[] values = new Object[template.getColumnCount()];
		values[template.columnIndex(ColumnRole.KEY)] = key;
		values[template.columnIndex(ColumnRole.DESCRIPTION)] = description;
		ItemRow row = new ItemRow(null, 0, template, null);
		row.values = values;
		assertNotNull(items.saveItem(row, null, null));
	}

	String run(boolean export, int format, int pathField, File file) throws Exception
	{
		ItemsSynchronizeActivity wizard = Robolectric.buildActivity(ItemsSynchronizeActivity.class).setup().get();
		((RadioButton) wizard.findViewById(export ? ViewIds.radioExport : ViewIds.radioImport)).setChecked(true);
		((RadioButton) wizard.findViewById(format)).setChecked(true);
		wizard.updateLabels();
		for (int page = 0; page < 4 && wizard.dialogInfo.getMessage() == null; page++)
		{
			if (wizard.page == 1 || wizard.page == 2)
				((EditText) wizard.findViewById(pathField)).setText(file.getPath());
			wizard.nextButton.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// an import asks to confirm
			if (wizard.dialogInfo.getMessage() == null && ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing())
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		for (int wait = 0; wait < 100 && ItemsSynchronizeActivity.getTaskRunner().isRunning(); wait++)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ItemsSynchronizeActivity.getTaskRunner().isRunning());
		return wizard.dialogInfo.getMessage();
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

		assertTrue(items.clearTemplate());
		assertEquals(0, items.countItems());
		run(false, ViewIds.radioFormatCsv, ViewIds.csvPath, csv);
		assertEquals(2, items.refreshItemCount(true));
		assertEquals("Saw", items.findItemByKey("B-2").get().get(template.columnIndex(ColumnRole.DESCRIPTION)));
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
		Files.write(xml.toPath(), "<inventory><items><item".getBytes("UTF-8"));
		String result = run(false, ViewIds.radioFormatXml, ViewIds.xmlPath, xml);
		assertNotNull(result);
		assertFalse(result, result.startsWith("Synchronized successfully"));
		assertEquals(1, items.refreshItemCount(true));
	}
}
