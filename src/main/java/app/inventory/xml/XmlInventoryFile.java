/*
 * Reads and writes an inventory as one XML document whose root holds a single template element,
 * which describes the columns, followed by an items element of item rows. An instance is either a
 * reader built on an XmlPullParser or a writer built on an XmlSerializer, and the other one stays
 * null, so the mode-specific methods reject or skip the wrong mode. A reader must be called in
 * document order: the constructor checks the root, findByKey or listItems reads the template,
 * listValues steps into items, and ItemIterator then pulls one item at a time. A writer calls
 * createItem, then saveValues per item, then close2 to end the elements left open.
 */
package app.inventory.xml;

import app.items.DefaultTemplate;
import app.items.DefaultTemplate.DefaultColumn;
import app.items.Filter;
import app.items.Filter.Criterion;
import app.items.FilterBuilder;
import app.items.IndexedValues;
import app.items.ItemRow;
import app.items.ItemStore;
import app.items.SimpleOption;
import app.items.Template;
import app.items.Template.ColumnAccess;
import app.items.Template.ColumnOption;
import app.items.Template.ColumnRole;
import app.items.Template.ColumnType;
import app.items.TimedRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;

import data.csv.CloseableEnumeration;
import data.csv.ConversionException;
import data.csv.SingleValueEnumeration;
import data.csv.ValueConverter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The XML based {@link ItemStore} implementation with format version 02:02.
 */
public class XmlInventoryFile implements ItemStore {

  /**
   * Namespace prefix of the inventory format.
   */
  private static final String NS_PREFIX_BASE   = "com:milerio:inventory:";

  /**
   * <code>02:02</code>, the format version part of the namespace.
   */
  private static final String NS_PREFIX_FORMAT = "02:02";

  /**
   * Returns the current {@link File} of the opened {@link ItemStore}.
   * 
   * @return The current {@link File}.
   */
  private File getFile() {
    return file;
  }

  /**
   * Returns null for an instance built for writing; the iterator and the check helpers use it only
   * in read mode.
   */
  private XmlPullParser getParser() {
    return parser;
  }

  /**
   * Used by the internal {@link ItemStore.Record} implementation.
   * 
   * @return The constant {@link Template} instance.
   */
  private DefaultTemplate getTemplate() {
    return template;
  }

  /**
   * Lazily pulls item elements from the shared parser, reading one item ahead in hasMoreElements
   * so the next call can hand it out; it moves the same parser the outer instance uses, so no
   * other reads may be interleaved while iterating.
   */
  public class ItemIterator implements CloseableEnumeration<ItemStore.Record<IndexedValues>> {

    /**
     * One-item lookahead buffer: non-null means an item was parsed but not yet returned by
     * nextElement.
     */
    public ParsedItem   next;

    /**
     * Parse failure caught in hasMoreElements, kept so that nextElement can report it as the cause
     * of its exception.
     */
    public Throwable error;

    public int          index;

    @Override
    public ItemStore.Record<IndexedValues> nextElement() {
      // A stored error makes hasMoreElements answer true, so callers reach this branch and see the
      // failure as a NoSuchElementException carrying the cause instead of a silent end.
      if (error != null || !this.hasMoreElements()) {
        final NoSuchElementException ex = new NoSuchElementException("Error while acquiring current element");

        ex.initCause(this.error);
        throw ex;
      }

      final ParsedItem current = this.next;

      // Clearing the buffer forces the next hasMoreElements call to parse the following item.
      this.next = null;
      return current;
    }

    @Override
    public boolean hasMoreElements() {
      /* Already fetched, return true */
      if (this.next != null) {
        return true;
      }

      final XmlPullParser parser = XmlInventoryFile.this.getParser();

      // In write mode there is no parser, so the enumeration is empty at once.
      if (parser != null) {
        try {
          // nextTag returns END_TAG when the closing items tag is reached; next then stays null
          // and the method answers false.
          if (parser.nextTag() == XmlPullParser.START_TAG) {
            XmlInventoryFile.this.checkTag(XmlInventoryFile.this.getParser().getName(), "item", true);

            this.next = this.readItem();

            XmlInventoryFile.this.checkTag(XmlInventoryFile.this.getParser().getName(), "item", false);
          }
        } catch (Throwable t) {
          this.error = t;
          // Returning true routes the caller to nextElement, which throws with this error as
          // cause.
          return true;
        }
      }

      return this.next != null;
    }

