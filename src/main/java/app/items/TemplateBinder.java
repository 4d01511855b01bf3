package app.items;

import app.items.Template.Column;
import app.items.Template.ColumnOption;
import app.items.Template.ColumnRole;
import app.items.Template.ColumnType;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * Columns from one template's instance are bound to the corresponding columns in another template. 
 * Columns are matched by their label, i.e. their help text or else their name.
 */
public class TemplateBinder {
            
    public Template source, target;
    /**
     * Columns index bindings for every column of the target template.
     */
    public ColumnBinding[] columns; 
    public int keyIndex;
    public int checksStateIndex;
    public Filter filter;
    
    public static class TemplateMismatchException extends Exception {
        public String missingColumns;
        /**
         * Lists, comma-separated, the labels of the given template's columns that are not keys of
         * the map. For example, columns labelled A, B and C with only B mapped give "A,C".
         */
        public TemplateMismatchException(final Template target, final HashMap<String, ColumnBinding> usedColumns) {
            super("Template "+target.getName());
            final StringBuffer missing = new StringBuffer();
            Column column;
            Object columnKey;
            for(int i = 0; i < target.getColumnCount(); i++) {
                column = target.getColumn(i);
                columnKey = columnLabel(column);
                if(!usedColumns.containsKey(columnKey)) {
                    missing.append((missing.length() == 0)? "": ",").append(columnKey);
                }
            }
            this.missingColumns = missing.toString();
        }
        public String getMissingColumns() {
            return missingColumns;
        }
    }

    public static class InvalidValueException extends RuntimeException {
        public Column column;
        public Object value;
        public InvalidValueException(final Column column, final ColumnType targetType, final Object value) {
            super("Invalid data value for column "+column.getName()+" ("+value+")");
            this.column = column;
            this.value = value;
        }
        public Column getColumn() { return column; }
        public Object getValue() { return value; }
    }

    public static class ColumnBinding {
        public Column column, sourceColumn;
        public int index; // index of this column in the target
        /**
         * -1 also marks a target column whose label was shadowed by a later target column with the
         * same label, since only the last one stays in the label map.
         */
        public int sourceIndex; // index of the bound column of the source, or -1 if none
        public ColumnBinding(final Column targetColumn, final int targetIndex) {
            this.column = targetColumn;
            this.index = targetIndex;
            this.sourceColumn = null;
            this.sourceIndex = -1;
        }
        public static int getIndex(final ColumnBinding binding) { return binding.index;}
        public static Column getColumn(final ColumnBinding binding) { return binding.column; }
        public static int getSourceIndex(final ColumnBinding binding) {return binding.sourceIndex;}
        public static Column getSourceColumn(final ColumnBinding binding) {return binding.sourceColumn;}
        public void bindSource(final Column sourceColumn, final int sourceIndex) {
            this.sourceColumn = sourceColumn;
            this.sourceIndex = sourceIndex;
        }
        public String toString() {
            final StringBuffer str = new StringBuffer();
            str.append(column.getName());
            str.append("{"+index);
            str.append("|"+column.getType());
            str.append("}=src=>{"+ sourceIndex);
            if(sourceColumn != null) str.append("|"+sourceColumn.getType());
            str.append("}");
            return str.toString();
        }
    }
    
    /**
     * The label identifying the given column when binding: its help text if any, else its name.
     */
    public static String columnLabel(final Column column) {
        String help = null;
        // Columns that are not ExtendedColumn have no help text, so they are always matched by
        // name.
        if(column instanceof DefaultTemplate.ExtendedColumn) {
            help = ((DefaultTemplate.ExtendedColumn) column).getHelpText();
        }
        return help == null? column.getName() : help;
    }
    
    public static ColumnBinding[] getColumnBindings(TemplateBinder table) { return table.columns; }
    public static int getChecksStateIndex(TemplateBinder table) { return table.checksStateIndex; }
    
