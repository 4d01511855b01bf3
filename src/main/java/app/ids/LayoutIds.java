package app.ids;

/**
 * Compile-time constants: readers copy the values, so changes need recompiling them.
 */
public final class LayoutIds {

    public static final int layoutA = 2130903045;
    
    public static final int layoutB = 2130903047;
    
    public static final int layoutC = 2130903058;
}