    /**
     * Expects the parser on an item start tag; each child must be named valueN with N a valid
     * column index, and the loop ends when nextTag meets the item end tag, leaving the parser
     * there for the caller's check.
     */
    public final ParsedItem readItem() throws XmlTagException, IOException, ConversionException, XmlPullParserException {
      final ParsedItem item = new ParsedItem(++this.index);

      while (XmlInventoryFile.this.getParser().nextTag() == XmlPullParser.START_TAG) {
        final String p = XmlInventoryFile.this.getParser().getName();
        // For example "value3" gives 3; a negative number such as "value-1" parses fine and is
        // rejected by the range check below.
        final int i = this.parseIndex(p);

        if (i < 0 || i >= XmlInventoryFile.this.getTemplate().getColumnCount()) {
          throw new XmlTagException(XmlInventoryFile.this.getParser(), "Wrong value tag", p, false);
        }

        // The column type from the template decides how the text and any min or max attributes are
        // parsed.
        item.readItemValue(i, XmlInventoryFile.this.getTemplate().getColumn(i).getType(), XmlInventoryFile.this.getParser());

        // readItemValue leaves the parser on the value end tag, which must carry the same name as
        // the start tag.
        XmlInventoryFile.this.checkTag(XmlInventoryFile.this.getParser().getName(), p, false);
      }

      return item;
    }

    /**
     * Takes the digits after the five-letter "value" prefix; "value" alone or "valueX" fails
     * Integer.parseInt, and any name without the prefix falls through, both ending in the same
     * XmlTagException.
     */
    public final int parseIndex(final String p) throws XmlTagException {
      try {
        if (p.startsWith("value")) {
          return Integer.parseInt(p.substring(5));
        }
      } catch (Throwable t) {
        // Invalid index
      }
      throw new XmlTagException(XmlInventoryFile.this.getParser(), "Missing tag value with index", p, false);
    }

    @Override
    public void close() {
      // Nothing to do
    }
  }

  /**
   * Item row read from the file, which also collects the min and max bounds found on its value
   * tags, for buildFilter to hand out.
   */
  public class ParsedItem extends ItemRow {

    /**
     * Gets one at-least or at-most criterion per min or max attribute seen, keyed by column index.
     */
    public FilterBuilder filterBuilder = new FilterBuilder();

    public ParsedItem(int index) {
      // Row id joins the file path and the item index, and the file's modification time serves as
      // the row timestamp.
      super(XmlInventoryFile.this.getFile() + " " + index, XmlInventoryFile.this.getFile().lastModified(), XmlInventoryFile.this.getTemplate(), null);
    }

    /**
     * Attributes are read first because nextText moves the parser from the start tag to the end
     * tag, after which they are no longer available.
     */
    public final void readItemValue(final int i, final ColumnType type, final XmlPullParser parser) throws IOException, ConversionException, XmlPullParserException {
      final String minValue = parser.getAttributeValue(null, "min");

      if (minValue != null) {
        this.filterBuilder.whereAtLeast(i, type.parseValue(minValue));
      }

      final String maxValue = parser.getAttributeValue(null, "max");

      if (maxValue != null) {
        this.filterBuilder.whereAtMost(i, type.parseValue(maxValue));
      }

      // nextText returns the element's text and leaves the parser on its end tag.
      super.setValue(i, type.parseValue(parser.nextText()));
    }
  }

  /**
   * Counts items written by saveValues; each saved record's id is the absolute path plus this
   * count, starting at 1.
   */
  public int            itemCount;
  public XmlPullParser  parser;
  public XmlSerializer  serializer;
  /**
   * Stays null until findByKey or listItems reads it, or createItem builds it; listValues and
   * saveValues compare against this exact instance.
   */
  public DefaultTemplate       template;

  public File           file;

