/*
 * Holds a template as an ordered list of columns plus a map from content role to column, which
 * columnIndex uses to find the position of the column with a given role. Columns are inner-class
 * instances bound to the enclosing template: setContent, reached through copyFrom and the copy
 * constructor, registers any non-generic role in that template's map, whether or not the column is
 * in the list yet. Columns are built either field by field through configure and chained setters,
 * or copied from any Template.Column. A copy takes id, help text, sort order, extra value and raw
 * value only when the source is an ExtendedColumn.
 */
package app.items;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Default template keeping its columns in a list, along with an index of the columns by content role.
 */
public class DefaultTemplate implements ItemStore.Record<Template>, Template {
    
    /**
     * Maps each non-generic role to the last column registered with it, so a later column with the
     * same role replaces the earlier entry. Entries are added only by DefaultColumn.setContent and
     * are not removed by clearColumns.
     */
    public HashMap<ColumnRole, DefaultColumn> contentIndex;
    public String name;
    public Object rowId;
    public long lastModified;
    /**
     * The order of this list defines the indexes used by getColumn and columnIndex.
     */
    public ArrayList<DefaultColumn> columns;
    
    /**
     * Extra attributes that the DefaultColumn copy constructor takes only when the source
     * implements this interface. Other sources give id -1, null help text, sort order 0 and null
     * extra and raw values.
     */
    public static interface ExtendedColumn extends Template.Column {
        public long getId();
        public String getHelpText();
        public Object getRawValue();
        public int getSortOrder();
        public Object getExtraValue();
    }
    
    /**
     * Non-static, so every instance belongs to a DefaultTemplate and writes its role into that
     * template's contentIndex.
     */
    public class DefaultColumn implements ExtendedColumn {
        public long id;
        public String name;
        public String description;
        public ColumnType type;
        public boolean required;
        public ColumnAccess access;
        public ColumnRole content;
        public String helpText;
        public int sortOrder;// presentation order of the column
        public Object extraValue;
        public Object rawValue;
        public ColumnOption[] options;
        public String pattern;
        public Object defaultValue;
        
        /**
         * Copies the attributes of the given column into the given instance, registering its content role.
         */
        public static DefaultColumn copyOf(DefaultColumn instance, Column columnSource) {
            return instance.copyFrom(columnSource);
        }
        
        /**
         * Copies only the attributes declared by Template.Column, leaving id, help text, sort
         * order, extra value and raw value unchanged. The content goes through setContent so that
         * the role index stays in step.
         */
        public final DefaultColumn copyFrom(Template.Column columnSource) {
            this.name = columnSource.getName();
            this.description = columnSource.getDescription();
            this.type = columnSource.getType();
            this.options = columnSource.getOptions();
            this.required = columnSource.isRequired();
            this.access = columnSource.getAccess();
            this.defaultValue = columnSource.getDefaultValue();
            this.pattern = columnSource.getPattern();
            setContent(columnSource.getContent());
            return this;
        }
        
        public void setContent(final ColumnRole role) {
            // A null role is stored as GENERIC, and generic columns are never put into the index,
            // since many columns may share that role.
            if(role == null || role==ColumnRole.GENERIC) {
                this.content = ColumnRole.GENERIC;
            }
            else {
                this.content=role;
                // Registers in the enclosing template even if this column has not been added to
                // that template's column list.
                getContentIndex(DefaultTemplate.this).put(role, DefaultColumn.this);
            }
        }
        
        @Override
        public int getSortOrder() {
            return this.sortOrder;
        }
        @Override
        public Object getExtraValue() {
            return this.extraValue;
        }
        
        /**
         * For example, name "price", required, type DECIMAL gives "price required DECIMAL"; if not
         * required, it gives "price DECIMAL".
         */
        public String toString() {
            return name + (required?" required ": " ")+type;
        }

        @Override
        public long getId() {
            return id;
        }
        @Override
        public Object getDefaultValue() {
            return defaultValue;
        }
        @Override
        public String getName() {
            return name;
        }

