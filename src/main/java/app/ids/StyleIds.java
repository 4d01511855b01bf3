package app.ids;

/**
 * Compile-time constants: readers copy the values, so changes need recompiling them.
 */
public final class StyleIds {

    public static final int styleA = 2131755009;
    
    public static final int styleB = 2131755010;
}
