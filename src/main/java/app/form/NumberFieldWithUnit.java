package app.form;

import app.items.Template.ColumnOption;
import app.items.TemplateFormat;

import android.content.Context;

import com.milerio.inventory.android.view.TemplateEditNumber;

/**
 * Specialized decimal field that displays the unit from the options, if it is found
 */
public class NumberFieldWithUnit extends TemplateEditNumber {

    public String unit;

    /**
     * Creates a new decimal field.
     *
     * @param context
     */
    public NumberFieldWithUnit(Context context) {
        super(context);
        // This field always accepts decimals.
        super.setDecimalMode(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle2(String title, boolean manda) {
        if (unit != null) {
            // Example: title "Weight" with unit "kg" becomes "Weight (kg)". The unit must be set
            // before this call to appear.
            title += " (" + unit + ")";
        }
        super.setTitle2(title, manda);
    }

    /** {@inheritDoc} */
    @Override
    public boolean setValue(Object value, int changedBy) {
        if(value != null) {
            if(!(value instanceof String)) {
                // Non-text values are formatted with TemplateFormat.formatDecimal. Text passes
                // through unchanged, and null stays null.
                value = TemplateFormat.formatDecimal(value, null);
            } else {
                value = value.toString();
            }
        }
        return super.setValue(value, changedBy);
    }

    /**
     * Uses the value of the first option, if any, as unit of the field
     */
    public NumberFieldWithUnit setUnitFromOptions(ColumnOption[] options) {
        if (options == null || options.length == 0) {
            unit = null;
        } else {
            // Only the first option is used; any others are ignored.
            unit = options[0].getValue();
        }
        return this;
    }

}
