/*
 * Saves sync parameters to SharedPreferences and loads them back, with one "SYNC_*" key for each
 * SynchronizeInfo getter. load returns a SynchronizeInfoParcel, so the result can be parcelled
 * directly. save commits synchronously and returns whether the write succeeded.
 */
package app.sync;

import android.content.SharedPreferences;

/**
 * Keeps the last synchronize parameters in the preferences, under keys "SYNC_*".
 */
public final class SynchronizeInfoStore
{
	private SynchronizeInfoStore()
	{
	}

	/** @return the stored parameters; an import from a Google sheet when none were stored */
	public static SynchronizeInfo load(SharedPreferences preferences)
	{
		SynchronizeInfoParcel info = new SynchronizeInfoParcel();
		try
		{
			// An unknown name in either key resets both type and format. For example, a stored
			// format "PDF" also turns a stored EXPORT back into IMPORT, because type is set first
			// and then overwritten in the catch.
			info.type = SynchronizeInfo.TransferType.valueOf(preferences.getString("SYNC_TYPE", "IMPORT"));
			info.format = SynchronizeInfo.FileFormat.valueOf(preferences.getString("SYNC_FORMAT", "GDOC"));
		}
		catch (IllegalArgumentException e)
		{
			info.type = SynchronizeInfo.TransferType.IMPORT;
			info.format = SynchronizeInfo.FileFormat.GDOC;
		}
		info.accountName = preferences.getString("SYNC_ACCOUNT", null);
		info.documentId = preferences.getString("SYNC_DOCUMENT", null);
		info.sheetName = preferences.getString("SYNC_SHEET", null);
		info.csvPath = preferences.getString("SYNC_CSV_PATH", null);
		// The separator is stored as an int code, e.g. ';' as 59, and cast back to char here.
		info.separator = (char) preferences.getInt("SYNC_SEPARATOR", ';');
		info.xmlPath = preferences.getString("SYNC_XML_PATH", null);
		info.firstOption = preferences.getBoolean("SYNC_FIRST_OPTION", false);
		info.secondOption = preferences.getBoolean("SYNC_SECOND_OPTION", true);
		info.thirdOption = preferences.getBoolean("SYNC_THIRD_OPTION", true);
		info.spreadsheetId = preferences.getString("SYNC_SPREADSHEET", null);
		return info;
	}

	public static boolean save(SharedPreferences preferences, SynchronizeInfo info)
	{
		// getType must not return null here, since its name is taken without a check. A null
		// format is passed as null, which SharedPreferences treats as removing the key, so load
		// then falls back to GDOC.
		return preferences.edit()
				.putString("SYNC_TYPE", info.getType().name())
				.putString("SYNC_FORMAT", info.getFormat() == null ? null : info.getFormat().name())
				.putString("SYNC_ACCOUNT", info.getAccountName2())
				.putString("SYNC_DOCUMENT", info.getDocumentId())
				.putString("SYNC_SHEET", info.getSheetName())
				.putString("SYNC_CSV_PATH", info.getCsvPath())
				.putInt("SYNC_SEPARATOR", info.getSeparator())
				.putString("SYNC_XML_PATH", info.getXmlPath())
				.putBoolean("SYNC_FIRST_OPTION", info.isFirstOptionSet())
				.putBoolean("SYNC_SECOND_OPTION", info.isSecondOptionSet())
				.putBoolean("SYNC_THIRD_OPTION", info.isThirdOptionSet())
				.putString("SYNC_SPREADSHEET", info.getSpreadsheetId())
				.commit();
	}
}
