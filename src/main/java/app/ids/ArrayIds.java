/*
 * Fixed integer ids kept as compile-time constants, one per named entry.
 */
package app.ids;

public final class ArrayIds {

    public static final int separators = 2130903045;
    
    public static final int AUDIO_FEEDBACK = 2130903047;
    
    public static final int audio_feedback_entryb = 2130903058;
}
