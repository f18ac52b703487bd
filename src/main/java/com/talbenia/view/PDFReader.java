/*
 * Adds no behaviour of its own: each constructor and both overridden hooks pass straight to
 * ViewDesignAd, so content placed in getFrame() gets that class's banner, interstitial and
 * rewarded ad handling.
 */
package com.talbenia.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class PDFReader extends ViewDesignAd {
    public PDFReader(Context context) {
        super(context);
    }

    public PDFReader(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PDFReader(Context context, int defStyleAttr) {
        super(context, defStyleAttr);
    }

    @Override protected void initialize(AttributeSet attrs, int defStyleAttr) {
        super.initialize(attrs, defStyleAttr);
    }

    @Override protected void onCreate() {
        super.onCreate();
    }
}
