package app.ids;

/**
 * Compile-time constants: readers copy the values, so changes need recompiling them.
 */
public final class AttrIds {

    public static final int attrA = 2130969436;
    
    public static final int attrB = 2130969437;
    
    public static final int attrC = 2130969438;
    
    public static final int attrD = 2130969516;
}
