/*
 * Carries a count, a label and a note through an Android Parcel. writeToParcel writes the fields
 * in that order and the Parcel constructor reads them back in the same order; if the two orders
 * differ, fields receive shifted values. CREATOR rebuilds instances through that constructor.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class NoteParcel implements Parcelable {
    public int count;
    public String label;
    public String note;

    // Getter and Setter
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.count);
        dest.writeString(this.label);
        dest.writeString(this.note);
    }

    public static final Parcelable.Creator<NoteParcel> CREATOR = new Parcelable.Creator<NoteParcel>() {
        public NoteParcel createFromParcel(Parcel in) {
            return new NoteParcel(in);
        }

        public NoteParcel[] newArray(int size) {
            return new NoteParcel[size];
        }
    };

    /**
     * Returns 0 because only an int and two strings are written, with no special contents to
     * report.
     */
    public int describeContents() {
        return 0;
    }

    public NoteParcel() {

    }

    public NoteParcel(Parcel in) {
        this.count = in.readInt();
        this.label = in.readString();
        this.note = in.readString();
    }
}
