/*
 * Converts a legacy device configuration, held under the key "IN-BLUETOOTH" as a JSON array plus
 * separate prefixed setting keys, into a DeviceSettings, and deletes those keys. The same
 * conversion runs from either a Properties object or a preference store: parseConfig builds the
 * device from the array, the prefixed keys are gathered into a LegacySettings, and applySettings
 * copies over only values that differ from the built-in defaults. StdioPreferences calls the
 * remove methods only after a read returned a device, because removal drops the very keys both
 * read methods depend on.
 */
package app.stdio.config;

import android.content.SharedPreferences;

import java.util.Objects;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;

import app.compat2.Strings;

import app.datasource.BluetoothClientStream;
import app.datasource.BluetoothServerStream;
import app.datasource.BluetoothSettings;
import app.datasource.SppSettings;

import app.prefs.DefaultedPreferenceStore;
import app.prefs.InvalidValueException;
import app.prefs.SharedPreferencesStore;

import device.error.FormatException;

import stdio.device.DeviceSettings;

/**
 * Implements parsing and conversion of legacy GetBlue device configurations.
 */
public class LegacyDeviceConfig {

    /**
     * Holds the GetBlue stream settings; the initial values are the GetBlue defaults.
     */
    public static class LegacySettings {
        /**
         * Every field is kept as text so values from Properties or preferences can be compared
         * with the defaults as strings before any parsing.
         */
        public String connectionPause = "1000";
        public String connectionAttempts = "10";
        public String rawMode = "false";
        public String dataTimeout = "700";
        public String dataPacketSize = "100";
        /**
         * The escapes are doubled in the Java literal, so the stored text holds backslash-n and
         * backslash-r as written, not raw control characters.
         */
        public String dataSeparator = "(\\n|\\r)";
        public String includeSeparator = "false";
    }

    /**
     * Each key is the sub-key behind a fixed prefix, for example CONNECTION_PAUSE becomes
     * "GBLU_DEVICE.CONNECTION_PAUSE".
     */
    public static final String CONNECTION_PAUSE_KEY = prefixKey("CONNECTION_PAUSE");
    public static final String CONNECTION_ATTEMPTS_KEY = prefixKey("CONNECTION_ATTEMPTS");
    public static final String RAW_MODE_KEY = prefixKey("RAW_MODE");
    public static final String DATA_TIMEOUT_KEY = prefixKey("DATA_TIMEOUT");
    public static final String DATA_PACKET_SIZE_KEY = prefixKey("DATA_PACKET_SIZE");
    public static final String DATA_SEPARATOR_KEY = prefixKey("DATA_SEPARATOR");
    public static final String INCLUDE_SEPARATOR_KEY = prefixKey("INCLUDE_SEPARATOR");
    /**
     * These three keys have no LegacySettings field; the read methods fetch and discard them, and
     * the remove methods delete them with the rest.
     */
    public static final String AUTOMATIC_BT_RESTART_KEY = prefixKey("AUTOMATIC_BT_RESTART");
    public static final String BLUETOOTH_DEVICE_TIMEOUT_KEY = prefixKey("BLUETOOTH_DEVICE_TIMEOUT");
    public static final String BLUETOOTH_DEVICE_DISABLE_KEY = prefixKey("BLUETOOTH_DEVICE_DISABLE");

