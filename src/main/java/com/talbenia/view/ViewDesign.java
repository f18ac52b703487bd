/*
 * A RelativeLayout base that maps view events onto activity-like hooks. Construction calls
 * initialize, attaching calls onCreate, gaining or losing window focus calls onResume or onPause,
 * the back key asks onBackPressed, and detaching calls onDestroy.
 */
package com.talbenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public abstract class ViewDesign extends RelativeLayout {
    public ViewDesign(Context context) {
        super(context);
        // initialize runs inside the superclass constructor, before subclass field initializers
        // run, so a field assigned in initialize must not also have an initializer or it will be
        // overwritten.
        initialize(null, 0);
    }

    public ViewDesign(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs ,0);
    }

    public ViewDesign(Context context, int defStyleAttr) {
        // defStyleAttr is not passed to RelativeLayout; only initialize receives it.
        super(context);
        initialize(null, defStyleAttr);
    }

    protected abstract void initialize(AttributeSet attrs, int defStyleAttr);

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onCreate();
    }

    protected void onCreate() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) onResume();
        else onPause();
    }

    protected void onResume() {

    }

    protected void onPause() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when onBackPressed returns true; otherwise normal key
        // handling runs.
        return (keyCode == KeyEvent.KEYCODE_BACK && onBackPressed()) || super.onKeyDown(keyCode, event);
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onDestroy();
    }

    protected void onDestroy() {

    }
}
