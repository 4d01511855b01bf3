/*
 * Reads and writes values in an Android Parcel and adds a keyed field layout: each field is a
 * length int, a key int, then its payload. writeField opens a field and records where its length
 * slot is, and writeSize later fills that length in, so a writer calls writeField before each
 * field and writeSize once after the last. When reading, hasField walks these headers forward
 * within startPosition and endPosition. createNested opens a child stream bounded by the field
 * just found, sharing the reader, writer and class maps.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

import collection.ArrayMap;

public class ParcelStream extends ParcelBase {

    public final int         startPosition;

    public final int         endPosition;

    public final String      indent;

    public final Parcel      parcel;

    public       int         position;

    /**
     * Maps each written key to the offset of its length slot; writing a key again overwrites the
     * earlier offset.
     */
    public final SparseIntArray positions = new SparseIntArray();

    public       int         openKey = -1;

    /**
     * Key of the field most recently scanned by hasField; -1 before any scan.
     */
    public       int         nextKey = -1;

    public ParcelStream( Parcel parcel ) {
        this( parcel, parcel.dataPosition(), parcel.dataSize(), "",
              new ArrayMap<>(), new ArrayMap<>(), new ArrayMap<>() );
    }

    public ParcelStream( Parcel parcel, int startPosition, int endPosition, String indent,
                         ArrayMap<String, Method> readers, ArrayMap<String, Method> writers,
                         ArrayMap<String, Class> classes ) {
        super( readers, writers, classes );
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.indent = indent;
    }

    @Override @SuppressWarnings( "unchecked" )
    public <T extends Parcelable> T readParcelable() {
        return parcel.readParcelable( ParcelStream.class.getClassLoader() );
    }

    @Override
    public boolean readBoolean() {
        return parcel.readInt() != 0;
    }

    @Override
    public CharSequence readCharSequence() {
        //noinspection unchecked
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel( parcel );
    }

    @Override
    public byte[] readByteArray() {
        int length = parcel.readInt();
        // A negative length is the null marker written by writeBytes.
        if (length < 0) return null;
        byte[] data = new byte[ length ];
        parcel.readByteArray( data );
        return data;
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public ParcelBase createNested( ) {
        // Before any field is scanned, the child keeps the parent's end; after a hit, position
        // already points past that field, so the child stops at the field's end.
        return new ParcelStream( parcel, parcel.dataPosition(),
                ( position == startPosition ) ? endPosition : position,
                indent + "  ", readers, writers, classes );
    }

    @Override
    public void writeParcelable( Parcelable value ) {
        parcel.writeParcelable( value, 0 );
    }

    @Override
    public void writeCharSequence( CharSequence value ) {
        TextUtils.writeToParcel( value, parcel, 0 );
    }

    @Override
    public void writeBoolean( boolean value ) {
        parcel.writeInt( value ? 1 : 0 );
    }

    @Override
    public void writeBytes( byte[] value ) {
        // Null is stored as length -1 with no bytes, which readByteArray turns back into null.
        if (value != null) {
            parcel.writeInt( value.length );
            parcel.writeByteArray( value );
        } else
            parcel.writeInt( -1 );
    }

    @Override
    public void writeInt( int value ) {
        parcel.writeInt( value );
    }

    @Override
    public void writeString( String value ) {
        parcel.writeString( value );
    }

    @Override
    public void writeSize() {
        if (openKey >= 0) {
            int size = parcel.dataPosition();
            int startPos = positions.get( openKey );
            parcel.setDataPosition( startPos );
            // The stored length counts from the length slot itself. Example: a field opened at
            // offset 100 with an 8-byte payload ends at 116, so 16 is written, covering length,
            // key and payload.
            parcel.writeInt( size - startPos );
            // Restoring the end position lets the next write append after the field instead of
            // overwriting it.
            parcel.setDataPosition( size );
        }
    }

    /**
     * Scans forward from the last field reached, so fields must be looked up in the same order
     * they were written. Scanning stops at the first key that is greater than the
     * wanted key. On a hit, the parcel is left just past the key, at the start of the payload.
     */
    @Override
    public boolean hasField( int key ) {
        while (position < endPosition) {
            if (nextKey == key)
                return true;
            if (nextKey > key)
                break;
            parcel.setDataPosition( position );
            int length = parcel.readInt();
            nextKey = parcel.readInt();
            // Because the length spans the whole field, this lands on the next field's header.
            position += length;
        }
        return ( nextKey == key );
    }

    @Override
    public void writeField( int key ) {
        writeSize();
        openKey = key;
        positions.put( key, parcel.dataPosition() );
        // A zero placeholder that writeSize replaces once the field's end is known.
        writeInt( 0 );
        writeInt( key );
    }

}
