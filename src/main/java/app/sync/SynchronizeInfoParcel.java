/*
 * Holds sync parameters in public fields and answers the SynchronizeInfo getters from them. The
 * copy constructor fills the fields from any SynchronizeInfo, and the fields can be written to and
 * read from a Parcel. The no-argument constructor leaves the field defaults: a ';' separator,
 * second and third options set, the first cleared, and null type, format and strings. A Parcel
 * holds no field names, so writeToParcel and createFromParcel must keep the same field order and
 * encodings.
 */
package app.sync;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A copy of synchronize parameters that can be parcelled.
 */
public class SynchronizeInfoParcel implements SynchronizeInfo, Parcelable
{
	public TransferType type;
	public String accountName;
	public String documentId;
	public String sheetName;
	public String csvPath;
	/**
	 * These defaults hold only for the no-argument constructor; the copy constructor overwrites
	 * every field.
	 */
	public char separator = ';';
	public String xmlPath;
	public FileFormat format;
	public boolean firstOption;
	public boolean secondOption = true;
	public boolean thirdOption = true;
	public String spreadsheetId;

	public SynchronizeInfoParcel()
	{
	}

	/**
	 * Copies every getter value, nulls included, so the copy keeps the source's values at this
	 * moment and does not follow its later changes.
	 */
	public SynchronizeInfoParcel(SynchronizeInfo info)
	{
		type = info.getType();
		accountName = info.getAccountName2();
		documentId = info.getDocumentId();
		sheetName = info.getSheetName();
		csvPath = info.getCsvPath();
		separator = info.getSeparator();
		xmlPath = info.getXmlPath();
		format = info.getFormat();
		firstOption = info.isFirstOptionSet();
		secondOption = info.isSecondOptionSet();
		thirdOption = info.isThirdOptionSet();
		spreadsheetId = info.getSpreadsheetId();
	}

	public static final Creator<SynchronizeInfoParcel> CREATOR = new Creator<SynchronizeInfoParcel>()
	{
		@Override
		public SynchronizeInfoParcel createFromParcel(Parcel in)
		{
			SynchronizeInfoParcel info = new SynchronizeInfoParcel();
			String name = in.readString();
			// A null type was written as a null string and comes back null; a name that is not in
			// TransferType makes valueOf throw IllegalArgumentException.
			info.type = name == null ? null : TransferType.valueOf(name);
			info.accountName = in.readString();
			info.documentId = in.readString();
			info.sheetName = in.readString();
			info.csvPath = in.readString();
			// The separator travels as an int holding the char's UTF-16 code, e.g. ';' as 59.
			info.separator = (char) in.readInt();
			info.xmlPath = in.readString();
			name = in.readString();
			info.format = name == null ? null : FileFormat.valueOf(name);
			// Booleans travel as ints, and any value other than 0 reads as true.
			info.firstOption = in.readInt() != 0;
			info.secondOption = in.readInt() != 0;
			info.thirdOption = in.readInt() != 0;
			info.spreadsheetId = in.readString();
			return info;
		}

		@Override
		public SynchronizeInfoParcel[] newArray(int size)
		{
			return new SynchronizeInfoParcel[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Enums are written by name, not ordinal, so adding or reordering constants leaves old
		// parcels readable, while renaming a constant does not.
		out.writeString(type == null ? null : type.name());
		out.writeString(accountName);
		out.writeString(documentId);
		out.writeString(sheetName);
		out.writeString(csvPath);
		out.writeInt(separator);
		out.writeString(xmlPath);
		out.writeString(format == null ? null : format.name());
		out.writeInt(firstOption ? 1 : 0);
		out.writeInt(secondOption ? 1 : 0);
		out.writeInt(thirdOption ? 1 : 0);
		out.writeString(spreadsheetId);
	}

	@Override
	public int describeContents()
	{
		// 0 says that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public TransferType getType()
	{
		return type;
	}

	@Override
	public String getAccountName2()
	{
		return accountName;
	}

	@Override
	public String getDocumentId()
	{
		return documentId;
	}

	@Override
	public String getSheetName()
	{
		return sheetName;
	}

	@Override
	public String getCsvPath()
	{
		return csvPath;
	}

	@Override
	public char getSeparator()
	{
		return separator;
	}

	@Override
	public String getXmlPath()
	{
		return xmlPath;
	}

	@Override
	public FileFormat getFormat()
	{
		return format;
	}

	@Override
	public boolean isFirstOptionSet()
	{
		return firstOption;
	}

	@Override
	public boolean isSecondOptionSet()
	{
		return secondOption;
	}

	@Override
	public boolean isThirdOptionSet()
	{
		return thirdOption;
	}

	@Override
	public String getSpreadsheetId()
	{
		return spreadsheetId;
	}
}
