/*
 * Checked exception for a malformed CSV record, holding the line, the column and a value count,
 * with the position put at the front of the message.
 */
package data.csv;

public class CsvException extends Exception
{
	public final int expectedCount;
	public final int line, column;

	public CsvException(String message, int expectedCount, int line, int column)
	{
		super("At " +line + "," + column + ": " + message);
		
		this.line = line;
		this.column = column;
		this.expectedCount = expectedCount;
	}
	
	/**
	 * @return the column
	 */
	public int getColumn() 
	{
		return column;
	}

	/**
	 * @return the line
	 */
	public int getLine() 
	{
		return line;
	}
	
	public int getExpectedCount()
	{
		return expectedCount;
	}
}