    /**
     * Converts a value of the source column into the data type of the target column.
     */
    public Object convertValue(final Column targetColumn, final Column sourceColumn, Object value) {
        if(value == null) return null; // returns an empty value
        final ColumnType sourceType = sourceColumn.getType(), targetType = targetColumn.getType();
        // Equal types pass the value through unchanged, with no parsing or option check.
        if(sourceType == targetType) return value;
        try{ // do simple conversions by default
            switch(targetType) {
            case PRICE:
            case QUANTITY:
            case DECIMAL:
                // For example, "12" gives 12.0. A non-numeric string throws NumberFormatException,
                // which the handler below turns into InvalidValueException.
                return Double.parseDouble(value.toString());
            case INTEGER:
                // "3.5" is rejected here rather than truncated, because Long.parseLong accepts
                // integer text only.
                return Long.parseLong(value.toString());
            case BOOLEAN:
                if(value instanceof Boolean) {
                    return (Boolean)value;
                }
                else {
                    final String v = value.toString();
                    // Matching is case-insensitive: "ON" and "T" both give TRUE. Any other text,
                    // including the empty string, is invalid.
                    if(v.equalsIgnoreCase("true") || v.equalsIgnoreCase("t") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("1")) {
                        return Boolean.TRUE;
                    }
                    else if(v.equalsIgnoreCase("false") || v.equalsIgnoreCase("f") || v.equalsIgnoreCase("off") || v.equalsIgnoreCase("0")) {
                        return Boolean.FALSE;
                    }
                    else throw new InvalidValueException(sourceColumn, targetType, value);
                }
            case COLOR:
                return value.toString();
            case DATE:
            case TIMESTAMP:
            case TIME:
            case DATE_EXPIRATION:
                return data.csv.ValueConverter.toTimestamp(value);
            case MULTIPLE_VALUE: // only accepts values with keys defined in the target column
                final String option = value.toString();
                final ColumnOption[] options = targetColumn.getOptions();
                // A null option array rejects every value. Keys must equal the value's string
                // form, so an Integer key 1 does not match the value 1.
                for(int i = 0; options != null && i < options.length; i++) {
                    if(options[i].getKey().equals(option)) {
                        return option;
                    }
                }
                throw new InvalidValueException(sourceColumn, targetType, value);
            case IMAGE:
                if(source instanceof sheets.SheetRow) return "Not yet supported";
                else return data.csv.ValueConverter.toBytes(value);                
            case IMAGEFILE:
                return sourceType.formatValue(value);
            case TEXT:
                return sourceType.formatValue(value);
            default:
                throw new InvalidValueException(sourceColumn, targetType, value);
            }
        }
        catch(InvalidValueException vex) { throw vex; }
        catch(Throwable ex){
            // Every other failure is reported against the source column, with the target type it
            // could not reach.
            throw new InvalidValueException(sourceColumn, targetType, value);
        }
    }
    
    /**
     * Provides a decoration for the source row, through which row data is retrieved with bound columns mapping.
     */
    public class BoundRow implements IndexedValues {
        public IndexedValues source;
        public Boolean cachedChecks;
        public BoundRow(final IndexedValues sourceData) {
            this.source = sourceData;
            this.cachedChecks = null;
        }
        public Object get(final int index) {
            // After matches() has run, the checks-state column reports the cached outcome instead
            // of source data: null when the row passed the filter, 1 when it failed.
            if(index == TemplateBinder.getChecksStateIndex(TemplateBinder.this) && cachedChecks != null) {
                return (cachedChecks == Boolean.TRUE)?  null: Integer.valueOf(1);
            }
            final ColumnBinding bound = (index < TemplateBinder.getColumnBindings(TemplateBinder.this).length)? TemplateBinder.getColumnBindings(TemplateBinder.this)[index]: null;
            // Target columns with no bound source column read as null, as does any index past the
            // bindings.
            if(source == null || bound == null || ColumnBinding.getSourceIndex(bound) < 0) {
                return null;
            }
            else {
                final Object value = source.get(ColumnBinding.getSourceIndex(bound));
                return convertValue(ColumnBinding.getColumn(bound), ColumnBinding.getSourceColumn(bound), value);
            }
        }
        public boolean matches(final Filter altCriteria) {
            boolean failed = false;
            // Stops at the first failing column. Later columns are neither read nor converted.
            for(int i = 0; !failed && i < TemplateBinder.getColumnBindings(TemplateBinder.this).length; i++) {
                try {
                    // Criteria from altCriteria take precedence per column. The binder's own
                    // filter is used only for columns that altCriteria leaves without criteria.
                    Enumeration<Filter.Criterion> constraints = (altCriteria == null)? null: altCriteria.getCriteria(i);
                    if(constraints == null && filter != null) {
                        constraints = filter.getCriteria(i);
                    }
                    failed = failed || !FilterBuilder.matchesAll(constraints, get(i));
                }
                catch(data.csv.ConversionException cex) {
                    cex.printStackTrace();
                    failed = true;
                }
                catch(InvalidValueException vex) {
                    failed = true;
                }
            }
            // Cached so that get() on the checks-state column reflects this result until matches()
            // runs again.
            cachedChecks = !failed;
            return !failed;
        }
    }
    
    /**
     * An instance of rows from the source model mapped to the structure of the target model.
     */
    public BoundRow bindRow(final IndexedValues sourceRow) {
        return new BoundRow(sourceRow);
    }
    /**
     * Returns a copy of the filter `search` whose clause values are converted for the bound source columns;
     * clauses on columns without a bound source column are dropped.
     * @param search the search clause to be interpreted and retargeted into source columns
     */
    public Filter wrapFilter(final Filter search) {
        if(search == null) return null;
        else {
            final FilterBuilder rewritten = new FilterBuilder() {
                @Override
                public FilterBuilder addClause(final int fieldIndex, final Filter.Operator operator, final Object value) {
                    final ColumnBinding binding = (fieldIndex < TemplateBinder.getColumnBindings(TemplateBinder.this).length)? TemplateBinder.getColumnBindings(TemplateBinder.this)[fieldIndex]: null;
                    if(binding == null || ColumnBinding.getSourceIndex(binding) < 0) {
                        return this; // ignores
                    }
                    else {
                        // The clause value is converted into the target column's type, the same
                        // conversion get() applies to row values.
                        return super.addClause(fieldIndex, operator, convertValue(ColumnBinding.getColumn(binding), ColumnBinding.getSourceColumn(binding), value));
                    }
                }
            };
            rewritten.copyFrom(source.getColumnCount(), search);
            return rewritten;
        }
    }
    
