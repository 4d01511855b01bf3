/*
 * Adds getters over the shared preferences that fall back to a default read from a resource id
 * through ResourceReader. Each ...OrDefault method first tries its ...OrNull counterpart or parses
 * the stored string, and consults defaults only when that gives null. Setters write through the
 * inherited putters, whose result is the commit status from commitIfEnabled.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.compat.ParseUtil;
import app.compat.ResourceReader;

import java.util.Set;

/**
 * Preference store that falls back to default values read from resources.
 */
public class DefaultedPreferenceStore extends TypedPreferenceStore {

    public ResourceReader      defaults;


    public DefaultedPreferenceStore(Context context, boolean autoCommit) {
        super(context, autoCommit);
        // Both constructors build the resource reader from the same context that is passed to the
        // parent store.
        this.defaults = new ResourceReader(context);
    }


    public DefaultedPreferenceStore(Context context, SharedPreferences preferences,
            boolean autoCommit) {
        super(context, preferences, autoCommit);
        this.defaults = new ResourceReader(context);
    }


    public String getStringOrDefault(String key, int defId) {
        String value = getStringOrNull(key, null);
        return (value == null ? defaults.getString(defId) : value);
    }


    public Boolean getBooleanOrDefault(String key, int defId) {
        Boolean value = getBooleanOrNull(key, null);
        return (value == null ? defaults.getBoolean(defId) : value);
    }


    public Integer getIntegerOrNull(String key, Integer def) {
        // Integers are stored as strings; ParseUtil.parseInt parses the stored text with def as
        // its fallback.
        return ParseUtil.parseInt(getString2(key, null), def);
    }


    public Long getLongOrDefault(String key, int defId) {
        // Longs are also read as strings; with null as the fallback, any value that ParseUtil
        // cannot turn into a long uses the resource default.
        Long value = ParseUtil.parseLong(getString2(key, null), null);
        return (value == null ? defaults.getLong(defId) : value);
    }


    public String getStringOrNull(String key, String def) {
        return getString2(key, def);
    }


    public Boolean getBooleanOrNull(String key, Boolean def) {
        SharedPreferences properties = getPreferences();
        // contains is checked first because getBoolean cannot report a missing key, so the false
        // argument never reaches the caller.
        return properties.contains(key) ? Boolean.valueOf(properties.getBoolean(key, false)) : def;
    }


    public boolean setBooleanValue(String key, Object value) {
        // Values that ParseUtil cannot turn into a boolean are stored as false.
        return putBoolean3(key, ParseUtil.toBooleanOr(value, Boolean.FALSE));
    }


    public boolean setObjectValue(String key, Object value){
        return putObject(key, value);
    }

    public Set<String> getStringSetOrNull(String key, Set<String> defs) {
        return getMultiSelectSet(key, defs);
    }

    public Set<String> getStringSetOrDefault(String key, int defId) {
        Set<String> values = getStringSetOrNull(key, null);
        // Only null leads to the resource default; a non-null empty set is returned as it is.
        return (values != null ? values : defaults.getStringSet(defId));
    }
}
