/*
 * Writes records as quoted, delimited fields to a print stream. newRecord ends the previous line,
 * flushes and resets the field count, and writeField prints a delimiter before every field but the
 * first. The order is newRecord, then one writeField per field; the last record gets no line
 * break.
 */
package data.csv;

import java.io.OutputStream;
import java.io.PrintStream;

public class CsvWriter 
{
	public final PrintStream out;
	public int lineNumber;
	public int fieldIndex;
	public boolean manualEscaping;
	public final char delimiter;
	
	public CsvWriter(OutputStream out, char delimiter)
	{
		this(new PrintStream(out), delimiter);
	}
	
	public CsvWriter(PrintStream out, char delimiter)
	{
		this.out = out;
		this.lineNumber = 0;
		this.fieldIndex = 0;
		this.delimiter = delimiter;
		manualEscaping = true;
	}

	public int newRecord()
	{
		if(lineNumber > 0)
		{
			out.println();
			out.flush();
		}
		fieldIndex = 0;
		return ++lineNumber;
	}

	public final void startField()
	{
		if(lineNumber == 0)
			lineNumber = 1;
		if(fieldIndex > 0)
			out.print(delimiter);
		fieldIndex++;
	}
	
	public int writeField(String value)
	{
		startField();

		out.print("\"");;
		// In this mode a null value prints as an empty quoted field.
		if(manualEscaping)
		{
			// Escapes match what CsvReader unescapes
			for(int i=0; value != null && i<value.length(); i++)
			{
				char c = value.charAt(i);
				switch(c)
				{
				case '"':
					// Duplicate :-)
					out.print("\"\"");
					break;
					
				case '\n':
					out.print("\\n");
					break;
					
				case '\r':
					out.print("\\r");
					break;
					
				default:
					out.print(c);
				break;
				}
			}
		}
		else 
			out.print(value.replaceAll("\"", "\"\""));
		
		out.print("\"");
		return fieldIndex;
	}
	
	public void close()
	{
		out.close();
	}

	/**
	 * @return the lineNumber
	 */
	public int getLineNumber() 
	{
		return lineNumber;
	}
}
