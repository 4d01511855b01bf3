/*
 * Checks ValueConverter: bytes go to text and back unchanged, unreadable text raises
 * ConversionException, and numbers, booleans and dates are read from text or numbers.
 */
package data.csv;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueConverterTest
{
	@Test
	public void blobTextRoundTripsAndBadTextIsRefused() throws Exception
	{
		byte[] blob = { 0, 1, -2, 127, 64 };
		String text = ValueConverter.toText(blob);
		assertArrayEquals(blob, ValueConverter.toBytes(text));
		try
		{
			ValueConverter.toBytes("not base64!");
			fail();
		}
		catch (Exception expected)
		{
			assertTrue(expected instanceof ConversionException);
		}
	}

	@Test
	public void textValuesConvertByTheirForm() throws Exception
	{
		assertEquals(Long.valueOf(42), ValueConverter.toLong("42"));
		assertEquals(2.5, ValueConverter.toDouble("2.5"), 0);
		// 3.00000001 prints as 3, while -2.5 keeps its sign and fraction.
		assertEquals("3", ValueConverter.toText(3.00000001));
		assertEquals("-2.5", ValueConverter.toText(-2.5));
		assertTrue(ValueConverter.toBoolean("TRUE"));
		assertFalse(ValueConverter.toBoolean(0));
		Long day = ValueConverter.toTimestamp("2024-03-05");
		// 05/03/2024 gives the same timestamp as 2024-03-05, so it is read day first.
		assertEquals(day, ValueConverter.toTimestamp("05/03/2024"));
	}
}
