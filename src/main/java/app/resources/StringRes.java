/*
 * Gives the string resource ids of the generated R class used by the settings screens. They cover
 * validation messages, summaries, permission and Bluetooth messages, Bluetooth device type names,
 * and address and port parts. Each field is an id, not the text, so a caller gets the text through
 * Context.getString or Resources.
 */
package app.resources;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class StringRes
{
	public static final int emptyValueMessage = R.string.emptyValueMessage;
	public static final int invalidNumberMessage = R.string.invalidNumberMessage;
	/**
	 * Only SUMMARY_FORMAT and SUMMARY_ALL have upper-case names; every other field uses camel
	 * case.
	 */
	public static final int SUMMARY_FORMAT = R.string.SUMMARY_FORMAT;
	public static final int SUMMARY_ALL = R.string.SUMMARY_ALL;
	public static final int noAddressSummary = R.string.noAddressSummary;
	public static final int addressSummary = R.string.addressSummary;
	public static final int missingPermission = R.string.missingPermission;
	public static final int settingsButtonLabel = R.string.settingsButtonLabel;
	public static final int bluetoothUnavailable = R.string.bluetoothUnavailable;
	public static final int millisecondsSummary = R.string.millisecondsSummary;
	public static final int bytesSummary = R.string.bytesSummary;
	public static final int connectSummary = R.string.connectSummary;
	public static final int reconnectSummary = R.string.reconnectSummary;
	public static final int dataUnchangedSummary = R.string.dataUnchangedSummary;
	public static final int delimiterSummary = R.string.delimiterSummary;
	public static final int deviceSummary = R.string.deviceSummary;
	public static final int typeClassic = R.string.typeClassic;
	public static final int typeLowEnergy = R.string.typeLowEnergy;
	public static final int typeDual = R.string.typeDual;
	public static final int typeUnknown = R.string.typeUnknown;
	public static final int addressPart = R.string.addressPart;
	public static final int portPart = R.string.portPart;
}
