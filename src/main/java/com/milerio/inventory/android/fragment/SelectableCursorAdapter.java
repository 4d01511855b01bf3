/*
 * Lists cursor rows as two-line items, with column 1 as title, column 2 as subtitle and column 0
 * as each row's stable id, and tracks one selected row. Selection is made by position or by id;
 * either way the SelectionState is reloaded from the cursor and the listener is told the old and
 * new position. The adapter starts without a cursor, so rows appear only once one is supplied
 * through the base class. getCursorAt, getItemId and the selection methods all move the one shared
 * cursor, so a caller must read a row before the next move.
 */
package com.milerio.inventory.android.fragment;

import app.cursor.BaseCursorAdapter;
import app.format.AppPreferences;
import app.items.Template;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerio.android.TApplication;

import app.ids.LayoutResources;
import app.ids.ViewIds;

public class SelectableCursorAdapter extends BaseCursorAdapter
{

    /**
     * Called after every selectPosition and selectById, even when nothing changed; the new
     * position is -1 and the id null when no row ended up selected.
     */
    public interface SelectionListener
    {
        public void onSelectionChanged(int previousPosition, int currentPosition, Long currentId);
    }

    /** Position, id (column 0) and label (column 1) of the currently selected row. */
    public class SelectionState
    {

        public int position;

        public Long id;

        public String label;

        public SelectionState()
        {
            reset();
        }

        /**
         * Position -1 with null id and label is the "nothing selected" state; it is final because
         * the constructor calls it.
         */
        public final void reset()
        {
            this.position = -1;
            this.id = null;
            this.label = null;
        }

        public String getLabel()
        {
            return label;
        }

        public int getPosition()
        {
            return position;
        }

        public Long getId()
        {
            return id;
        }

        /**
         * Fills the state from the row at position and returns true, or resets and returns false
         * when the cursor is null, closed or cannot move there; for example, position 5 on a 3-row
         * cursor gives a reset and false.
         */
        public boolean load(Cursor c, int position)
        {

            if (!(c == null || c.isClosed() || !c.moveToPosition(position)))
            {

                this.position = position;
                this.id = Long.valueOf(c.getLong(0));
                this.label = c.getString(1);
                return true;
            }
            reset();
            return false;
        }

    }

    public SelectionListener listener;

    public LayoutInflater inflater;

    public SelectionState state;

    public SelectableCursorAdapter(Context context, AppPreferences preferences,
            Template template, SelectionListener listener)
    {
        super(context, null, false);

        this.inflater = LayoutInflater.from(context);
        this.state = new SelectionState();
        this.listener = listener;
    }

    /**
     * Needs a cursor with at least three columns and a layout holding the itemTitle and
     * itemSubtitle views.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        String label = cursor.getString(1);
        String detail = cursor.getString(2);
        TextView textView;

        textView = (TextView) view.findViewById(ViewIds.itemTitle);
        textView.setText(label);
        textView = (TextView) view.findViewById(ViewIds.itemSubtitle);
        textView.setText(detail);
    }

    /**
     * Yields column 0 of the row, or -1 when there is no open cursor or the position is out of
     * range; as a side effect it leaves the cursor on that row.
     */
    @Override
    public long getItemId(int position)
    {
        Cursor c = getCursorAt(position);
        return c == null ? -1 : c.getLong(0);
    }

    /**
     * True because ids come from column 0 of the data rather than from list positions.
     */
    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {

        // Not attached to the parent here, since the list view adds it itself; the row is bound at
        // once so it shows data before any later rebind.
        final View retval = inflater.inflate(LayoutResources.listItem, parent, false);

        bindView(retval, context, cursor);

        return retval;
    }

    /**
     * Does nothing when there is no cursor or it is already closed; the adapter still holds the
     * closed cursor, which getCursorAt then treats as empty.
     */
    public void closeCursor()
    {
        Cursor c = super.getCursor();
        if (c == null || c.isClosed())
            return;
        c.close();
    }

    public SelectionState getState()
    {
        return state;
    }

    /**
     * Returns the shared cursor moved to position, not a copy, or null when it is missing, closed
     * or the move fails.
     */
    public final Cursor getCursorAt(int position)
    {
        Cursor c = super.getCursor();
        if (c == null || c.isClosed())
            return null;
        return !c.moveToPosition(position) ? null : c;
    }

    /**
     * The old position is read before load overwrites it; on a failed load the state is reset, so
     * selecting 7 while row 2 is selected on a 5-row cursor reports (2, -1, null).
     */
    public Long selectPosition(int position)
    {
        int oldPosition = state.position;
        this.state.load(super.getCursor(), position);
        listener.onSelectionChanged(oldPosition, state.position, state.id);
        return this.state.id;
    }

    /**
     * Scans rows from 0 upward, comparing column 0 with id; with ids 10, 20, 30, asking for 20
     * selects position 1 and returns 20.
     */
    public Long selectById(Long id)
    {

        int oldPosition = state.position;
        boolean found = false;
        try
        {
            if (id != null)
            {
                Cursor c;
                // The loop ends when getCursorAt returns null, that is past the last row or when
                // no open cursor exists.
                for (int i = 0; null != (c = getCursorAt(i)); i++)
                    if (found = c.getLong(0) == id)
                    {
                        found = this.state.load(c, i);
                        break;
                    }
            }
        }
        catch (Throwable t)
        {
            // Any failure during the scan is logged and handled as "not found", so the listener is
            // still notified.
            TApplication.logException("Error while searching item #" + id, t);
        }
        // A null id, an id not present or an error all leave no selection.
        if (!found)
            state.reset();
        listener.onSelectionChanged(oldPosition, state.position, state.id);
        return this.state.id;
    }
}
