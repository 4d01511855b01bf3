/*
 * Key/value column option where a missing key falls back to the value, with helpers that join an
 * option array into a semicolon-separated string and parse such a string back into options.
 */
package app.items;

import app.items.Template.ColumnOption;

public class SimpleOption implements ColumnOption {
    public String value;
    public Object key;
    public SimpleOption(final Object key, final String value) {
        this.key = key;
        this.value = value;
    }
    public SimpleOption(final String option) {
        this(null, option);
    }
    /**
     * So an option built from the single string "Red" reports "Red" as both key and value.
     */
    public Object getKey() { return (this.key != null)? this.key : this.value; }
    public String getValue() { return this.value; }
    
    public static String joinOptions(final ColumnOption[] options, final boolean onlyValue) {
        if(options == null || options.length == 0) {
            return null;
        }
        else if(onlyValue) {
            // Only the first option's value is returned, and the other options are ignored.
            return options[0].getValue();
        }
        else {
            final StringBuffer joined = new StringBuffer();
            // Each option becomes "key=value;" including a trailing semicolon, so options
            // ("r","Red") and ("Blue") join to "r=Red;Blue=Blue;".
            for(int i = 0; i < options.length; i++) {
                final Object key = options[i].getKey();
                if(key != null) joined.append(key+"=");
                joined.append(options[i].getValue()).append(';');
            }
            return joined.toString();
        }
    }
    
    public static SimpleOption[] parseOptions(final String options) throws java.io.IOException, data.csv.CsvException  {
        // Null or empty input, or input with no record, returns null rather than an empty array.
        if(options != null && options.length() != 0) {
            // Only the first record is read, with ';' as the field separator; getBytes uses the
            // platform default charset.
            final data.csv.CsvReader reader = new data.csv.CsvReader(new java.io.ByteArrayInputStream(options.getBytes()), ';');
            if(reader.readRecord()) {
                final int count = reader.getExpectedCount();
                final SimpleOption[] result = new SimpleOption[count];
                String value;
                int eqIndex;
                for(int i = 0; i < count; i++) {
                    value = reader.getValue(i);
                    // Splits on the first '=' only: "r=Red" gives key "r" and value "Red", "a=b=c"
                    // gives key "a" and value "b=c", and a field without '=' gets a null key.
                    eqIndex = value.indexOf('=');
                    if(eqIndex < 0) {
                        result[i] = new SimpleOption(value);
                    }
                    else {
                        result[i] = new SimpleOption(value.substring(0, eqIndex), value.substring(++eqIndex));
                    }
                }
                reader.close();
                return result;
            }
            else {
                reader.close();
                return null;
            }
        }
        else return null;
    }
}
