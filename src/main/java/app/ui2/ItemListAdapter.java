package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import app.compat.CalendarUtils;
import app.cursor.BaseCursorAdapter;
import app.format.CursorFormatter;
import app.ids.LayoutResources;
import app.ids.ViewIds;
import app.items.Template;
import inventory.template.TemplateHolder;

/** Adapter to access {@code Cursor}. */
public class ItemListAdapter extends BaseCursorAdapter {

    /** Column for item key. */
    public int keyColumn;

    /** Index of column with item id. */
    public int idColumn;

    /** Index of column with item state. */
    public int checksColumn;

    /** Configuration for data to show. */
    public TemplateHolder config;

    /** Inflater for list item views. */
    public LayoutInflater inflater;

    /**
     * Creates a new {@code ItemListAdapter}.
     * 
     * @param context
     *            Context to inflate new views.
     * @param configuration
     *            View configuration.
     */
    public ItemListAdapter(final Context context, final TemplateHolder configuration) {
        // The adapter starts without a cursor and without auto-requery, so rows appear only after
        // a cursor is supplied.
        super(context, null, false);
        this.inflater = LayoutInflater.from(context);
        this.setConfig(configuration);        
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // Slots 0 to 3 pair with columnIndices by position: total quantity, key, description, then
        // the selected field.
        final TextView[] views = new TextView[4];
        views[0] = (TextView) view.findViewById(ViewIds.itemTotalQuantity);
        views[1] = (TextView) view.findViewById(ViewIds.itemKey);
        views[2] = (TextView) view.findViewById(ViewIds.itemDescription);
        views[3] = (TextView) view.findViewById(ViewIds.itemSelectedField);

        final int[] columnIndices = new int[4];
        columnIndices[0] = config.getTotalQuantityIndex();
        columnIndices[1] = config.getKeyIndex();
        columnIndices[2] = config.getDescriptionIndex();

        // A negative id means no selected field, and slot 3 is then hidden.
        final int selectedColumn = config.getId();
        columnIndices[3] = selectedColumn;

        // The sort-key columns are treated as dates when deciding whether to mark the row.
        final int[] warningColumns = config.getSortKeys();

        final CursorFormatter formatter = CursorFormatter.getInstance(context);

        // A row is marked when its checks column is non-null or any sort-key date is overdue. The
        // mark applies to the first three slots only.
        boolean markWarning = (!cursor.isNull(checksColumn)) || hasDueDate(cursor, warningColumns);
        boolean selectRepeated = false;
        // Only the first three slots go through this loop. The selected column is noted if it is
        // already among them, so it is not shown twice.
        for (int i = 0; i < 3; i++) {
            views[i].setText(formatter.formatCursor(config, columnIndices[i], cursor, markWarning));
            if (columnIndices[i] == selectedColumn) {
                selectRepeated = true;
            }
        }
        // For example, if the selected column equals the key index, slot 3 stays hidden.
        if ((selectedColumn >= 0) && !selectRepeated) {
            Template.Column column = config.getColumn(selectedColumn);
            // The extra field is prefixed with its column name and is never marked as a warning.
            views[3].setText(column.getName() + ": " + formatter.formatCursor(config, selectedColumn, cursor, false));
            views[3].setVisibility(View.VISIBLE);
        } else {
            views[3].setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursorAt(position);
        // Returns -1 when the position has no row or the cursor is closed.
        return (cursor == null) ? -1L : cursor.getLong(idColumn);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(LayoutResources.listItem, parent, false);
        bindView(view, context, cursor);
        return view;
    }

    /**
     * Checks if any date columns are on or before the current date.
     * <p>
     * The position will not be checked (the {@code Cursor} is already set),
     * for improved performance.
     * 
     * @param current
     *            {@code Cursor} at the current position.
     * @param dateColumns
     *            Column indexes for a date (UNIX time in {@code long}).
     * @return Flag telling if any date column is overdue.
     */
    public final boolean hasDueDate(final Cursor current, final int[] dateColumns) {
        // A null array means no date columns, so the row is never overdue.
        if (dateColumns == null) {
            return false;
        }

        /*
         * Reference date: "overdue" when before or equals to "now". The
         * time of current "date" will be set to 0, as we want to test "before
         * today", not "now".
         */
        final Date referenceDate = CalendarUtils.startOfDay(new Date());

        /* Checks for any date columns with "overdue" date (date &le; now). */
        boolean overdue = false;
        // The loop stops at the first overdue column. NULL columns are skipped and never count as
        // overdue.
        for (int index = 0; !overdue && (index < dateColumns.length); index++) {
            final int column = dateColumns[index];

            /* Do not process NULL values. */
            if (current.isNull(column)) {
                continue;
            }

            /* Checks for overdue: date <= now. */
            final long value = current.getLong(column);
            final Date date = CalendarUtils.startOfDay(new Date(value));
            // Both sides are truncated to the start of the day. So any time today counts as
            // overdue, yesterday counts, and tomorrow does not.
            overdue = !date.after(referenceDate);
        }

        return overdue;
    }

    /**
     * Returns a numeric value from a field.
     *
     * @param position
     *            Index for {@code Cursor} position.
     * @param column
     *            Index of column to retrieve.
     * @return Numeric value at given {@code Cursor} position, or {@code null}.
     */
    public Double getDoubleValue(final int position, final int column) {
        final Cursor result = getCursorAt(position);
        // SQL NULL returns null, so it is not confused with a stored 0.0.
        if ((result != null) && !result.isNull(column)) {
            return result.getDouble(column);
        }

        return null;
    }

    /**
     * Checks if an item in given position matches the key column.
     * 
     * This method will not close {@code Cursor}.
     * 
     * @param position
     *            Index to check item.
     * @param key
     *            Key value to check.
     * @return {@code true} if key column for item at given position is
     *         equal to given key, {@code false} otherwise.
     */
    public boolean matchesKey(final int position, final CharSequence key) {
        /* No cursor at position. */
        final Cursor result = getCursorAt(position);
        if (result == null) {
            return false;
        }

        /* Ignore null keys. */
        if (key == null) {
            return false;
        }

        /* Check current key value against given key. */
        final String value = result.getString(keyColumn);
        // The match is exact and case-sensitive. A NULL key in the row never matches.
        return (value != null) && value.equals(key.toString());
    }

    /**
     * Returns cursor moved at given position.
     * 
     * @param position
     *            Index for {@code Cursor} position.
     * @return Moved {@code Cursor} or {@code null} if position does not exist.
     */
    public final Cursor getCursorAt(final int position) {
        /* Check if cursor is open. */
        final Cursor result = super.getCursor();
        // This moves the adapter's own cursor, so callers see it at the requested position until
        // the next move. An out-of-range position returns null.
        if ((result == null) || result.isClosed()) {
            return null;
        }

        /* Move cursor, return null if position is not found. */
        if (!result.moveToPosition(position)) {
            return null;
        }

        return result;
    }

    /**
     * Sets the configuration and looks up the key, state and id columns.
     *
     * @param configuration
     *            View configuration.
     */
    public void setConfig(final TemplateHolder configuration) {
        this.config = configuration;
        this.keyColumn = config.columnIndex(Template.ColumnRole.KEY);
        this.checksColumn = config.columnIndex(Template.ColumnRole.CHECKS_STATE);
        // The id column is taken as the one right after the configured columns. For example, with
        // 5 configured columns the id is read from index 5.
        this.idColumn = config.getColumnCount();
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids depend on the id column that setConfig locates.
        return true;
    }
}
