/*
 * Shows one entry as an AlertDialog whose list is a DetailAdapter over a getEntry cursor. The
 * dialog owns that cursor and closes it on dismiss before calling the onClosed hook, which
 * subclasses may override. copy works on any getEntry cursor.
 */
package com.talbenia.data.dictionary;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with the fields of one entry and a button that switches its bookmark.
 */
public class DetailDialog {
    private final Context context;
    private final Database database;
    private final long id;
    private final int titleColumn;
    private final String search;
    private final String langBookmark;

    public DetailDialog(Context context, Database database, long id, int titleColumn, String search, String langBookmark) {
        this.context = context;
        this.database = database;
        this.id = id;
        this.titleColumn = titleColumn;
        this.search = search;
        this.langBookmark = langBookmark;
    }

    /**
     * Builds and shows the dialog, titled with the entry's value at titleColumn.
     */
    public AlertDialog show() {
        final Cursor entry = database.getEntry(id);
        DetailAdapter adapter = new DetailAdapter(context, entry);
        adapter.setSearch(search);
        // Rows are ordered by column number, so the 1-based titleColumn 2 is at position 1. A
        // column of 0 or one out of range fails to move and leaves the title null.
        String title = entry.moveToPosition(titleColumn - 1) ? entry.getString(2) : null;
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(adapter, null)
                .setPositiveButton(langBookmark, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button also dismisses the dialog, so the dismiss listener
                        // runs after the toggle.
                        database.switchBookmark(id);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closed only on dismiss, because the adapter reads the cursor while the
                        // dialog is visible.
                        entry.close();
                        onClosed();
                    }
                })
                .show();
    }

    /**
     * Called once the dialog is dismissed.
     */
    public void onClosed() {
    }

    /**
     * Puts the entry's fields on the clipboard, one "name: value" line each, and restores the
     * cursor's position.
     */
    public static void copy(Context context, Cursor entry) {
        StringBuilder text = new StringBuilder();
        // Saved so an adapter sharing this cursor finds it where it was.
        int position = entry.getPosition();
        // Moving to -1 first makes moveToNext start at the first row, whatever the current
        // position.
        for (entry.moveToPosition(-1); entry.moveToNext(); )
            text.append(entry.getString(1)).append(": ").append(entry.getString(2)).append('\n');
        entry.moveToPosition(position);

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // trim drops the final newline. The clip has a null label.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text.toString().trim()));
    }
}
