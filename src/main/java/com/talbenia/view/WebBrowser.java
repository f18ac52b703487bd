/*
 * A WebView-based browser view with pull-to-refresh, a thin progress strip and a centred error
 * panel, which loads either a plain URL or pages unpacked from a zip archive. initialize builds
 * the child widgets first, then the data holder, which attaches the web clients and applies XML
 * attributes, and then the listener. onCreate lays the widgets out and, if a zip file or resource
 * was set, starts ZipArchive.clone. Its callbacks arrive at the listener: success stores the
 * archive and loads the stored URL translated into it, progress drives the chrome client, and
 * failure shows the error panel. Back presses walk the web history until the first entry is
 * reached.
 */
package com.talbenia.view;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talbenia.data.web.BrowserChromeClient;
import com.talbenia.data.web.BrowserViewClient;
import com.talbenia.lib.R;
import com.talbenia.sdk.Helper;
import com.talbenia.sdk.Theme;
import com.talbenia.sdk.ZipArchive;

import java.io.File;

/**
 * Keeps three collaborators: view holds the widgets, data holds settings and navigation, and
 * listener receives downloads and zip callbacks.
 */
public class WebBrowser extends ViewDesignAd {
    private TalbeniaView view;
    private TalbeniaData data;
    private WebBrowserListener listener;

    public WebBrowser(Context context) {
        super(context);
    }

