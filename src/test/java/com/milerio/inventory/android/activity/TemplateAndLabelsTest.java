package com.milerio.inventory.android.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.milerio.inventory.android.fragment.LabelsListFragment;
import com.milerio.inventory.android.fragment.TemplateFieldDetailFragment;

import app.ids.ViewIds;
import app.items.Template;
import inventory.template.ItemController;
import res.Ids;

/**
 * The template editor and the labels screen, driven as the user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateAndLabelsTest
{
	@Test
	public void addedFieldIsKeptInTheTemplate()
	{
		TemplateFieldsListActivity editor = Robolectric.buildActivity(TemplateFieldsListActivity.class).setup().get();
		int columns = editor.template.getColumnCount();
		assertTrue(editor.addField());
		TemplateFieldDetailFragment.FieldFormHolder form = editor.detailFragment.fieldHolder;
		form.nameField.setValue("Price", 1);
		form.synchroNameField.setValue("price", 1);
		form.descriptionField.setValue("Unit price", 1);
		assertEquals(0, editor.detailFragment.validateDetail());
		assertEquals(columns + 1, editor.template.getColumnCount());
		editor.showFieldMenu();

		ItemController items = new ItemController(Robolectric.buildActivity(Activity.class).create().get());
		Template saved = items.getTemplateHolder().getTemplate();
		assertEquals(columns + 1, saved.getColumnCount());
		assertEquals("Price", saved.getColumn(columns).getName());
	}

	@Test
	public void labelsAreCreatedRenamedAndDeleted()
	{
		LabelsListActivity screen = Robolectric.buildActivity(LabelsListActivity.class).setup().get();
		LabelsListFragment list = (LabelsListFragment) screen.getSupportFragmentManager().findFragmentById(Ids.labels_list_fragment);
		assertTrue(screen.onDialogResult(11, "Tools"));
		assertEquals(1, list.listView.getCount());

		ListView view = list.listView;
		view.performItemClick(view.getChildAt(0), 0, view.getItemIdAtPosition(0));
		assertTrue(screen.onDialogResult(19, "Garden"));
		assertEquals(1, screen.getItemController().countLabels());
		Cursor labels = screen.getItemController().selectItemLabels(false);
		assertTrue(labels.moveToFirst());
		assertEquals("Garden", labels.getString(labels.getColumnIndex("LABEL")));
		labels.close();

		assertTrue(screen.onDialogResult(18, null));
		assertEquals(0, screen.getItemController().countLabels());
	}
}
