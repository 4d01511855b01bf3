package app.compat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ParseUtil {
    /**
     * <p>Parses the string argument as a boolean with fall back value
     * object reference if given string is <code>null</code>.</p>
     *
     * <p>The boolean returned represents the value <code>true</code> if the
     * string argument is not <code>null</code> and is equal, ignoring case, to
     * the string <code>"true"</code>.</p>
     *
     * <p>Example: {@code parseBoolean("True")} returns {@code true}.</p>
     * <p>Example: {@code parseBoolean("Yes")} returns {@code false}.</p>
     * <p>Example: {@code parseBoolean(null, Boolean.FALSE)} returns {@code Boolean.FALSE}.</p>
     *
     * @param bool String containing the {@code boolean} representation to be parsed.
     * @param defaultValue Fall back object reference if given string is {@code null}.
     * @return The fall back value if the string is {@code null}, otherwise the boolean represented by this string, ignoring case.
     */
    public static Boolean parseBoolean(String bool, Boolean defaultValue) {
        // Only "true" in any case gives true; an empty or other string gives false, not the
        // default.
        return (bool != null) ? Boolean.valueOf(bool) : defaultValue;
    }

    /**
     * <p>Parses the string argument as an enum value with fall back value
     * if given string is <code>null</code> or parsing fails.</p>
     *
     * @param enumClass {@link Class} of enumeration.
     * @param value String containing the {@code enum} representation to be parsed.
     * @param defaultValue Fall back value if given string is {@code null} or parsing fails.
     * @return The value of the {@code enum} represented by this string if possible, the fall back value otherwise.
     */
    public static <T extends Enum<T>> T parseEnum(Class<T> enumClass, String value, T defaultValue) {
        try {
            if (value != null) {
                // Matching is exact and case-sensitive, e.g. "red" does not match RED and yields
                // the default.
                return Enum.valueOf(enumClass, value);
            }

            return defaultValue;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * <p>Parses the string argument as an integer with fall back value
     * object reference if given string is <code>null</code> or parsing fails.</p>
     * @param intString String containing the {@code int} representation to be parsed.
     * @param defaultValue Fall back object reference if given string is {@code null} or parsing fails.
     * @return The integer represented by this string if possible, otherwise the fall back value.
     */
    public static Integer parseInt(String intString, Integer defaultValue) {
        Integer parsedInt = defaultValue;

        try {
            if (intString != null) {
                // Surrounding whitespace or a value outside the int range keeps the default, e.g.
                // "2147483648" yields the default.
                parsedInt = Integer.valueOf(intString);
            }
        } catch (NumberFormatException ignored) {}

        return parsedInt;
    }

    /**
     * <p>Parses the string argument as a long with fall back value
     * object reference if given string is <code>null</code> or parsing fails.</p>
     * @param longString String containing the {@code long} representation to be parsed.
     * @param defaultValue Fall back object reference if given string is {@code null} or parsing fails.
     * @return The long represented by this string if possible, otherwise the fall back value.
     */
    public static Long parseLong(String longString, Long defaultValue) {
        Long parsedLong = defaultValue;

        try {
            if (longString != null) {
                // Whitespace or a value outside the long range keeps the default, e.g. " 5" yields
                // the default.
                parsedLong = Long.valueOf(longString);
            }
        } catch (NumberFormatException ignored) {}

        return parsedLong;
    }

    /**
     * <p>Converts value to object reference instance of 'java.lang.Boolean'.</p>
     *
     * <p>If 'object' is not {@code null}, {@link #parseBoolean(String, Boolean)} is applied to its string form.</p>
     * <p>Otherwise {@code fallback} reference returned.</p>
     *
     * @param object Whose value is converted to Boolean.
     * @param fallback Value to return if object is {@code null}.
     * @return Converted value of 'object' or 'fallback' if 'object' is {@code null}.
     */
    public static Boolean toBooleanOr(Object object, Boolean fallback) {
        // The object's toString is parsed, so Boolean.TRUE or "TRUE" give true while the integer 1
        // gives false.
        return parseBoolean((object != null) ? object.toString() : null, fallback);
    }

    /**
     * Splits the given string into a set of strings using the given delimiter.
     * @param str String to be split.
     * @param delim Delimiter used for splitting the string into elements.
     * @param defaultValue Value returned if the string is {@code null}.
     * @return Set of string elements found in the string.
     */
    public static Set<String> splitToSet(String str, String delim, Set<String> defaultValue) {
        // The default is returned as the same reference, not copied.
        Set<String> parsedSet = defaultValue;

        if (str != null) {
            parsedSet = new HashSet<>();
            // split takes a regular expression, so delimiters like "." or "|" need escaping.
            // Trailing empty elements are dropped but others stay, e.g. ";a;;b;" gives {"", "a",
            // "b"}, and "" gives {""}.
            Collections.addAll(parsedSet, str.split(delim));
        }

        return parsedSet;
    }

    /**
     * Throws NullPointerException for a null argument.
     */
    public static String enumName(Enum<?> enumType) {
        return enumType.name();
    }

    public static String join(Set<String> set, String delim) {
        String str = null;

        if (set != null) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;

            // Order follows the set's iterator, so a HashSet gives no fixed order; an empty set
            // gives "", a null set gives null.
            for (String token : set) {
                if (first)
                    first = false;
                else
                    sb.append(delim);
                sb.append(token);
            }

            str = sb.toString();
        }

        return str;
    }
}
