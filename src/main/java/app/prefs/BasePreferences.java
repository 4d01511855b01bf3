/*
 * Gives preference stores a readable dump of their values: subclasses supply the keys and one
 * string per key, and toString sorts the keys and prints each pair. toStringArray turns a key set
 * into the array that getKeys returns, and parseBoolean wraps a parse failure in an
 * InvalidValueException that names the key.
 */
package app.prefs;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public abstract class BasePreferences
{
    public String[] toStringArray(Set<? extends Object> set)
    {
        // A null set yields a zero-length array, so callers can always loop over the result.
        String[] keys = new String[set == null ? 0 : set.size()];

        if (set != null)
        {
            int i = 0;
            for (Object text : set)
            {
                // Elements go in the set's iteration order, each as its toString; a null element
                // would throw here.
                keys[i++] = text.toString();
            }
        }

        return keys;
    }

    public boolean parseBoolean(String key, String value) throws InvalidValueException
    {
        try
        {
            return Boolean.parseBoolean(value);
        }
        catch (NumberFormatException cause)
        {
            throw new InvalidValueException(key, value, cause);
        }
    }

    abstract public String[] getKeys();

    /**
     * Returns the String representation of a preference.
     *
     * @param key
     *            the key of the preference.
     * @return the String value of the preference.
     */
    abstract public String getValue(String key);

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        final StringBuilder dump = new StringBuilder("BASE -- {");

        String[] keys = getKeys();
        dump.append("\n");

        // Sorting in place makes the dump order independent of the store's key order.
        Arrays.sort(keys);

        for (String key : keys)
        {
            StringBuilder line = new StringBuilder("  ");

            try
            {
                if (false)
                {
                    // getValue declares no checked exception; this keeps the catch below legal.
                    throw (InvalidValueException) null;
                }
                // For key "sound" with value "true" this builds "  sound = 'true';"; a null value
                // is printed as 'null'.
                line.append(key).append(" = '")
                    .append(getValue(key))
                    .append("';");
            }
            catch (InvalidValueException cause)
            {
                line.append("<error>");
            }

            dump.append(line).append("\n");
        }

        dump.append("} -- BASE");
        dump.append("\n");

        return dump.toString();
    }
}
