package app.items;

/**
 * A generic description of a data object model, as a named sequence of typed columns,
 * for entering and maintaining data as rows of structured items, in a grid like
 * the sheet table of regular spreadsheets.
 */
public interface Template {
    
    public static enum ColumnAccess {
        EDITABLE, HIDDEN, READONLY;
    }
    
    /**
     * An isNumericFor result of true means the value is a number, but only when the column has no
     * specific role.
     */
    public static enum ColumnType {
        BOOLEAN, TEXT, INTEGER, DECIMAL, QUANTITY, DATE, DATE_EXPIRATION, TIME, TIMESTAMP, 
        MULTIPLE_VALUE, IMAGE, IMAGEFILE, COLOR, PRICE;
        
        /**
         * Returns `true` if this type encodes numeric data and the given content role is null or generic.
         */
        public boolean isNumericFor(final ColumnRole content) {
            // Any role other than GENERIC, such as TOTAL_QUANTITY, makes even a numeric type count
            // as non-numeric here.
            if(content == null || content == ColumnRole.GENERIC) {
                switch(this) {
                case PRICE:
                case QUANTITY:
                case DECIMAL:
                case INTEGER:
                    return true;
                default:
                    return false;
                }
            }
            else return false;
        }
        
        /**
         * Returns null for null input. If the conversion fails, the error is printed and the
         * value's own toString() is returned, so this never throws.
         */
        public String formatValue(final Object value) {
            if(value == null) return null;
            try {
                switch(this) {
                case DATE:
                case DATE_EXPIRATION:
                case TIMESTAMP:
                    return data.csv.IsoDateTime.formatMillis(data.csv.ValueConverter.toTimestamp(value));
                case TIME:
                    final long millis = data.csv.ValueConverter.toTimestamp(value);
                    // TIME is formatted as time of day only, while the date types above use the
                    // full ISO date-time form.
                    return data.csv.ValueConverter.timeFormat.format(millis);
                case IMAGE:
                    // IMAGE values are not rendered. This fixed text is returned whatever the
                    // bytes are.
                    return "Not yet supported";
                case IMAGEFILE:
                default:
                    return data.csv.ValueConverter.toText(value);
                }
            }
            catch(Throwable ex) {
                ex.printStackTrace();
                return value.toString();
            }
        }

        /**
         * Tries to parse the given value into a type consistent with this column type.
         */
        public Object parseValue(final Object value) throws data.csv.ConversionException {
            // Returns Double for PRICE, QUANTITY and DECIMAL, Long for INTEGER, and the timestamp
            // form for all date and time types. Conversion failures surface as ConversionException
            // from the converter.
            switch(this) {
            case PRICE:
            case QUANTITY:
            case DECIMAL:
                return data.csv.ValueConverter.toDouble(value);
            case INTEGER:
                return data.csv.ValueConverter.toLong(value);
            case DATE:
            case DATE_EXPIRATION:
            case TIME:
            case TIMESTAMP:
                return data.csv.ValueConverter.toTimestamp(value);
            case BOOLEAN:
                return data.csv.ValueConverter.toBoolean(value);
            case MULTIPLE_VALUE:
            case TEXT:
                return data.csv.ValueConverter.toText(value);
            case IMAGE:
                return data.csv.ValueConverter.toBytes(value);
            case IMAGEFILE:
                return data.csv.ValueConverter.toText(value);
            case COLOR:
                return data.csv.ValueConverter.toText(value);
            // Only reached by a constant without its own case. Every constant declared above has
            // one.
            default:
                throw new data.csv.ConversionException("Unsupported type "+super.name(), value);
            }
        }
    }
    
    /**
     * Standard column content roles.
     */
    public static enum ColumnRole {
        UID, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, ORIGIN, KEY, TOTAL_QUANTITY, DESCRIPTION, NOTE, TAGS, CHECKS_STATE, GENERIC;
    }
    
    /**
     * A key-value option of a column, such as one of the accepted values of a multiple value column.
     */
    public static interface ColumnOption {        
        /**
         * Keys are compared with equals() against a value's string form when a MULTIPLE_VALUE
         * column is bound, so non-String keys never match.
         */
        public Object getKey();
        public String getValue();
    }

    /**
     * A template column description interface.
     */
    public static interface Column {
        /**
         * Returns the name of this column. 
         */
        public String getName();
        /**
         * Returns the data type of this column.
         */
        public ColumnType getType();
        /**
         * Returns the content role of this column within the parent template.
         */
        public ColumnRole getContent();
        /**
         * Returns the description of this column expected content, in human readable plain text.
         */
        public String getDescription();
        /**
         * Returns non-standard options to this column, for user guidance, in generating its contents.
         */
        public ColumnOption[] getOptions();
        /**
         * Returns true if this column is mandatory for all row submissions and conversely false if it
         * could be omitted. 
         */
        public boolean isRequired();
        /**
         * Whether the column is editable, hidden or read-only.
         */
        public ColumnAccess getAccess();
        /**
         * Returns the format pattern of this column, or null if there is none.
         */
        public String getPattern();
        /**
         * Returns the default value for this column. Its actual Object class depend on the column data type.
         * Otherwise null means no default.
         */
        public Object getDefaultValue();
    }

    /**
     * Returns the name string identifying this template.
     */
    public String getName();
    /**
     * Returns the definition of the column at the given index.
     */
    public Column getColumn(final int indexColumn);
    /**
     * Returns the number of columns used in this template.
     */
    public int getColumnCount();
    
    /**
     * Returns the column index associated with the given role in this template, or -10 if there is no such column.
     */
    public int columnIndex(final ColumnRole content);
}
