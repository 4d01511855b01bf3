/*
 * Editable template built from a list of RecordField objects. It is its own record value, so it
 * can be stored like any other record. It tracks hiddenCount, lastModified and a flags byte: bit
 * 0x01 is set when a field is created, and bit 0x02 when an update changes a range value or a
 * removed field carried one. Apart from GENERIC, each role may appear in only one field, because
 * createField refuses a role that is already present. The DefaultTemplate constructor copies
 * numeric filter criteria into field ranges, buildConditions turns those ranges back into filter
 * clauses, and mergeFrom lines the fields up with another template and clears the change state.
 */
package app.format;

import app.items.DefaultTemplate;
import app.items.DefaultTemplate.DefaultColumn;
import app.items.DefaultTemplate.ExtendedColumn;
import app.items.Filter;
import app.items.FilterBuilder;
import app.items.ItemStore;
import app.items.Template;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.TApplication;

import data.csv.ConversionException;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Inventory template made of record fields
 *
 */
public class RecordList implements Template, ItemStore.Record<Template>, Parcelable {

    /**
     * Not written to the parcel; hiddenCount is recounted from the fields and flags is 0 after
     * unparcelling.
     */
    public long rowId;
    public String name;

    /**
     * Must equal the number of HIDDEN fields, because countFiltered and getFields size their
     * results from it. The constructors, updateField, hideField and mergeFrom update it.
     */
    public int hiddenCount;
    /**
     * Zero after construction from a template or after mergeFrom. Edits set it to the current time
     * in milliseconds.
     */
    public long lastModified;
    /**
     * Change bits tested by matchesFlags: 0x01 when a field is created, 0x02 when range data
     * changes.
     */
    public short flags;
    public ArrayList<RecordField> fields;

    /**
     * Reads in the order writeToParcel writes: rowId, lastModified, name, field count, then each
     * nested field. hiddenCount is recounted while reading, and flags keeps its default of 0.
     */
    public RecordList(Parcel in) {
        this.rowId = in.readLong();
        this.lastModified = in.readLong();
        this.name = in.readString();
        final int length = in.readInt();

        this.fields = new ArrayList<RecordField>(length);
        for (int i = 0; i < length; i++) {
            RecordField field = in.readParcelable(RecordField.class.getClassLoader());
            this.hiddenCount += field.getAccess() == ColumnAccess.HIDDEN ? 1 : 0;
            this.fields.add(field);
        }
    }

    /**
     * Copies each template column into a field with the same id. For column i, each filter
     * criterion fills a range value: LESS and EQUALS_LESS set the raw (less) value, and GREATER
     * and EQUALS_GREATER set the extra (greater) value. Strict and inclusive comparisons end up
     * stored the same way. A later criterion of the same kind overwrites an earlier one, and other
     * operators are only logged.
     */
    public RecordList(long recordId, DefaultTemplate src, Filter filter) {
        final int cols = src.getColumnCount();
        this.rowId = recordId;
        this.name = src.getName();
        this.fields = new ArrayList<RecordField>(cols);
        for (int i = 0; i < cols; i++) {
            DefaultColumn column = src.getColumn(i);

            RecordField field = new RecordField(column.getId(), column);
            this.hiddenCount += column.getAccess() == ColumnAccess.HIDDEN ? 1 : 0;

            this.fields.add(field);

            // Set numeric filters
            final Enumeration<Filter.Criterion> criteria = filter == null ? null : filter.getCriteria(i);
            while (criteria != null && criteria.hasMoreElements()) {
                Filter.Criterion crit = criteria.nextElement();

                switch (crit.getOperator()) {
                    case LESS:
                    case EQUALS_LESS:
                        field.setLessValue(crit.getValue());
                        break;

                    case GREATER:
                    case EQUALS_GREATER:
                        field.setGreaterValue(crit.getValue());
                        break;

                    default:
                        TApplication.logWarning("Wrong condition for " + field.getName());
                }
            }
        }

        // A list built from a template counts as unmodified.
        this.lastModified = 0;
        this.flags = 0;
    }

