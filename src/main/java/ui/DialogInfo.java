/*
 * Carries one dialog message through a Parcel so it survives the screen being recreated.
 * writeToParcel writes only the message string, and CREATOR reads it back into a new instance.
 */
package ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Message of the dialog a screen shows, kept across the screen being recreated.
 */
public class DialogInfo implements Parcelable {

    public static final Creator<DialogInfo> CREATOR = new Creator<DialogInfo>() {
        @Override
        public DialogInfo createFromParcel(Parcel source) {
            DialogInfo info = new DialogInfo();
            // Reads must follow the order of writeToParcel; a new field has to be written and read
            // at the same position in both.
            info.message = source.readString();
            return info;
        }

        @Override
        public DialogInfo[] newArray(int size) {
            return new DialogInfo[size];
        }
    };

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }
}
