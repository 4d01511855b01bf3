/*
 * Drives ItemController over the database of a fresh Robolectric activity. Items are saved with
 * labels and conditions, then found by id, key and text, counted, updated, checked for unique keys
 * and deleted. The unlicensed item limit is filled, and a template edit with saved conditions is
 * read back after the holder and template cache are reset. open() gives each test a new
 * controller, and values and quantityColumn build rows against the template that the controller's
 * holder supplies.
 */
package inventory.template;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.items.DefaultTemplate;
import app.items.Filter;
import app.items.FilterBuilder;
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

	/**
	 * Builds a row in the template's column order: key, description, quantity and labels go to the
	 * indexes the template reports, and every other column stays null. The other ItemRow arguments
	 * are null or 0; only the values set here matter.
	 */
	IndexedValues values(String key, String description, double quantity, ItemStore.Record... labels)
	{
		Object[] values = new Object[template.getColumnCount()];
		values[template.columnIndex(ColumnRole.KEY)] = key;
		values[template.columnIndex(ColumnRole.DESCRIPTION)] = description;
		values[quantityColumn()] = quantity;
		// With no labels given, the varargs array is empty, not null.
		values[template.columnIndex(ColumnRole.TAGS)] = labels;
		ItemRow row = new ItemRow(null, 0, template, null);
		row.values = values;
		return row;
	}

	/**
	 * Returns the first column of type QUANTITY, or -1 if there is none; the first test asserts
	 * that one exists.
	 */
	int quantityColumn()
	{
		for (int i = 0; i < template.getColumnCount(); i++)
			if (template.getColumn(i).getType() == ColumnType.QUANTITY)
				return i;
		return -1;
	}

	@Test
	public void itemIsSavedFoundCountedChangedLabelledAndDeleted() throws Exception
	{
		// a new database holds the default template
		assertTrue(template.columnIndex(ColumnRole.KEY) >= 0);
		assertTrue(template.columnIndex(ColumnRole.DESCRIPTION) >= 0);
		assertTrue(quantityColumn() >= 0);

		ItemStore.Record red = items.addItemLabel("red", null);
		ItemStore.Record blue = items.addItemLabel("blue", null);
		// Quantity at least 5; this is passed to saveItem as the item's own conditions.
		FilterBuilder atLeastFive = new FilterBuilder().addClause(quantityColumn(), Filter.Operator.EQUALS_GREATER, 5.0);
		// Quantity 3 is below the item's own condition, yet the save is not refused, as the
		// non-null result shows.
		ItemStore.Record<IndexedValues> saved = items.saveItem(values("A-1", "Hammer", 3, red, blue), atLeastFive, null);
		assertNotNull(saved);
		assertEquals(2, items.selectLabelsFor(saved).length);
		Filter conditions = items.getItemConditions(items.findItemById((Long) saved.getRowId()));
		// 3 fails the clause >= 5, so matchesAll gives false.
		assertFalse("3 is out of the item's range", FilterBuilder.matchesAll(conditions.getCriteria(quantityColumn()), 3.0));
		// Saving with the row id updates the same item, now with only the blue label, as the label
		// count of 1 below confirms.
		saved = items.saveItem(values("A-1", "Hammer", 3, blue), atLeastFive, saved.getRowId());
		assertFalse("each operation ends its transaction", items.getConnection().transaction);

		long id = (Long) saved.getRowId();
		assertEquals("Hammer", items.findItemById(id).get().get(template.columnIndex(ColumnRole.DESCRIPTION)));
		assertEquals(id, items.findItemByKey("A-1").getRowId());
		// "Ham" is only part of the description Hammer, and it matches the one item.
		Cursor found = items.searchItems("Ham", null);
		assertEquals(1, found.getCount());
		found.close();
		assertEquals(1, items.countItems());
		assertEquals(1, items.selectLabelsFor(saved).length);

		// The quantity goes from 3 to 5, as the read-back that follows shows.
		assertTrue(items.updateQuantity(id, quantityColumn(), 3, 5, false));
		assertEquals(5.0, ((Number) items.findItemById(id).get().get(quantityColumn())).doubleValue(), 0);

		// a second item may not take the key; the item itself keeps it
		assertFalse(items.isKeyUnique(null, "A-1"));
		assertTrue(items.isKeyUnique(id, "A-1"));

		assertTrue(items.deleteItem(id));
		assertNull(items.findItemById(id));
		// The count reads 0 once the only item is deleted.
		assertEquals(0, items.refreshItemCount(true));
		assertFalse(items.getConnection().transaction);
	}

	@Test
	public void unlicensedEditionStopsAtItsItemLimit()
	{
		// defaultMode() is taken as the number of items the unlicensed edition accepts.
		int limit = items.defaultMode();
		assertTrue(limit > 0);
		for (int i = 0; i < limit; i++)
			assertNotNull(items.saveItem(values("K" + i, "Item " + i, 1), null, null));
		assertFalse(items.hasRemainingCapacity());
		// Past the limit, saveItem returns null instead of throwing, and the count stays at the
		// limit.
		assertNull(items.saveItem(values("K-over", "One too many", 1), null, null));
		assertEquals(limit, items.countItems());
	}

	@Test
	public void templateEditSurvivesReopening() throws Exception
	{
		int description = template.columnIndex(ColumnRole.DESCRIPTION);
		DefaultTemplate.DefaultColumn column = (DefaultTemplate.DefaultColumn) template.getColumn(description);
		column.setName("Name");
		column.setDescription("What the item is");
		column.setDefaultValue("unnamed");
		// Writes the edited template under its own row id, so the reopened controller can read it
		// back from the database.
		items.createItem(template, template.getRowId());
		// conditions on one field whose first operator is the first of all
		int quantity = quantityColumn();
		// The two clauses must come back in the order they were added.
		items.saveConditions(new FilterBuilder().addClause(quantity, Filter.Operator.NULL, null)
				.addClause(quantity, Filter.Operator.LESS, 5.0), false);
		items.closeConnection();

		// reopened as after a new start
		TemplateHolder.instance = null;
		// The holder singleton and the template cache are both cleared, so the template has to
		// come from the database, not from memory.
		app.data.Template.cache = new app.data.Template.TemplateCache();
		items = new ItemController(Robolectric.buildActivity(Activity.class).create().get());
		app.items.Template.Column read = items.getTemplateHolder().getTemplate().getColumn(description);
		assertEquals("Name", read.getName());
		assertEquals("What the item is", read.getDescription());
		assertEquals("unnamed", read.getDefaultValue());
		java.util.List<FilterBuilder.FilterClause> conditions = ((FilterBuilder) items.getTemplateHolder().getConditions()).clauses;
		assertEquals(2, conditions.size());
		assertEquals(Filter.Operator.NULL, conditions.get(0).operator);
		assertEquals(Filter.Operator.LESS, conditions.get(1).operator);
	}
}
