/*
 * Binds each row of a getEntry cursor into a two-line platform item: the column name on the first
 * line, and the value with the search bolded by ResultAdapter.mark on the second.
 */
package com.talbenia.data.dictionary;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * The fields of one entry (a Database.getEntry cursor): each column's name over its value, with
 * the search in bold in the values.
 */
public class DetailAdapter extends CursorAdapter {
    private String search;

    public DetailAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    public void setSearch(String search) {
        this.search = search;
        // Rebinds the visible rows so they pick up the new marking.
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
        ((TextView) view.findViewById(android.R.id.text2)).setText(ResultAdapter.mark(cursor.getString(2), search));
    }
}
