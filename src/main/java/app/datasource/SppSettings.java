/*
 * Holds the service name under which the Bluetooth server socket is created and stores it under
 * one SettingsStore key. Two instances match when their service names are equal, and the setter
 * turns a null name into an empty string.
 */
package app.datasource;

import app.compat2.Strings;
import core.SettingsStore;
import device.error.FormatException;

public class SppSettings extends DataSourceSettings {

    public static final DataSourceType TYPE = BluetoothServerStream.TYPE;

    public String serviceName;

    @Override
    public boolean matches(DataSourceSettings other) {
        boolean result = false;
        if (other instanceof SppSettings) {
            SppSettings sppSettings = (SppSettings)other;
            result = Strings.equalsNullSafe(serviceName, sppSettings.serviceName);
        }
        return result;
    }

    @Override
    public DataSourceSettings copy() {
        return new SppSettings(serviceName);
    }

    @Override
    public DataSourceType getType() {
        return TYPE;
    }

    @Override
    public void readFields(SettingsStore store, int version) throws FormatException {
        switch (version) {
            case 1:
                // Assigned directly rather than through setServiceName; the default name is used
                // when the key is missing.
                serviceName = store.getString("SERVICE_NAME", defaultServiceName());
                break;
            default:
                throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_VERSION);
        }
    }

    @Override
    public void writeFields(SettingsStore store, int version) {
        // The version argument is not used; the version 1 layout is always written.
        store.putString("SERVICE_NAME", serviceName);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    public String defaultServiceName() {
        return "Acme SPP";
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = (serviceName != null) ? serviceName : "";
    }

    public SppSettings() {
        setServiceName(defaultServiceName());
    }

    public SppSettings(String serviceName) {
        setServiceName(serviceName);
    }

}
