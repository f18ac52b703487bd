/*
 * Lists search cursors of _id, title and subtitle in two-line platform items, bolding the filter
 * in both lines. Its static mark does the bolding and is shared with DetailAdapter.
 */
package com.talbenia.data.dictionary;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Search results: each entry's title over its subtitle, with the filter in bold.
 */
public class ResultAdapter extends CursorAdapter {
    private String filter;

    public ResultAdapter(Context context) {
        // Starts with no cursor until setResults supplies one.
        super(context, null, 0);
    }

    /**
     * Shows the rows of cursor (_id, title, subtitle), closing the previous ones.
     */
    public void setResults(Cursor cursor, String filter) {
        this.filter = filter;
        // changeCursor closes the cursor it replaces.
        changeCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(mark(cursor.getString(1), filter));
        ((TextView) view.findViewById(android.R.id.text2)).setText(mark(cursor.getString(2), filter));
    }

    /**
     * The text with every case-insensitive match of search in bold.
     */
    static CharSequence mark(String text, String search) {
        // The original string comes back unchanged when there is nothing to mark.
        if (text == null || search == null || search.isEmpty())
            return text;

        SpannableString marked = new SpannableString(text);
        for (int i = 0; i + search.length() <= text.length(); i++) {
            // The comparison ignores case, so "Ab" matches "aB".
            if (text.regionMatches(true, i, search, 0, search.length())) {
                marked.setSpan(new StyleSpan(Typeface.BOLD), i, i + search.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Jumps past the match so matches never overlap. With text aaa and search aa, only
                // positions 0 to 2 become bold.
                i += search.length() - 1;
            }
        }
        return marked;
    }
}
