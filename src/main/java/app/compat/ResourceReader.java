/*
 * Reads Android resources while also accepting values stored as strings: each getter loads the raw
 * value into the shared typedValue and, when it is a string, parses it with ParseUtil instead of
 * using the typed accessor.
 */
package app.compat;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ResourceReader {

    public Resources resources;
    public TypedValue typedValue;

    public ResourceReader(Context context) {
        this(context.getResources());
    }

    public ResourceReader(Resources resources) {
        this.resources = resources;
        this.typedValue = new TypedValue();
    }

    public boolean getBoolean(int id) {
        resources.getValue(id, typedValue, true);
        // A string value yields true only when it equals "true" ignoring case; any other text
        // gives false.
        if (typedValue.type == TypedValue.TYPE_STRING) {
            // Value is stored as a string, parse it.
            return ParseUtil.parseBoolean(resources.getString(id), Boolean.FALSE);
        } else {
            return resources.getBoolean(id);
        }
    }

    public long getLong(int id) {
        // There is no support for long values.

        resources.getValue(id, typedValue, true);
        if (typedValue.type == TypedValue.TYPE_STRING) {
            // Value is stored as a string, parse it.
            return ParseUtil.parseLong(resources.getString(id), 0L);
        } else {
            // Non-string values come from getInteger, so they are limited to the int range; an
            // unparsable string gives 0.
            return resources.getInteger(id);
        }
    }

    public String getString(int id) {
        return resources.getString(id);
    }

    public Set<String> getStringSet(int id) {
        boolean done = false;
        Set<String> set = null;

        try {
            this.resources.getValue(id, this.typedValue, true);
            if (this.typedValue.type == TypedValue.TYPE_STRING) {
                // A string value holds a ';'-separated list.
                String csv = this.resources.getString(id);
                set = ParseUtil.splitToSet(csv, ";", new HashSet<String>());
                done = true;
            }
        } catch (Resources.NotFoundException e) { /* fall back to string array */ }

        // Reached when the value is not a string or its lookup threw; if the string-array lookup
        // fails too, the result is an empty set. Example: "a;b;a" stored as a string gives {a, b}.
        if (!done)
            try {
                set = new HashSet<>(Arrays.asList(resources.getStringArray(id)));
            } catch (Resources.NotFoundException e) {
                set = new HashSet<>();
            }
        return set;
    }
}
