/*
 * Four int constants with consecutive values, 2131886483 through 2131886486, each copied into its
 * readers when they are compiled.
 */
package app.ids;

public final class DimenIds {

    public static final int spinnerTextAppearance = 2131886483;
    
    public static final int dimenB = 2131886484;
    
    public static final int dimenC = 2131886485;
    
    public static final int dimenD = 2131886486;
}
