package com.talbenia.data;

/**
 * Base of the holders that keep a view's settings and state (data() of each ViewDesign).
 */
public abstract class TalbeniaData {
}
