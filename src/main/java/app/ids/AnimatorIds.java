package app.ids;

/**
 * Compile-time constants: readers copy the values, so changes need recompiling them.
 */
public final class AnimatorIds {

    public static final int animatorA = 2131361799;
    
    public static final int animatorB = 2131361800;
    
    public static final int animatorC = 2131361801;
    
    public static final int animatorD = 2131361802;
}
