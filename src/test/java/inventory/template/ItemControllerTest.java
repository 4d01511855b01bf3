package inventory.template;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.items.IndexedValues;
import app.items.ItemRow;
import app.items.ItemStore;
import app.items.Template.ColumnRole;
import app.items.Template.ColumnType;

/**
 * Items as the screens keep them: through the controller that an activity opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemControllerTest
{
	ItemController items;
	app.data.Template template;

	@Before
	public void open()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		items = new ItemController(activity);
		template = items.getTemplateHolder().getTemplate();
	}

	IndexedValues values(String key, String description, double quantity, ItemStore.Record... labels)
	{
		Object[] values = new Object[template.getColumnCount()];
		values[template.columnIndex(ColumnRole.KEY)] = key;
		values[template.columnIndex(ColumnRole.DESCRIPTION)] = description;
		values[quantityColumn()] = quantity;
		values[template.columnIndex(ColumnRole.TAGS)] = labels;
		ItemRow row = new ItemRow(null, 0, template, null);
		row.values = values;
		return row;
	}

	int quantityColumn()
	{
		for (int i = 0; i < template.getColumnCount(); i++)
			if (template.getColumn(i).getType() == ColumnType.QUANTITY)
				return i;
		return -1;
	}

	@Test
	public void itemIsSavedFoundCountedChangedLabelledAndDeleted()
	{
		ItemStore.Record red = items.addItemLabel("red", null);
		ItemStore.Record<IndexedValues> saved = items.saveItem(values("A-1", "Hammer", 3, red), null, null);
		assertNotNull(saved);
		assertFalse("each operation ends its transaction", items.getConnection().transaction);

		long id = (Long) saved.getRowId();
		assertEquals("Hammer", items.findItemById(id).get().get(template.columnIndex(ColumnRole.DESCRIPTION)));
		Cursor found = items.searchItems("Ham", null);
		assertEquals(1, found.getCount());
		found.close();
		assertEquals(1, items.countItems());
		assertEquals(1, items.selectLabelsFor(saved).length);

		assertTrue(items.updateQuantity(id, quantityColumn(), 3, 5, false));
		assertEquals(5.0, ((Number) items.findItemById(id).get().get(quantityColumn())).doubleValue(), 0);

		assertTrue(items.deleteItem(id));
		assertNull(items.findItemById(id));
		assertFalse(items.getConnection().transaction);
	}

	@Test
	public void unlicensedEditionStopsAtItsItemLimit()
	{
		int limit = items.defaultMode();
		assertTrue(limit > 0);
		for (int i = 0; i < limit; i++)
			assertNotNull(items.saveItem(values("K" + i, "Item " + i, 1), null, null));
		assertFalse(items.hasRemainingCapacity());
		assertNull(items.saveItem(values("K-over", "One too many", 1), null, null));
		assertEquals(limit, items.countItems());
	}
}
