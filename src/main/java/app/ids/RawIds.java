/*
 * Two fixed integer ids, kept as compile-time constants for direct use.
 */
package app.ids;

public final class RawIds {

    public static final int feedback_sound = 2131755009;
    
    public static final int feedback_sound_alternative = 2131755010;
}
