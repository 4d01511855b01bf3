/*
 * Splits delimited text into records, one per line, and keeps the current record's values in a
 * single list that each parse clears and refills. readRecord skips lines that yield no values and
 * checks each count against the first record's. Callers read the values through getValue or
 * getValues before the next call overwrites them.
 */
package data.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CsvReader
{
	public final BufferedReader reader;
	public final char delimiter;
	public int lineNumber;
	/**
	 * Reused for every record, so values from an earlier record are gone once the next line is
	 * parsed.
	 */
	public final ArrayList<String> values;
	/**
	 * Stays zero until the first non-empty record sets it; every later record must match it.
	 */
	public int expectedCount;
	public boolean trimValues;
	
	public CsvReader(InputStream in, char delimiter) 
	{
		reader = new BufferedReader(new InputStreamReader(in));
		lineNumber = 0;
		values = new ArrayList<String>();
		expectedCount = 0;
		trimValues = true;
		
		this.delimiter = delimiter;
	}
	
	public void close() throws IOException
	{
		reader.close(); // it will also close the underlying stream
	}
	
	public int getLineNumber()
	{
		return lineNumber;
	}
	
	public String getValue(int i)
	{
		return (String)values.get(i);
	}
	
	public String [] getValues()
	{
		String []v = new String[values.size()];
		// Gives null rather than an empty array when the list holds no values, as before the first
		// record.
		if(v.length == 0)
			v = null;
		else
			values.toArray(v);
		return v;
	}
		
	public int getExpectedCount()
	{
		return expectedCount;
	}
	
	public boolean readRecord() throws IOException, CsvException
	{
		String line = null;
		int count = 0;
		
		// Only an empty line parses to zero values, so blank lines are skipped yet still counted
		// in lineNumber.
		while(count == 0)
		{
			line = reader.readLine();
			if(line == null)
				return false;
			
			lineNumber++;
			count = parseLine(line); // empty lines give no values and are skipped
		}
		
		// parseLine drops an empty last field, so with expectedCount 3 the line a,b, gives two
		// values and an empty string is appended. The first record fixes the count as parsed, even
		// when it is short this way.
		if(expectedCount == 0)
			expectedCount = count;
		else if(expectedCount != count) 
		{
			// If no more text after delimiter, add empty value
			if((expectedCount == (count + 1)) && (delimiter == line.charAt(line.length() - 1)))
				this.values.add("");
			else
				throw new CsvException("Waited " + expectedCount + " tokens", count, lineNumber, line.length());
		}
		
		return true;
	}
	
	public final int parseLine(String line) throws CsvException
	{
		values.clear(); // Note that we don't create a new instance!
		StringBuilder value = new StringBuilder();
		int end = line.length(), i0 = 0, i;
		boolean isEscaped;

		// i0 marks the start of the current field; each pass of the inner loop consumes one field
		// plus its delimiter.
		while(i0 < end)
		{
			value.delete(0, value.length());

			i = i0;
			isEscaped = false;
			for(boolean ended = false; !ended && (i<end);)
			{
				char c = line.charAt(i);

				// A quote opens a quoted field only as the field's first character. Inside such a
				// field a quote must either close the field before a delimiter or the line end, or
				// be doubled, so "a""b",c gives a"b and then c.
				if(c == '"')
				{
					if (i == i0)
						isEscaped = true;
					else if (!isEscaped)
						value.append(c);
					else if (i == (end - 1))
					{
						i++;
						ended = true;
					}
					else if (delimiter == line.charAt(i + 1))
					{
						i++;
						ended = true;
					}
					else if (line.charAt(i + 1) == '"')
					{
						value.append(c);
						i++;
					}
					else
						throw new CsvException("Invalid character", values.size(), lineNumber, i + 1);
					i++;
				}
				else if(c == '\\') 
				{
					// Unescape
					i++;
					// A backslash escapes the next character even inside quotes, so a\,b gives the
					// single value a,b; a trailing backslash is kept as is.
					if(i < end)
						c = line.charAt(i);
					
					switch(c)
					{
						case 't':
							c = '\t';
							break;
						case 'n':
							c = '\n';
							break;
						case 'r':
							c = '\r';
							break;
					}
					
					value.append(c);
					i++;
				}
				else
				{
					if(delimiter == c && !isEscaped)
						ended = true;
					else
						value.append(c);
					i++;
				}
			}

			if(trimValues)
				values.add(value.toString().trim());
			else
				values.add(value.toString());
			
			i0 = i;
		}
		
		return values.size();
	}
}
