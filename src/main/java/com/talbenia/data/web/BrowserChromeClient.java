/*
 * Handles the page-side events of the browser's WebView: loading progress is drawn as a bar whose
 * width follows the percentage, console output goes to the log, and the JavaScript alert, confirm
 * and prompt calls are answered with native dialogs. Each dialog keeps the page's JsResult and
 * resolves it through the listener classes at the end, so the button and cancel paths of every
 * dialog report back to the page. File choosing, new windows and permission requests are passed to
 * the superclass.
 */
package com.talbenia.data.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talbenia.sdk.Helper;
import com.talbenia.view.WebBrowser;

import static android.text.InputType.TYPE_CLASS_TEXT;

public class BrowserChromeClient extends WebChromeClient {

    /**
     * Host view whose width scales the progress bar and whose context builds every dialog.
     */
    private WebBrowser browser;

    public BrowserChromeClient(WebBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        // Before layout the width is 0, so there is nothing to scale; the bar is left as it is
        // until the view has been measured.
        if (browser.getWidth() == 0) {
            return;
        }

        RelativeLayout.LayoutParams prog =
                (RelativeLayout.LayoutParams) browser.view().getProgress().getLayoutParams();
        // Multiplying before dividing keeps integer precision: at 45% on a 1080 px wide view the
        // bar is 45 * 1080 / 100 = 486 px, whereas 45 / 100 alone would truncate to 0.
        prog.width = newProgress * browser.getWidth() / 100;
        browser.view().getProgress().setLayoutParams(prog);

        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("Console", consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " " + consoleMessage.message());
        // Returning true tells WebView the message was handled here.
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(browser.getContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsConfirmListener(result))
                .setOnCancelListener(new JsCancelListener(result))
                .show();
        // Returning true means the app owns the dialog; the page's script waits until result is
        // confirmed or cancelled, which OK or a back or outside-touch cancel does.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(browser.getContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsConfirmListener(result))
                .setNegativeButton(android.R.string.cancel, new JsCancelListener(result))
                .setOnCancelListener(new JsCancelListener(result))
                .show();
        // OK makes the page's confirm() return true; Cancel and a dismissal both cancel, which the
        // page sees as false.
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {

        LinearLayout linear = new LinearLayout(browser.getContext());

        int paddingPx = Helper.dpToPx(browser.getContext(), 16);

        // Side padding keeps the field off the dialog edges; 16 dp is converted to pixels for the
        // screen density.
        linear.setPadding(paddingPx, 0, paddingPx, 0);
        final EditText input = new EditText(browser.getContext());

        linear.addView(input);
        input.setInputType(TYPE_CLASS_TEXT);
        input.setText(defaultValue);

        new AlertDialog.Builder(browser.getContext())
                .setMessage(message)
                .setView(linear)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The typed text, which starts as defaultValue, becomes the return value
                        // of the page's prompt(); Cancel or a dismissal gives the page null
                        // instead.
                        result.confirm(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new JsCancelListener(result))
                .setOnCancelListener(new JsCancelListener(result))
                .show();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        super.onPermissionRequest(request);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        super.onPermissionRequestCanceled(request);
    }

    /**
     * Confirms the wrapped result when its button is clicked; used as the OK handler of the alert
     * and confirm dialogs.
     */
    private class JsConfirmListener implements DialogInterface.OnClickListener {
        private final JsResult result;
        JsConfirmListener(JsResult result) {
            this.result = result;
        }
        @Override public void onClick(DialogInterface dialog, int which) {
            result.confirm();
        }
    }

    /**
     * One class serves both the negative button and the dialog's cancel event, so both paths
     * resolve the page's result the same way.
     */
    private class JsCancelListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
        private final JsResult result;
        JsCancelListener(JsResult result) {
            this.result = result;
        }
        @Override public void onClick(DialogInterface dialog, int which) {
            result.cancel();
        }
        @Override public void onCancel(DialogInterface dialog) {
            result.cancel();
        }
    }
}
