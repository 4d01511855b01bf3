/*
 * Holds two arrays of integer attribute ids plus index constants; the indexes run 0 to 1 and 0 to
 * 6, matching the two entries of ATTRS_GROUP_A and the seven entries of ATTRS_GROUP_B.
 */
package app.res.attrs;

public final class AttrIds {

    public static final int[] ATTRS_GROUP_A = {
            2130969058, 2130969384};

    public static final int VALUE_INDEX_A = 0;
    public static final int VALUE_INDEX_B = 1;


    public static final int[] ATTRS_GROUP_B = {16842931, 2130969067,
            2130969068, 2130969069, 2130969118, 2130969128, 2130969129};

    public static final int ITEM_INDEX_A = 0;
    public static final int ITEM_INDEX_B = 1;
    public static final int ITEM_INDEX_C = 2;
    public static final int ITEM_INDEX_D = 3;
    public static final int ITEM_INDEX_E = 4;
    public static final int ITEM_INDEX_F = 5;
    public static final int ITEM_INDEX_G = 6;
}
