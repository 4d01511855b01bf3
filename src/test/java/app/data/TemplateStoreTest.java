package app.data;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import app.items.DefaultColumns;
import app.items.DefaultTemplate;
import app.items.IndexedValues;
import app.items.ItemRow;
import app.items.ItemStore;
import app.sqlite.SqliteConnection;
import db.CursorResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateStoreTest
{
	TemplateStore store;
	Template template;

	@Before
	public void createDatabase() throws Exception
	{
		Template.cache = new Template.TemplateCache();
		SqliteConnection connection = new SqliteConnection(SQLiteDatabase.create(null));
		TemplateStore.migrate(connection, 10);
		store = new TemplateStore(connection);
		template = store.createItem(new DefaultColumns("Inventory"), null);
	}

	ItemRecord save(String key, String description, double quantity, Object rowId, Label... labels) throws Exception
	{
		Object[] values = new Object[template.getColumnCount()];
		values[template.columnIndex(app.items.Template.ColumnRole.KEY)] = key;
		values[template.columnIndex(app.items.Template.ColumnRole.DESCRIPTION)] = description;
		values[quantityColumn()] = quantity;
		values[template.columnIndex(app.items.Template.ColumnRole.TAGS)] = labels;
		ItemRow row = new ItemRow(null, 0, template, null);
		row.values = values;
		return store.saveValues(template, row, null, rowId);
	}

	int quantityColumn()
	{
		for (int i = 0; i < template.getColumnCount(); i++)
			if (template.getColumn(i).getType() == app.items.Template.ColumnType.QUANTITY)
				return i;
		return -1;
	}

	@Test
	public void itemIsSavedFoundChangedLabelledAndDeleted() throws Exception
	{
		Label red = store.findTemplateRow(template, "red", null);
		Label blue = store.findTemplateRow(template, "blue", null);
		ItemRecord saved = save("A-1", "Hammer", 3, null, red, blue);
		ItemStore.Record<IndexedValues> found = store.selectItems(template, "A-1", false);
		assertEquals("Hammer", found.get().get(template.columnIndex(app.items.Template.ColumnRole.DESCRIPTION)));
		assertEquals(1, store.countValues(template));

		store.insertItem(template, saved.getRowId(), quantityColumn(), 3, 5, false);
		assertEquals(5.0, ((Number) store.selectFirstItem(template, saved.getRowId()).get().get(quantityColumn())).doubleValue(), 0);

		String labels = Label.getLabelsText(store.connection, template, saved.getRowId());
		assertTrue(labels, labels.contains("red") && labels.contains("blue"));
		save("A-1", "Hammer", 5, saved.getRowId(), blue);
		assertEquals("blue", Label.getLabelsText(store.connection, template, saved.getRowId()));
		assertEquals(1, store.countValues(template));

		assertTrue(store.matches(template, saved.getRowId()));
		assertEquals(0, store.countValues(template));
	}

	@Test
	public void templateEditSurvivesReading() throws Exception
	{
		int description = template.columnIndex(app.items.Template.ColumnRole.DESCRIPTION);
		DefaultTemplate.DefaultColumn column = (DefaultTemplate.DefaultColumn) template.getColumn(description);
		column.setName("Name");
		column.setDescription("What the item is");
		column.setDefaultValue("unnamed");
		store.createItem(template, template.getRowId());

		Template.cache = new Template.TemplateCache();
		CursorResult<ItemStore.Record<app.items.Template>> templates = store.listItems();
		app.items.Template read = templates.nextElement().get();
		templates.close();
		app.items.Template.Column readColumn = read.getColumn(description);
		assertEquals("Name", readColumn.getName());
		assertEquals("What the item is", readColumn.getDescription());
		assertEquals("unnamed", readColumn.getDefaultValue());
	}
}
