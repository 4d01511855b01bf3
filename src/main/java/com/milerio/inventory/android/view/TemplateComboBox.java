/*
 * A form field backed by a Spinner whose adapter must implement ComboAdapter, which maps option
 * keys to positions and positions to ColumnOption items. ItemsAdapter builds this from a
 * ColumnOption array and can add a blank row. The field's value is the key of the selected option,
 * or null for the blank row or no selection. Saved state is the selected position, so restoring
 * needs the same item order. Selection callbacks are committed as edits only after the spinner's
 * first one.
 */
package com.milerio.inventory.android.view;

import app.items.Template.ColumnOption;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import app.ids.AttrIds;
import app.ids.DimenIds;

public class TemplateComboBox extends FieldView<Object> implements AdapterView.OnItemSelectedListener
{
    /**
     * When includeEmpty is false a blank row sits at position 0 and the options shift down by one;
     * when true, positions map straight to the items.
     */
    public class ItemsAdapter extends BaseAdapter implements ComboAdapter
    {

        public ColumnOption[] items;

        public boolean includeEmpty;

        public ItemsAdapter(ColumnOption[] items, boolean includeEmpty)
        {
            this.items = items;
            this.includeEmpty = includeEmpty;
        }

        /**
         * Reuses convertView when given; a negative id (the blank row) shows empty text, otherwise
         * the option's getValue() text.
         */
        public final TextView createTextView(int position, View v, int layoutId, ViewGroup parent)
        {
            final TextView retval = (TextView) (v == null ? LayoutInflater.from(getContext())
                    .inflate(layoutId, parent, false) : v);

            final long tag = getItemId(position);
            retval.setText(tag < 0 ? "" : items[(int) tag].getValue());

            return retval;
        }

        /**
         * With keys A, B, C and includeEmpty false, "B" maps to position 2; null or an unknown key
         * gives 0, which is the blank row when includeEmpty is false and the first option when it
         * is true.
         */
        @Override
        public int positionOf(Object value)
        {
            if (value != null)
                for (int i = 0; i < items.length; i++)
                    if (items[i].getKey().equals(value))
                        return i + (includeEmpty ? 0 : 1);

            return 0;
        }

        @Override
        public int getCount()
        {
            // A null items array counts as zero options, plus one for the blank row when
            // includeEmpty is false.
            return (items == null ? 0 : items.length) + (includeEmpty ? 0 : 1);
        }

        @Override
        public ColumnOption getItem(int position)
        {
            // Returns null for a negative position and for the blank row.
            if (position < 0)
                return null;
            return includeEmpty ? items[position] : position == 0 ? null : items[position - 1];
        }

        @Override
        public long getItemId(int position)
        {
            // -1 marks the blank row; otherwise the id is the index into items.
            return includeEmpty ? position : position == 0 ? -1 : position - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            final TextView retval = createTextView(position, convertView,
                    android.R.layout.simple_spinner_item, parent);

            // Applied on every call, because a recycled view may arrive unstyled.
            retval.setTextAppearance(getContext(), DimenIds.spinnerTextAppearance);

            return retval;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return createTextView(position, convertView,
                    android.R.layout.simple_spinner_dropdown_item, parent);
        }
    }

    /**
     * setValue, getValue and getAdapter go only through this interface, so any adapter that
     * implements it can be plugged in.
     */
    public static interface ComboAdapter extends SpinnerAdapter
    {
        ColumnOption getItem(int position);

        int positionOf(Object value);
    }

    /**
     * Lets onItemSelected skip the selection the Spinner reports on its own after setup, so that
     * one is not committed as a user edit.
     */
    public boolean firstSelectionDone;

    public Spinner spinner;

    public TemplateComboBox(Context context)
    {
        super(context);
    }

    public TemplateComboBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void saveState(Bundle state, String name)
    {
        super.saveState(state, name);
        state.putInt(name, this.spinner.getSelectedItemPosition());
    }

    @Override
    public boolean setValue(Object value, int commit)
    {
        // Unknown values select position 0; changeState becomes 2 when the spinner already sits on
        // that position, otherwise the caller's commit.
        final int position = ((ComboAdapter) this.spinner.getAdapter()).positionOf(value);
        this.changeState = this.spinner.getSelectedItemPosition() == position ? 2
                : commit;
        this.spinner.setSelection(position);
        return true;
    }

    @Override
    public void restoreState(Bundle state, String name)
    {
        super.restoreState(state, name);
        final int position = state.getInt(name, 0);
        // Sets the position directly without touching changeState; a missing key gives 0.
        this.spinner.setSelection(position);
    }

    public ComboAdapter getAdapter()
    {
        return (ComboAdapter) this.spinner.getAdapter();
    }

    public ColumnOption getSelectedItem()
    {
        return (ColumnOption) this.spinner.getSelectedItem();
    }

    @Override
    public Object getValue()
    {
        final int selectedItemPosition = this.spinner.getSelectedItemPosition();
        // A negative position means no selection, as with an empty adapter, and gives null.
        if (selectedItemPosition < 0)
            return null;
        final ColumnOption selected = ((ComboAdapter) this.spinner.getAdapter()).getItem(selectedItemPosition);
        return selected == null ? null : selected.getKey();
    }

    @Override
    public View createContentView(Context context, AttributeSet attrs)
    {
        this.spinner = new Spinner(context, null, AttrIds.spinnerStyle);
        this.spinner.setId(nextId());
        this.spinner.setOnItemSelectedListener(this);
        // Reset each time the spinner is created, so the new spinner's first selection is skipped
        // too.
        this.firstSelectionDone = false;

        return this.spinner;
    }

    @Override
    public boolean isEmpty()
    {
        // True for the blank row, whose item is null, and when nothing is selected.
        return this.spinner.getSelectedItem() == null;
    }

    @Override
    public void setExtrasEnabled(boolean enabled)
    {
        this.spinner.setEnabled(enabled);
    }

    public TemplateComboBox setAdapter(final ComboAdapter adapter)
    {
        this.spinner.setAdapter(adapter);
        return this;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Commits only when the spinner is enabled and its first selection has passed; the flag is
        // set after the test, so the first call never commits.
        if (this.spinner.isEnabled() && this.firstSelectionDone)
            super.commitChange(true);
        this.firstSelectionDone = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * Puts in a new ItemsAdapter, so the spinner goes back to its first position.
     */
    public TemplateComboBox setItems(ColumnOption[] items, boolean includeEmpty)
    {
        return setAdapter(new ItemsAdapter(items, includeEmpty));
    }

    public TemplateComboBox setPrompt(String prompt)
    {
        this.spinner.setPrompt(prompt);
        return this;
    }

}
