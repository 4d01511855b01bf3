/*
 * Carries the outcome of an API call through a Parcel as a tagged value: the Type tag decides
 * which fields hold data. Ints and the ordinals of device states and errors go in value,
 * serialized device settings go in text, and a byte array goes in bytes with its length in value.
 * The typed getters check the tag and throw NoSuchElementException on a mismatch, while getError
 * reports OK for any result that is not an error. writeToParcel and the private Parcel constructor
 * must write and read the same fields in the same order for each type.
 */
package com.milerio.stdio.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.stdio.android.preference.PreferenceStore;
import com.milerio.stdio.device.DeviceConfig;
import com.milerio.stdio.device.DeviceState;
import com.milerio.stdio.exception.ApiCallException;
import com.milerio.stdio.exception.InvalidHandleException;
import com.milerio.stdio.exception.InvalidSettingsFormatException;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Parcelable result of an Api call.
 *
 */
public class StdIOResultTO implements Parcelable {

	public enum Type {

		/** The call failed with an error. */
		ERROR,

		/** The call has no return value. */
		VOID,

		/** The call returned an integer. */
		INT,

		/** The call returned a boolean. */
		BOOLEAN,

		/** The call returned a string. */
		STRING,

		/** The call returned a list of strings. */
		STRINGLIST,

		/** The call returned an {@link com.milerio.stdio.adapter.AdapterState}. */
		ADAPTERSTATE,

		/** The call returned an {@link DeviceState}. */
		DEVICESTATE,

		/** The call returned an {@link DeviceConfig}. */
		DEVICESETTINGS,

		/** The call returned a byte array. */
		BYTES
	}

	/**
	 * The tag crosses the Parcel as its ordinal, so the position of each Type constant is part of
	 * the parcel format.
	 */
	private Type type;
	/**
	 * Shared slot: the INT result, a DeviceState or error ordinal, or the length of bytes.
	 */
	private int value;
	private String text;
	private byte[] bytes;
	private List<String> strings;

	public static final Parcelable.Creator<StdIOResultTO> CREATOR = new Parcelable.Creator<StdIOResultTO>() {
		public StdIOResultTO createFromParcel(Parcel in) {
			return new StdIOResultTO(in);
		}

		public StdIOResultTO[] newArray(int size) {
			return new StdIOResultTO[size];
		}
	};

	public StdIOResultTO() {
		this.type = Type.VOID;
	}

	public StdIOResultTO(int value) {
		this.type = Type.INT;
		this.value = value;
	}

	public StdIOResultTO(DeviceState hex) {
		this.type = Type.DEVICESTATE;
		// Only the ordinal is stored; getDeviceState maps it back through DeviceState.values(), so
		// ordinal 2 yields the third constant.
		this.value = hex.ordinal();
	}

	public StdIOResultTO(DeviceConfig settings) {
		this.type = Type.DEVICESETTINGS;
		// Settings travel as text and are rebuilt with PreferenceStore.deserialize in
		// getDeviceSettings.
		this.text = PreferenceStore.serialize(settings);
	}

	public StdIOResultTO(byte[] bytes) {
		this.type = Type.BYTES;
		// A null array gives a length of 0, with bytes left null.
		this.value = (bytes != null) ? bytes.length : 0;
		this.bytes = bytes;
	}

	public StdIOResultTO(InvalidHandleException e) {
		this.type = Type.ERROR;
		// The exception object is not kept; only the ordinal of its error code is stored.
		this.value = ApiCallException.Error.INVALID_HANDLE.ordinal();
	}

	public StdIOResultTO(ApiCallException e) {
		this.type = Type.ERROR;
		this.value = e.getError().ordinal();
	}

	public byte[] getBytes() {
		if (this.type != Type.BYTES) {
			throw new NoSuchElementException(String.format("result type is %s", this.type));
		} else {
			return this.bytes;
		}
	}

	public DeviceConfig getDeviceSettings() {
		if (this.type != Type.DEVICESETTINGS) {
			throw new NoSuchElementException(String.format("result type is %s", this.type));
		} else {
			try {
				return PreferenceStore.deserialize(this.text);
			} catch (InvalidSettingsFormatException e) {
				// Text that cannot be parsed gives null instead of an exception, so callers must
				// check for null.
				return null;
			}
		}
	}

	public DeviceState getDeviceState() {
		if (this.type != Type.DEVICESTATE) {
			throw new NoSuchElementException(String.format("result type is %s", this.type));
		} else {
			return DeviceState.values()[this.value];
		}
	}

	public ApiCallException.Error getError() {
		if (this.type == Type.ERROR) {
			// Every non-error result reports OK, so callers can test success without looking at
			// the type.
			return ApiCallException.Error.values()[this.value];
		} else {
			return ApiCallException.Error.OK;
		}
	}

	public int getInt() {
		if (this.type != Type.INT) {
			throw new NoSuchElementException(String.format("result type is %s", this.type));
		} else {
			return this.value;
		}
	}

	private StdIOResultTO(Parcel in) {
		// The tag comes first, as writeToParcel writes it, and selects which fields follow.
		this.type = Type.values()[in.readInt()];
		switch (this.type) {
		case ERROR:
			this.value = in.readInt();
			break;
		case INT:
		case BOOLEAN:
		case ADAPTERSTATE:
		case DEVICESTATE:
			this.value = in.readInt();
			break;
		case STRING:
		case DEVICESETTINGS:
			this.text = in.readString();
			break;
		case STRINGLIST:
			in.readStringList(strings);
			break;
		case BYTES:
			this.value = in.readInt();
			// The array is sized from the length written just before it, so readByteArray fills an
			// array of the written size.
			this.bytes = new byte[this.value];
			in.readByteArray(bytes);
			break;
		default:
			break;
		}
	}

	// --- Parcelable ---

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writing the tag first lets the Parcel constructor choose which fields to read.
		out.writeInt(this.type.ordinal());
		switch (this.type) {
		case ERROR:
			out.writeInt(this.value);
			break;
		case INT:
		case BOOLEAN:
		case ADAPTERSTATE:
		case DEVICESTATE:
			out.writeInt(this.value);
			break;
		case STRING:
		case DEVICESETTINGS:
			out.writeString(this.text);
			break;
		case STRINGLIST:
			out.writeStringList(this.strings);
			break;
		case BYTES:
			// The length goes out separately so that the reader can allocate the array before
			// reading it.
			out.writeInt(this.value);
			out.writeByteArray(this.bytes);
			break;
		default:
			break;
		}

	}
};
