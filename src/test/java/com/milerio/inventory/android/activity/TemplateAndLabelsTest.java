/*
 * Robolectric tests of the template editor and the labels screen: adding a field, moving it and
 * refusing its name twice, the range check of a number field, restoring the editor from state
 * passed through a Parcel, and creating, renaming and deleting labels, with the result seen in the
 * items screen's label filter. addField fills the name, a lower-case sync name and a description,
 * then returns validateDetail, where 0 means accepted. indexOf is also used by ItemFormTest.
 */
package com.milerio.inventory.android.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ListView;

import com.milerio.inventory.android.billing.TestIabApplicationInventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.milerio.inventory.android.fragment.LabelsListFragment;
import com.milerio.inventory.android.fragment.TemplateFieldDetailFragment;

import app.ids.ViewIds;
import app.items.ItemStore;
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
	public void addedFieldIsMovedKeptAndItsNameCannotBeTakenTwice()
	{
		TemplateFieldsListActivity editor = Robolectric.buildActivity(TemplateFieldsListActivity.class).setup().get();
		int columns = editor.template.getColumnCount();
		// The new field is appended, so it lands at index columns.
		assertEquals(0, addField(editor, "Colour"));
		assertEquals(columns + 1, editor.template.getColumnCount());
		assertEquals("Colour", editor.template.getColumn(columns).getName());

		// move it up one place in the list
		int position = editor.listFragment.getSelectedPosition();
		String before = editor.listFragment.selection.getAdapter().getFieldAt(position - 1).getName();
		editor.listFragment.onContextItemSelected(new RoboMenuItem(ViewIds.fieldMenuMoveUp));
		assertEquals("Colour", editor.listFragment.selection.getAdapter().getFieldAt(position - 1).getName());

		// a second field of that name is refused
		assertTrue(addField(editor, "Colour") > 0);
		assertEquals(columns + 1, editor.template.getColumnCount());
		// The refused form is closed without saving before the menu is shown again.
		editor.detailFragment.endEditing(false);
		editor.showFieldMenu();

		// A separate controller reads the stored template, so the check covers what was saved, not
		// only what the editor shows.
		ItemController items = new ItemController(Robolectric.buildActivity(Activity.class).create().get());
		Template saved = items.getTemplateHolder().getTemplate();
		assertEquals(columns + 1, saved.getColumnCount());
		assertTrue(indexOf(saved, "Colour") < indexOf(saved, before));

		// the item form shows it
		TestIabApplicationInventory.afterWelcome();
		ItemsListActivity main = Robolectric.buildActivity(ItemsListActivity.class).setup().get();
		assertTrue(main.onFilterChanged("A-1", null, null));
		assertNotNull(main.detailFragment.formHolder.formView.getField(indexOf(main.getInventory().getTemplateHolder().getTemplate(), "Colour")));
	}

	@Test
	public void aNumberFieldTakesARangeWhoseMaximumIsAtLeastItsMinimum()
	{
		TemplateFieldsListActivity editor = Robolectric.buildActivity(TemplateFieldsListActivity.class).setup().get();
		assertTrue(editor.addField());
		TemplateFieldDetailFragment.FieldFormHolder form = editor.detailFragment.fieldHolder;
		form.nameField.setValue("Weight", 1);
		form.synchroNameField.setValue("weight", 1);
		form.descriptionField.setValue("The weight", 1);
		form.typeField.setValue(app.items.Template.ColumnType.INTEGER.name(), 1);
		// A minimum of 10 with a maximum of 1 is refused; swapping them to 1 and 10 is accepted
		// with 0.
		form.minValueField.setValue("10", 1);
		form.maxValueField.setValue("1", 1);
		assertTrue(editor.detailFragment.validateDetail() > 0);
		form.minValueField.setValue("1", 1);
		form.maxValueField.setValue("10", 1);
		assertEquals(0, editor.detailFragment.validateDetail());
	}

	@Test
	public void theEditorComesBackFromItsStateKeptAfterTheProcessEnded()
	{
		android.os.Bundle state = new android.os.Bundle();
		// The saved state is written to a Parcel and read back with the activity's class loader,
		// so the restored activity gets a copy rebuilt from bytes, not the original Bundle.
		Robolectric.buildActivity(TemplateFieldsListActivity.class).setup().saveInstanceState(state);
		// the system keeps the state as bytes while no process runs
		android.os.Parcel kept = android.os.Parcel.obtain();
		kept.writeBundle(state);
		kept.setDataPosition(0);
		TemplateFieldsListActivity editor = Robolectric.buildActivity(TemplateFieldsListActivity.class)
				.setup(kept.readBundle(TemplateFieldsListActivity.class.getClassLoader())).get();
		// Opening the first column after the restore must fill the name field.
		assertTrue(editor.openField(editor.template.getColumn(0).getId(), false, false));
		assertNotNull(editor.detailFragment.fieldHolder.nameField.getValue());
	}

	static int indexOf(Template template, String name)
	{
		// Returns the first column whose name equals name exactly, or -1 when none does; name must
		// not be null.
		for (int i = 0; i < template.getColumnCount(); i++)
			if (name.equals(template.getColumn(i).getName()))
				return i;
		return -1;
	}

	static int addField(TemplateFieldsListActivity editor, String name)
	{
		assertTrue(editor.addField());
		TemplateFieldDetailFragment.FieldFormHolder form = editor.detailFragment.fieldHolder;
		form.nameField.setValue(name, 1);
		form.synchroNameField.setValue(name.toLowerCase(), 1);
		form.descriptionField.setValue("The " + name, 1);
		return editor.detailFragment.validateDetail();
	}

	@Test
	public void labelsAreCreatedRenamedAndDeleted()
	{
		LabelsListActivity screen = Robolectric.buildActivity(LabelsListActivity.class).setup().get();
		LabelsListFragment list = (LabelsListFragment) screen.getSupportFragmentManager().findFragmentById(Ids.labels_list_fragment);
		// After these two results the list holds two rows.
		assertTrue(screen.onDialogResult(11, "Shelf A"));
		assertTrue(screen.onDialogResult(11, "Shelf B"));
		assertEquals(2, list.listView.getCount());

		select(list, 0);
		// A result under another code with a new name, while row 0 is selected, leaves "Shelf C"
		// among the labels.
		assertTrue(screen.onDialogResult(19, "Shelf C"));
		// sorted by name: Shelf B, Shelf C
		select(list, 0);
		assertTrue(screen.onDialogResult(18, null));

		// the items screen's label filter lists the result
		TestIabApplicationInventory.afterWelcome();
		ItemsListActivity main = Robolectric.buildActivity(ItemsListActivity.class).setup().get();
		// An empty selection opens the label filter dialog; its adapter's items are Cursors, and
		// the LABEL column is read from the single row left.
		assertTrue(main.onSelectRows(new ItemStore.Record[0]));
		ShadowLooper.idleMainLooper();
		ListView filter = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(1, filter.getAdapter().getCount());
		Cursor label = (Cursor) filter.getAdapter().getItem(0);
		assertEquals("Shelf C", label.getString(label.getColumnIndex("LABEL")));
	}

	static void select(LabelsListFragment list, int position)
	{
		ListView view = list.listView;
		// Sends the click through the list's item click listener, with the row's view and id, as a
		// tap does.
		view.performItemClick(view.getChildAt(position), position, view.getItemIdAtPosition(position));
	}
}
