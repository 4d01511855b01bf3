package app.sync;

/**
 * The parameters of an import or export: direction, file format, file paths or the Google
 * spreadsheet, and the options of the transfer.
 */
public interface SynchronizeInfo
{
	enum TransferType
	{
		IMPORT, EXPORT, IMPORT_FAST, EXPORT_FAST;

		public boolean isExport()
		{
			return this == EXPORT || this == EXPORT_FAST;
		}

		public boolean isFast()
		{
			return this == IMPORT_FAST || this == EXPORT_FAST;
		}
	}

	enum FileFormat
	{
		CSV, XML, GDOC
	}

	TransferType getType();

	String getAccountName2();

	String getDocumentId();

	String getSheetName();

	String getCsvPath();

	char getSeparator();

	String getXmlPath();

	FileFormat getFormat();

	boolean isFirstOptionSet();

	boolean isSecondOptionSet();

	boolean isThirdOptionSet();

	String getSpreadsheetId();
}
