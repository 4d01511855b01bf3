/*
 * Shows help pages in an HTML view where the back button steps through the web view's history and
 * any other click closes the activity. After each page load, the page client copies the page title
 * and enables back only when there is history to return to; it reads backButton, which initViews
 * assigns.
 */
package com.milerio.android.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.milerio.android.activity.utils.AbstractHtmlView;

import res.IdRes;
import res.LayoutIds;

/** Activity that shows a help-page, navigation is allowed but is limited to "backward" and "close" operations.
 */
public abstract class AbstractHelpActivity extends AbstractHtmlView {
	public Button backButton;
	
	public AbstractHelpActivity () {
		this(LayoutIds.help_activity, IdRes.help_html_view);
	}
	
	public AbstractHelpActivity (int mainLayoutId, int viewId) {
		super(mainLayoutId, viewId, null, null);
	}

	@Override
    public void initViews () {
		backButton = findButton(IdRes.help_back_button);
		// The close button is not stored, because onClick treats every click that is not the back
		// button as close.
		findButton(IdRes.help_close_button);
	}

	@Override
    public void onClick (View clickedView) {
		if (clickedView == backButton) {
			getWebView().goBack();
		} else {
			finish();
		}
	}
	
	@Override
    public HelpPageClient createWebViewClient () {
		return new HelpPageClient();
	}
	
	public final class HelpPageClient extends LinkInterceptClient {
		@Override
        public void onPageFinished (WebView view, String url) {
			setTitle(view.getTitle());
			// On the first page canGoBack is false, so back stays disabled until a link has been
			// followed.
			backButton.setEnabled(view.canGoBack());
		}
	}
}