  /**
   * Creates a new {@link XmlInventoryFile} instance for write access.
   * 
   * @param output The binary output stream.
   * @param file The currently used file instance.
   * 
   * @throws IOException Failed to set output.
   * @throws XmlPullParserException Failed to create the XML serializer.
   */
  public XmlInventoryFile(final OutputStream output, final File file) throws IOException, XmlPullParserException {
    // The serializer writes to the given stream in UTF-8; nothing is written until createItem
    // starts the document.
    serializer = XmlPullParserFactory.newInstance().newSerializer();
    serializer.setOutput(output, "UTF-8");
    parser = null;
    template = null;
    this.file = file;
  }

  /**
   * Creates a new {@link XmlInventoryFile} instance for read access and checks the inventory root tag.
   * 
   * @param input The binary input stream.
   * @param file The currently used file instance.
   * 
   * @throws XmlPullParserException Failed to create the parser or to set the input.
   */
  public XmlInventoryFile(final InputStream input, final File file) throws XmlPullParserException {
    parser = XmlPullParserFactory.newInstance().newPullParser();
    parser.setInput(input, "UTF-8");
    serializer = null;
    template = null;
    this.file = file;
    // Check inventory root tag
    this.checkRoot("inventory");
  }

  /**
   * Not supported by this implementation, the method will always throw an exception.
   */
  @Override
  public void open() throws Exception {
    throw new Exception("Not supported");
  }

  /**
   * Not supported by this implementation, the method will always throw an exception.
   */
  @Override
  public void delete(Record<Template> record) {
    throw new UnsupportedOperationException("Not supported");
  }

  /**
   * Closes the internal serialize output object.
   */
  @Override
  public void close2() throws IOException {
    // Does nothing in read mode or on a second call; the underlying output stream is not closed
    // here.
    if (serializer != null) {
      // The items and inventory elements were opened by writeTemplate and createItem and are
      // closed here in reverse order.
      serializer.endTag(NS_PREFIX_BASE + NS_PREFIX_FORMAT, "items");
      serializer.endTag(NS_PREFIX_BASE + NS_PREFIX_FORMAT, "inventory");
      serializer.endDocument();

      serializer = null;
    }
  }

  /**
   * Returns the template if its name equals the given key, reading it from the file first if necessary.
   */
  @Override
  public Record<Template> findByKey(final String key) throws Exception {
    // The first lookup consumes the template element from the parser; later calls reuse the cached
    // template.
    if (template == null && parser != null) {
      template = readTemplate();
    }
    if (template == null) {
      return null;
    }
    // A null key or a different name gives null, though the template has still been read.
    return template.getName().equals(key) ? template : null;
  }

  /**
   * Creates the template header of the package file and selects this template.
   */
  @Override
  public Record<Template> createItem(final Template newItem, final Object updateRef) throws Exception {
    if (serializer == null) {
      throw new Exception("No output file");
    }
    if (updateRef != null) {
      throw new Exception("No update mode");
    }
    // The document, root element and template must be written before any saveValues call, and only
    // once per instance.
    serializer.startDocument("UTF-8", true);
    /*
     * Write root element inventory
     */
    serializer.setPrefix("", NS_PREFIX_BASE + NS_PREFIX_FORMAT);
    serializer.startTag(NS_PREFIX_BASE + NS_PREFIX_FORMAT, "inventory");
    // The root carries the time of writing, converted to text by ValueConverter.
    serializer.attribute("", "timestamp", ValueConverter.toText(GregorianCalendar.getInstance()));

    /*
     * Write template
     */
    writeTemplate(newItem);

    // Select new template created for the current input file
    template = new DefaultTemplate(file.getAbsolutePath(), System.currentTimeMillis(), newItem);
    // saveValues requires exactly this returned instance as its template reference.
    return template;
  }

  /**
   * Since the {@link XmlInventoryFile} implementation works only with a single template, the list only contains that single template.
   */
  @Override
  public CloseableEnumeration<ItemStore.Record<Template>> listItems() throws Exception {
    if (template == null && parser != null) {
      template = readTemplate();
    }
    // Answers a one-element enumeration of the cached template, read first in read mode when not
    // yet cached.
    return new SingleValueEnumeration<>(template);
  }

  @Override
  public boolean matches(final Record<Template> ref, final Object filter) throws Exception {
    throw new Exception("Not supported");
  }

