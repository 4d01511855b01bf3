/*
 * Robolectric tests that drive the items list activity as a user would. They cover entering an
 * item through the detail form, changing its quantity, deleting it, reaching the unpaid item
 * limit, opening a picture field in a viewer, the Back exit hint and reused drawer rows. Tests on
 * the items screen call TestIabApplicationInventory.afterWelcome() before building
 * ItemsListActivity; the picture test first edits the template in TemplateFieldsListActivity, so
 * the items screen built afterwards sees the new field. ShadowLooper.idleMainLooper() follows each
 * action that posts work, so saves, dialogs, lists and toasts exist before they are checked.
 */
package com.milerio.inventory.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.billing.TestIabApplicationInventory;
import com.milerio.inventory.android.view.TemplateFormView;
import com.milerio.inventory.android.view.UriField;
import com.milerio.stdio.android.service.StdIOLocalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ids.StringIds;
import app.ids.ViewIds;
import app.items.Template.ColumnRole;
import app.ui2.MessageDialogFragment;
import app.items.Template.ColumnType;

/**
 * An item entered in the items screen's form.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemFormTest
{
	@Test
	public void newItemIsSavedListedFoundCountedUpAndDeleted()
	{
		// Called before the activity is built, as in every other items screen test here.
		ApplicationInventory app = TestIabApplicationInventory.afterWelcome();
		ItemsListActivity main = Robolectric.buildActivity(ItemsListActivity.class).setup().get();

		// a key with no match opens a new item
		assertTrue(main.onFilterChanged("A-1", null, null));
		// Form fields are reached in two ways: by column index taken from the template, or by role
		// through getFieldByContent.
		TemplateFormView form = main.detailFragment.formHolder.formView;
		app.data.Template template = main.getInventory().getTemplateHolder().getTemplate();
		form.getField(template.columnIndex(ColumnRole.DESCRIPTION)).setValue("Hammer", 1);
		// With a description set but a null key, validateDetail must answer non-zero and nothing
		// is stored, so the count stays 0.
		form.getFieldByContent(ColumnRole.KEY).setValue(null, 1);
		assertTrue("an empty key is refused", main.detailFragment.validateDetail() != 0);
		assertEquals(0, main.getInventory().refreshItemCount(true));

		form.getFieldByContent(ColumnRole.KEY).setValue("A-1", 1);
		// A result of 0 means the form was accepted; the count is read only after the main looper
		// has run, because the save completes there.
		assertEquals(0, main.detailFragment.validateDetail());
		ShadowLooper.idleMainLooper();
		assertEquals(1, main.getInventory().refreshItemCount(true));
		// getRowId returns an Object, so it is cast to Long and unboxed for the later lookups.
		long rowId = (Long) main.getInventory().findItemByKey("A-1").getRowId();
		// stamped with the time it was saved
		app.items.IndexedValues saved = main.getInventory().findItemById(rowId).get();
		// Both timestamps are read as java.util.Date and only checked to lie after the epoch, not
		// compared with each other.
		assertTrue(((java.util.Date) saved.get(template.columnIndex(ColumnRole.TIMESTAMP_CREATED))).getTime() > 0);
		assertTrue(((java.util.Date) saved.get(template.columnIndex(ColumnRole.TIMESTAMP_MODIFIED))).getTime() > 0);

		// listed, and found by a search
		main.onSearchQuery("Ham");
		ShadowLooper.idleMainLooper();
		// One row means the query matched the description "Hammer" and nothing else.
		assertEquals(1, main.listFragment.listController.getAdapter().getCount());

		// + on the quantity
		int quantity = -1;
		// The quantity column is found by its type, not its role; the last QUANTITY column wins,
		// and the index stays -1 if there is none.
		for (int i = 0; i < template.getColumnCount(); i++)
			if (template.getColumn(i).getType() == ColumnType.QUANTITY)
				quantity = i;
		// Called with 0 and 1.0, setQuantity stores 1.0 at once, as the next assertion reads back;
		// with null as the last argument it opens the number pad instead.
		assertTrue(main.setQuantity(quantity, rowId, 0, 1.0));
		assertEquals(1.0, ((Number) main.getInventory().findItemById(rowId).get().get(quantity)).doubleValue(), 0);
		// the pad asks again for a number that is only a sign
		assertTrue(main.setQuantity(quantity, rowId, 1.0, null));
		ShadowLooper.idleMainLooper();
		android.app.AlertDialog pad = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) pad.findViewById(ViewIds.quantityValue)).setText("-");
		pad.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(StringIds.quantityRequired), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(1.0, ((Number) main.getInventory().findItemById(rowId).get().get(quantity)).doubleValue(), 0);

		// deleted after confirming
		assertTrue(main.onDeleteItem(rowId));
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(main.getInventory().findItemById(rowId));
	}

	@Test
	public void anItemPastTheUnpaidLimitShowsTheLimitMessageAndIsNotStored()
	{
		TestIabApplicationInventory.afterWelcome();
		ItemsListActivity main = Robolectric.buildActivity(ItemsListActivity.class).setup().get();
		// defaultMode() is the number of items allowed before the limit; the loop enters exactly
		// that many, and each must validate to 0.
		int limit = main.getInventory().defaultMode();
		for (int i = 0; i < limit; i++)
			assertEquals(0, enter(main, "K" + i, "Item " + i));
		// The next item answers -3, the stored count stays at the limit, and the message fragment
		// under tag "30" names the limit in its text.
		assertEquals(-3, enter(main, "K-over", "One too many"));
		assertEquals(limit, main.getInventory().refreshItemCount(true));
		MessageDialogFragment message = (MessageDialogFragment) main.getSupportFragmentManager().findFragmentByTag("30");
		assertNotNull("the limit message is shown", message);
		assertTrue(message.message.contains(String.valueOf(limit)));
	}

	@Test
	public void pictureFieldOpensItsImageInTheViewer() throws Exception
	{
		// An IMAGEFILE field named Photo is added and validated in the template editor, so the
		// item form built afterwards holds a UriField at that column.
		TemplateFieldsListActivity editor = Robolectric.buildActivity(TemplateFieldsListActivity.class).setup().get();
		assertTrue(editor.addField());
		com.milerio.inventory.android.fragment.TemplateFieldDetailFragment.FieldFormHolder field = editor.detailFragment.fieldHolder;
		field.nameField.setValue("Photo", 1);
		field.synchroNameField.setValue("photo", 1);
		field.descriptionField.setValue("The photo", 1);
		field.typeField.setValue(ColumnType.IMAGEFILE.name(), 1);
		assertEquals(0, editor.detailFragment.validateDetail());
		editor.showFieldMenu();

		TestIabApplicationInventory.afterWelcome();
		ItemsListActivity main = Robolectric.buildActivity(ItemsListActivity.class).setup().get();
		assertTrue(main.onFilterChanged("A-1", null, null));
		app.data.Template template = main.getInventory().getTemplateHolder().getTemplate();
		UriField photo = (UriField) main.detailFragment.formHolder.formView.getField(TemplateAndLabelsTest.indexOf(template, "Photo"));
		Uri image = Uri.parse("content://media/external/images/media/7");
		photo.setValue(image.toString(), 1);

		// an image viewer is installed
		android.content.pm.ResolveInfo viewer = new android.content.pm.ResolveInfo();
		viewer.activityInfo = new android.content.pm.ActivityInfo();
		viewer.activityInfo.packageName = "org.example.gallery";
		viewer.activityInfo.name = "org.example.gallery.View";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(image, "image/*"), viewer);
		photo.uriView.performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(image, view.getData());
		// declared in the manifest, so that a device shows the viewer to the app
		assertTrue(com.milerio.inventory.android.AppStartTest.declaresQuery(view));
	}

	@Test
	public void backTwiceWhileTheHintShowsLeavesTheItemsList()
	{
		TestIabApplicationInventory.afterWelcome();
		ItemsListActivity main = Robolectric.buildActivity(ItemsListActivity.class).setup().get();
		// The first Back returns false and shows the back_exit_hint toast; a second Back while
		// that hint still shows returns true.
		assertFalse(main.shouldPopBackStack());
		assertEquals(main.getString(app.ids.StringIds.back_exit_hint), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(main.shouldPopBackStack());
		// once the hint is gone, Back shows it again
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(main.shouldPopBackStack());
	}

	@Test
	public void aDrawerRowShownAgainForAnotherPreferenceOpensThatPreference()
	{
		TestIabApplicationInventory.afterWelcome();
		ItemsListActivity main = Robolectric.buildActivity(ItemsListActivity.class).setup().get();
		android.widget.ListView list = main.findViewById(ViewIds.drawer_list);
		app.prefs.PreferenceAdapter adapter = main.drawerController.listAdapter.adapter;
		// the list hands the title preference's row back for the sort preference
		adapter.getView(5, adapter.getView(1, null, list), list).performClick();
		assertEquals(main.getString(StringIds.itemListSortDialogTitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** A new item with this key and description, entered through the form: what validation answers. */
	static int enter(ItemsListActivity main, String key, String description)
	{
		// A key with no match opens a blank form; the looper is idled before returning, so a save
		// has finished and callers can count items at once.
		assertTrue(main.onFilterChanged(key, null, null));
		TemplateFormView form = main.detailFragment.formHolder.formView;
		app.data.Template template = main.getInventory().getTemplateHolder().getTemplate();
		form.getField(template.columnIndex(ColumnRole.DESCRIPTION)).setValue(description, 1);
		form.getFieldByContent(ColumnRole.KEY).setValue(key, 1);
		int result = main.detailFragment.validateDetail();
		ShadowLooper.idleMainLooper();
		return result;
	}
}
