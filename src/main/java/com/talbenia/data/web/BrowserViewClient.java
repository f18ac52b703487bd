/*
 * Controls navigation and error display for the browser's WebView. Each page load shows the
 * progress bar and clears the error flag; when it finishes without an error the error panel is
 * hidden and the page revealed, while an error on the page's own address hides the page and shows
 * the error panel instead. That panel's reload button and pull-to-refresh both clear the flag and
 * reload. Links on standard schemes load in place, zip links are rewritten through the browser's
 * archive, and other schemes go to the system. HTTP authentication is answered with a username and
 * password dialog whose texts come from the setters.
 */
package com.talbenia.data.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talbenia.sdk.Helper;
import com.talbenia.sdk.ZipArchive;
import com.talbenia.view.WebBrowser;

import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;

public class BrowserViewClient extends WebViewClient implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private WebBrowser browser;
    /**
     * Set when the current load failed on its own URL; reset at each page start and on reload, and
     * checked in onPageFinished so a failed page is not revealed.
     */
    private boolean errorShown;

    //http basic auth
    private String authTitle;
    private String usernameHint;
    private String passwordHint;
    private String positiveLabel;

    public BrowserViewClient(WebBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        errorShown = false;
        browser.view().getProgress().setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        browser.view().getProgress().setVisibility(View.GONE);

        // With no forward history the interstitial ad call is made; after going back, where
        // forward history exists, it is skipped.
        if (!view.canGoForward()) {
            browser.ads().showInterstitialEvery();
        }
        // The page is revealed only when neither this client nor the browser's data reports an
        // error; otherwise the error panel stays up.
        if (!errorShown && !browser.data().isError()) {
            view.setVisibility(View.VISIBLE);
            browser.view().getErrorWrapper().setVisibility(View.GONE);
        }
        // Ends the pull-to-refresh spinner whatever the outcome of the load.
        browser.view().getRefresh().setRefreshing(false);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        showError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        showError(view, errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    private void showError(WebView view, int errorCode, String description, String failingUrl) {
        // Only failures of the page's own address, current or original (the one before a
        // redirect), replace the page; a failing image or script inside it is ignored.
        if (!view.getUrl().equals(failingUrl) && !view.getOriginalUrl().equals(failingUrl)) {
            return;
        }
        errorShown = true;
        browser.view().getErrorMessage().setText(
                "ERROR " + errorCode + "\n" + description
        );
        browser.view().getWebView().setVisibility(View.GONE);
        browser.view().getErrorWrapper().setVisibility(View.VISIBLE);
        // The reload button is wired when an error is shown, so pressing it clears the error and
        // reloads through onClick.
        browser.view().getReload().setOnClickListener(this);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleCustomUrl(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleCustomUrl(view, url);
    }

    private boolean handleCustomUrl(WebView view, String url) {

        if (URLUtil.isAboutUrl(url) || URLUtil.isAssetUrl(url) || URLUtil.isContentUrl(url) || URLUtil.isDataUrl(url)
                || URLUtil.isJavaScriptUrl(url) || URLUtil.isFileUrl(url) || URLUtil.isNetworkUrl(url)) {
            // Returning false lets WebView load these schemes itself.
            return false;
        }

        ZipArchive zipArchive = browser.data().getZipArchive();

        // Zip links are rewritten only when an archive is loaded; otherwise they fall through to
        // the system intent below.
        if (zipArchive != null && ZipArchive.isZipUrl(url)) {
            view.loadUrl(zipArchive.translateZipUrl(url));
            // Returning true stops WebView from loading the original URL, since the translated one
            // is already loading.
            return true;
        }

        // Any other scheme, e.g. mailto: or tel:, is handed to the system. With no app for it, the
        // link does nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            browser.getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh reuses the reload button's path, so both clear the error state the same
        // way.
        onClick(browser.view().getReload());
    }

    @Override
    public void onClick(View v) {
        errorShown = false;
        browser.view().getErrorWrapper().setVisibility(View.GONE);
        // The web view stays hidden until onPageFinished reveals it after a load without errors.
        browser.view().getWebView().reload();
    }

    public boolean isErrorShown() {
        return errorShown;
    }

    /**
     * These four setters supply the auth dialog's title, field hints and confirm label; each stays
     * null until set, so set them before a protected page loads.
     */
    public void setAuthTitle(String authTitle) {
        this.authTitle = authTitle;
    }

    public void setUsernameHint(String usernameHint) {
        this.usernameHint = usernameHint;
    }

    public void setPasswordHint(String passwordHint) {
        this.passwordHint = passwordHint;
    }

    public void setPositiveLabel(String positiveLabel) {
        this.positiveLabel = positiveLabel;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
        LinearLayout linear = new LinearLayout(browser.getContext());

        int paddingPx = Helper.dpToPx(browser.getContext(), 16);

        linear.setPadding(paddingPx, 0, paddingPx, 0);
        // Vertical so the username and password fields stack.
        linear.setOrientation(LinearLayout.VERTICAL);

        final EditText username = new EditText(browser.getContext());

        linear.addView(username);
        username.setInputType(TYPE_CLASS_TEXT);
        username.setHint(usernameHint);

        final EditText password = new EditText(browser.getContext());

        linear.addView(password);
        // The password variation together with the transformation method masks the typed
        // characters.
        password.setInputType(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.setHint(passwordHint);

        new AlertDialog.Builder(browser.getContext())
                .setTitle(authTitle)
                .setView(linear)
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sends the typed username and password in answer to the host's request.
                        handler.proceed(username.getText().toString(), password.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // A back or outside-touch dismissal also cancels, so the handler is
                        // answered on the button paths and the cancel path alike.
                        handler.cancel();
                    }
                })
                .show();

        // The keyboard can only be shown through an Activity; with another context the user taps a
        // field first.
        if (browser.getContext() instanceof Activity) {
            Helper.showKeyboard((Activity) browser.getContext());
        }
        // the default implementation cancels the request, the dialog answers it instead
    }
}