    public WebBrowser(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WebBrowser(Context context, int defStyle) {
        super(context, defStyle);
    }

    @Override
    protected void initialize(AttributeSet attrs, int defStyle) {
        super.initialize(attrs, defStyle);
        // Must come before the data holder, because the TalbeniaData constructor sets the clients
        // on view.webView and may call loadUrl on it.
        view = new TalbeniaView(this);
        // JavaScript is on unless the attributes or setJavaScript turn it off afterwards.
        view.webView.getSettings().setJavaScriptEnabled(true);
        // May read XML attributes, which can load a URL, record a zip, or turn JavaScript off
        // again.
        data = new TalbeniaData(this, attrs, defStyle);
        listener = new WebBrowserListener(this);
    }

    public TalbeniaView view() {
        return view;
    }

    public TalbeniaData data() {
        return data;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        RelativeLayout main = new RelativeLayout(getContext());
        getFrame().addView(main);

        //Setup view
        main.addView(view.refresh, MATCH_PARENT, MATCH_PARENT);
        // A 2dp full-width strip, added after the refresh layout so it draws on top of the page.
        main.addView(view.progress, MATCH_PARENT, Helper.dpToPx(getContext(), 2));
        RelativeLayout.LayoutParams errLp =
                new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        errLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Added last and centred, so the error panel draws over the web view when shown.
        main.addView(view.errorWrapper, errLp);
        view.refresh.addView(view.webView, MATCH_PARENT, MATCH_PARENT);

        //Settings
        view.refresh.setColorSchemeColors(
                Theme.getColorAccent(getContext()));
        // The view client also serves as the swipe-to-refresh listener.
        view.refresh.setOnRefreshListener(data.webViewClient);
        view.webView.setDownloadListener(listener);
        view.webView.getSettings().setDomStorageEnabled(true);

        view.progress.setBackgroundColor(Theme.getColorAccent(getContext()));

        //Setup error message
        view.errorWrapper.addView(view.errorMessage);
        view.errorWrapper.addView(view.reload);
        // Kept hidden until an error makes it visible.
        view.errorWrapper.setVisibility(View.GONE);
        view.errorWrapper.setGravity(Gravity.CENTER);
        view.errorWrapper.setOrientation(LinearLayout.VERTICAL);

        //Setup error
        int padding = Helper.dpToPx(getContext(), 10);
        view.errorMessage.setPadding(padding, padding, padding, padding);
        view.errorMessage.setGravity(Gravity.CENTER);

        //Setup reload
        view.reload.setImageResource(R.drawable.webbrowser_reload);
        view.reload.setColorFilter(Theme.getColorText(getContext()));

        //Load data
        if (data.zipFile != null)
            ZipArchive.clone(getContext(), data.zipFile, listener);
        else if (data.zipResId != 0)
            ZipArchive.clone(getContext(), data.zipResId, listener);
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the press while in-page history remains; otherwise the parent decides.
        if (data.canGoBack()) {
            data.goBack();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView so it is not used after the view is gone.
        view.webView.destroy();
    }

    /**
     * Handles WebView download requests and the zip extraction callbacks, reaching the browser's
     * view and data through the stored reference.
     */
    private static class WebBrowserListener implements
            DownloadListener, ZipArchive.Callback {
        private WebBrowser browser;

        public WebBrowserListener(WebBrowser browser) {
            this.browser = browser;
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // Downloads are not handled in the view. The URL is handed to whatever app handles
            // ACTION_VIEW, and the other download details are ignored. With no such app the
            // download does nothing.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                browser.getContext().startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }

        @Override
        public void onSuccess(ZipArchive archive) {
            // The archive is stored before loading so that later loadUrl calls with zip URLs are
            // no longer deferred. The URL stored earlier by loadUrl is translated into the
            // extracted archive and loaded now.
            browser.data.zipArchive = archive;
            browser.view.webView.loadUrl(
                    archive.translateZipUrl(browser.data.url));
        }

        @Override
        public void onProgress(int progress) {
            // Extraction progress is fed through the chrome client, so it appears the same way as
            // page-load progress.
            browser.data.webChromeClient.
                    onProgressChanged(browser.view.webView, progress);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onError(Exception e) {
            // Setting the flag makes isError true whatever the view client reports. The reload
            // button is hidden, so a failed extraction offers no retry from this panel.
            browser.data.error = true;
            browser.view.errorMessage.setText("ERROR\n" + e.getMessage());
            browser.view.webView.setVisibility(View.GONE);
            browser.view.errorWrapper.setVisibility(View.VISIBLE);
            browser.view.reload.setVisibility(View.GONE);
        }
    }

    /**
     * Widget holder; its constructor is private, so only WebBrowser creates one. It exposes each
     * widget through a getter.
     */
    public static class TalbeniaView extends
            com.talbenia.view.TalbeniaView {
        private Context context;
        private WebView webView;
        private SwipeRefreshLayout refresh;
        private View progress;
        private LinearLayout errorWrapper;
        private TextView errorMessage;
        private ImageButton reload;

        private TalbeniaView(WebBrowser browser) {
            this.context = browser.getContext();
            this.webView = new WebView(context);
            this.refresh = new SwipeRefreshLayout(context);
            this.progress = new View(context);
            this.errorWrapper = new LinearLayout(context);
            this.errorMessage = new TextView(context);
            this.reload = new ImageButton(context);
        }

        public WebView getWebView() {
            return webView;
        }

        public SwipeRefreshLayout getRefresh() {
            return refresh;
        }

        public View getProgress() {
            return progress;
        }

        public LinearLayout getErrorWrapper() {
            return errorWrapper;
        }

        public TextView getErrorMessage() {
            return errorMessage;
        }

        public ImageButton getReload() {
            return reload;
        }
    }

    /**
     * Settings and navigation state for one browser. Its constructor reads browser.view, so that
     * must already be set.
     */
    public static class TalbeniaData extends
            com.talbenia.data.TalbeniaData {
        private WebBrowser browser;
        private Context context;
        private File zipFile;
        private int zipResId;
        private ZipArchive zipArchive;
        private String url;
        private boolean error;
        private BrowserViewClient webViewClient;
        private BrowserChromeClient webChromeClient;

        private TalbeniaData(WebBrowser browser, AttributeSet attrs, int defStyle) {
            this.browser = browser;
            this.context = browser.getContext();
            this.webViewClient = new BrowserViewClient(browser);
            this.webChromeClient = new BrowserChromeClient(browser);
            browser.view.webView.setWebViewClient(webViewClient);
            browser.view.webView.setWebChromeClient(webChromeClient);

            // Attributes are applied only when Theme reports them available; otherwise all
            // defaults stay, including JavaScript on.
            if (Theme.available(attrs, defStyle))
                setXml(attrs, defStyle);
        }

        public void setXml(AttributeSet attrs, int defStyle) {
            Theme theme = new Theme(context, attrs, defStyle,
                    R.styleable.WebBrowser,
                    R.styleable.WebBrowser_webBrowser);

            // The URL is read before the zip. A zip URL is therefore only stored here, since no
            // archive exists yet, and it loads once extraction succeeds.
            if (theme.hasValue(R.styleable.WebBrowser_url))
                loadUrl(theme.getString(R.styleable.WebBrowser_url));
            if (theme.hasValue(R.styleable.WebBrowser_zip))
                loadZip(theme.getResourceId(
                        R.styleable.WebBrowser_zip, 0));
            // JavaScript defaults to enabled when the attribute is absent.
            setJavaScript(theme.getBoolean(
                    R.styleable.WebBrowser_javaScript, true));
            // Each auth-dialog text falls back to the library's string resource.
            setLangAuthRequired(theme.getString(
                    R.styleable.WebBrowser_langAuthRequired,
                    context.getString(R.string.web_browser_auth_required)));
            setLangLogin(theme.getString(
                    R.styleable.WebBrowser_langLogin,
                    context.getString(R.string.web_browser_login)));
            setLangUsername(theme.getString(
                    R.styleable.WebBrowser_langUsername,
                    context.getString(R.string.web_browser_username)));
            setLangPassword(theme.getString(
                    R.styleable.WebBrowser_langPassword,
                    context.getString(R.string.web_browser_password)));
            // Recycled only after every attribute has been read.
            theme.recycle();
        }

        public void loadZip(File file) {
            // Only records the file; extraction starts in onCreate, so a call made after onCreate
            // has no effect by itself.
            zipFile = file;
        }

        public void loadZip(int resId) {
            zipResId = resId;
        }

        public void loadUrl(String url) {
            this.url = url;
            // A zip URL arriving before extraction finishes is kept in url and loaded by the
            // listener's onSuccess. Any other URL loads immediately.
            if (ZipArchive.isZipUrl(url) && zipArchive == null)
                return;
            browser.view.webView.loadUrl(url);
        }

        public boolean isHomePage() {
            // The home page is taken to be the first entry in the back-forward list, none before
            // the first page loads.
            WebHistoryItem first = browser.view.webView.copyBackForwardList().getItemAtIndex(0);
            String homePage = first == null ? null : first.getUrl();
            String currUrl = browser.view.webView.getUrl();
            // False until a first page exists, because a null home page never matches.
            return homePage != null && homePage.equals(currUrl);
        }

        public boolean isError() {
            // Covers both zip extraction failures and errors the view client reports for page
            // loads.
            return error || webViewClient.isErrorShown();
        }

        public WebViewClient getWebViewClient() {
            return webViewClient;
        }

        public WebChromeClient getWebChromeClient() {
            return webChromeClient;
        }

        public boolean canGoBack() {
            WebBackForwardList history =
                    browser.view.webView.copyBackForwardList();
            // An empty or missing history means there is nothing to go back to.
            if (history == null || history.getSize() == 0)
                return false;

            // Going back is allowed only when the current page differs from the first history
            // entry by both URL and original URL, and the WebView agrees. Example: with history
            // [A, B] and current B, this returns true; when current is A, it returns false and the
            // back press goes to the parent.
            WebHistoryItem item = history.getItemAtIndex(0);
            return item != null &&
                    !item.getUrl().equals(browser.view.webView.getUrl()) &&
                    !item.getOriginalUrl().equals(
                            browser.view.webView.getOriginalUrl()
                    ) && browser.view.webView.canGoBack();
        }

        public ZipArchive getZipArchive() {
            return zipArchive;
        }

        public boolean canGoForward() {
            return browser.view.webView.canGoForward();
        }

        public void goBack() {
            browser.view.webView.goBack();
        }

        public void goForward() {
            browser.view.webView.goForward();
        }

        @SuppressLint("SetJavaScriptEnabled")
        public void setJavaScript(boolean enable) {
            // Can be called at any time; it overrides both the default set in initialize and the
            // XML attribute.
            browser.view.webView.getSettings().setJavaScriptEnabled(enable);
        }

        public void setLangAuthRequired(String langAuthRequired) {
            // The four lang setters only pass their text to the view client, which uses it for the
            // authentication prompt.
            webViewClient.setAuthTitle(langAuthRequired);
        }

        public void setLangLogin(String langLogin) {
            webViewClient.setPositiveLabel(langLogin);
        }

        public void setLangUsername(String langUsername) {
            webViewClient.setUsernameHint(langUsername);
        }

        public void setLangPassword(String langPassword) {
            webViewClient.setPasswordHint(langPassword);
        }
    }
}
