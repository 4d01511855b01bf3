package app.ids;

/**
 * Compile-time constants: readers copy the values, so changes need recompiling them.
 */
public final class ColorIds {

    public static final int colorA = 2131099648;
    
    public static final int colorB = 2131099891;
    
    public static final int colorC = 2131099893;
}
