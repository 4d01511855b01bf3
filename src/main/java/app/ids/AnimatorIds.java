/*
 * Four int constants, one per limit name, fixed at compile time; their values run consecutively
 * from 2131361799 to 2131361802.
 */
package app.ids;

public final class AnimatorIds {

    public static final int limitPersonal = 2131361799;
    
    public static final int limitDefault = 2131361800;
    
    public static final int limitTest = 2131361801;
    
    public static final int limitBusiness = 2131361802;
}