    /**
     * Modifies {@code device} to match the corresponding GetBlue values in
     * {@code legacy}. Only values that differ from the GetBlue defaults are
     * transferred.
     * 
     * @param device The configuration that should be changed.
     * @param legacy The GetBlue legacy settings that will be transferred to the
     *            device.
     */
    public static void applySettings(DeviceSettings device, LegacySettings legacy) {
        // A fresh instance is the comparison baseline; any field textually equal to it is skipped,
        // so the device keeps whatever value it already had.
        LegacySettings defaults = new LegacySettings();

        if (!defaults.connectionPause.equals(legacy.connectionPause)) {
            // The check is by text, so "01000" differs from "1000" and still sets 1000;
            // non-numeric text makes Integer.parseInt throw NumberFormatException out of this
            // method.
            int value = Integer.parseInt(legacy.connectionPause);
            device.setConnectionPause(value);
            // One legacy pause drives both the connection and the reconnect pause, just as one
            // attempt count drives both attempt settings below.
            device.setReconnectPause(value);
        }

        if (!defaults.connectionAttempts.equals(legacy.connectionAttempts)) {
            int value = Integer.parseInt(legacy.connectionAttempts);
            device.setConnectionAttempts(value);
            device.setReconnectAttempts(value);
        }

        if (!defaults.rawMode.equals(legacy.rawMode)) {
            // Raw mode is the inverse of formatted mode, so "true" switches formatted mode off;
            // Boolean.parseBoolean reads any text other than a case-insensitive "true" as false,
            // so "yes" turns formatted mode on.
            device.setFormattedMode(!Boolean.parseBoolean(legacy.rawMode));
        }

        if (!defaults.dataTimeout.equals(legacy.dataTimeout)) {
            device.setDataTimeout(Integer.parseInt(legacy.dataTimeout));
        }

        if (!defaults.dataPacketSize.equals(legacy.dataPacketSize)) {
            device.setDataPacketSize(Integer.parseInt(legacy.dataPacketSize));
        }

        if (!defaults.dataSeparator.equals(legacy.dataSeparator)) {
            // An empty separator is ignored, leaving the device's own separator in place.
            if (!Strings.isEmpty(legacy.dataSeparator)) {
                device.setDataSeparator(legacy.dataSeparator);
            }
        }

        if (!defaults.includeSeparator.equals(legacy.includeSeparator)) {
            // As with raw mode, text that is not a case-insensitive "true" sets the flag to false.
            device.setIncludeSeparator(Boolean.parseBoolean(legacy.includeSeparator));
        }
    }

    /**
     * Creates a {@link DeviceSettings} from a GetBlue Bluetooth entry of a JSON
     * array, starting at {@code offset}:
     * <p/>
     * <pre>
     * [ 4, name, address, server, serviceName, secure ]
     * </pre>
     * 
     * @return A new device configuration or <code>null</code> if the entry
     *         type is not 4.
     */
    public static DeviceSettings parseBluetoothClient(JSONArray array, int offset) throws JSONException {
        DeviceSettings deviceTO;
        int idx = offset;

        // idx moves past each element as it is read, so the elements must appear in exactly this
        // order; a short array makes a get call throw JSONException.
        int type = array.getInt(idx++);

        if (type == 4) {
            String name = array.getString(idx++);
            String address = array.getString(idx++);
            boolean server = array.getBoolean(idx++);
            String serviceName = array.getString(idx++);
            boolean secure = array.getBoolean(idx++);

            // A server entry applies only the service name to its settings; a client entry applies
            // address, name and secure flag.
            if (server) {
                deviceTO = new DeviceSettings(BluetoothServerStream.TYPE);
                ((SppSettings)deviceTO.getSettings()).setServiceName(serviceName);
            }
            else {
                deviceTO = new DeviceSettings(BluetoothClientStream.TYPE);
                BluetoothSettings deviceValues = (BluetoothSettings)deviceTO.getSettings();
                deviceValues.setAddress(address);
                deviceValues.setName(name);
                deviceValues.setSecure(secure);
            }

            // Both branches also name the device after the entry's name field.
            deviceTO.setDeviceName(name);
        }
        else {
            // Any type other than 4 gives null after consuming only the type element, which
            // parseConfig then reports as a failure.
            deviceTO = null;
        }

        return deviceTO;
    }

    /**
     * Parses a GetBlue device configuration.
     * <p/>
     * Expects a top-level JSON array of the following format:
     * <p/>
     * 
     * <pre>
     * [VERSION, TYPE, DATA0, DATA1, DATA2, ...]
     * </pre>
     * <p/>
     * where VERSION must be "2". Only the GetBlue Bluetooth client type is
     * converted; its remaining elements are read by
     * {@link #parseBluetoothClient}.
     * 
     * @param config
     * @return The converted device configuration.
     * @throws FormatException if the configuration cannot be converted.
     */
    public static DeviceSettings parseConfig(String config) throws FormatException {
        DeviceSettings result = null;

        try {
            // Text that is not a JSON array makes this throw JSONException, handled by the catch
            // below.
            JSONArray array = new JSONArray(config);

            int idx = 0;
            String version = array.getString(idx++);
            // This FormatException is thrown inside the try but is not a JSONException, so it
            // escapes the catch with its own message.
            if (!version.equals("2")) {
                throw new FormatException("Import GetBlue device configuration: unhandled device type");
            }

            String type = array.getString(idx++);

            // DATA0 (int), DATA1 and DATA2 (booleans) are read but not used
            array.getInt(idx++);
            array.getBoolean(idx++);
            array.getBoolean(idx++);

            if (type.equals("com.milerio.getblue.android.to.BluetoothClientTO")) {
                // idx is 5 at this point: version, type and three skipped values come first, so
                // the entry's type number sits at index 5.
                result = parseBluetoothClient(array, idx);
            }
        }
        catch (JSONException e) {
            // Only the fixed message is kept; the JSON error is not attached as a cause.
            throw new FormatException("Import GetBlue device configuration: unexpected JSON format");
        }

        // Reached when the type string is not the Bluetooth client class name or the entry type is
        // not 4.
        if (result == null) {
            throw new FormatException("Import GetBlue device configuration: unexpected common version");
        }
        return result;
    }

