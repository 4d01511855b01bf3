/*
 * Tests how a range is built from a filter's criteria at one index. The bounds and their
 * strictness are kept, and a null bound leaves that side open. Comparing values of different
 * types, or building a range from an equality clause, is refused.
 */
package app.items;

import static org.junit.Assert.*;

import app.items.Filter.Operator;
import data.csv.ConversionException;
import org.junit.Test;

public class FilterRangeTest
{
	@Test
	public void rangeFromFilterKeepsBoundsAndStrictness() throws Exception
	{
		// Index 2 gets at-least 5 and less-than 10; the clause on index 3 is not part of
		// getCriteria(2).
		FilterBuilder filter = new FilterBuilder().whereAtLeast(2, 5L).addClause(2, Operator.LESS, 10L).whereAtMost(3, 1L);
		RangeBuilder range = new RangeBuilder().fromCriteria(filter.getCriteria(2));
		assertEquals(5L, range.getLowerValue());
		assertEquals(10L, range.getUpperValue());
		// 5 is inside because at-least includes it, 10 is outside because less-than excludes it,
		// and 4 is below the lower bound.
		assertTrue(FilterBuilder.matchesAll(range.criteria(), 5L));
		assertFalse(FilterBuilder.matchesAll(range.criteria(), 10L));
		assertFalse(FilterBuilder.matchesAll(range.criteria(), 4L));
		// With a null lower bound and an upper bound of 3, the value 1 matches.
		assertTrue(FilterBuilder.matchesAll(new RangeBuilder().setRange(null, 3L).criteria(), 1L));
		// An index without clauses gives null criteria.
		assertNull(filter.getCriteria(0));
	}

	@Test
	public void mismatchedOrUnrangeableCriteriaAreRefused()
	{
		try
		{
			// A Long compared with an Integer throws ConversionException instead of being compared
			// as a number.
			FilterBuilder.compare(Operator.GREATER, 5L, 6);
			fail();
		}
		catch (ConversionException expected)
		{
		}
		FilterBuilder equality = new FilterBuilder().addClause(0, Operator.EQUALS, "x");
		try
		{
			// An equality clause gives no bounds, so fromCriteria throws IllegalArgumentException.
			new RangeBuilder().fromCriteria(equality.getCriteria(0));
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
