/*
 * Holds the remote address, name, channel number and secure flag for a Bluetooth client and stores
 * them in a SettingsStore. Address, name and channel are kept together as one JSON array string
 * under a single key through encode and decode, and the secure flag is kept inverted under a
 * second key. The setters turn null strings into empty ones, so getAddress and getName return
 * non-null values after construction. matches compares all four fields, and copy builds an
 * instance with the same values.
 */
package app.datasource;

import app.compat2.Strings;
import core.SettingsStore;
import device.error.FormatException;
import org.json.JSONArray;
import org.json.JSONException;

public class BluetoothSettings extends DataSourceSettings {

    public static final DataSourceType TYPE = BluetoothClientStream.TYPE;

    public String address;
    public String name;
    public int channel;
    public boolean secure;


    /**
     * For example encode("A", "B", 5) yields the JSON text ["A","B",5].
     */
    public static String encode(String address, String name, int channel) {
        JSONArray array = new JSONArray();
        array.put(address);
        array.put(name);
        array.put(channel);
        return array.toString();
    }

    public static String[] decode(String value) {
        // Always three slots, the third holding the channel as a decimal string; null or malformed
        // input leaves the slots null.
        String[] tokens = new String[3];
        if (value != null) {
            try {
                JSONArray array = new JSONArray(value);
                tokens[0] = array.getString(0);
                tokens[1] = array.getString(1);
                tokens[2] = Integer.toString(array.getInt(2));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return tokens;
    }

    @Override
    public boolean matches(DataSourceSettings other) {
        boolean result = false;
        if (other instanceof BluetoothSettings) {
            BluetoothSettings bluetooth = (BluetoothSettings)other;
            result = Strings.equalsNullSafe(address, bluetooth.address) &&
                    Strings.equalsNullSafe(name, bluetooth.name) &&
                    (channel == bluetooth.channel) &&
                    (secure == bluetooth.secure);
        }
        return result;
    }

    @Override
    public DataSourceSettings copy() {
        return new BluetoothSettings(address, name, channel, secure);
    }

    @Override
    public DataSourceType getType() {
        return TYPE;
    }

    @Override
    public boolean isValid() {
        // Invalid only while the address equals the defaultAddress placeholder; any other string,
        // the empty one included, counts as valid.
        return !Strings.equalsNullSafe(address, "00:00:00:00:00:00");
    }

    @Override
    public void readFields(SettingsStore store, int version) throws FormatException {
        switch (version) {
            case 1:
                // The fallback is the encoded defaults, so a store without this key decodes to the
                // default address, name and channel.
                String value = store.getString("BLUETOOTH_DEVICE", encode(defaultAddress(), defaultName(), defaultChannel()));
                // The stored flag is the inverse of secure; its fallback is !defaultSecure(), so a
                // missing key gives secure = true.
                secure = !store.getBoolean("RFCOMM_INSECURE", !defaultSecure());
                String[] tokens = decode(value);
                setAddress(tokens[0]);
                setName(tokens[1]);
                setChannel(Integer.parseInt(tokens[2]));
                break;
            default:
                throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_VERSION);
        }
    }

    @Override
    public void writeFields(SettingsStore store, int version) {
        // The version argument is not used; the version 1 layout is always written.
        store.putString("BLUETOOTH_DEVICE", encode(address, name, channel));
        store.putBoolean("RFCOMM_INSECURE", !secure);
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setAddress(String address) {
        this.address = (address != null) ? address : "";
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setName(String name) {
        this.name = (name != null) ? name : "";
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public BluetoothSettings(String address, String name, int channel, boolean secure) {
        setAddress(address);
        setName(name);
        setChannel(channel);
        setSecure(secure);
    }

    public BluetoothSettings() {
        setAddress(defaultAddress());
        setName(defaultName());
        setChannel(defaultChannel());
        setSecure(defaultSecure());
    }

    @Override
    public int getVersion() {
        // readFields accepts only this version and throws FormatException for any other.
        return 1;
    }

    public String defaultAddress() {
        return "00:00:00:00:00:00";
    }

    public String defaultName() {
        return "Unknown";
    }

    public int defaultChannel() {
        return 0x1F00;
    }

    public boolean defaultSecure() {
        return true;
    }

}
