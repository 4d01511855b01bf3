package app.cursor;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Cursor adapter whose cursor is replaced, the old one being closed.
 */
public abstract class BaseCursorAdapter extends CursorAdapter
{
	public BaseCursorAdapter(Context context, Cursor cursor, boolean autoRequery)
	{
		super(context, cursor, autoRequery);
	}

	public void setCursor(Cursor cursor)
	{
		changeCursor(cursor);
	}
}