  @Override
  public Filter buildFilter(final Record<Template> itemRef, final Record<IndexedValues> filterTemplate) {

    // Only items produced by this class's iterator may be passed, otherwise the cast throws
    // ClassCastException.
    final ParsedItem item = (ParsedItem) filterTemplate;

    return item.filterBuilder;
  }

  @Override
  public CloseableEnumeration<ItemStore.Record<IndexedValues>> listValues(final Record<Template> itemRef) throws Exception {
    // Only the template of this file is accepted
    if (itemRef != template) {
      throw new Exception("Invalid template");
    }

    if (parser != null) {
      // Moves from the template end tag to the items start tag, so the template must already have
      // been read.
      parser.nextTag();
      this.checkTag(parser.getName(), "items", true);
    }
    return new ItemIterator();
  }

  /**
   * Adds an item to the file.
   * 
   * @see ItemStore#saveValues(Record, IndexedValues, Filter, Object)
   */
  @Override
  public Record<IndexedValues> saveValues(final Record<Template> itemRef, final IndexedValues item, final Filter filter, final Object updateRef)
      throws Exception {
    if (serializer == null) {
      throw new Exception("XML provider in read mode");
    }
    if (template != itemRef) {
      throw new Exception("Invalid persistent template");
    }
    if (updateRef != null) {
      throw new Exception("Update not supported");
    }

    // Every template column is visited; values that are null get no element at all and stay unset
    // when read back.
    final int len = itemRef.get().getColumnCount();
    final int uidPos = itemRef.get().columnIndex(ColumnRole.UID);

    serializer.startTag(NS_PREFIX_BASE + NS_PREFIX_FORMAT, "item");

    // Only a template with a UID column and a non-null value there gets a uid attribute, written
    // before any child so it stays on the item start tag.
    if (uidPos >= 0) {
      final Object uid = item.get(uidPos);

      if (uid != null) {
        writeAttribute("", "uid", uid);
      }
    }

    for (int i = 0; i < len; i++) {
      final Object value = item.get(i);

      if (value != null) {
        // Element names carry the column index, for example column 2 becomes value2, which
        // parseIndex reverses.
        serializer.startTag(NS_PREFIX_BASE + NS_PREFIX_FORMAT, "value" + i);

        @SuppressWarnings("unchecked")
        final Enumeration<Criterion> e = filter == null ? null : filter.getCriteria(i);

        while (e != null && e.hasMoreElements()) {
          final Criterion criterion = e.nextElement();

          // The min and max attributes must be written before the text below, since a serializer
          // accepts attributes only directly after a start tag.
          if (criterion.getOperator().isGreater()) {
            serializer.attribute(null, "min", ValueConverter.toTextReplacingControl(criterion.getValue() == null ? "" : criterion.getValue(), '?'));
          }
          if (criterion.getOperator().isLess()) {
            serializer.attribute(null, "max", ValueConverter.toTextReplacingControl(criterion.getValue() == null ? "" : criterion.getValue(), '?'));
          }
        }
        // The value is converted by ValueConverter, passing '?' as the replacement character.
        serializer.text(ValueConverter.toTextReplacingControl(value, '?'));
        serializer.endTag(NS_PREFIX_BASE + NS_PREFIX_FORMAT, "value" + i);
      }
    }
    serializer.endTag(NS_PREFIX_BASE + NS_PREFIX_FORMAT, "item");

    // Update helper properties
    this.itemCount++;

    return new TimedRecord<IndexedValues>(item, this.getFile().getAbsolutePath() + " " + this.itemCount);
  }

