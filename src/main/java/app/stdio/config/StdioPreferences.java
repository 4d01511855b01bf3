/*
 * Handles the StdIO section of the application preferences for a base filter class that is given
 * the prefix "STDIO", a version key and the current version 1. Export loads every device through
 * DeviceStore and writes their JSON into a child property group named by DEVICES_KEY; import reads
 * such groups back and saves them as the stored device list. Both upgrade methods move a legacy
 * configuration into device 0 when the stored version is below 1, once for an imported file and
 * once for the internal preference store.
 */
package app.stdio.config;

import app.compat.PropertyGroup;

import java.util.Properties;

import stdio.device.DeviceSettings;

import app.prefs.DefaultedPreferenceStore;

import app.compat2.Strings;

import device.error.FormatException;

import com.milerio.android.preference.BasePreferencesFilter;

public class StdioPreferences extends BasePreferencesFilter {

    static final String STDIO_PREFIX = "STDIO";

    static final int STDIO_PREFERENCES_VERSION = 1;

    /**
     * These keys come from the base class's combineKeys with the STDIO prefix, and DeviceStore
     * uses the same keys for its count and entries.
     */
    public static final String VERSION_KEY = stdioKey("VERSION");

    public static final String NUM_DEVICES_KEY = stdioKey("NUM_DEVICES");

    public static final String DEVICES_KEY = stdioKey("DEVICES");

    public StdioPreferences() {
        super(STDIO_PREFIX, VERSION_KEY, STDIO_PREFERENCES_VERSION);
    }

    public static String stdioKey(String key) {
        return combineKeys(STDIO_PREFIX, key);
    }

    public static StdioPreferences create() {
        return new StdioPreferences();
    }

    public static final String deviceKey(int iDevice) {
        // For index 2 this passes "DEVICE2" to stdioKey.
        return stdioKey("DEVICE" + iDevice);
    }

    @Override
    public void exportCustomFields(DefaultedPreferenceStore store, PropertyGroup properties) {

        DeviceStore deviceStore = new DeviceStore(store);
        // Devices that fail to load come back as null, which serializeDevice turns into an empty
        // string below.
        DeviceSettings[] devices = deviceStore.loadAllDevices();

        int numDevices = devices.length;
        PropertyGroup devicesGroup = new PropertyGroup();

        devicesGroup.setName(DEVICES_KEY);

        Properties props = devicesGroup.getProperties();
        props.setProperty(StdioPreferences.NUM_DEVICES_KEY, Integer.toString(numDevices));
        for (int iDevice = 0; iDevice < numDevices; iDevice++) {
            String json = DeviceStore.serializeDevice(devices[iDevice]);
            props.setProperty(deviceKey(iDevice), json);
            // The empty entry is still written, so indices stay aligned with the count, and the
            // failure is only logged.
            if (Strings.isEmpty(json)) {
                log.error(String.format("Error exporting StdIO configuration (could not load settings for device %d)",
                    iDevice));
            }
        }

        properties.addChild(devicesGroup);
    }

    @Override
    public void importCustomFields(PropertyGroup properties, DefaultedPreferenceStore store) {

        // Each child named DEVICES_KEY is saved in turn and replaces the stored list, so with
        // several such groups the last one wins.
        for (int iChild = 0; iChild < properties.childCount(); iChild++) {
            PropertyGroup childGroup = properties.getChild(iChild);
            if (!Strings.equalsNullSafe(childGroup.getName(), DEVICES_KEY)) {
                continue;
            }

            Properties devicesProperties = childGroup.getProperties();
            String numDevicesField = devicesProperties.getProperty(NUM_DEVICES_KEY, "0");
            // Non-numeric count text makes Integer.parseInt throw NumberFormatException, which is
            // not caught here.
            int numDevices = Integer.parseInt(numDevicesField);

            DeviceSettings[] devices = new DeviceSettings[numDevices];
            for (int iDevice = 0; iDevice < numDevices; iDevice++) {
                DeviceSettings device = null;
                String key = deviceKey(iDevice);
                String field = devicesProperties.getProperty(key, null);
                try {
                    device = DeviceStore.parseDevice(field);
                }
                catch (FormatException ex) {
                    // A device that cannot be parsed is logged and saved as null, which
                    // DeviceStore writes as an empty string.
                    log.error(String.format("Error importing StdIO configuration (could not read settings for device %d)",
                        iDevice));
                }
                devices[iDevice] = device;
            }

            DeviceStore deviceStore = new DeviceStore(store);
            deviceStore.saveAllDevices(devices);
        }
    }

    @Override
    public void upgradeFromFile(Properties props) {

        int previousVersion = readVersionFromProperties(props);
        // Migration runs only when the file's version is below 1.
        if (previousVersion < 1) {

            try {
                DeviceSettings newSettings = LegacyDeviceConfig.readLegacyProperties(props);

                if (newSettings != null) {

                    // The device count and device 0 are written before the legacy keys are
                    // removed, and a FormatException skips all three, leaving the legacy keys in
                    // place.
                    DeviceStore.putDeviceCount(props, 1);
                    DeviceStore.putDeviceProperty(props, deviceKey(0), newSettings);
                    LegacyDeviceConfig.removeLegacyProperties(props);
                }
            }
            catch (FormatException ex) {
                // A failed migration is only logged; the file keeps its legacy keys.
                log.error(String.format("Error migrating legacy GBLU settings: %s", ex.getMessage()));
            }

        }
    }

    @Override
    public void upgradeInternal(DefaultedPreferenceStore store) {

        int previousVersion = readVersionFromStore(store);
        // Migration runs only when the store's version is below 1, mirroring upgradeFromFile for
        // the internal store.
        if (previousVersion < 1) {

            try {
                DeviceSettings newSettings = LegacyDeviceConfig.readLegacyPreferences(store);

                if (newSettings != null) {

                    // As in upgradeFromFile, the new entries are written first and the legacy keys
                    // are removed only after a device was read.
                    DeviceStore.writeDeviceCount(store, 1);
                    DeviceStore.putDevice(store, deviceKey(0), newSettings);
                    LegacyDeviceConfig.removeLegacyPreferences(store);
                }
            }
            catch (FormatException ex) {
                log.error(String.format("Error migrating legacy GBLU settings: %s", ex.getMessage()));
            }

        }
    }

}
