package com.talbenia.view;

/**
 * Base of the holders that keep a view's child views (view() of each ViewDesign).
 */
public abstract class TalbeniaView {
}