  /**
   * Writes the template in its own closed XML part into the file before processing items.
   * 
   * @param template The current template provider.
   * @throws IOException Error while writing with {@link #serializer}.
   */
  public final void writeTemplate(final Template template) throws IOException {
    /*
     * Write template
     */
    serializer.startTag(NS_PREFIX_BASE + NS_PREFIX_FORMAT, "template");
    // writeAttribute skips null values, so a missing name, description, default value or pattern
    // leaves its attribute out.
    writeAttribute("", "name", template.getName());

    final int len = template.getColumnCount();

    for (int i = 0; i < len; i++) {
      final Template.Column column = template.getColumn(i);
      final ColumnRole role = column.getContent();

      serializer.startTag(NS_PREFIX_BASE + NS_PREFIX_FORMAT, "field");

      // idx is written for each field, but readTemplate numbers the columns by field order and
      // does not read it.
      writeAttribute("", "idx", i);
      writeAttribute("", "name", column.getName());
      writeAttribute("", "descr", column.getDescription());
      writeAttribute("", "type", column.getType().toString());
      writeAttribute("", "required", String.valueOf(column.isRequired()));
      writeAttribute("", "access", column.getAccess().toString());
      if (column.getOptions() != null) {
        // The price flag is passed to the option joiner only for columns of type PRICE.
        writeAttribute("", "values", SimpleOption.joinOptions(column.getOptions(), column.getType() == ColumnType.PRICE));
      }
      if (role != null) {
        writeAttribute("", "content", role.toString());
      }

      writeAttribute("", "default-value", column.getDefaultValue());
      writeAttribute("", "color", column.getPattern());

      serializer.endTag(NS_PREFIX_BASE + NS_PREFIX_FORMAT, "field");
    }
    serializer.endTag(NS_PREFIX_BASE + NS_PREFIX_FORMAT, "template");
    // The items element is left open for saveValues and is closed by close2.
    serializer.startTag(NS_PREFIX_BASE + NS_PREFIX_FORMAT, "items");
  }

  /*
   * XML extensions of the template reader methods
   */
  public final boolean writeAttribute(final String ns, final String attribute, final Object value) throws IOException {
    // Returns false and writes nothing for null; any other value is written via toString, so
    // column index 3 becomes "3".
    if (value == null) {
      return false;
    }
    serializer.attribute(ns, attribute, value.toString());

    return true;
  }

