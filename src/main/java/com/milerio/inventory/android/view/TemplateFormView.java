/*
 * Builds an Android form from a Template, one field widget per visible column, and lets the same
 * view act as the record being edited. It implements IndexedValues and Record, so callers read
 * column values straight from the form, and Filter, so each field's current item conditions can be
 * queried by column. setTemplate must run first: it creates the fields and records which column
 * indexes hold special roles such as key, tags, total quantity and timestamps. loadRow or
 * setFormValues then fill the fields, and field change events come back through onChanged to
 * update the modified state and reach the outer listener. validate checks values before saving,
 * and saveState and restoreState carry the fields and row identity across a Bundle.
 */
package com.milerio.inventory.android.view;

import com.milerio.inventory.android.view.FieldView.OnFieldEventListener;

import app.form.DateTimeField;
import app.form.DueDateField;
import app.form.NumberFieldWithUnit;
import app.ids.DrawableResources;
import app.ids.StringIds;
import app.items.Filter;
import app.items.IndexedValues;
import app.items.ItemStore.Record;
import app.items.Template;
import app.items.Template.Column;
import app.items.Template.ColumnAccess;
import app.items.Template.ColumnRole;
import app.items.Template.ColumnType;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerio.android.TApplication;

import java.util.Enumeration;

/**
 * The fields array is indexed by template column, not by child view position; hidden columns leave
 * a null slot, so every lookup by column index must allow for null.
 */
