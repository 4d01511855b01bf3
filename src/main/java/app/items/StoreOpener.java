package app.items;

import data.csv.CsvException;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A factory for opening content stores
 */
public interface StoreOpener 
{
	/**
	 * Open current file
	 * @param readOnly Enforce read-only
	 */
	public ItemStore open(boolean readOnly) throws IOException, CsvException, XmlPullParserException;
}
