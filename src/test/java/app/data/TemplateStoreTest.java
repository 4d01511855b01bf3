package app.data;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import app.items.DefaultColumns;
import app.items.DefaultTemplate;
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
