package app.inventory.xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Simple {@link XmlParseException} extension which saves name and attribute state of the unexpected tag name.<br>
 * Used for parsing errors of the tag parser during {@link XmlInventoryFile#checkTag(String, String, boolean)}.
 */
public class XmlTagException extends XmlParseException {

  /**
   * Tag name found when the check failed, possibly null, or the attribute name when attribute is
   * true.
   */
  public String  name;

  /**
   * True for failures of the attribute helpers in XmlInventoryFile, false for tag name or event
   * mismatches.
   */
  public boolean attribute;

  /**
   * Creates a new {@link XmlTagException}.
   * 
   * @param parser The {@link XmlPullParser} used to save the current position.
   * @param msg The underlying exception's message text.
   * @param name The name value of the current tag.
   * @param attr <code>true</code> if the tag is an attribute, <code>false</code> otherwise.
   */
  public XmlTagException(XmlPullParser parser, String msg, String name, boolean attr) {
    // The parser position is captured by the parent constructor.
    super(parser, msg);

    this.name = name;
    this.attribute = attr;
  }

  /**
   * Returns the stored name value.
   * 
   * @return The name value of the tag when this {@link XmlTagException} occurred.
   */
  public String getName() {
    return this.name;
  }

  /**
   * Returns the stored is attribute flag.
   * 
   * @return <code>true</code> when this tag is an attribute, <code>false</code> otherwise.
   */
  public boolean isAttribute() {
    return this.attribute;
  }

}
