package app.inventory.xml;

import app.items.ItemStore;
import app.items.StoreOpener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The factory class for {@link XmlInventoryFile} instances.
 */
public class XmlInventoryFileProvider implements StoreOpener {

  /** The internal file instance. */
  public File file;

  /**
   * Creates a new {@link XmlInventoryFileProvider} instance.
   * 
   * @param file The {@link File} instance, passed to the created {@link XmlInventoryFile} instances.
   */
  public XmlInventoryFileProvider(final File file) {
    // Shared by every store opened through this provider.
    this.file = file;
  }

  /**
   * Returns the reader or writer depending on the flag <code>isRead</code>.
   */
  @Override
  public ItemStore open(final boolean isRead) throws IOException, XmlPullParserException {

    // Read mode checks the inventory root at once, so a file without it fails here. Write mode
    // truncates any existing file contents.
    if (isRead) {
      return new XmlInventoryFile(new FileInputStream(this.file), this.file);
    } else {
      return new XmlInventoryFile(new FileOutputStream(this.file), this.file);
    }
  }

}
