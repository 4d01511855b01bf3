/*
 * Carries an array of records across a Parcel by writing only each record's row id and label. On
 * the receiving side each record is rebuilt as an ItemLabel2, so the original record classes and
 * any other data they held are not preserved.
 */
package app.format;

import app.items.ItemLabel2;
import app.items.ItemStore;
import app.items.Labeled;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordArray implements Parcelable {
    /**
     * May be null. A null array and an empty array are both written as length zero.
     */
    public ItemStore.Record[] records;

    public RecordArray() {
        this(0);
    }

    public RecordArray(int length) {
        // A length below 1 leaves the array null instead of allocating an empty one.
        this.records = length < 1 ? null : new ItemLabel2[length];
    }

    public RecordArray(ItemStore.Record[] records) {
        this.records = records;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ItemStore.Record[] getRecords() {
        return this.records;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final int len = this.records == null ? 0 : this.records.length;
        dest.writeInt(len);

        for (int i = 0; i < len; i++) {
            // Each record must return a Number as its row id and a Labeled as its value, or these
            // casts throw ClassCastException.
            dest.writeLong(((Number) this.records[i].getRowId()).longValue());
            dest.writeString(((Labeled) this.records[i].get()).getLabel());
        }
    }
    public static final Parcelable.Creator<RecordArray> CREATOR = new Parcelable.Creator<RecordArray>() {
        @Override
        public RecordArray createFromParcel(Parcel in) {
            final int len = in.readInt();

            // A written length of zero gives an empty array here, so a null records array comes
            // back as an empty one, not null.
            final ItemLabel2[] items = new ItemLabel2[len];
            for (int i = 0; i < len; i++) {
                // Reads the long and then the string, the same order writeToParcel uses for each
                // record.
                items[i] = new ItemLabel2(in.readLong(), in.readString());
            }
            return new RecordArray(items);
        }

        public RecordArray[] newArray(int size) {
            return new RecordArray[size];
        }
    };

}