    public int getKeyIndex() {
        return keyIndex;
    }
    /**
     * Returns the index of the source column corresponding to the given target-column index `destinationIndex`.
     * @param destinationIndex the index of the target column
     * @return the matching source column index or -1 if missing or out of range
     */
    public int getSourceIndex(final int destinationIndex) {
        return (destinationIndex < 0 || destinationIndex >= columns.length)? -1: ColumnBinding.getSourceIndex(columns[destinationIndex]);
    }
    
    /**
     * Collects the names of the source columns not bound to any target column into `sourceNames`,
     * and the names of the target columns without a bound source column into `targetNames`.
     */
    public void computeDifferences(final List<String> sourceNames, final List<String> targetNames) {
        final int sourceCount= source.getColumnCount(), targetCount= target.getColumnCount();
        final List<Integer> unmatched= new ArrayList<Integer>();
        for(int i = 0; i < sourceCount; i++) {
            unmatched.add(Integer.valueOf(i));
        }
        for(int i = 0; i < targetCount; i++) {
            final int sourceIndex = getSourceIndex(i);
            if(sourceIndex == -1) { // not in source, in target
                // Reported by name, not by label, even though binding used labels.
                targetNames.add(ColumnBinding.getColumn(TemplateBinder.getColumnBindings(TemplateBinder.this)[i]).getName()); // store the target column as missing
            }
            else {
                // Set to null rather than removed, so each list position keeps matching its source
                // column index.
                unmatched.set(sourceIndex, null); // flag the source column as matched
            }
        }
        for(int i = 0; i < sourceCount; i++) {
            if(unmatched.get(i) != null) {
                sourceNames.add(source.getColumn(i).getName()); // store the unmappable source column
            }
        }
    }
    
    /**
     * Binds the columns of the target template to the source columns with the same label,
     * and throws an exception if no key column could be bound.
     * 
     * @throws TemplateMismatchException
     */
    public TemplateBinder(final Template source, final Template target) throws TemplateMismatchException {
        this(source, target, null);
    }
    
    /**
     * Binds the columns of the target template to the source columns with the same label,
     * and throws an exception if no key column could be bound.
     * 
     * @throws TemplateMismatchException
     */
    public TemplateBinder(final Template source, final Template target, final Filter filter) throws TemplateMismatchException {
        this.source = source;
        this.target = target;
        this.filter= filter;
        this.keyIndex = -1;
        this.columns = new ColumnBinding[this.target.getColumnCount()];
        // Taken from the target, so get() compares target indexes against it.
        this.checksStateIndex = target.columnIndex(ColumnRole.CHECKS_STATE);
        // step 1: a map of the target columns
        final HashMap<String, ColumnBinding> usedColumns = new HashMap<String, ColumnBinding>();
        ColumnBinding binding;
        String columnKey = null, criterionKey = null;
        for(int i = 0; i < this.columns.length; i++) {
            final Column col = target.getColumn(i); // for all columns in the target
            columnKey = columnLabel(col);
            // The key criterion comes from the target's first KEY column. The source's first KEY
            // column is used only when the target has none.
            if(criterionKey == null && col.getContent() == ColumnRole.KEY) {
                criterionKey = columnKey; // label of the first key column of the target
            }
            this.columns[i] = new ColumnBinding(col, i);
            // If two target columns share a label, the later one replaces the earlier one here,
            // and the earlier one can never receive a source column.
            usedColumns.put(columnKey, columns[i]); // binding not yet ready to use
        }
        for(int i = 0; i < source.getColumnCount(); i++) { // for all columns in the source, relatively to the target
            // bind the source column to the target column with the same label
            final Column col = source.getColumn(i);
            columnKey = columnLabel(col);
            if(criterionKey == null && col.getContent() == ColumnRole.KEY) {
                criterionKey = columnKey; // label of the first key column of the source, if the target has none
            }
            binding = usedColumns.get(columnKey);
            if(binding != null) {
                binding.bindSource(col, i); // a later source column with the same label replaces an earlier one
                if(keyIndex < 0 && criterionKey != null && columnKey.equals(criterionKey)) {
                    // keyIndex is a target index: the first target column whose label equals the
                    // key criterion and that got a source column.
                    keyIndex = ColumnBinding.getIndex(binding);
                }
            }
        }
        // Binding fails as a whole when no key could be matched, even if every other column was
        // bound.
        if(keyIndex < 0) throw new TemplateMismatchException(source, usedColumns);
    }
    
}
