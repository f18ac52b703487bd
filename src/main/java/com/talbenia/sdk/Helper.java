/*
 * Collects stateless static helpers for text checks, unit conversion, the app's own package info,
 * HTML parsing, view ids, the keyboard and MD5 hashing. The private constructor keeps the class
 * from being instantiated.
 */
package com.talbenia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small static helpers shared by the views, the menu and the ads.
 */
public final class Helper {

    private Helper() {
    }

    /**
     * Null and whitespace-only text both count as empty.
     */
    public static boolean empty(String text) {
        // Trims first, so a value of three spaces counts as empty.
        return text == null || text.trim().length() == 0;
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by the display density and rounds, so 8 dp at density 2.0 gives 16 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * The label of the app's own package.
     */
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static Drawable getApplicationIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    /**
     * The versionName of the app's own package, or null when it has none.
     */
    public static String getVersionName(Context context) {
        try {
            // Looks up the app's own package, so NameNotFoundException is not expected here.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Spanned fromHtml(String html) {
        // From API level N, the flags overload with legacy mode is used; older levels use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /**
     * Gives the view a fresh generated id, so layout rules can anchor on it.
     */
    public static void assignId(View view) {
        // generateViewId gives ids that do not clash with resource-generated ids.
        view.setId(View.generateViewId());
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks the input method manager to toggle soft input with SHOW_FORCED; it needs no focused
        // view.
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * MD5 of the UTF-8 text as Base64 of the 16 bytes, without padding or line wrap.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // The 16 digest bytes would give 24 Base64 characters with two = signs; without
            // padding they give 22.
            return Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception as unchecked.
            throw new IllegalStateException(e);
        }
    }
}
