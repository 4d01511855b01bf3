package db;

/**
 * Cursor over label rows.
 */
public interface LabelCursor extends Cursor2
{
}