    /**
     * Check if a column has conditions defined
     */
    public static boolean hasCondition(final Column column) {
        if (column instanceof ExtendedColumn) {
            ExtendedColumn data = (ExtendedColumn) column;
            // A column has a condition when either range value is non-null. A column that is not
            // an ExtendedColumn never has one.
            return data.getExtraValue() == null && data.getRawValue() == null ? false : true;
        }
        return false;
    }

    /**
     * Add a field to the template
     */
    public RecordField addField(Column column) {
        // Appends at the end. Returns null, and adds nothing, when createField refuses a duplicate
        // role.
        final RecordField result = createField(column);
        if (result != null) {
            this.fields.add(result);
        }
        return result;
    }

    @SuppressWarnings("nls")
    public FilterBuilder buildConditions() {
        final FilterBuilder builder = new FilterBuilder();

        RecordField current = null;
        for (int row = 0; row < getColumnCount(); row++) {
            try {
                current = getColumn(row);

                // Numeric range values
                String value = current.getExtraValue();
                if (current.getType().isNumericFor(current.getContent())) {
                    builder.addClause(row, Filter.Operator.EQUALS_GREATER, current.getType().parseValue(value));
                }

                value = current.getRawValue();
                if (current.getType().isNumericFor(current.getContent())) {
                    builder.addClause(row, Filter.Operator.EQUALS_LESS, current.getType().parseValue(value));
                }
            } catch (ConversionException e) {
                TApplication.logException("Error while setting condition for " + current.getName(), e);
            }
        }

        return builder;
    }

