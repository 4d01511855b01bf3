package com.milerio.android.activity.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.compat.AssetUtils;
import app.log.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Activity that shows an HTML asset in a WebView. Subclasses supply the layout and WebView ids and
 * implement initViews() and onClick().
 */
public abstract class AbstractHtmlView extends Activity implements View.OnClickListener {

    public class LinkInterceptClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url1) {
            // Only URLs beginning with "file" stay in the WebView. Every other URL is handed to an
            // ACTION_VIEW intent.
            if (url1.startsWith("file")) {
                // Load local file in WebView
                return false;
            }

            try {
                // Otherwise, give the default behavior (open in browser)
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                // If no app handles the URL, the click is swallowed and nothing happens.
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Do nothing
            }

            // Return true to prevent the normal handling of the URL
            return true;
        }
    }

    public static Logger2 log = LoggerFactory.getLogger("HTML Viewer");

    public int layoutId;
    public int webViewId;
    public WebView webView;

    public String pageName;
    public String encoding;

    public String baseUrl;
    public String htmlPath;

    /**
     * Constructor
     * 
     * @param layoutId Layout identifier for the HTML container view
     * @param webViewId Identifier found in the HTML layout container, corresponding to the WebView that will show the page
     * @param pageName Default page name (used when 'requested_page_key' is not available). If null, 'index.html' will be used
     * @param encoding File encoding, default 'UTF-8'
     */
    public AbstractHtmlView(int layoutId, int webViewId, String pageName, String encoding) {
        this.layoutId = layoutId;
        this.webViewId = webViewId;
        this.pageName = pageName != null ? pageName : "index.html";
        this.encoding = encoding != null ? encoding : "UTF-8";
    }

    /**
     * Sets the client of the {@link WebView}.
     */
    public final void setWebViewClient(LinkInterceptClient webViewClient) {
        this.webView.setWebViewClient(webViewClient);
    }

    /**
     * Create the client used to intercept the link clicks, so that only local files are opened in the app
     */
    public LinkInterceptClient createWebViewClient() {
        return new LinkInterceptClient();
    }

    public WebView getWebView() {
        return this.webView;
    }

    /**
     * Resolve the base URL to be used when loading the page.
     */
    public void resolveBaseUrl() {
        // Uses the page name current at call time. onCreate calls this before handleIntent(), so
        // htmlPath comes from the constructor's page name.
        if (this.baseUrl != null) {
            // Already resolved
            return;
        }

        this.htmlPath = AssetUtils.getHtmlPath(getBaseContext(), this.pageName);
        // The same htmlPath prefixes the asset read in loadPage(), so relative links in the page
        // resolve against the location the page was read from.
        this.baseUrl = AssetUtils.getAssetBaseUrl() + this.htmlPath;
    }

    /**
     * Loads the page in the {@link WebView}.
     */
    public void loadPage() {
        // Get the string from the assets
        String html = processHtml(readAsset(this.htmlPath + this.pageName, this.encoding));
        // Loading the text rather than a URL lets processHtml() change the content while links
        // still resolve against baseUrl. If readAsset() failed, html may be null here.
        this.webView.loadDataWithBaseURL(this.baseUrl, html, "text/html", this.encoding, null);
    }

    /**
     * Read the requested page name from the intent.
     */
    public final void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            readRequestedPage(intent);
        }
    }

    /**
     * Reads the page name from the intent extra 'requested_page_key', if present and not empty. Can be overridden.
     */
    public void readRequestedPage(Intent intent) {
        String page = intent.getStringExtra("requested_page_key");
        // An empty extra is treated like a missing one and keeps the current page name.
        if (page != null && page.length() > 0) {
            this.pageName = page;
        }
    }

    /**
     * Returns an asset as an string.
     * 
     * @param path Path to the asset with '/' separators
     * @param encoding The encoding is used to transform byte to chars
     * @return Loaded asset as a string, or null if there are problems.
     */
    public String readAsset(final String path, final String encoding) {
        InputStream fileStream = null;
        String retVal = null;
        ByteArrayOutputStream byteArrayOutputStrm = new ByteArrayOutputStream();
        try {
            fileStream = getAssets().open(path);
            // Reads in 1024-byte chunks until read() returns -1. A read of 0 bytes just loops
            // again.
            byte caCharBuffer[] = new byte[1024];
            int iNumberRead;
            do {
                iNumberRead = fileStream.read(caCharBuffer);
                if (iNumberRead > 0) {
                    byteArrayOutputStrm.write(caCharBuffer, 0, iNumberRead);
                }
            } while (iNumberRead >= 0);

            // Decoded once after all bytes are collected, so multi-byte characters split across
            // chunk boundaries still decode correctly.
            retVal = byteArrayOutputStrm.toString(encoding);

        } catch (IOException ex) {
            // Errors are logged and not rethrown, and null is returned.
            log.fatalThrowable("Internal Error: Cannot read HTML file '%s' from the assets.", ex, path);
        } finally {
            try {
                if (fileStream != null) {
                    fileStream.close();
                }
                byteArrayOutputStrm.close();
            } catch (IOException ex) {
                log.fatalThrowable("Internal Error: Cannot close HTML file '%s'.", ex, path);
            }
        }
        return retVal;
    }

    /**
     * Resolves the base URL, calls {@link #handleIntent()}, sets the content view, finds the {@link WebView}, loads the page and then calls
     * {@link #initViews()} and {@link #onLoaded()}.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Order matters: the base URL is resolved before the intent can change pageName. The
        // content view must exist before findViewById. The client is set before loadPage() so
        // links on the first page are already intercepted.
        resolveBaseUrl();
        handleIntent();

        setContentView(this.layoutId);
        // Later calls use webView without a null check, so the layout must contain this id.
        this.webView = (WebView) findViewById(this.webViewId);
        setWebViewClient(createWebViewClient());

        loadPage();

        initViews();

        onLoaded();
    }

    /**
     * To be implemented in the child class where you specify the listeners for the buttons and the text events.
     */
    public abstract void initViews();

    /**
     * Called after the page is loaded and {@link #initViews()} called.
     * <p>
     * Empty implementation that can be overriden by subclasses.
     */
    public void onLoaded() {
    }

    /**
     * Convenience method to find a button by its identifier and set this activity as its click listener.
     * 
     * @param resId Identifier for the button
     * @return The button (never null.)
     * @throws NullPointerException if there is no button with the id <code>resId</code>
     */
    public Button findButton(int resId) {
        View view = findViewById(resId);
        if (view == null) {
            throw new NullPointerException(String.format("Internal Error: Cannot find button with id %d", resId));
        }

        // Throws ClassCastException if the view with this id is not a Button.
        Button button = (Button) view;
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public abstract void onClick(View view);

    /**
     * Handles the 'back' key so we can navigate up the web page hierarchy.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. Only when there is no history does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            // Navigate up to the previous web page
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the web view state, if a page is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String url = this.webView.getUrl();
        // State is saved only when a page has a URL. The flag records that saveState() wrote
        // WebView state into the bundle.
        if ((url != null) && (url.length() > 0)) {
            this.webView.saveState(outState);
            outState.putBoolean("state_webview_open", true);
        }
    }

    /**
     * Override to do some filtering of the HTML page (remove some areas)
     * 
     * @param html String with the HTML content
     * @return processed HTML content
     */
    public String processHtml(String html) {
        return html;
    }
}
