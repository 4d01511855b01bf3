/*
 * Persists an indexed list of device configurations as JSON text in a preference store: a count
 * under NUM_DEVICES_KEY and one entry per index under the key built by StdioPreferences.deviceKey.
 * Static helpers convert between DeviceSettings and JSON and write the same layout either to a
 * store or to a Properties object, while the instance methods work on the store held by the
 * object. Loading reads the count first and then each indexed key, so the count and the entries
 * must be written together to stay consistent.
 */
package app.stdio.config;

import android.content.Context;

import java.util.Properties;

import org.json.JSONException;

import stdio.device.DeviceSettings;

import device.error.FormatException;
import device.error.KeyNotFoundException;

import app.prefs.DefaultedPreferenceStore;

import app.log.Logger2;

import com.milerio.commons.logger.LoggerFactory;

import app.serialization.JsonSerializer;

public class DeviceStore {

    private static final Logger2 LOG = LoggerFactory.getLogger("StdIO");

    public final DefaultedPreferenceStore store;

    public DeviceStore(Context context) {
        this(new DefaultedPreferenceStore(context, true));
    }

    public DeviceStore(DefaultedPreferenceStore store) {
        this.store = store;
    }

    /**
     * A JSONException from parsing is wrapped as FormatException with INVALID_STRING_FORMAT and
     * the JSON error attached as its cause.
     */
    public static DeviceSettings parseDevice(String has) throws FormatException {
        try {
            JsonSerializer readFromString = JsonSerializer.parse(has);
            return DeviceSettings.read(readFromString);
        }
        catch (JSONException e) {
            throw new FormatException(FormatException.FormatError.INVALID_STRING_FORMAT, e);
        }
    }

    /**
     * A null device gives the empty string rather than null, so the caller still writes an entry
     * for that index.
     */
    static public String serializeDevice(DeviceSettings device) {
        if (device != null) {
            JsonSerializer writeJson = new JsonSerializer();
            device.write(writeJson);
            return writeJson.getJson().toString();
        }
        return "";
    }

    /**
     * Parses a device configuration from a store.
     * 
     * @param key The store key where the device is expected.
     * @return The device stored under {@code key}.
     * @throws FormatException 
     * @throws KeyNotFoundException if {@code key} is not in the store.
     */
    public static DeviceSettings loadDevice(DefaultedPreferenceStore store, String key) throws FormatException, KeyNotFoundException {
        DeviceSettings result = null;
        // The presence check comes first so a missing key is reported as KeyNotFoundException
        // instead of reaching the parser.
        if (!store.contains(key)) {
            throw new KeyNotFoundException(key);
        }

        String has = store.getString2(key, null);
        result = parseDevice(has);

        return result;
    }

    public static int readDeviceCount(DefaultedPreferenceStore store) {
        // A missing count reads as "0"; non-numeric text makes Integer.parseInt throw
        // NumberFormatException, which is not caught here.
        String field = store.getString2(StdioPreferences.NUM_DEVICES_KEY, "0");
        return Integer.parseInt(field);
    }

    public static void putDeviceProperty(Properties properties, String key, DeviceSettings value) {
        String toJson = serializeDevice(value);
        properties.setProperty(key, toJson);
    }

    public static void putDevice(DefaultedPreferenceStore store, String key, DeviceSettings value) {
        String toJson = serializeDevice(value);
        store.putObject(key, toJson);
    }

    public static void putDeviceCount(Properties properties, int count) {
        properties.setProperty(StdioPreferences.NUM_DEVICES_KEY, String.valueOf(count));
    }

    public static void writeDeviceCount(DefaultedPreferenceStore store, int count) {
        store.putObject(StdioPreferences.NUM_DEVICES_KEY, String.valueOf(count));
    }

    public DeviceSettings[] loadAllDevices() {
        int numDevices = readDeviceCount(store);
        DeviceSettings[] result = new DeviceSettings[numDevices];
        // Any failure for one index leaves a null slot, so the array length always equals the
        // stored count; for example a count of 3 with DEVICE1 unreadable gives [d0, null, d2].
        for (int iDevice = 0; iDevice < result.length; ++iDevice) {
            DeviceSettings device = null;
            try {
                device = loadDevice(store, StdioPreferences.deviceKey(iDevice));

            }
            catch (Exception e) {
                // devices that cannot be loaded stay null
            }
            result[iDevice] = device;
        }
        return result;
    }

    /**
     * Parses the first device configuration from the application's preferences.
     * 
     * @return The first device stored in the preferences of the application.
     * @throws FormatException if no device count is stored.
     * @throws KeyNotFoundException 
     */
    public DeviceSettings loadFirstDevice() throws FormatException, KeyNotFoundException {

        int numDevices = readDeviceCount(store);
        // Counts of zero or below are rejected before the device key is looked up.
        if (numDevices <= 0) {
            throw new FormatException(FormatException.FormatError.WRONG_OR_MISSING_DEVICE_COUNT);
        }

        return loadDevice(store, StdioPreferences.deviceKey(0));
    }

    public void saveAllDevices(DeviceSettings[] list) {

        int length = list.length;
        // The count is written before the entries and is what later loads trust; a null element is
        // stored as the empty string by serializeDevice.
        writeDeviceCount(store, length);

        for (int iDevice = 0; iDevice < length; ++iDevice) {
            putDevice(store, StdioPreferences.deviceKey(iDevice), list[iDevice]);
        }
    }

    public void saveSingleDevice(DeviceSettings device) {
        // With the count set to 1, later loads read only index 0, whatever other device entries
        // the store still holds.
        writeDeviceCount(store, 1);

        putDevice(store, StdioPreferences.deviceKey(0), device);
    }

}
