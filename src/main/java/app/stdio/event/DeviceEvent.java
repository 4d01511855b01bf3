/*
 * Carries a device error as an int code and a message. It is built from a DeviceException, or read
 * back from a Parcel so that it can pass to the screens. The code packs a category and a cause.
 * getErrorKind maps the category to an ErrorKind, and each typed getter reads the cause as an
 * ordinal of the enum that belongs to one category. writeToParcel writes the code and then the
 * message, and createFromParcel must read them in that order.
 */
package app.stdio.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.stdio.adapter.AdapterState;

import device.error.ConnectionException.ConnectionError;
import device.error.DeviceException;
import device.error.DeviceException.ErrorKind;
import device.error.ErrorCodeException;
import device.error.StatusException;

/**
 * An error of a device, as its code (category and cause, see DeviceException) and message, that
 * can be sent to the screens.
 */
public class DeviceEvent implements Parcelable
{
	public final int errorCode;
	public final String errorMessage;

	public DeviceEvent(DeviceException exception)
	{
		this(exception.getCode(), exception.getMessage());
	}

	public DeviceEvent(int errorCode, String errorMessage)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getDescription()
	{
		return getErrorKind() + ": " + errorMessage;
	}

	/** @return the kind of error, from the code's category */
	public ErrorKind getErrorKind()
	{
		// Categories 0x100, 0x200 and 0x300 each map to their own kind; for any other category,
		// the cause is taken as an ErrorKind ordinal.
		switch (ErrorCodeException.extractCategory(errorCode))
		{
			case 0x100:
				return ErrorKind.API_ERROR;
			case 0x200:
				return ErrorKind.ADAPTER_ERROR;
			case 0x300:
				return ErrorKind.DATASOURCE_ERROR;
			default:
				// The cause must then be a valid ErrorKind ordinal, or indexing values() throws
				// ArrayIndexOutOfBoundsException.
				return ErrorKind.values()[ErrorCodeException.extractCode(errorCode)];
		}
	}

	public ErrorKind getErrorType()
	{
		return getErrorKind();
	}

	public StatusException.Status getApiError()
	{
		// Meaningful only for codes of the API category. The cause is a Status ordinal, so
		// reordering that enum changes what existing codes mean.
		return StatusException.Status.values()[ErrorCodeException.extractCode(errorCode)];
	}

	public AdapterState getAdapterError()
	{
		// Same rule for the adapter category: the cause is an AdapterState ordinal.
		return AdapterState.values()[ErrorCodeException.extractCode(errorCode)];
	}

	public ConnectionError getDataSourceError()
	{
		// Same rule for the data source category: the cause is a ConnectionError ordinal.
		return ConnectionError.values()[ErrorCodeException.extractCode(errorCode)];
	}

	public static final Creator<DeviceEvent> CREATOR = new Creator<DeviceEvent>()
	{
		@Override
		public DeviceEvent createFromParcel(Parcel in)
		{
			// Reads the code and then the message, the order writeToParcel uses.
			return new DeviceEvent(in.readInt(), in.readString());
		}

		@Override
		public DeviceEvent[] newArray(int size)
		{
			return new DeviceEvent[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(errorCode);
		out.writeString(errorMessage);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
}
