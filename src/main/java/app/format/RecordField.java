/*
 * Holds a mutable copy of one template column and can stand in for it, because it implements
 * ExtendedColumn and can be passed through a Parcel. Field names map crosswise onto the interface
 * getters: shortName is the help text, precision is the sort order, greaterValue is the extra
 * value, lessValue is the raw value and extra is the pattern. copyFrom fills every field except
 * the id, type and role from any Column. The range setters report whether a value stayed the same.
 * writeToParcel and the Parcel constructor must use the same field order.
 */
package app.format;

import app.items.DefaultTemplate.ExtendedColumn;
import app.items.SimpleOption;
import app.items.Template.Column;
import app.items.Template.ColumnAccess;
import app.items.Template.ColumnOption;
import app.items.Template.ColumnRole;
import app.items.Template.ColumnType;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.TApplication;

/**
 * Column in record
 *
 */
public class RecordField implements ExtendedColumn, Parcelable {

    /**
     * Supplied by the creator. RecordList uses the column's id, or the creation time in
     * milliseconds for new fields.
     */
    public long fieldId;
    public ColumnType type;
    public ColumnRole content;

    public String name;
    public String shortName;
    public String description;

    public int precision;
    public String valueText;
    public String lessValue;
    public String greaterValue;
    public String extra;

    public boolean required;

    public ColumnOption[] options;
    public ColumnAccess visibility;

    /**
     * Type and role are set only here and in the Parcel constructor; copyFrom never changes them.
     */
    public RecordField(long fieldId, Column template) {
        this.fieldId = fieldId;
        this.type = template.getType();
        this.content = template.getContent();
        copyFrom(template);
    }

    /**
     * Must read in exactly the order writeToParcel writes. Enums are restored by ordinal into
     * values(), so an ordinal that is out of range throws ArrayIndexOutOfBoundsException.
     */
    public RecordField(Parcel in) {
        this.fieldId = in.readLong();
        this.name = in.readString();
        this.shortName = in.readString();
        this.description = in.readString();
        this.required = in.readInt() == 1;
        this.visibility = ColumnAccess.values()[in.readInt()];
        this.type = ColumnType.values()[in.readInt()];
        this.content = ColumnRole.values()[in.readInt()];
        this.precision = in.readInt();
        this.valueText = in.readString();
        // The greater value comes before the less value, matching the write order.
        this.greaterValue = in.readString();
        this.lessValue = in.readString();
        this.extra = in.readString();

        // The count only signals whether an options string follows. The array itself is rebuilt by
        // parsing that string, and options stays null when the count is 0.
        final int optionsCount = in.readInt();
        if (optionsCount > 0) {
            String options = null;
            try {
                options = in.readString();
                this.options = SimpleOption.parseOptions(options);
            } catch (Throwable e) {
                TApplication.logException("Error while parsing [" + options + "]", e);
            }
        }
    }

    @Override
    public int describeContents() {
        return 2;
    }

    /**
     * Copy a column data into the field
     */
    public boolean copyFrom(Column column) {
        // Returns true when both range values are unchanged. For a plain Column it returns true
        // even though the ranges are cleared.
        boolean result;

        this.name = column.getName();
        if (column instanceof ExtendedColumn) {
            ExtendedColumn c = (ExtendedColumn) column;
            this.shortName = c.getHelpText();
            this.precision = c.getSortOrder();

            result = true;
            // Uses &= instead of && so that both setters always run and both range values are
            // always assigned.
            result &= setGreaterValue(c.getExtraValue());
            result &= setLessValue(c.getRawValue());
        } else {
            // A plain Column has no help text or range, so the name is used as the help text and
            // the range values are cleared.
            this.shortName = column.getName();
            this.precision = 0;
            this.greaterValue = this.lessValue = null;

            result = true;
        }

        this.description = column.getDescription();
        this.options = column.getOptions();
        this.required = column.isRequired();
        this.visibility = column.getAccess();
        // The default value is stored as text. For example, an Integer 3 becomes "3".
        this.valueText = toStringOrNull(column.getDefaultValue());
        this.extra = column.getPattern();

        return result;
    }

    @Override
    public long getId() {
        return this.fieldId;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ColumnType getType() {
        return this.type;
    }

    @Override
    public ColumnRole getContent() {
        return this.content;
    }

    @Override
    public String getDefaultValue() {
        return this.valueText;
    }

    @Override
    public String getRawValue() {
        return this.lessValue;
    }

    @Override
    public String getExtraValue() {
        return this.greaterValue;
    }

    @Override
    public int getSortOrder() {
        return this.precision;
    }

    @Override
    public boolean isRequired() {
        return this.required;
    }

    @Override
    public String getHelpText() {
        return this.shortName;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public ColumnAccess getAccess() {
        return this.visibility;
    }

    @Override
    public ColumnOption[] getOptions() {
        return this.options;
    }

    @Override
    public String getPattern() {
        return this.extra;
    }

    /**
     * Null-safe equality: two nulls count as equal, and a null never equals a non-null value.
     */
    public final boolean isSameString(String a, String b) {
        if (a == null) return b == null;
        return b != null && a.equals(b);
    }

    /**
     * Set column maximum value
     */
    public boolean setLessValue(Object value) {
        // Returns true when the value did not change. For example, an old "5" and a new Integer 5
        // both give "5", so the result is true.
        String tmp = toStringOrNull(value);
        boolean result = isSameString(this.lessValue, tmp);
        this.lessValue = tmp;
        return result;
    }

    /**
     * Set column minimum value
     */
    public boolean setGreaterValue(Object value) {
        String tmp = toStringOrNull(value);
        boolean result = isSameString(this.greaterValue, tmp);
        this.greaterValue = tmp;
        return result;
    }

    public final String toStringOrNull(Object o) {
        if (o == null) return null;
        return o instanceof String ? (String) o : o.toString();
    }

    @SuppressWarnings("nls")
    @Override
    public String toString() {
        return name + " " + required + " " + type;
    }

    /* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.fieldId);
        dest.writeString(this.name);
        dest.writeString(this.shortName);
        dest.writeString(this.description);
        dest.writeInt(this.required ? 1 : 0);
        // visibility, type and content must be non-null here, or ordinal() throws
        // NullPointerException.
        dest.writeInt(this.visibility.ordinal());
        dest.writeInt(this.type.ordinal());
        dest.writeInt(this.content.ordinal());

        dest.writeInt(this.precision);
        dest.writeString(this.valueText);
        dest.writeString(this.greaterValue);
        dest.writeString(this.lessValue);
        dest.writeString(this.extra);

        // Writes the option count and then, only when it is positive, all options joined into one
        // string, which the Parcel constructor parses back.
        final int optionsCount = this.options == null ? 0 : this.options.length;
        dest.writeInt(optionsCount);
        if (optionsCount > 0) {
            dest.writeString(SimpleOption.joinOptions(this.options, false));
        }
    }


    public static final Parcelable.Creator<RecordField> CREATOR = new Parcelable.Creator<RecordField>() {

        @Override
        public RecordField createFromParcel(Parcel in) {
            return new RecordField(in);
        }

        @Override
        public RecordField[] newArray(int size) {
            return new RecordField[size];
        }
    };

}
