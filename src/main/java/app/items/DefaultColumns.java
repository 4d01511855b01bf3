/*
 * Supplies a fixed layout of eleven columns, indexes 0 to 10, and maps column roles to those
 * indexes. The constructor fills the columns array once from defaultColumn, and getColumn and
 * getColumnCount read that array. The static columnFor instead builds a fresh Column on every
 * call. Each Column works out its role, type, access, required flag and default value from its
 * index alone, so those switches must stay in step with the names in defaultColumn.
 */
package app.items;

/**
 * Default columns for an empty inventory
 */
public class DefaultColumns implements Template
{	public Column[] columns;
	public String name;

	/** Create instance */
	public DefaultColumns(String tableName)
	{
		this.name = tableName;
		// The count 11 covers the named cases 0 to 10 in defaultColumn; a larger count would add
		// generic entries named like "Column #11".
		this.columns = new Column[11];
		for (int i = 0; i < columns.length; i++) this.columns[i] = createColumn(i);
	}	
	
	/** Determine column for role */
	@Override
	public int columnIndex(ColumnRole role)
	{
		// Index 2 (Quantity) has no role case here. Any role without a case, TOTAL_QUANTITY
		// included, yields -1, and passing -1 on to getColumn would throw.
		switch (role)
		{
		case KEY: return 0;
		case DESCRIPTION: return 1;
		case NOTE: return 3;
		case TAGS: return 4;
		case UID: return 5;
		case TIMESTAMP_CREATED: return 6;
		case TIMESTAMP_MODIFIED: return 7;
		case ORIGIN: return 8;
		case CHECKS_STATE: return 10;
			default: return -1;
		}
	}
	
	/**
	 * Builds a new Column from defaultColumn on each call rather than reading an instance's array.
	 * Unlike columnIndex it maps TOTAL_QUANTITY, to index 9, and it returns null for roles with no
	 * case.
	 */
	public static Column columnFor(ColumnRole role)
	{
		switch (role)
		{
		case KEY: return DefaultColumns.defaultColumn(0);
		case DESCRIPTION: return DefaultColumns.defaultColumn(1);
		case NOTE: return DefaultColumns.defaultColumn(3);
		case TAGS: return DefaultColumns.defaultColumn(4);
		case UID: return DefaultColumns.defaultColumn(5);
		case TIMESTAMP_CREATED: return DefaultColumns.defaultColumn(6);
		case TIMESTAMP_MODIFIED: return DefaultColumns.defaultColumn(7);
		case ORIGIN: return DefaultColumns.defaultColumn(8);
		case CHECKS_STATE: return DefaultColumns.defaultColumn(10);
		case TOTAL_QUANTITY: return DefaultColumns.defaultColumn(9);
			default: return null;
		}
	}

	/** Number of columns */
	@Override
	public int getColumnCount()
	{
		return columns.length;
	}

	/** Create column */
	public Column createColumn(final int index)
	{
		return defaultColumn(index);
	}

	/** Get column definition */
	@Override
	public Column getColumn(final int index)
	{
		// An index outside 0 to 10 throws ArrayIndexOutOfBoundsException.
		return columns[index];
	}

	/** Table name */
	@Override
	public String getName()
	{
		return name;
	}

	/** Default column content */
	public static Column defaultColumn(final int index)
	{
		final String name;
		final String description;
		
		switch (index) {
		case 0:
			name = "Barcode / Item-ID";
			description = null;
			break;
			case 1:
				name = "Description";
				description = null;
				break;
				case 2:
					name = "Quantity";
					description = null;
					break;
					case 3:
						name = "Note";
						description = null;
						break;
						case 4:
							name = "Labels";
							description = "User labels";
							break;
							case 5:
								name = "_UID";
								description = "Universal ID";
								break;
								case 6:
									name = "_Created";
									description = "Date created";
									break;
									case 7:
										name = "_Modified";
										description = "Date modified";
										break;
										case 8:
											name = "_Origin";
											description = "Origin ID";
											break;							
											case 9:
												name = "Total quantity";
												description = null;
												break;
												case 10:
													name = "_Checks";
													description = "Checks state";
													break;
												default:
													name = "Column #" + index;
													description = null;
													break;
		}
		// A null description is replaced by generated text, so every Column gets a non-null
		// description. For example, index 2 gives "This contains the Quantity", and index 12 gives
		// the name "Column #12" with "This contains the Column #12".
		return new Column(index, name, description == null ? "This contains the " + name : description);
	}

	/** Column definition */
	public static class Column implements Template.Column
	{	public int index;
		public String name;
		public String description;

		/** Description text */
		public Column(int index, String name, String description)
		{
			this.index = index;
			this.name = name;
			this.description = description;
		}

		@Override
		public Object getDefaultValue()
		{
			// Only the Quantity column defaults to 1; every other index defaults to null.
			return index == 2 ? Integer.valueOf(1) : null;
		}

		@Override
		public String getDescription()
		{
			return description;
		}

		@Override
		public String getName()
		{
			return name;
		}

	    @Override
	    public String getPattern() 
	    {
	        return null;
	    }		
		
	    @Override
	    public boolean isRequired() 
	    {
	        // Only Key (0) and Quantity (2) are required.
	        return this.index == 0 || this.index == 2;
	    }		
	    
	    @Override
	    public ColumnAccess getAccess() 
	    {
	        // Indexes 0 to 4 are editable; all remaining indexes, 5 to 10 and any beyond, are
	        // hidden.
	        switch(this.index) {
	            case 0:
	            case 1:
	            case 2:
	            case 3:
	            case 4: return ColumnAccess.EDITABLE;
	        }	    	
	        return ColumnAccess.HIDDEN;
	    }		
		
		@Override
		public ColumnRole getContent()
		{
			// Index 2 falls through to GENERIC, as does any index from 11 up, so the Quantity
			// column carries no specific role.
			switch (index)
			{
			case 0: return ColumnRole.KEY;
				case 1: return ColumnRole.DESCRIPTION;
					case 3: return ColumnRole.NOTE;
						case 4: return ColumnRole.TAGS;
							case 5: return ColumnRole.UID;
								case 6: return ColumnRole.TIMESTAMP_CREATED;
									case 7: return ColumnRole.TIMESTAMP_MODIFIED;
										case 8: return ColumnRole.ORIGIN;
											case 9: return ColumnRole.TOTAL_QUANTITY;
										case 10: return ColumnRole.CHECKS_STATE;
										default: return ColumnRole.GENERIC;
			}
		}

		@Override
		public ColumnType getType()
		{
			// Indexes beyond 10 have no type and return null.
			switch (index)
			{
			case 0: return ColumnType.TEXT;
				case 1: return ColumnType.TEXT;
					case 2: return ColumnType.QUANTITY;
						case 3: return ColumnType.TEXT;
							case 4: return ColumnType.TEXT;
								case 5: return ColumnType.INTEGER;
									case 8: return ColumnType.TEXT;
										case 10: return ColumnType.INTEGER;
										case 6: return ColumnType.TIMESTAMP;
											case 7: return ColumnType.TIMESTAMP;
												case 9: return ColumnType.DECIMAL;
												default: return null;
												
			}
		}

		@Override
		public ColumnOption[] getOptions()
		{
			return null;
		}
	}
}