    /**
     * Returns key used for GetBlue preferences.
     * 
     * @param subKey
     * @return The key derived from {@code subKey} and the fixed GetBlue prefix.
     */
    public static final String prefixKey(String subKey) {
        // For example prefixKey("RAW_MODE") returns "GBLU_DEVICE.RAW_MODE".
        return "GBLU_DEVICE." + subKey;
    }

    /**
     * Returns null when "IN-BLUETOOTH" is absent; otherwise parses it and overlays the prefixed
     * settings, any missing key keeping its default so applySettings skips it.
     */
    public static DeviceSettings readLegacyProperties(Properties properties) throws FormatException {

        if (properties.containsKey("IN-BLUETOOTH")) {
            String config = properties.getProperty("IN-BLUETOOTH", null);
            // Properties.getProperty returns null when the stored value is not a String, so such
            // an entry is treated like a missing one.
            if (config != null) {
                // A FormatException from parsing propagates before any prefixed setting is read.
                DeviceSettings result = parseConfig(config);

                LegacySettings legacySettings = new LegacySettings();
                legacySettings.connectionPause = properties.getProperty(CONNECTION_PAUSE_KEY, legacySettings.connectionPause);
                legacySettings.connectionAttempts = properties.getProperty(CONNECTION_ATTEMPTS_KEY, legacySettings.connectionAttempts);
                legacySettings.rawMode = properties.getProperty(RAW_MODE_KEY, legacySettings.rawMode);
                legacySettings.dataTimeout = properties.getProperty(DATA_TIMEOUT_KEY, legacySettings.dataTimeout);
                legacySettings.dataPacketSize = properties.getProperty(DATA_PACKET_SIZE_KEY, legacySettings.dataPacketSize);
                legacySettings.dataSeparator = properties.getProperty(DATA_SEPARATOR_KEY, legacySettings.dataSeparator);
                legacySettings.includeSeparator = properties.getProperty(INCLUDE_SEPARATOR_KEY, legacySettings.includeSeparator);
                properties.getProperty(AUTOMATIC_BT_RESTART_KEY);
                properties.getProperty(BLUETOOTH_DEVICE_TIMEOUT_KEY);
                properties.getProperty(BLUETOOTH_DEVICE_DISABLE_KEY);

                // Non-numeric setting text reaches Integer.parseInt inside applySettings and
                // escapes as NumberFormatException, not FormatException.
                applySettings(result, legacySettings);

                return result;
            }
        }
        return null;
    }

    /**
     * Follows the same path as readLegacyProperties, but reads a preference store whose values may
     * be of different stored types.
     */
    public static DeviceSettings readLegacyPreferences(DefaultedPreferenceStore store) throws FormatException {

        if (store.contains("IN-BLUETOOTH")) {
            String config = store.getString2("IN-BLUETOOTH", null);
            if (config != null) {
                DeviceSettings result = parseConfig(config);

                // The wrapper reads the same SharedPreferences as the store, through getters that
                // return text.
                SharedPreferencesStore sharedStore = new SharedPreferencesStore(store.getPreferences());

                // Each key is read with its own typed getter; a key of another type aborts the
                // whole import.
                try {
                    LegacySettings legacySettings = new LegacySettings();
                    // Objects.toString uses the default when a getter returns null, so that field
                    // stays at its default and applySettings leaves the device value unchanged.
                    legacySettings.connectionPause = Objects.toString(sharedStore.getPlainString(CONNECTION_PAUSE_KEY), legacySettings.connectionPause);
                    legacySettings.connectionAttempts = Objects.toString(sharedStore.getCustomString(CONNECTION_ATTEMPTS_KEY), legacySettings.connectionAttempts);
                    legacySettings.rawMode = Objects.toString(sharedStore.getBooleanString(RAW_MODE_KEY), legacySettings.rawMode);
                    legacySettings.dataTimeout = Objects.toString(sharedStore.getPlainString(DATA_TIMEOUT_KEY), legacySettings.dataTimeout);
                    legacySettings.dataPacketSize = Objects.toString(sharedStore.getCustomString(DATA_PACKET_SIZE_KEY), legacySettings.dataPacketSize);
                    legacySettings.dataSeparator = Objects.toString(sharedStore.getRawString(DATA_SEPARATOR_KEY), legacySettings.dataSeparator);
                    legacySettings.includeSeparator = Objects.toString(sharedStore.getBooleanString(INCLUDE_SEPARATOR_KEY), legacySettings.includeSeparator);
                    sharedStore.getRawString(AUTOMATIC_BT_RESTART_KEY);
                    sharedStore.getPlainString(BLUETOOTH_DEVICE_TIMEOUT_KEY);
                    sharedStore.getBooleanString(BLUETOOTH_DEVICE_DISABLE_KEY);

                    applySettings(result, legacySettings);
                }
                catch (ClassCastException e) {
                    // Only the exception message is kept, and the device already parsed above is
                    // discarded.
                    throw new FormatException("Import GetBlue common preferences: " + e.getMessage());
                }

                return result;
            }
        }
        return null;
    }

