/*
 * Opens the settings screen that matches the data source type stored under
 * "STDIO.DATASOURCE_TYPE", and keeps a device's serialized JSON in step with its individual editor
 * fields. activityFor maps the stored type to a screen class, and launchPreferences starts it with
 * the device key as the "PARAM_DEVICE_KEY" extra. saveValue writes one field, rebuilds the whole
 * device from all fields under the "STDIO." prefix and stores its JSON under the device key;
 * attachStore goes the other way, spreading a device's fields into those prefixed preferences.
 */
package app.stdio.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.milerio.stdio.android.preference.activity.BluetoothClientPreferences;
import com.milerio.stdio.android.preference.activity.BluetoothServerPreferences;
import com.milerio.stdio.android.preference.activity.HttpClientPreferences;
import com.milerio.stdio.android.preference.activity.INetClientPreferences;
import com.milerio.stdio.android.preference.activity.INetServerPreferences;
import com.milerio.stdio.android.preference.activity.WebsocketClientPreferences;
import com.milerio.stdio.android.preference.activity.WebsocketServerPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.datasource.DataSourceType;

import stdio.device.DeviceSettings;

import device.error.FormatException;

import app.prefs.DefaultedPreferenceStore;

import app.resources.ResourceIds;

import app.compat2.Strings;

import app.log.Logger2;

import com.milerio.commons.logger.LoggerFactory;

import app.serialization.PrefixedPreferences;

public class PreferenceLauncher {

    public static final Logger2 LOG = LoggerFactory.getLogger("StdIO");

    /**
     * @return The {@code Activity} class that matches the current datasource type.
     * 
     * @param context Current context.
     * 
     * @see #currentSourceType(Context)
     */
    public static Class<?> activityFor(Context context) {

        DataSourceType type = currentSourceType(context);
        // An unset or unknown stored type yields null, so launchPreferences opens nothing.
        if (type == null) {
            return null;
        }

        switch (type) {
            case BLUETOOTH_SERVER:
                return BluetoothServerPreferences.class;
            case BLUETOOTH_CLIENT:
                return BluetoothClientPreferences.class;
            // TCP and UDP clients share one screen, as do TCP and UDP servers; any type without a
            // case returns null.
            case TCP_CLIENT:
                return INetClientPreferences.class;
            case TCP_SERVER:
                return INetServerPreferences.class;
            case UDP_CLIENT:
                return INetClientPreferences.class;
            case UDP_SERVER:
                return INetServerPreferences.class;
            case HTTP_CLIENT:
                return HttpClientPreferences.class;
            case WEBSOCKET_CLIENT:
                return WebsocketClientPreferences.class;
            case WEBSOCKET_SERVER:
                return WebsocketServerPreferences.class;
            default:
                return null;
        }
    }

    public static DataSourceType parseSourceType(String name) {
        DataSourceType result;
        try {
            // Any exception from valueOf, including a null or unknown name, is turned into null;
            // for example "TCP_CLIENT" gives TCP_CLIENT and "tcp_client" gives null.
            result = DataSourceType.valueOf(name);
        }
        catch (Exception ex) {
            result = null;
        }
        return result;
    }

    public static String validSourceType(Context context, DataSourceType type) {
        String name = type.toString();
        Resources res = context.getResources();
        String[] sourceTypeNames = res.getStringArray(ResourceIds.SOURCE_TYPE_NAMES);
        List<String> sourceTypeList = Arrays.asList(sourceTypeNames);
        // The type's text must appear exactly in the source type names resource array; otherwise
        // null is returned.
        return sourceTypeList.contains(name) ? name : null;
    }

    /**
     * @param context
     * @return The {@code DataSourceType} designated in the StdIO preferences
     *         or <code>null</code> if the stored name is not a valid type.
     */
    public static DataSourceType currentSourceType(Context context) {
        // A new store is built on each call, so the type is read fresh from the preferences every
        // time.
        DefaultedPreferenceStore store = new DefaultedPreferenceStore(context, true);

        DataSourceType result;
        try {
            // A missing value is passed on as null, and parseSourceType turns that into a null
            // result.
            String field = store.getString2("STDIO.DATASOURCE_TYPE", null);
            result = parseSourceType(field);
        }
        catch (IllegalArgumentException ex) {
            result = null;
        }
        return result;
    }

    public static void attachStore(SharedPreferences preferences, DeviceSettings device) {
        // Fields land under "STDIO."-prefixed keys, the same prefix loadDevice reads back.
        PrefixedPreferences store = new PrefixedPreferences(preferences, "STDIO.");
        device.write(store);
    }

    public static void saveValue(SharedPreferences preferences, String deviceKey, String prefKey, Object value) {

        // With an empty deviceKey nothing is written, not even the single value.
        if (Strings.isEmpty(deviceKey)) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        if (value instanceof Boolean) {
            editor.putBoolean(prefKey, (Boolean)value);
        }
        else if (value instanceof Set) {
            @SuppressWarnings("unchecked")
            Set<String> set = (Set<String>)value;
            editor.putStringSet(prefKey, set);
        }
        else {
            // Any other value is cast to String, so a value that is not a Boolean, Set or String
            // throws ClassCastException before anything is written.
            editor.putString(prefKey, (String)value);
        }

        // The field must be committed first, because loadDevice rebuilds the device from the
        // preferences, not from this editor.
        editor.commit();

        // The device is rebuilt from every prefixed field so the JSON under deviceKey reflects the
        // new value; if reading fails, the single field stays saved but the JSON keeps its
        // previous content.
        DeviceSettings settings = loadDevice(preferences);
        if (settings != null) {

            String json = DeviceStore.serializeDevice(settings);

            SharedPreferences.Editor editor2 = preferences.edit();
            editor2.putString(deviceKey, json);
            editor2.commit();
        }
        else {
            LOG.error("Error updating device configuration.");
        }
    }

    /**
     * Returns null instead of throwing when the prefixed fields do not form a valid device,
     * logging the reason.
     */
    public static DeviceSettings loadDevice(SharedPreferences preferences) {
        DeviceSettings result;
        try {
            PrefixedPreferences store = new PrefixedPreferences(preferences, "STDIO.");
            result = DeviceSettings.read(store);
        }
        catch (FormatException e) {
            LOG.error(String.format("Error retrieving editor values (%s)", e.getMessage()));
            result = null;
        }
        return result;
    }

    public static void launchPreferences(Context context, String deviceKey) {

        Class<?> activityClass = activityFor(context);
        // Does nothing when no screen matches the current type.
        if (activityClass != null) {
            Intent parametersIntent = new Intent(context, activityClass);
            // The target screen receives the device key so it can write back through saveValue.
            parametersIntent.putExtra("PARAM_DEVICE_KEY", deviceKey);
            context.startActivity(parametersIntent);
        }
    }

}
