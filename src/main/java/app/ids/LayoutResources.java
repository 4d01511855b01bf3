package app.ids;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class LayoutResources
{
	public static final int synchronizeWizard = R.layout.synchronize_wizard;
	public static final int syncPageStart = R.layout.sync_page_start;
	public static final int syncPageCsv = R.layout.sync_page_csv;
	public static final int syncPageXml = R.layout.sync_page_xml;
	public static final int syncPageGoogle = R.layout.sync_page_google;
	public static final int syncPageOptions = R.layout.sync_page_options;
	public static final int syncPageLast = R.layout.sync_page_last;
}