public class TemplateFormView extends LinearLayout
    implements IndexedValues, Filter, Record<IndexedValues>, OnFieldEventListener
{

    public static interface FieldValidator
    {

        /**
         * Receives the form's row id as obj (a boxed -1 for an unsaved row) and the parsed key
         * value as text; returning false makes validate report a duplicate key on the key field.
         */
        public abstract boolean isKeyUnique(Object obj, String s);
    }

    public static enum FieldState
    {
        /**
         * saveState stores the ordinal and restoreState indexes values() with it, so reordering
         * these constants changes what a saved Bundle restores to; a Bundle without the entry
         * restores READ_ONLY, ordinal 0.
         */
        READ_ONLY, MODIFIED, UNMODIFIED;
    }

    /**
     * Criteria source used while loading a stored row: conditions from the caller's filter win,
     * and the form's own itemConditions apply only where that filter is absent or gives none.
     */
    public class FallbackItemConditions
        implements Filter
    {

        public Filter source;

        public FallbackItemConditions(Filter itemconditions)
        {
            source = itemconditions;
        }


        @Override
        public Enumeration<Criterion> getCriteria(int i)
        {
            Enumeration enumeration;
            if(source != null)
                enumeration = source.getCriteria(i);
            else
                enumeration = null;
            // Also falls back when source exists but returns null for this column, e.g. a caller
            // filter covering only column 3 leaves column 5 to itemConditions.
            if(enumeration == null && itemConditions != null)
                enumeration = itemConditions.getCriteria(i);
            return enumeration;
        }

    }


    /**
     * Column index of the CHECKS_STATE role; get returns conditionsState there instead of a field
     * value.
     */
    public int checksIndex;
    /**
     * Zero means no field reports item conditions; validate only ever sets 0 or 1, while
     * setDecimalValue may keep a field's raw state.
     */
    public int conditionsState;
    public OnFieldEventListener fieldEventListener;
    public FieldView fields[];
    /**
     * Column right after the key column when that column is visible, else 0; setFormValues moves
     * focus here when key text is supplied.
     */
    public int firstValueIndex;
    public int keyIndex;
    /**
     * Millisecond time of the last change or of the loaded record; get also returns it for both
     * timestamp columns.
     */
    public long lastModified;
    public Filter itemConditions;
    public TextView messageView;
    public int originIndex;
    /**
     * -1 for a row not yet stored; getRowId and get map negative values to null.
     */
    public long rowId;
    public FieldState state;
    public int tagsIndex;
    /**
     * Set only by an ItemLabelField change while MODIFIED; decides whether get returns the real
     * tags or the ignore marker.
     */
    public boolean tagsModified;
    public Template template;
    public int timestampCreatedIndex;
    public int timestampModifiedIndex;
    public int totalQuantityIndex;
    public int uidIndex;

    public TemplateFormView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    /**
     * Chooses the widget first by column role (origin, total quantity, tags) and otherwise by
     * column type; j is the text line count, which setTemplate passes as 3 for NOTE columns and 1
     * otherwise, and i becomes the view id, which is the column index.
     */
    public final FieldView<?> createField(Context context, int i, Column column, int j)
    {
        ColumnRole columnrole;
        ColumnType columntype;
        FieldView valuefield;
        ColumnType columntype1;
        // Set only for numeric types; non-null means the field gets two numeric sub-fields below.
        columntype1 = null;
        columnrole = column.getContent();
        columntype = column.getType();
        switch(columnrole)
        {
        case ORIGIN:
            valuefield = new TemplateEditText(context);
            break;

        case TOTAL_QUANTITY:
            // The total field shows no increment buttons.
            valuefield = (new NumberInputField(context)).setButtonsVisibility(View.GONE);
            break;

        case TAGS:
            valuefield = new ItemLabelField(context);
            break;

        default:
            switch(columntype)
            {
            case BOOLEAN:
                valuefield = new TemplateCheckBox(context);
                break;

            case IMAGE:
                valuefield = new ImageField(context);
                break;

            case IMAGEFILE:
                valuefield = new UriField(context);
                break;

            case MULTIPLE_VALUE:
                valuefield = (new TemplateComboBox(context)).setItems(column.getOptions(), column.isRequired()).setPrompt(column.getName());
                break;

            case DATE:
            case TIME:
            case TIMESTAMP:
                // Only a column whose role is TIMESTAMP_CREATED defaults to the current time; the
                // column type is passed on as display mode.
                valuefield = (new DateTimeField(context)).setDefaultToNow(column.getContent() == ColumnRole.TIMESTAMP_CREATED).setDisplayMode(columntype);
                break;

            case DATE_EXPIRATION:
                valuefield = (new DueDateField(context)).setDefaultToNow(column.getContent() == ColumnRole.TIMESTAMP_CREATED).setDisplayMode(columntype);
                break;

            case QUANTITY:
                valuefield = new NumberInputField(context);
                // Quantity, price and decimal columns all get decimal sub-fields, integer columns
                // integer ones.
                columntype1 = ColumnType.DECIMAL;
                break;

            case PRICE:
                valuefield = (new NumberFieldWithUnit(context)).setUnitFromOptions(column.getOptions());
                columntype1 = ColumnType.DECIMAL;
                break;

            case DECIMAL:
                valuefield = (new TemplateEditNumber(context)).setDecimalMode(true);
                columntype1 = ColumnType.DECIMAL;
                break;

            case INTEGER:
                valuefield = (new TemplateEditNumber(context)).setDecimalMode(false);
                columntype1 = ColumnType.INTEGER;
                break;

            case COLOR:
                valuefield = new TemplateColorPicker(context);
                break;

            default:
                valuefield = (new TemplateEditText(context)).setLineCount(j);
                break;
            }
            break;
        }
        String s;
        valuefield.setId(i);
        valuefield.setHint(column.getDescription());
        // The form listens to every field it creates, so changes reach onChanged and actions reach
        // onAction before any outer listener.
        valuefield.setOnFieldEventListener(this);
        if(columntype1 != null)
            valuefield.setSubFields(createNumberField(context, columntype1), createNumberField(context, columntype1));
        // The column pattern is read as a title colour through Color.parseColor, e.g. "#FF0000";
        // an unparsable value is logged and setTitleColor is skipped.
        s = column.getPattern();
        if(s != null && s.length() > 0)
            try
            {
                valuefield.setTitleColor(Color.parseColor(s));
            }
            catch(Throwable throwable)
            {
                TApplication.logWarning((new StringBuilder()).append("Error while setting color ").append(s).toString());
            }
        valuefield.getView().setBackgroundDrawable(context.getResources().getDrawable(DrawableResources.fieldBackground));
        return valuefield;
    }

    /**
     * Returns null for any type other than INTEGER, DECIMAL, QUANTITY or PRICE; createField only
     * calls it with INTEGER or DECIMAL.
     */
    public final FieldView<?> createNumberField(Context context, ColumnType columntype)
    {
        FieldView valuefield;
        if(columntype == ColumnType.INTEGER)
        {
            valuefield = (new TemplateEditNumber(context)).setDecimalMode(false);
        } else
        if(columntype == ColumnType.DECIMAL || columntype == ColumnType.QUANTITY || columntype == ColumnType.PRICE)
        {
            valuefield = (new TemplateEditNumber(context)).setDecimalMode(true);
        } else
        {
            valuefield = null;
        }
        if(valuefield != null)
            valuefield.setOnFieldEventListener(this);
        return valuefield;
    }

    /**
     * Out-of-range indexes give null rather than throwing, so setImage, setImageUri and
     * setDecimalValue can report false for a bad column.
     */
    public final FieldView<?> getField(int i)
    {
        FieldView valuefield;
        if(i < 0 || i >= fields.length)
            valuefield = null;
        else
            valuefield = fields[i];
        return valuefield;
    }

    @Override
    public Enumeration<Criterion> getCriteria(int i)
    {
        Enumeration enumeration;
        if(fields[i] == null)
            enumeration = null;
        else
            enumeration = fields[i].getItemConditions(false);
        return enumeration;
    }

    /**
     * Roles without a recorded index give null; UID, ORIGIN and TAGS record -1 for a hidden
     * column, while other roles keep the column index, where fields holds null when hidden, so
     * null comes back either way.
     */
    public FieldView<?> getFieldByContent(ColumnRole columnrole)
    {
        int i;
        switch(columnrole)
        {
        default:
            i = -1;
            break;

        case KEY:
            i = keyIndex;
            break;

        case ORIGIN:
            i = originIndex;
            break;

        case TOTAL_QUANTITY:
            i = totalQuantityIndex;
            break;

        case TAGS:
            i = tagsIndex;
            break;

        case TIMESTAMP_CREATED:
            i = timestampCreatedIndex;
            break;

        case TIMESTAMP_MODIFIED:
            i = timestampModifiedIndex;
            break;

        case UID:
            i = uidIndex;
            break;
        }
        FieldView valuefield;
        if(i < 0)
            valuefield = null;
        else
            valuefield = fields[i];
        return valuefield;
    }

    @Override
    public long getLastModified()
    {
        return lastModified;
    }

    public FieldState getState()
    {
        return state;
    }

    public Template getTemplate()
    {
        return template;
    }

    /**
     * True while conditionsState is zero, e.g. after validate found no field with positive
     * conditions state.
     */
    public boolean isConditionsClear()
    {
        boolean flag;
        if(conditionsState == 0)
            flag = true;
        else
            flag = false;
        return flag;
    }

    // The first field decides: visible item conditions get hidden, hidden ones get shown.
    public boolean toggleItemConditionsVisibility()
    {
        // Stays -1 until some field reports VISIBLE (0), INVISIBLE (4) or GONE (8); fields before
        // that one are passed -1, and the result is true only if such a field was found.
        int visibility = -1;
        for(int i = 0; i < fields.length; i++)
        {
            if(fields[i] != null)
            {
                if(visibility < 0)
                {
                    int current = fields[i].getItemConditionsVisibility();
                    if(current == 0)
                        visibility = 8;
                    else
                    if(current == 4 || current == 8)
                        visibility = 0;
                }
                fields[i].setItemConditionsVisibility(visibility);
            }
        }
        return visibility >= 0;
    }

    /**
     * Expects the keys written by saveState; returns false when setTemplate has not created the
     * fields yet.
     */
    public boolean restoreState(Bundle bundle)
    {
        if(fields == null)
            return false;
        for(int i = 0; i < fields.length; i++)
        {
            FieldView valuefield = fields[i];
            if(valuefield != null)
                valuefield.restoreState(bundle, (new StringBuilder()).append("form.field#").append(i).toString());
        }
        Object obj;
        // A stored row id is reapplied through this form's own Record methods, which read back the
        // rowId just set.
        rowId = bundle.getLong("form.rowId", -1L);
        if(rowId < 0L)
            obj = null;
        else
            obj = this;
        // applyPersistentInfo resets the state to UNMODIFIED and clears tagsModified, so
        // lastModified, state and tagsModified are read from the bundle afterwards to overwrite
        // those resets.
        applyPersistentInfo(((Record) (obj)));
        lastModified = bundle.getLong("form.lastDateModified");
        state = FieldState.values()[bundle.getInt("form.state", 0)];
        tagsModified = bundle.getBoolean("form.isTagsModified");
        return true;
    }

    public boolean saveState(Bundle bundle)
    {
        if(fields == null)
            return false;
        for(int i = 0; i < fields.length; i++)
        {
            FieldView valuefield = fields[i];
            if(valuefield != null)
                valuefield.saveState(bundle, (new StringBuilder()).append("form.field#").append(i).toString());
        }
        bundle.putLong("form.rowId", rowId);
        bundle.putLong("form.lastDateModified", lastModified);
        // state is non-null once setTemplate has run, which the fields check above guarantees.
        bundle.putInt("form.state", state.ordinal());
        bundle.putBoolean("form.isTagsModified", tagsModified);
        return true;
    }

    /**
     * Binds one column: conditions from filter (none if filter is null), the value with mode j,
     * and a cleared error; returns false for a hidden column, which has no field.
     */
    public final boolean bindField(int i, Object obj, Filter filter, int j)
    {
        FieldView valuefield = fields[i];
        if(valuefield != null)
        {
            Filter filter1;
            Enumeration enumeration;
            if(filter == null)
                filter1 = null;
            else
                filter1 = filter;
            if(filter1 != null)
                enumeration = filter.getCriteria(i);
            else
                enumeration = null;
            valuefield.setItemConditions(enumeration);
            valuefield.setValue(obj, j);
            valuefield.setError(null);
        }
        boolean flag;
        if(valuefield != null)
            flag = true;
        else
            flag = false;
        return flag;
    }

    @Override
    public Object get(int i)
    {
        if(i == timestampCreatedIndex || i == timestampModifiedIndex)
            return Long.valueOf(getLastModified());
        if(i == uidIndex)
        {
            Long long1;
            if(rowId < 0L)
                long1 = null;
            else
                long1 = Long.valueOf(rowId);
            return long1;
        }
        if(i == checksIndex)
        {
            Integer integer = null;
            if(conditionsState != 0)
                integer = Integer.valueOf(conditionsState);
            return integer;
        }
        // An enabled total field is taken as entered.
        if(i == totalQuantityIndex && fields[i] != null && fields[i].isEnabled())
        {
            return fields[i].getValue();
        }
        if(i == totalQuantityIndex)
        {
            // Without an editable total, sum up the other quantity fields
            double d = 0.0D;
            for(int j = 0; j < fields.length; j++)
            {
                // Only NumberInputField fields count, which createField makes for QUANTITY columns
                // and for the total itself, skipped here; unparseable text adds nothing, e.g.
                // quantities 3 and 4.5 give 7.5.
                if(j != totalQuantityIndex && fields[j] != null && (fields[j] instanceof NumberInputField))
                {
                    Double double1 = ((NumberInputField)fields[j]).parseText();
                    if(double1 != null)
                        d += double1.doubleValue();
                }
            }
            return Double.valueOf(d);
        }
        if(i == tagsIndex)
        {
            // Unmodified tags of a stored row are returned as a marker instead of a value
            ItemLabelField itemlabelfield = (ItemLabelField)getFieldByContent(ColumnRole.TAGS);
            Object obj;
            // tagsModified is set by setState when an ItemLabelField reports a change and cleared
            // whenever the state leaves MODIFIED.
            if(rowId < 0L || tagsModified)
                obj = itemlabelfield.getValue();
            else
                obj = "***IGNORE*ME****";
            return obj;
        }
        if(fields[i] == null)
            return null;
        else
            return fields[i].getValue();
    }

    @Override
    public Long getRowId()
    {
        Long long1;
        if(rowId < 0L)
            long1 = null;
        else
            long1 = Long.valueOf(rowId);
        return long1;
    }

    @Override
    public IndexedValues get()
    {
        return this;
    }

    /**
     * Fills every field from record, or from column defaults when record is null; arecord always
     * goes to the tags column. A stored record binds with mode 1 and FallbackItemConditions over
     * filter, a new one with mode 0 and the form's itemConditions.
     */
    public void loadRow(Record record, Filter filter, Record arecord[])
    {
        if(fields == null)
            throw new RuntimeException("Missing setTemplate call");
        IndexedValues record1;
        int j;
        Object obj;
        if(record == null)
        {
            obj = itemConditions;
            record1 = null;
            j = 0;
        } else
        {
            IndexedValues record2 = (IndexedValues)record.get();
            obj = new FallbackItemConditions(filter);
            record1 = record2;
            j = 1;
        }
        // Sets rowId and lastModified from record and resets the state to UNMODIFIED before
        // binding.
        applyPersistentInfo(record);
        int i = 0;
        do
        {
            if(fields == null || i >= fields.length)
                break;
            Object obj1;
            if(i == tagsIndex)
                obj1 = arecord;
            else
            if(record1 == null)
                obj1 = template.getColumn(i).getDefaultValue();
            else
                obj1 = record1.get(i);
            bindField(i, obj1, ((Filter) (obj)), j);
            i++;
        } while(true);
    }

    @Override
    public void onChanged(FieldView<?> valuefield)
    {
        boolean flag;
        // Changes from disabled fields are dropped unless they come from a NumberInputField such
        // as a non-editable total; the state becomes MODIFIED only when an outer listener is set,
        // so without one the form records no edits.
        if(valuefield.isEnabled() || (valuefield instanceof NumberInputField))
            flag = true;
        else
            flag = false;
        if(fieldEventListener != null && flag)
        {
            setState(FieldState.MODIFIED, System.currentTimeMillis(), valuefield);
            fieldEventListener.onChanged(valuefield);
        }
    }

    @Override
    public boolean onAction(FieldView<?> valuefield, int i)
    {
        boolean flag;
        if(fieldEventListener != null)
            flag = fieldEventListener.onAction(valuefield, i);
        else
            flag = false;
        return flag;
    }

    /**
     * Prepares a new, unsaved row: flag resets columns to defaults, non-empty charsequence fills
     * the key column, arecord goes to the tags column and flag1 moves focus; with flag false,
     * other columns keep their current values.
     */
    public boolean setFormValues(boolean flag, CharSequence charsequence, Record arecord[], boolean flag1)
    {
        if(fields == null)
        {
            Log.i("DADE", "Missing setTemplate call");
            return false;
        }
        applyPersistentInfo(null);
        for(int i = 0; i < fields.length; i++)
        {
            Object obj;
            if(i == keyIndex && charsequence != null && charsequence.length() > 0)
                obj = charsequence;
            else
            if(i == tagsIndex)
                obj = arecord;
            else
            if(flag)
                obj = template.getColumn(i).getDefaultValue();
            else
                continue;
            bindField(i, obj, itemConditions, 0);
        }
        if(flag1)
        {
            int j;
            if(charsequence != null && charsequence.length() != 0)
                j = firstValueIndex;
            else
                j = keyIndex;
            // With key text given, focus skips to the first value column, e.g. key at column 1
            // moves focus to column 2; otherwise it goes to the key.
            fields[j].getView().requestFocus();
        }
        return true;
    }

    /**
     * Returns false when i is outside the fields or the column is hidden; the bitmap is bound with
     * mode 2.
     */
    public boolean setImage(int i, Bitmap bitmap)
    {
        FieldView valuefield = getField(i);
        if(valuefield == null)
        {
            return false;
        } else
        {
            valuefield.setValue(bitmap, 2);
            return true;
        }
    }

    /**
     * Same as setImage but binds a Uri.
     */
    public boolean setImageUri(int i, Uri uri)
    {
        FieldView valuefield = getField(i);
        if(valuefield == null)
        {
            return false;
        } else
        {
            valuefield.setValue(uri, 2);
            return true;
        }
    }

    /**
     * Sets a number only on NumberInputField columns, giving FALSE otherwise and TRUE after
     * setting; j is passed to setValue, then conditionsState is refreshed from the changed field.
     */
    public Boolean setDecimalValue(int i, double d, int j)
    {
        FieldView valuefield = getField(i);
        Boolean boolean1;
        if(valuefield == null || !(valuefield instanceof NumberInputField))
        {
            boolean1 = Boolean.FALSE;
        } else
        {
            valuefield.setValue(Double.valueOf(d), j);
            int k = conditionsState;
            conditionsState = valuefield.getItemConditionsState();
            // When the field's state equals the previous overall value it is kept; otherwise all
            // fields are rescanned and the result is 1 if any reports a nonzero state, else 0,
            // e.g. previous 1 and field now 0 yields 0 only if no other field still has
            // conditions.
            if(conditionsState == k)
            {
                boolean1 = Boolean.TRUE;
            } else
            {
                conditionsState = 0;
                int l = 0;
                do
                {
                    if(conditionsState != 0 || l >= fields.length)
                        break;
                    if(fields[l] != null && fields[l].getItemConditionsState() != 0)
                        conditionsState = 1;
                    l++;
                } while(true);
                boolean1 = Boolean.TRUE;
            }
        }
        return boolean1;
    }

    /**
     * tagsModified is cleared for every state other than MODIFIED and set when the modified object
     * is an ItemLabelField; other edits leave it unchanged. obj is a field or a caller label
     * string.
     */
    public void setState(FieldState fieldstate, long l, Object obj)
    {
        lastModified = l;
        state = fieldstate;
        if(fieldstate != FieldState.MODIFIED)
            tagsModified = false;
        else
        if(obj instanceof ItemLabelField)
            tagsModified = true;
    }

    public void setFieldEventListener(OnFieldEventListener onfieldeventlistener)
    {
        fieldEventListener = onfieldeventlistener;
    }

    /**
     * Timestamp columns stay disabled in either mode; the state changes but lastModified is kept.
     */
    public void setReadOnly(boolean flag)
    {
        boolean flag1;
        if(!flag)
            flag1 = true;
        else
            flag1 = false;
        for(int i = 0; fields != null && i < fields.length; i++)
        {
            FieldView valuefield = fields[i];
            if(valuefield != null)
                if(i == timestampCreatedIndex || i == timestampModifiedIndex)
                    valuefield.setEnabled(false);
                else
                    valuefield.setEnabled(flag1);
        }
        FieldState fieldstate;
        if(flag)
            fieldstate = FieldState.READ_ONLY;
        else
            fieldstate = FieldState.UNMODIFIED;
        setState(fieldstate, lastModified, "setReadOnly");
    }

    /**
     * A null record marks a new row (rowId -1, lastModified 0); otherwise the record's row id must
     * be non-null, as it is unboxed through Number. Always resets the state to UNMODIFIED, clears
     * tagsModified, hides the message view and returns true.
     */
    public boolean applyPersistentInfo(Record<IndexedValues> record)
    {
        long l = 0L;
        if(record == null)
        {
            rowId = -1L;
        } else
        {
            rowId = ((Number)record.getRowId()).longValue();
            l = record.getLastModified();
        }
        setState(FieldState.UNMODIFIED, l, "setPersistentInfo");
        if(messageView != null)
            messageView.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * Rebuilds the form for template1 and must precede loadRow, setFormValues, validate and
     * saveState. Child view positions count only visible columns, e.g. columns [hidden UID, KEY,
     * NAME] give fields {null, key, name}, views at positions 0 and 1, and firstValueIndex 2.
     */
    public void setTemplate(Template template1, Filter filter)
    {
        itemConditions = filter;
        template = template1;
        int i = 0;
        firstValueIndex = 0;
        fields = new FieldView[template1.getColumnCount()];
        rowId = -1L;
        // Resets the state to UNMODIFIED so the form starts as a new row.
        applyPersistentInfo(null);
        Context context = super.getContext();
        // Full width, height wrapping each field.
        android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-1, -2);
        for(int j = 0; j < template1.getColumnCount(); j++)
        {
            Column column = template1.getColumn(j);
            ColumnRole columnrole = column.getContent();
            // Hidden columns get no field
            int k;
            if(column.getAccess() == ColumnAccess.HIDDEN)
                k = -1;
            else
                k = j;
            switch(columnrole)
            {
            case UID:
                uidIndex = k;
                break;

            case KEY:
                // KEY, timestamps, total quantity and checks keep the column index even when
                // hidden, so fields at those indexes may be null.
                keyIndex = j;
                break;

            case TIMESTAMP_CREATED:
                timestampCreatedIndex = j;
                break;

            case TIMESTAMP_MODIFIED:
                timestampModifiedIndex = j;
                break;

            case ORIGIN:
                originIndex = k;
                break;

            case TOTAL_QUANTITY:
                totalQuantityIndex = j;
                break;

            case TAGS:
                tagsIndex = k;
                break;

            case CHECKS_STATE:
                checksIndex = j;
                break;

            default:
                break;
            }
            if(k >= 0)
            {
                int i1;
                if(columnrole == ColumnRole.NOTE)
                    i1 = 3;
                else
                    i1 = 1;
                fields[j] = createField(context, j, column, i1);
                Filter filter1;
                Enumeration enumeration;
                if(filter == null)
                    filter1 = null;
                else
                    filter1 = filter;
                if(filter1 != null)
                    enumeration = filter.getCriteria(j);
                else
                    enumeration = null;
                fields[j].setItemConditions(enumeration);
                fields[j].setAccess(column.getAccess());
                fields[j].setTitle2(column.getName(), column.isRequired());
                fields[j].setEnabled(true);
                fields[j].setValue(column.getDefaultValue(), 0);
                View view = fields[j].getView();
                int l = i + 1;
                super.addView(view, i, layoutparams);
                i = l;
                // keyIndex is already set here because the key column comes earlier in this loop;
                // the first value column must be the visible column right after it.
                if(j == 1 + keyIndex)
                    firstValueIndex = j;
            }
        }

    }

    /**
     * Returns the number of problems, 0 meaning valid; a field with negative conditions state
     * counts as one without a message. Each visible value must be present if required, parse with
     * its column type, and for the key column pass fieldvalidator's uniqueness check;
     * conditionsState becomes 1 when any field has positive conditions state.
     */
    public int validate(FieldValidator fieldvalidator)
    {
        int i = 0;
        conditionsState = 0;
        int j = 0;
        for(; i < template.getColumnCount(); i++)
        {
            FieldView valuefield = fields[i];
            if(valuefield != null)
            {
                int k = valuefield.getItemConditionsState();
                if(k < 0)
                    j++;
                else
                if(k > 0)
                    conditionsState = 1 | conditionsState;
                Column column = template.getColumn(i);
                String s = null;
                Object obj = valuefield.getValue();
                if(obj == null)
                {
                    if(column.isRequired())
                        s = super.getContext().getString(StringIds.errorRequiredField);
                } else
                {
                    try
                    {
                        // The parsed value is used only for the key check below; the field keeps
                        // its own value.
                        obj = column.getType().parseValue(obj);
                    }
                    catch(NumberFormatException numberformatexception)
                    {
                        s = super.getContext().getString(StringIds.errorInvalidNumber);
                    }
                    catch(Throwable throwable)
                    {
                        TApplication.logException((new StringBuilder()).append("Error while validating field ").append(column.getName()).toString(), throwable);
                        s = super.getContext().getString(StringIds.errorInvalidValue);
                    }
                }
                // Runs only when no other error was found and the value is non-null; the key
                // column is looked up through the template rather than keyIndex.
                if(s == null && obj != null && fieldvalidator != null && template.columnIndex(ColumnRole.KEY) == i && !fieldvalidator.isKeyUnique(rowId, obj.toString()))
                    s = super.getContext().getString(StringIds.errorDuplicateKey);
                if(s != null)
                {
                    valuefield.setError(s);
                    j++;
                    // Focus goes to the first counted problem only if it carries a message; a
                    // conditions-only problem counted first leaves focus alone.
                    if(j == 1)
                        valuefield.getView().requestFocus();
                }
            }
        }
        return j;
    }

}
