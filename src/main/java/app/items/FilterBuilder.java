package app.items;

import data.csv.ConversionException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Filter clauses
 */
public class FilterBuilder implements Filter
{
	/**
	 * Stays null until the first addClause; count, clear and getCriteria accept null.
	 */
	public ArrayList<FilterClause> clauses;
	
	/** Create filter */
	public FilterBuilder()
	{
		this.clauses = null;		
	}	
	
	/** Create filter; the name is ignored */
	public FilterBuilder(String name)
	{
	}
	
	/** Compare values according to Operator comparison */
	public static boolean compare(Operator op, Object condition, Object value) throws ConversionException
	{
        // EQUALS and NOT_EQUALS call condition.equals, so the condition must not be null for them.
        if (op == Operator.EQUALS)
        	return condition.equals(value);	
        else if (op == Operator.NOT_EQUALS)
        	return !condition.equals(value);
        else if (op == Operator.NULL)
        	return (value == null);       	
        else if (op == Operator.NOT_NULL)
        	return (value != null);      
        else if (value != null && condition != null)
        {
        	if (condition instanceof Comparable == false)
        		throw new ConversionException("Condition value is uncomparable", condition);	        	
        	if (value instanceof Comparable == false)
        		throw new ConversionException("Value is uncomparable", value);
        	// Classes must match exactly, so Integer 5 against Long 5 throws instead of comparing.
        	if (condition.getClass() != value.getClass())
        		throw new ConversionException("Invalid classes: " + condition.getClass().getSimpleName() + " vs " + value.getClass().getSimpleName(), null);
			switch (op)
			{
			// The data value is the left operand: with condition 10, value 12 passes
			// EQUALS_GREATER.
			case EQUALS_GREATER: return (((Comparable)value).compareTo((Comparable)condition) >= 0);	
        		case EQUALS_LESS: return (((Comparable)value).compareTo((Comparable)condition) <= 0);	
        			case GREATER: return (((Comparable)value).compareTo((Comparable)condition) > 0);	
        				case LESS: return (((Comparable)value).compareTo((Comparable)condition) < 0);
        				// Every current operator is handled above; a new enum constant would land
        				// here and never match.
        				default: return false;
			}
        }
        
        // An ordering operator with a null value or condition counts as a match, so an open bound
        // or empty cell never excludes a row.
        return true;
	}	
	
	/** 
	 * Value matches single criterion?
	 * @param value Data value  
	 * @throws ConversionException Comparison problem
	 */
	public static boolean matchesCriterion(Criterion criterion, Object value) throws ConversionException
	{
		// A null criterion matches everything.
		return (criterion == null) ? true : compare(criterion.getOperator(), criterion.getValue(), value);
	}
	
	/**
	 * Value matches all of the listed criteria?
	 * @param criteria Values to compare to
	 * @param value Data value  
	 */
	public static boolean matchesAll(Enumeration<Criterion> criteria, Object value) throws ConversionException
	{
		boolean status = true;
		// Stops at the first failing criterion; a null or empty enumeration gives true.
		for (; status && criteria != null && criteria.hasMoreElements(); status = matchesCriterion(criteria.nextElement(), value));
		return status;
	}	
	
	/**
	 * Value is at least...? 
	 * @param compareTo Lower bound
	 * @param value Current value, must match first argument
	 */
	public static boolean isAtLeast(Object compareTo, Object value)
	{
		try
		{
			return compare(Operator.EQUALS_GREATER, compareTo, value);
		}
		catch (ConversionException convEx)
		{
			// Mismatched or uncomparable types are logged and reported as false rather than
			// thrown.
			convEx.printStackTrace();
			return false;
		}
	}
	
	/** Filter-clause */
	public class FilterClause implements Criterion
	{
		/**
		 * FilterClause is a non-static inner class, so each clause keeps a reference to its
		 * builder.
		 */
		public Operator operator;
		public Object value;
		public int column;

