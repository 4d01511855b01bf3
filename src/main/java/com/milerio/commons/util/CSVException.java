/*
 * Checked exception for CSV parse errors that keeps the token, line and column where the error
 * occurred.
 */
package com.milerio.commons.util;

public class CSVException extends Exception {
  private static final long serialVersionUID = 1L;
  private int token;
  private int line;
  private int column;

  public CSVException(String message, int token, int line, int column) {
    super("At " + line + "," + column + ": " + message);
    this.line = line;
    this.column = column;
    this.token = token;
  }

  public int getColumnNumber() {
    return this.column;
  }

  public int getLineNumber() {
    return this.line;
  }

  public int getTokenNumber() {
    return this.token;
  }
}