    public final RecordField createField(final Column column) {
        final ColumnRole role = column.getContent();
        // GENERIC is mapped to -1 so it never blocks. Any other role is refused when columnIndex
        // finds it at index 0 or above.
        if ((role == ColumnRole.GENERIC ? -1 : columnIndex(role)) >= 0) return null;

        // The current time becomes both lastModified and the new field's id, and bit 0x01 marks
        // that a field was created.
        this.lastModified = System.currentTimeMillis();
        this.flags |= 0x01;

        return new RecordField(this.lastModified, column);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int columnIndex(final ColumnRole role) {
        // Returns -1 for a null or GENERIC role, the first matching index when found, and -2 when
        // no field has the role.
        if (role == null || role == ColumnRole.GENERIC) return -1;

        for (int i = 0; i < this.fields.size(); i++) {
            if (this.fields.get(i).getContent() == role) {
                return i;
            }
        }

        return -2;
    }

    @Override
    public Template get() {
        return this;
    }

    @Override
    public RecordField getColumn(final int index) {
        // An out-of-range index gives null instead of throwing.
        return index < 0 || index >= this.fields.size() ? null : this.fields.get(index);
    }

    @Override
    public int getColumnCount() {
        return this.fields.size();
    }

    /**
     * Search a field by unique ID
     */
    public RecordField findById(long fieldId) {
        for (int i = 0; i < this.fields.size(); i++) {
            RecordField column = this.fields.get(i);
            if (column.getId() == fieldId) return column;
        }
        return null;
    }

    public RecordField[] getFields(boolean hidden) {
        // The result is sized from hiddenCount, then filled with either the hidden fields or the
        // non-hidden fields, in list order.
        final int count = countFiltered(hidden);

        int index = 0;
        final RecordField[] result = new RecordField[count];
        for (int i = 0; i < this.fields.size(); i++) {
            RecordField field = this.fields.get(i);
            if (hidden && field.getAccess() == ColumnAccess.HIDDEN) {
                result[index++] = field;
            } else if (!hidden && field.getAccess() != ColumnAccess.HIDDEN) {
                result[index++] = field;
            }
        }
        return result;
    }

    public int countFiltered(final boolean hidden) {
        return hidden ? this.hiddenCount : this.fields.size() - this.hiddenCount;
    }

    @Override
    public long getLastModified() {
        return this.lastModified;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Long getRowId() {
        return this.rowId;
    }

    /**
     * Move a field to another index
     */
    public boolean moveField(int sourceIndex, int targetIndex) {
        // Rejects an index that is out of range for the current size. A move to the same index
        // returns true without touching lastModified.
        if (sourceIndex < 0 || targetIndex < 0 || sourceIndex >= this.fields.size() || targetIndex >= this.fields.size()) return false;

        if (sourceIndex != targetIndex) {
            // The field is removed before being reinserted, so indices after the source shift
            // down. For example, moving index 0 to 2 in A B C D gives B C A D.
            RecordField column = this.fields.remove(sourceIndex);
            this.lastModified = System.currentTimeMillis();
            this.fields.add(targetIndex, column);
        }

        return true;
    }

    /**
     * First pass: KEY fields become editable, the first GENERIC QUANTITY field is kept, other
     * GENERIC fields are removed, and fields with any other role are hidden. Second pass: each
     * source column i is matched by role, or else by the kept quantity field. The match is
     * refreshed through copyFrom and moved to index i. Unmatched columns are inserted at i.
     * Afterwards hiddenCount is recounted and the change state is cleared.
     */
    public void mergeFrom(Template src) {
        ColumnRole role;
        ColumnType type;

        // We'll keep a reference to the first generic field of type QUANTITY
        RecordField firstQuantity = null;

        //
        // First pass: remove generic columns, hide the other special ones
        //

        for (int i = 0; i < this.fields.size(); i++) {
            final RecordField current = this.fields.get(i);
            final RecordField dsc = current;
            role = current.getContent();

            switch (role) {
                case KEY:
                    // a KEY field must be set editable
                    dsc.visibility = ColumnAccess.EDITABLE;
                    break;

                case GENERIC:
                    // QUANTITY column is not replaced, but used to map the data source
                    type = current.getType();
                    if (firstQuantity == null && type == ColumnType.QUANTITY) {
                        firstQuantity = dsc;
                        break;
                    }
                    // else if not first quantity we remove current
                    this.fields.remove(i--);
                    break;

                default:
                    // other special columns are hidden
                    dsc.visibility = ColumnAccess.HIDDEN;
            }
        }

        //
        // Second pass: append/replace src columns to dst
        //

        Column srcColumn;
        for (int i = 0; i < src.getColumnCount(); i++) {
            srcColumn = src.getColumn(i);

            role = srcColumn.getContent();

            // A GENERIC source role always gives -1 here, so generic columns only ever match the
            // kept quantity field or get inserted.
            int index = columnIndex(role);
            if (index >= 0) {
                // copyFrom also copies the source's access, so a field hidden in the first pass
                // takes the source column's visibility.
                this.fields.get(index).copyFrom(srcColumn);

                // Move column to new position
                moveField(index, i);

            } else if (firstQuantity != null && srcColumn.getType() == ColumnType.QUANTITY) {
                // Replace quantity column with the new template column data
                firstQuantity.copyFrom(srcColumn);
                // Move column to new position
                moveField(this.fields.indexOf(firstQuantity), i);
                // Cleared so that at most one source QUANTITY column reuses the kept field.
                firstQuantity = null;

            } else {
                // insertField sets lastModified and flags, but both are reset at the end of this
                // method.
                insertField(i, srcColumn);
            }
        }

        // Recounted from scratch, because the first pass and copyFrom changed visibilities without
        // updating the count.
        this.hiddenCount = 0;
        for (int i = 0; i < this.fields.size(); i++) {
            this.hiddenCount += this.fields.get(i).getAccess() == ColumnAccess.HIDDEN ? 1 : 0;
        }

        // Reset changes flag
        this.lastModified = 0;
        this.flags = 0;
    }

    /**
     * Update a field from the given column data
     */
    public RecordField updateField(ExtendedColumn data) {
        RecordField field, check = null;
        // For a GENERIC role, data itself is taken as the role match, so only the id lookup
        // decides.
        Column replaced = data.getContent() == ColumnRole.GENERIC ? data : null;

        for (int i = 0; i < this.fields.size(); i++) {
            field = this.fields.get(i);

            // check is the first field whose id matches, and replaced is the first field that
            // shares the data's role.
            if (check == null && field.getId() == data.getId()) {
                check = field;
            }
            if (replaced == null && field.getContent() == data.getContent()) {
                replaced = field;
            }
        }
        // Update only an existing field whose role is not taken by another field
        if (check == null || (replaced != null && replaced.getContent() != data.getContent())) {
            field = null;
        } else {
            // The hidden count is adjusted before and after the copy, because copyFrom may change
            // the field's access.
            if (check.getAccess() == ColumnAccess.HIDDEN) {
                this.hiddenCount--;
            }
            field = check;
            final boolean ok = field.copyFrom(data);
            if (field.getAccess() == ColumnAccess.HIDDEN) {
                this.hiddenCount++;
            }

            this.lastModified = System.currentTimeMillis();
            // copyFrom returns false when a range value changed, and that sets bit 0x02.
            flags |= ok ? 0 : 0x02;
        }
        return field;
    }

    /**
     * Remove or hide a field
     */
    public boolean hideField(final long fieldId) {
        // A field with a special role stays in the list and is only hidden. A GENERIC field is
        // removed. A removed field that carried a range sets bit 0x02.
        RecordField field = findById(fieldId);
        if (field == null) return false;

        if (field.getContent() != ColumnRole.GENERIC) {
            if (field.getAccess() != ColumnAccess.HIDDEN) this.hiddenCount++;
            field.visibility = ColumnAccess.HIDDEN;
        } else {
            if (field.getAccess() == ColumnAccess.HIDDEN) this.hiddenCount--;
            this.fields.remove(field);
            flags |= hasCondition(field) ? 0x02 : 0;
        }

        this.lastModified = System.currentTimeMillis();
        return true;
    }

    /**
     * Insert a field in a position
     */
    public RecordField insertField(int index, Column column) {
        RecordField result = createField(column);
        if (result != null) {
            this.fields.add(index, result);
        }
        return result;
    }

    public boolean matchesFlags(short mask) {
        // A zero mask matches only when no bit is set. Otherwise every bit of the mask must be
        // set; for example, flags 0x03 matches mask 0x02 but not mask 0.
        if (mask == 0) return this.flags == mask;
        return (this.flags & mask) == mask;
    }

    /**
     * Move the first column to the position of the second one.
     */
    public boolean swapFields(final Column first, final Column second) {
        // Fields are compared by identity. A column that is not found leaves its index at -1, so
        // moveField returns false. The loop stops once both columns are found.
        if (first == null || second == null || first == second) return false;

        int firstIndex = -1;
        int secondIndex = -1;
        for (int i = 0, matches = 0; matches < 2 && i < this.fields.size(); i++) {
            final Column column = this.fields.get(i);
            if (column == first) {
                matches++;
                firstIndex = i;
            } else if (column == second) {
                matches++;
                secondIndex = i;
            }
        }

        return moveField(firstIndex, secondIndex);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads.
        dest.writeLong(this.rowId);
        dest.writeLong(this.lastModified);
        dest.writeString(this.name);

        final int len = this.fields.size();
        dest.writeInt(len);

        for (int i = 0; i < len; i++) {
            RecordField field = this.fields.get(i);
            // Each field is nested as a Parcelable, which records its class so the reader can
            // rebuild it with RecordField's class loader.
            dest.writeParcelable(field, 0);
        }
    }

    public static final Parcelable.Creator<RecordList> CREATOR = new Parcelable.Creator<RecordList>() {
        public RecordList createFromParcel(Parcel in) {
            return new RecordList(in);
        }

        public RecordList[] newArray(int size) {
            return new RecordList[size];
        }
    };

}
