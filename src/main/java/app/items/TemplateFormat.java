/*
 * Builds readable text from templates and numbers. describeTemplate renders a template's name
 * followed by a braced list of its columns with type, access, required flag and role.
 * formatDecimal pads a value's text to at least two decimals and appends a unit; formatParam takes
 * that unit from a column's joined options.
 */
package app.items;

public class TemplateFormat {

    public static String describe(ItemStore.Record<Template> record) {
        // Includes the "Template <toString>: " prefix before the name.
        return describeTemplate(record.get(), false);
    }

    /**
     * Shape per column: name, "/helptext" for extended columns, "(type)", then "[access," plus
     * "R," if required and the role if not GENERIC, closed by "]". A template with no columns ends
     * in "{}".
     */
    public static String describeTemplate(Template template, boolean omitName) {
        StringBuffer description = new StringBuffer();
        if (!omitName) {
            description.append("Template " + template + ": ");
        }
        description.append(template.getName());
        for (int i = 0; i < template.getColumnCount(); i++) {
            Template.Column column = template.getColumn(i);
            description.append(i == 0 ? "{" : ",");
            description.append(column.getName());
            if(column instanceof DefaultTemplate.ExtendedColumn){
                String desc = ((DefaultTemplate.ExtendedColumn)column).getHelpText();
                // A null help text is appended as the word null.
                description.append( "/" + desc);
            }
            description.append("(");
            description.append(column.getType());
            description.append(")");
            Template.ColumnRole role = column.getContent();
            description .append("[");
            description.append(column.getAccess() + ",");
            if (column.isRequired()) {
                description.append("R,");
            }
            if (role != null && role != Template.ColumnRole.GENERIC) {
                description.append(role);
            }
            description.append("]");
        }
        return description.append(template.getColumnCount() == 0 ? "{}" : "}").toString();
    }


    /**
     * Works on the toString of any object and never shortens it. Example: 5 gives "5.00", "3.1"
     * gives "3.10", "2.345" stays as is, and measure "kg" adds " kg". A null number gives null.
     */
    public static String formatDecimal(Object number, String measure) {
        if (number == null) {
            return null;
        }
        StringBuffer n = new StringBuffer();
        n .append(number);
        int i = n.indexOf(".");
        int dgAmount = i < 0 ? 0 : n.length() - i - 1;
        if (i < 0) {
            n .append('.');
        }
        // pad to at least two decimal digits
        for (; dgAmount < 2; ++dgAmount) {
            n .append('0');
        }
        if (measure != null) {
            n.append(" " + measure);
        }
        return n.toString();
    }

    public static String formatParam(String value, Template.Column param) {
        // The unit text is SimpleOption.joinOptions over the column's options with the flag set to
        // true.
        return formatDecimal(value, SimpleOption
                .joinOptions(param.getOptions(), true));
    }
}
