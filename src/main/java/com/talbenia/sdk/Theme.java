/*
 * Wraps one TypedArray obtained in the constructor, and its readers delegate to it by styleable
 * index. Callers read what they need and then call recycle once; no reader works after that. The
 * static helpers read a single theme attribute each and recycle their own array before returning.
 */
package com.talbenia.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.talbenia.lib.R;

/**
 * Reads one styleable from, in this order of precedence, the XML attributes, the style that the
 * context's theme names in the attribute styleable[themeAttrIndex], and the style resource
 * defStyle (used when the theme names none). Its readers mirror TypedArray.
 */
public class Theme {

    private final Context context;
    private final TypedArray values;

    public Theme(Context context, AttributeSet attrs, int defStyle, int[] styleable, int themeAttrIndex) {
        this.context = context;
        // styleable[themeAttrIndex] is passed as the default style attribute and defStyle as the
        // default style resource, which gives the precedence described above.
        values = context.obtainStyledAttributes(attrs, styleable, styleable[themeAttrIndex], defStyle);
    }

    /**
     * True when XML attributes or a style resource were given.
     */
    public static boolean available(AttributeSet attrs, int defStyle) {
        // When this is false, only the theme's style can supply values.
        return attrs != null || defStyle != 0;
    }

    public String getString(int index) {
        return values.getString(index);
    }

    public String getString(int index, String defValue) {
        String value = values.getString(index);
        // defValue also replaces a value that is not set.
        return value == null ? defValue : value;
    }

    public boolean getBoolean(int index, boolean defValue) {
        return values.getBoolean(index, defValue);
    }

    public int getInt(int index, int defValue) {
        return values.getInt(index, defValue);
    }

    public int getInteger(int index, int defValue) {
        return values.getInteger(index, defValue);
    }

    public int getColor(int index, int defValue) {
        return values.getColor(index, defValue);
    }

    public int getResourceId(int index, int defValue) {
        return values.getResourceId(index, defValue);
    }

    public boolean hasValue(int index) {
        return values.hasValue(index);
    }

    /**
     * The array resource that the attribute names; an empty array when it names none.
     */
    public TypedArray obtainTypedArray(int index, int defValue) {
        int arrayId = values.getResourceId(index, defValue);
        // An empty array lets callers loop zero times. Callers recycle the result in either case.
        if (arrayId == 0) return context.obtainStyledAttributes(new int[0]);
        return context.getResources().obtainTypedArray(arrayId);
    }

    public void recycle() {
        values.recycle();
    }

    /**
     * The theme's value of attr, with references resolved.
     */
    public static TypedValue getAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final value. An attribute
        // missing from the theme leaves the new TypedValue untouched.
        context.getTheme().resolveAttribute(attr, value, true);
        return value;
    }

    public static Drawable getDrawable(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // Null when the theme does not set the attribute. The array is recycled before returning.
        Drawable drawable = values.getDrawable(0);
        values.recycle();
        return drawable;
    }

    public static int getColorPrimaryDark(Context context) {
        // Each colour getter falls back to a fixed colour when the theme lacks the attribute.
        return getColor(context, R.attr.colorPrimaryDark, Color.BLACK);
    }

    public static int getColorAccent(Context context) {
        return getColor(context, R.attr.colorAccent, Color.DKGRAY);
    }

    public static int getColorText(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's background colour, the surface of boxes such as the dictionary's search box.
     */
    public static int getColorTheme(Context context) {
        return getColor(context, android.R.attr.colorBackground, Color.WHITE);
    }

    private static int getColor(Context context, int attr, int defValue) {
        // A one-attribute array, so the colour is read at index 0 and recycled before returning.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, defValue);
        values.recycle();
        return color;
    }
}
