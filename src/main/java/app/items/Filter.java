package app.items;

import java.util.Enumeration;

/**
 * Items on constraints
 */
public interface Filter
{
	public enum Operator
	{
		NULL, NOT_NULL, NOT_EQUALS, EQUALS, EQUALS_GREATER, EQUALS_LESS, GREATER, LESS;
		
		/** Determine whether current type implies 'less' */
		public boolean isLess()
		{
			return (this == Operator.EQUALS_LESS || this == Operator.LESS);
		}
		
		/** Determine whether current type implies 'greater' */
		public boolean isGreater()
		{
			return (this == Operator.EQUALS_GREATER || this == Operator.GREATER);
		}	
	}
	
	/**
	 * One operator and comparison value; several per column are combined with AND by
	 * FilterBuilder.matchesAll.
	 */
	static interface Criterion
	{	Operator getOperator();
		Object getValue();
	}
	
	/**
	 * May return null when the column has no criteria.
	 */
	public Enumeration<Criterion> getCriteria(int column);
}
