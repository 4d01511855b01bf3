/*
 * Holds an optional lower and upper bound for one value range and converts between those bounds
 * and Filter criteria. fromCriteria and setRange replace both bounds, while setLower and setUpper
 * create an inclusive bound on first use. criteria exposes the current bounds as an enumeration of
 * at most two entries, lower first.
 */
package app.items;

import app.items.Filter.Criterion;
import app.items.Filter.Operator;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Helper for filter-ranges
 */
public class RangeBuilder
{
	public RangeBound lower;
	public RangeBound upper;

	/** Start without boundaries */
	public RangeBuilder()
	{
		this.lower = null;
		this.upper = null;
	}


	/** Initialize from enumeration */
	public RangeBuilder fromCriteria(Enumeration<Criterion> filter)
	{
		// Starting from no bounds means a bound absent from the input stays null rather than
		// keeping an earlier value.
		this.reset();
		for (; filter != null && filter.hasMoreElements(); )
		{
			Criterion criterion = filter.nextElement();
			switch (criterion.getOperator())
			{
				case EQUALS_GREATER:
				case GREATER:					
					// The bound is created with the criterion's own operator first, so setLower
					// finds it non-null and keeps a strict GREATER instead of its inclusive
					// default. A later lower criterion replaces an earlier one.
					this.lower = new RangeBound(criterion.getOperator());
					this.setLower(criterion.getValue());
					break;
				case EQUALS_LESS:
				case LESS:
					this.upper = new RangeBound(criterion.getOperator());
					this.setUpper(criterion.getValue());
					break;
				// Only the four ordering operators can form a range; EQUALS, NOT_EQUALS, NULL and
				// NOT_NULL throw.
				default: throw new IllegalArgumentException("Type " + criterion.getOperator() + " not supported");
			}
		}

		return this;
	}

	/** Upper boundary value, if any */
	public Object getUpperValue()
	{
		return this.upper == null ? null : this.upper.value;
	}


	/** Lower boundary value, if any */
	public Object getLowerValue()
	{
		return this.lower == null ? null : this.lower.value;
	}

	/** Set range */
	public RangeBuilder setRange(Object lower, Object upper)
	{
		// Both bounds are recreated as inclusive even when given null values, so criteria still
		// yields them, with null values.
		this.reset();
		this.setLower(lower);
		this.setUpper(upper);
		return this;
	}

	/** Remove both boundaries */
	public RangeBuilder reset()
	{
		this.lower = null;
		this.upper = null;
		return this;
	}

	/** Upper limit */
	public RangeBuilder setUpper(Object value)
	{
		if (this.upper == null) this.upper = new RangeBound(Operator.EQUALS_LESS);
		this.upper.value = value;
		return this;
	}

	/** Lower limit */
	public RangeBuilder setLower(Object value)
	{
		if (this.lower == null) this.lower = new RangeBound(Operator.EQUALS_GREATER);
		this.lower.value = value;
		return this;
	}	

	/** Filter values */
	public Enumeration<Criterion> criteria()
	{
		Enumeration<Criterion> both = new Enumeration<Criterion>()
		{	private RangeBound bound;
			private int position;

			@Override
			public boolean hasMoreElements()
			{
				// Position 0 reads lower and position 1 reads upper at call time. A null bound is
				// skipped, and bounds changed after criteria was called are still seen.
				for (; this.bound == null && this.position < 2; ++this.position)
					this.bound = this.position == 0 ? RangeBuilder.this.lower : RangeBuilder.this.upper;
					return this.bound != null;
			}

			@Override
			public Criterion nextElement()
			{	// Protocol
				if (!this.hasMoreElements()) throw new NoSuchElementException();
				// Extract and reset
				Criterion remaining = this.bound;
				this.bound = null;
				return remaining;
			}
		};
		return both;
	}

	/** Limit criteria */
	public class RangeBound implements Criterion
	{
		public Operator operator;
		public Object value;

		public RangeBound(Operator direction)
		{
			this.operator = direction;
			this.value = null;
		}

		@Override
		public Operator getOperator()
		{
			return operator;
		}

		@Override
		public Object getValue()
		{
			return this.value;
		}		
	}
}