		/** Extend filter */
		public FilterClause(int column, Operator operator, Object value)
		{
			this.column = column;
			this.operator = operator;
			this.value = value;
		}

	    /**
	     * Get first part of restriction condition
	     * @return One of Operator
	     */
	    @Override
	    public Operator getOperator()
	    {
	    	return operator;
	    }

	    /**
	     * Get second part of condition
	     * @return E.g. Boolean / Integer
	     */
	    @Override
	    public Object getValue()
	    {
	    	return value;
	    }
	    
	    @Override
	    public String toString()
	    {
	    	return "[" + this.operator + " " + this.value + "]";
	    }
	}	
	
	/**
	 * Get chain of interrelated criteria
	 * @param column Table column (0-based) to filter
	 * @return Criteria values, or null for 'no criteria'
	 */
	@Override
	public Enumeration<Criterion> getCriteria(final int column)
	{
		// Returns null, not an empty enumeration, when no clauses exist.
		if (this.clauses == null)
			return null;
	
		// Scans the live clause list in insertion order and yields only clauses for this column.
		Enumeration<Criterion> filter = new Enumeration<Criterion>()
			{	// Status
				FilterClause clause;
				int position = 0;
				
				// Iterator
				@Override
				public boolean hasMoreElements()
				{
					// Idempotent: a found clause stays buffered until nextElement takes it, so
					// repeated calls do not skip entries.
					while (clause == null && position < clauses.size())						
						if ((clause = clauses.get(position++)).column != column)
							clause = null;						
					
					return clause != null;
				}

				// Iterator
				@Override
				public FilterClause nextElement()
				{
					if (!hasMoreElements()) throw new NoSuchElementException();
					FilterClause current = clause;
					clause = null;
					return current;
				}
			};
			
		// The probe consumes nothing because the match stays buffered; a column without clauses
		// gives null.
		return filter.hasMoreElements() ? filter : null;
	}
	
	/** 
	 * Add criterion
	 * @param column Index of value (0-based)...
	 * @param operator How to determine matches
	 * @param value To compare with
	 * @return This for chaining
	 */
	public FilterBuilder addClause(int column, Operator operator, Object value)
	{
		if (this.clauses == null)
			this.clauses = new ArrayList<FilterClause>();
		this.clauses.add(new FilterClause(column, operator, value));
		return this;
	}
	
	/** 
	 * Copy criteria
	 * @param columnCount Number of columns to copy criteria for
	 * @param criteria Criteria source
	 * @return This for chaining
	 */
	public FilterBuilder copyFrom(int columnCount, Filter criteria)
	{
		// Only columns 0 to columnCount-1 are copied, and clauses are appended to existing ones
		// rather than replacing them.
		for (int col = 0; col < columnCount; col++)
		{
			Enumeration<Criterion> rowFilter = criteria.getCriteria(col);
			for (; rowFilter != null && rowFilter.hasMoreElements(); )
			{
				Criterion criterion = rowFilter.nextElement();
				this.addClause(col, criterion.getOperator(), criterion.getValue());
			}
		}
		
		return this;
	}
	
	/** Name is ignored */
	public FilterBuilder withName(String name)
	{
		return this;
	}

	/** 
	 * Add upper constraint
	 * @param column Index 
	 * @param value To match
	 * @return This for chaining
	 */
	public FilterBuilder whereAtMost(int column, Object value)
	{
		return this.addClause(column, Operator.EQUALS_LESS, value);
	}
	
	/** 
	 * Add lower constraint
	 * @param column Index 
	 * @param value To match
	 * @return This for chaining
	 */
	public FilterBuilder whereAtLeast(int column, Object value)
	{
		return this.addClause(column, Operator.EQUALS_GREATER, value);
	}
	
	/** Reset filter */
	public void clear()
	{
		// Leaves an empty list; getCriteria then returns null for every column.
		if (this.clauses != null)
			this.clauses.clear();
	}
	
	/** Number of clauses */
	public int count()
	{
		return this.clauses == null ? 0 : this.clauses.size();
	}
}