    /**
     * Deletes the import key and every prefixed key; keys that are absent are skipped.
     */
    public static void removeLegacyProperties(Properties props) {
        if (props.containsKey("IN-BLUETOOTH"))
            props.remove("IN-BLUETOOTH");

        if (props.containsKey(CONNECTION_PAUSE_KEY))
            props.remove(CONNECTION_PAUSE_KEY);

        if (props.containsKey(CONNECTION_ATTEMPTS_KEY))
            props.remove(CONNECTION_ATTEMPTS_KEY);

        if (props.containsKey(RAW_MODE_KEY))
            props.remove(RAW_MODE_KEY);

        if (props.containsKey(DATA_TIMEOUT_KEY))
            props.remove(DATA_TIMEOUT_KEY);

        if (props.containsKey(DATA_PACKET_SIZE_KEY))
            props.remove(DATA_PACKET_SIZE_KEY);

        if (props.containsKey(DATA_SEPARATOR_KEY))
            props.remove(DATA_SEPARATOR_KEY);

        if (props.containsKey(INCLUDE_SEPARATOR_KEY))
            props.remove(INCLUDE_SEPARATOR_KEY);

        if (props.containsKey(AUTOMATIC_BT_RESTART_KEY))
            props.remove(AUTOMATIC_BT_RESTART_KEY);

        if (props.containsKey(BLUETOOTH_DEVICE_TIMEOUT_KEY))
            props.remove(BLUETOOTH_DEVICE_TIMEOUT_KEY);

        if (props.containsKey(BLUETOOTH_DEVICE_DISABLE_KEY))
            props.remove(BLUETOOTH_DEVICE_DISABLE_KEY);
    }

    public static void removeLegacyPreferences(DefaultedPreferenceStore store) {
        SharedPreferences prefs = store.getPreferences();
        // All removals go onto one editor and take effect together when it is applied.
        SharedPreferences.Editor editor = prefs.edit();

        // Presence is checked through the store wrapper while removal goes straight to the editor
        // of its SharedPreferences.
        if (store.contains("IN-BLUETOOTH"))
            editor.remove("IN-BLUETOOTH");

        if (store.contains(CONNECTION_PAUSE_KEY))
            editor.remove(CONNECTION_PAUSE_KEY);

        if (store.contains(CONNECTION_ATTEMPTS_KEY))
            editor.remove(CONNECTION_ATTEMPTS_KEY);

        if (store.contains(RAW_MODE_KEY))
            editor.remove(RAW_MODE_KEY);

        if (store.contains(DATA_TIMEOUT_KEY))
            editor.remove(DATA_TIMEOUT_KEY);

        if (store.contains(DATA_PACKET_SIZE_KEY))
            editor.remove(DATA_PACKET_SIZE_KEY);

        if (store.contains(DATA_SEPARATOR_KEY))
            editor.remove(DATA_SEPARATOR_KEY);

        if (store.contains(INCLUDE_SEPARATOR_KEY))
            editor.remove(INCLUDE_SEPARATOR_KEY);

        if (store.contains(AUTOMATIC_BT_RESTART_KEY))
            editor.remove(AUTOMATIC_BT_RESTART_KEY);

        if (store.contains(BLUETOOTH_DEVICE_TIMEOUT_KEY))
            editor.remove(BLUETOOTH_DEVICE_TIMEOUT_KEY);

        if (store.contains(BLUETOOTH_DEVICE_DISABLE_KEY))
            editor.remove(BLUETOOTH_DEVICE_DISABLE_KEY);

        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        editor.apply();
    }

}
