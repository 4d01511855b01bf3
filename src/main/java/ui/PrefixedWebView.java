/*
 * A WebView whose loadPrefixed loads a page appended to the HTML path that TApplication returns
 * for the given language.
 */
package ui;

import android.content.Context;
import android.webkit.WebView;

import com.milerio.android.TApplication;

public class PrefixedWebView extends WebView
{
    public PrefixedWebView(Context context)
    {
        super(context);
    } // PrefixedWebView

    @Deprecated
    public void loadPrefixed(String page, String language)
    {
        super.loadUrl(TApplication.getHtmlPath(language) + page);
    } // loadPrefixed
} // PrefixedWebView
