package app.ids;

/**
 * Compile-time constants: readers copy the values, so changes need recompiling them. Theme
 * attributes cannot keep fixed numbers, since aapt always gives attributes the first type id.
 */
public final class AttrIds {

    public static final int checkBoxStyle = android.R.attr.checkboxStyle;

    public static final int editTextStyle = android.R.attr.editTextStyle;

    public static final int spinnerStyle = android.R.attr.spinnerStyle;

    public static final int toolboxButtonStyle = com.milerio.inventory.android.R.attr.toolboxButtonStyle;

    public static final int valueEditStyle = com.milerio.inventory.android.R.attr.valueEditStyle;
}