        @Override
        public ColumnType getType() {
            return type;
        }
        @Override
        public boolean isRequired() {
            return required;
        }
        @Override
        public String getDescription() {
            return description;
        }
        @Override
        public ColumnAccess getAccess() {
            return access;
        }
        @Override
        public ColumnRole getContent() {
            return content;
        }

        @Override
        public ColumnOption[] getOptions() {
            return options;
        }
        @Override
        public Object getRawValue() {
            return rawValue;
        }
        
        @Override
        public String getHelpText() {
            return helpText;
        }
        
        public DefaultColumn setPattern(final String inputPattern) {
            DefaultColumn.this.pattern = inputPattern;
            return DefaultColumn.this;
        }
        @Override
        public String getPattern() {
            return DefaultColumn.this.pattern;
        }
        public DefaultColumn setDefaultValue(final Object defaultInput) {
            this.defaultValue = defaultInput;
            return DefaultColumn.this;
        }
        public DefaultColumn setName(final String inputName) {
            this.name = inputName;
            return DefaultColumn.this;
        }
        
        /**
         * Sets the core attributes and clears the default value and pattern, while id, help text,
         * content and sort order are kept. So setPattern or setDefaultValue must be called after
         * this, not before.
         */
        public DefaultColumn configure(String name, String description, ColumnType type, ColumnOption[] options, boolean required, ColumnAccess access) {
            DefaultColumn.this.name = name;
            DefaultColumn.this.description = description;
            DefaultColumn.this.type = type;
            DefaultColumn.this.options = options;
            DefaultColumn.this.required = required;
            DefaultColumn.this.access = access;
            DefaultColumn.this.defaultValue = null;
            DefaultColumn.this.pattern = null;
            return DefaultColumn.this;
        }
        public DefaultColumn setHelpText(String helpText) {
            DefaultColumn.this.helpText = helpText;
            return DefaultColumn.this;
        }
        
        public DefaultColumn setDescription(String description) {
            DefaultColumn.this.description = description;
            return DefaultColumn.this;
        }
        public DefaultColumn setSortOrder(final Number orderIndex) {
            // A null order becomes 0, and other numbers are truncated by intValue; for example,
            // 2.7 gives 2.
            DefaultColumn.this.sortOrder = (orderIndex == null)? 0 : orderIndex.intValue();
            return DefaultColumn.this;
        }
        /**
         * The display name is stored as help text, which TemplateBinder.columnLabel prefers over
         * the name when matching columns.
         */
        public DefaultColumn(long uid, final String displayName) {
            content = ColumnRole.GENERIC;
            DefaultColumn.this.id = uid;
            DefaultColumn.this.helpText = displayName;
        }
        public DefaultColumn() {
            // An id of -1 marks a column with no persistence id, as addNewColumn also passes.
            this(-1, null);
        }        
        public DefaultColumn(Template.Column source, boolean substituteNameWithHelpText) {
            // copyFrom runs first, so the role is registered before the extended fields are
            // filled.
            DefaultColumn.this.copyFrom(source);
            if(source instanceof DefaultTemplate.ExtendedColumn) {
                DefaultColumn.this.id = ((DefaultTemplate.ExtendedColumn)source).getId();
                DefaultColumn.this.helpText = ((DefaultTemplate.ExtendedColumn)source).getHelpText();
                DefaultColumn.this.sortOrder = ((DefaultTemplate.ExtendedColumn)source).getSortOrder();
                DefaultColumn.this.extraValue = ((DefaultTemplate.ExtendedColumn)source).getExtraValue();
                DefaultColumn.this.rawValue = ((DefaultTemplate.ExtendedColumn)source).getRawValue();
            }
            else {
                DefaultColumn.this.id = -1;
                DefaultColumn.this.helpText = null;
                DefaultColumn.this.sortOrder = 0;
                DefaultColumn.this.extraValue = null;
                DefaultColumn.this.rawValue = null;
            }
            // With substitution on, a source with help text "Qty" and name "quantity" yields name
            // "Qty"; without help text, the copied name stays.
            if(substituteNameWithHelpText && DefaultColumn.this.helpText != null) {
                DefaultColumn.this.name = DefaultColumn.this.helpText;
            }
        }
    }
    
