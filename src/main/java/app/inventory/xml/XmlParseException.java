package app.inventory.xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Simple {@link Exception} extension which saves the current position (line, column) of the parser.<br>
 * Used for parsing errors during {@link XmlInventoryFile#checkRoot(String)}, {@link XmlInventoryFile#checkTag(String, String, boolean)} and
 * {@link XmlInventoryFile#readTemplate()}.
 */
public class XmlParseException extends Exception {

  /**
   * Line of the parser position, captured when the exception is constructed so it stays correct
   * after the parser moves on.
   */
  public int line;

  /**
   * Column of the parser position, captured together with the line.
   */
  public int column;

  /**
   * Creates a new {@link XmlParseException}.
   * 
   * @param parser The {@link XmlPullParser} used to save the current position.
   * @param msg The underlying exception's message text.
   */
  public XmlParseException(XmlPullParser parser, String msg) {
    // Delegates with no cause.
    this(parser, msg, null);
  }

  /**
   * Returns the stored column number.
   * 
   * @return The column number of the parser position where this {@link XmlParseException} occurred.
   */
  public int getColumn() {
    return column;
  }

  /**
   * Returns the stored line number.
   * 
   * @return The line number of the parser position where this {@link XmlParseException} occurred.
   */
  public int getLine() {
    return line;
  }

  /**
   * Creates a new {@link XmlParseException}.
   * 
   * @param parser The {@link XmlPullParser} used to save the current position.
   * @param msg The underlying exception's message text.
   * @param t The optional parent exception.
   */
  public XmlParseException(XmlPullParser parser, String msg, Throwable t) {
    // Save the current position on constructing the exception not on output of its message text
    super("At line " + parser.getLineNumber() + ":" + parser.getColumnNumber() + ": " + msg, t);

    // Read again after super() because no field can be assigned before it. The parser is not moved
    // in between, so these match the numbers in the message.
    line = parser.getLineNumber();
    column = parser.getColumnNumber();
  }

}
