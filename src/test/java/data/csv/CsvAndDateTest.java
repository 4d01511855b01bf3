/*
 * Round-trips CSV text through CsvWriter and CsvReader with a chosen separator, and checks that a
 * record with a different field count raises CsvException. It then checks that IsoDateTime turns
 * offsets and short fractions into the right instant and that impossible or malformed dates raise
 * ConversionException.
 */
package data.csv;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import org.junit.Test;

public class CsvAndDateTest
{
	@Test
	public void writerOutputReadsBackWithQuotesSeparatorsAndLineBreaks() throws Exception
	{
		// Each row tests a case the writer must quote: the separator inside a value, quotes with a
		// newline, and an empty field. Every row has two fields, so the field-count check does not
		// trip.
		String[][] rows = { { "key", "description" }, { "A;1", "say \"hi\"\nnext" }, { "", "x" } };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CsvWriter writer = new CsvWriter(out, ';');
		for (String[] row : rows)
		{
			writer.newRecord();
			for (String value : row)
				writer.writeField(value);
		}
		// The writer is closed before its bytes are taken from the stream.
		writer.close();

		CsvReader reader = new CsvReader(new ByteArrayInputStream(out.toByteArray()), ';');
		for (String[] row : rows)
		{
			assertTrue(reader.readRecord());
			assertArrayEquals(row, reader.getValues());
		}
		// After the last record, readRecord returns false rather than throwing.
		assertFalse(reader.readRecord());
	}

	@Test
	public void recordWithOtherFieldCountIsRefused() throws Exception
	{
		// The header has three fields and the next record has two, so only the second read throws.
		CsvReader reader = new CsvReader(new ByteArrayInputStream("a,b,c\n1,2\n".getBytes()), ',');
		assertTrue(reader.readRecord());
		try
		{
			reader.readRecord();
			fail();
		}
		catch (CsvException expected)
		{
		}
	}

	@Test
	public void isoTimestampWithOffsetGivesTheInstant() throws Exception
	{
		IsoDateTime t = IsoDateTime.parse("2024-03-05T10:15:30.250+02:00");
		// The +02:00 offset is taken off, so 10:15 local is 08:15 UTC.
		assertEquals(Instant.parse("2024-03-05T08:15:30.250Z").toEpochMilli(), t.getMillis());
		assertEquals(4, t.precision);
		assertEquals(2, IsoDateTime.parse("2024-03").precision);
		// a short fraction is a part of a second, and prints back with its zeros
		IsoDateTime half = IsoDateTime.parse("2024-03-05T10:15:30.5Z");
		assertEquals(Instant.parse("2024-03-05T10:15:30.500Z").toEpochMilli(), half.getMillis());
		// 30.500 less 450 ms is 30.050; formatted and parsed again it must keep the leading zero,
		// since ".05" would read back as 50 ms.
		assertEquals(Instant.parse("2024-03-05T10:15:30.050Z").toEpochMilli(), IsoDateTime.parse(IsoDateTime.formatMillis(half.getMillis() - 450)).getMillis());
	}

	@Test
	public void invalidIsoDatesAreRefused()
	{
		// Each text breaks one rule: 2023 is not a leap year, month 13, a two-digit year, slashes
		// as separators, hour 25.
		for (String text : new String[] { "2023-02-29", "2024-13-01", "24-01-01", "2024/01/01", "2024-01-01T25:00:00Z" })
		{
			try
			{
				IsoDateTime.parse(text);
				fail(text);
			}
			catch (ConversionException expected)
			{
			}
		}
	}
}