    public long getLastModified() {
        return lastModified;
    }
    public String getName() {
        return name;
    }
    public Object getRowId() {
        return rowId;
    }
    
    public DefaultTemplate() {
        this(null, 0, null, 0);
    }
    
    public DefaultTemplate(Object rowid, long timeModified, String name, int nColumns){
        this.rowId=rowid;
        this.lastModified=timeModified;
        this.name=name;
        // The count is only an initial capacity; zero or a negative count falls back to the
        // default capacity.
        if(nColumns > 0) {
            columns = new ArrayList<DefaultColumn>(nColumns);
        }
        else {
            columns = new ArrayList<DefaultColumn>();
        }
        contentIndex = new HashMap<ColumnRole, DefaultColumn>();
    }

    public DefaultTemplate(final Object rowid, final long timeModified, final Template inputTemplate) {
        // Delegation leaves rowId null and lastModified 0, so both are set afterwards.
        this(inputTemplate, false);
        this.rowId=rowid;
        this.lastModified=timeModified;
    }

    public DefaultTemplate(final Template inputTemplate, final boolean substituteColumnNamesWithHelpTexts) {
        this(null, 0, inputTemplate.getName(), inputTemplate.getColumnCount());
        // Each copied column registers its role in this template while it is being built, so
        // columnIndex works once the loop ends.
        for(int index = 0; index < inputTemplate.getColumnCount(); index++) {
            add(new DefaultColumn(inputTemplate.getColumn(index), substituteColumnNamesWithHelpTexts));
        }
    }

    public DefaultColumn addColumn(final long persistenceId, final String name, final String displayName, final String description, final ColumnType type, final ColumnOption[] options, final boolean required, final ColumnAccess access){
        // The display name becomes the help text and the name becomes the column name, and the
        // column is appended at the end of the list.
        return add(new DefaultColumn(persistenceId, displayName).configure(name, description, type, options, required, access));
    }
    
    /**
     * Adds a copy of the given column, registering its content role.
     */
    public DefaultColumn addColumnFrom(Column column) {
        DefaultColumn copy=DefaultColumn.copyOf(new DefaultColumn(), column);
        // copyFrom has already registered the same role for this copy, so this call maps that role
        // to the same column again.
        copy.setContent(column.getContent());
        return add(copy);
    }
    
    /**
     * Returns the field itself, so writes through it change this template's role index.
     */
    public static HashMap getContentIndex(DefaultTemplate table) {
        return table.contentIndex;
    }

    public DefaultColumn add(final DefaultColumn column){
        columns.add(column);
        return column;
    }
    
    public DefaultColumn addNewColumn(String name, String description, ColumnType fieldType, ColumnOption[] options, boolean required, ColumnAccess access) {
        return addColumn(-1L, name, null, description, fieldType, options, required, access);
    }
    
    public DefaultColumn getColumn(int index){
        return columns.get(index);
    }

    /**
     * Removes all columns; the content role index is kept.
     */
    public void clearColumns(){
        columns.clear();
    }
    
    /**
     * Changes the id of whatever column is passed, whether or not it belongs to this template.
     */
    public DefaultColumn setId(final DefaultColumn column, final long id) {
        column.id=id;
        return column;
    }
    
    public DefaultTemplate setName(final String aName) {
        this.name=aName;
        return this;
    }

    public DefaultTemplate setLastModified(final long aTime) {
        this.lastModified=aTime;
        return this;
    }

    public DefaultTemplate setRowId(final Object rowid) {
        this.rowId=rowid;
        return DefaultTemplate.this;
    }
    
	@Override
	public int columnIndex(ColumnRole content) {
        final DefaultColumn definition=contentIndex.get(content);
		// Gives -10 when no column holds the role. If the indexed column is no longer in the list,
		// for example after clearColumns, indexOf yields -1 instead.
		return (definition == null)? -10 : columns.indexOf(definition);
	}
	
    public int getColumnCount(){
        return columns.size();
    }
    
    /**
     * Returns the template itself as the stored record value.
     */
    public Template get() {// for implementing ItemStore.Record<T> interface
        return DefaultTemplate.this;
    }

}
