package com.milerio.inventory.core.xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * The XMLException is thrown if an XML stream could not be parsed. It records the position of the
 * parser at which the error occurred.
 */
public class XMLException extends Exception
{
    /** Backward incompatibility detection */
    private static final long serialVersionUID = 1L;
    /** Line number that leads to this exception */
    private int               line;
    /** Column number that leads to this exception */
    private int               column;

    /**
     * Constructor of the XMLException.
     * 
     * @param parser current parser
     * @param msg additional message that should be inserted to describe the error
     */
    public XMLException(XmlPullParser parser, String msg)
    {
        // Delegates with no cause; the position is still taken from the parser.
        this(parser, msg, null);
    }

    /**
     * Returns the position in the XML-parsing stream that produces this exception;
     * 
     * @return column number in this stream
     */
    public int getColumnNumber()
    {
        return this.column;
    }

    /**
     * Returns the position in the XML-parsing stream that produces this exception;
     * 
     * @return line number in this stream
     */
    public int getLineNumber()
    {
        return this.line;
    }

    /**
     * Constructor of the XMLException.
     * 
     * @param parser current parser
     * @param msg additional message that should be inserted to describe the error
     * @param throwable cause (other exception) of creating XMLException
     */
    public XMLException(XmlPullParser parser, String msg, Throwable throwable)
    {
        super("At line " + parser.getLineNumber() + ":" + parser.getColumnNumber() + ": " + msg,
                throwable);

        // These are the same position values as in the message, kept so callers can read them
        // without parsing text.
        this.line = parser.getLineNumber();
        this.column = parser.getColumnNumber();
    }
}
