/*
 * Three constants are plain literals and so fixed at compile time; highlight copies another
 * class's field and is a compile-time constant only if that field is one.
 */
package app.ids;

public final class ColorIds {

    public static final int checkedBackground = 2131099648;
    
    public static final int textExpired = 2131099891;
    
    public static final int textNormal = 2131099893;

    public static final int highlight = com.milerio.inventory.android.R.color.highlight;
}