  /**
   * Requires a fresh parser on START_DOCUMENT; it advances past any other events to the first
   * start tag and checks that its name is the given root name.
   */
  public final void checkRoot(final String rootTagName) {
    try {
      XmlPullParser parser = this.getParser();

      if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
        throw new XmlParseException(this.getParser(), "Missing start document");
      }
      int tag;

      do {
        tag = this.getParser().next();

        if (tag == XmlPullParser.START_TAG) {
          break;
        }
      } while (tag != XmlPullParser.END_DOCUMENT);

      if (tag == XmlPullParser.END_DOCUMENT) {
        throw new XmlParseException(this.getParser(), "Empty document");
      }
      this.checkTag(parser.getName(), rootTagName, true);
    } catch (XmlParseException ex) {
      // XmlParseException and its XmlTagException subclass are rethrown unchanged; anything else
      // is wrapped with the parser position.
      throw sneakyThrow(ex);
    } catch (Throwable t) {
      throw sneakyThrow(new XmlParseException(this.getParser(), "Error while checking root", t));
    }
  }

  /**
   * Checks both the element name and the parser's current event, for example ("item", "item",
   * false) passes only when the parser sits on an item end tag; a null name, as on text or
   * document end, always fails.
   */
  public final void checkTag(final String name, final String expectedName, final boolean isStart) {
    try {
      if (name == null || !name.equals(expectedName)) {
        throw new XmlTagException(this.getParser(), "Missing tag " + expectedName, name, false);
      }
      final int ett;

      ett = this.getParser().getEventType();
      if (isStart) {
        if (ett != XmlPullParser.START_TAG) {
          throw new XmlTagException(this.getParser(), "No start event found, but " + ett, name, false);
        }
      } else {
        if (ett != XmlPullParser.END_TAG) {
          throw new XmlTagException(this.getParser(), "No end event found, but " + ett, name, false);
        }
      }
    } catch (XmlParseException ex) {
      throw sneakyThrow(ex);
    } catch (Throwable t) {
      throw sneakyThrow(new XmlParseException(this.getParser(), "Error while checking tag name", t));
    }
  }

  public final boolean readBooleanAttribute(final String ns, final String name, final boolean defaultValue) throws XmlTagException {
    try {
      final String attrValue = this.getParser().getAttributeValue(ns, name);

      // A missing or empty attribute gives the default; any other value is true only for "true"
      // ignoring case, so "yes" reads as false.
      return attrValue == null || attrValue.length() <= 0 ? defaultValue : Boolean.parseBoolean(attrValue);
    } catch (Throwable t) {
      throw new XmlTagException(this.getParser(), "Invalid attribute", name, true);
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public final Object readEnumAttribute(final String ns, final String name, final Class<? extends Enum> type, final Object defaultValue) throws XmlTagException {
    try {
      final String attrValue = this.getParser().getAttributeValue(ns, name);

      // Enum.valueOf needs the exact constant name; an unknown name throws and is reported as an
      // invalid attribute.
      return attrValue == null || attrValue.length() <= 0 ? defaultValue : Enum.valueOf((Class) type, attrValue);
    } catch (Throwable t) {
      throw new XmlTagException(this.getParser(), "Invalid attribute", name, true);
    }
  }

  public final ColumnOption[] readValuesAttribute(final String ns, final String name) throws XmlTagException {
    try {
      final String attrValue = this.getParser().getAttributeValue(ns, name);

      // An empty or missing options attribute means the column has no options.
      return attrValue == null || attrValue.length() == 0 ? null : SimpleOption.parseOptions(attrValue);
    } catch (Throwable t) {
      throw new XmlTagException(this.getParser(), "Invalid attribute", name, true);
    }
  }

  /**
   * Read the template from the current parser position.
   * 
   * @return The current template provider.
   */
  public final DefaultTemplate readTemplate() throws Exception {
    // Create new persistent template
    final DefaultTemplate result = new DefaultTemplate();

    // The row id and timestamp of the template come from the file, not from the XML content.
    result.setRowId(file.getAbsolutePath());
    result.setLastModified(file.lastModified());

    // Read template definition first
    this.getParser().nextTag();
    // Expects the parser just after the root start tag, as left by checkRoot.
    this.checkTag(this.getParser().getName(), "template", true);
    result.setName(this.getParser().getAttributeValue(null, "name"));
    // Step on all available template header fields
    while (this.getParser().nextTag() == XmlPullParser.START_TAG) {
      this.checkTag(this.getParser().getName(), "field", true);

      // When no access attribute is given, a boolean hidden attribute is used instead:
      // hidden="true" yields HIDDEN, anything else EDITABLE.
      ColumnAccess access = (ColumnAccess) readEnumAttribute(null, "access", ColumnAccess.class, null);

      if (access == null) {
        access = readBooleanAttribute(null, "hidden", false) ? ColumnAccess.HIDDEN : ColumnAccess.EDITABLE;
      }

      ColumnRole role;
      ColumnType type;
      final String expType = this.getParser().getAttributeValue(null, "type");

      // Convert a sub-quantity column or a quantity content into a quantity column
      if (expType != null && expType.equals("SUB_QUANTITY")) {
        type = Template.ColumnType.QUANTITY;
        role = ColumnRole.GENERIC;
      } else {
        final String expRole = this.getParser().getAttributeValue(null, "content");

        if (expRole != null && expRole.equals("QUANTITY")) {
          type = Template.ColumnType.QUANTITY;
          role = ColumnRole.GENERIC;
        } else {
          type = (ColumnType) readEnumAttribute(null, "type", ColumnType.class, ColumnType.TEXT);
          role = (ColumnRole) readEnumAttribute(null, "content", ColumnRole.class, ColumnRole.GENERIC);
        }
      }

      // Columns get their index from the order of the field elements.
      final DefaultColumn column =
          result.addNewColumn(this.getParser().getAttributeValue(null, "name"), this.getParser().getAttributeValue(null, "descr"), type,
              readValuesAttribute(null, "values"), readBooleanAttribute(null, "required", false), access);

      column.setDefaultValue(this.getParser().getAttributeValue(null, "default-value"));
      column.setPattern(this.getParser().getAttributeValue(null, "color"));

      column.setContent(role);

      // A field must be an empty element: next has to land on its end tag, so any text or
      // whitespace inside makes the check below fail.
      this.getParser().next();
      this.checkTag(this.getParser().getName(), "field", false);
    }
    // The loop ends on the template end tag; a template without fields is refused.
    if (result.getColumnCount() == 0) {
      throw new Exception("Template emtpy");
    }
    return result;
  }

  /**
   * Rethrows the given exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call site, and the cast is unchecked and erased,
    // so a checked exception is thrown without being declared; the return type lets callers write
    // throw sneakyThrow(...).
    throw (T) thrown;
  }
}
