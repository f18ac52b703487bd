/*
 * Exercises Database, the CSV-backed dictionary store, together with ResultAdapter and
 * DetailDialog. Background imports report through a callback that records every progress percent,
 * the ready database or the error in one list, and awaitEnd pumps the main looper until a
 * non-Integer entry ends it. The synchronous tests build the database from the words raw resource,
 * whose four rows carry word, meaning and example columns. Bookmarks are shown to live with the
 * database name, so they outlast both reopening by name and a fresh import of the same resource.
 */
package com.talbenia.data.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talbenia.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictionaryDataTest {
    /**
     * An AppCompat theme wrapper is needed because DetailDialog builds an AppCompat AlertDialog.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light);
    private final List<Object> events = new ArrayList<>();
    /**
     * Every callback appends to events, so the order of arrival is kept: Integers for progress,
     * then one Database or one Exception.
     */
    private final Database.DatabaseCallback callback = new Database.DatabaseCallback() {
        @Override
        public void onProgress(int percent) {
            // Progress must arrive on the main thread, even though the import itself runs in the
            // background.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            events.add(percent);
        }

        @Override
        public void onDatabaseReady(Database database) {
            events.add(database);
        }

        @Override
        public void onError(Exception e) {
            events.add(e);
        }
    };

    /** Runs the main looper until the background import has reported its end, and returns it. */
    private Object awaitEnd() throws InterruptedException {
        // Up to 500 rounds of 10 ms each, about five seconds, before giving up.
        for (int i = 0; i < 500; i++) {
            // Idling delivers the posted callbacks; without it the background results would never
            // reach events.
            shadowOf(Looper.getMainLooper()).idle();
            Object last = events.isEmpty() ? null : events.get(events.size() - 1);
            // Any non-null entry that is not a progress Integer marks the end.
            if (last != null && !(last instanceof Integer))
                return last;
            Thread.sleep(10);
        }
        throw new AssertionError("the import reported no end");
    }

    private Database words() {
        return Database.fromCsvResource(context, R.raw.words);
    }

    @Test
    public void loadsFileWithProgressThenReady() throws Exception {
        // The raw resource is copied to a real file because loadCsvFile reads from a File.
        File file = new File(context.getCacheDir(), "words.csv");
        try (InputStream in = context.getResources().openRawResource(R.raw.words)) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        Database.loadCsvFile(context, file, ',', callback);
        Database database = (Database) awaitEnd();
        // The entry just before the database is the final progress, 100.
        assertEquals(100, events.get(events.size() - 2));
        assertTrue(events.get(0) instanceof Integer);
        assertEquals(4, database.queryAll(1, 2).getCount());
    }

    @Test
    public void missingFileReportsError() throws Exception {
        Database.loadCsvFile(context, new File(context.getCacheDir(), "none.csv"), ',', callback);
        assertTrue(awaitEnd() instanceof java.io.FileNotFoundException);
    }

    @Test
    public void searchesChosenColumns() {
        Database database = words();
        // The chosen columns follow in the order given, starting at cursor column 1, so apple's
        // word is at 1 and its meaning at 2.
        Cursor all = database.queryAll(1, 2);
        assertEquals(4, all.getCount());
        assertTrue(all.moveToFirst());
        assertEquals("apple", all.getString(1));
        assertEquals("a fruit", all.getString(2));

        // "pie" appears only in cherry's example column, which is not among columns 1 and 2, so
        // nothing matches.
        assertEquals(0, database.search("PIE", null, 1, 2).getCount());
        ResultAdapter adapter = new ResultAdapter(context);
        // Searching column 3 first makes the example the title; the query's case differs from the
        // stored "pie", so matching ignores case.
        adapter.setResults(database.search("PIE", new int[]{0, 3, 9}, 3, 1), "PIE");
        assertEquals(1, adapter.getCount());
        // The adapter's item id is the matching row: cherry, at 3.
        assertEquals(3, adapter.getItemId(0));
        CharSequence title = ((TextView) adapter.getView(0, null, null).findViewById(android.R.id.text1)).getText();
        assertEquals("cherry pie", title.toString());
        // The bold span starts at 7, the length of "cherry " before "pie".
        assertEquals(7, ((Spanned) title).getSpanStart(((Spanned) title).getSpans(0, title.length(), StyleSpan.class)[0]));
    }

    @Test
    public void entryHasOneRowPerColumn() {
        // An entry lists one row per column of the dictionary, not one row per match.
        Cursor entry = words().getEntry(3);
        assertEquals(3, entry.getCount());
        String[][] expected = {{"word", "cherry"}, {"meaning", "a small \"red\" fruit"}, {"example", "cherry pie"}};
        for (int i = 0; i < 3; i++) {
            entry.moveToPosition(i);
            // Column 0 counts the columns from 1, column 1 names the column and column 2 holds its
            // value.
            assertEquals(i + 1, entry.getLong(0));
            assertEquals(expected[i][0], entry.getString(1));
            // The meaning keeps its inner quotation marks after CSV parsing.
            assertEquals(expected[i][1], entry.getString(2));
        }
    }

    @Test
    public void bookmarksSurviveOpenByNameAndReimport() {
        Database database = words();
        // Two routes to the same state: row 2 is set outright, and row 3 is toggled from
        // unbookmarked to bookmarked.
        database.setBookmarked(2, true);
        database.switchBookmark(3);
        // Opening by name reaches the same stored bookmarks.
        Database opened = Database.open(context, database.getName());
        assertTrue(opened.isBookmarked(2) && opened.isBookmarked(3));
        opened.switchBookmark(3);

        Database again = words();
        // Importing the same resource again yields the same name, so its bookmarks carry over: row
        // 2 still marked, and row 3 off as last toggled.
        assertEquals(database.getName(), again.getName());
        assertTrue(again.isBookmarked(2));
        assertFalse(again.isBookmarked(3));
    }

    @Test
    public void dialogSwitchesBookmarkCopiesAndReportsClose() {
        Database database = words();
        boolean[] closed = {false};
        // The dialog is built for apple, row 1, with "Bookmark" as its positive label; onClosed is
        // overridden to record that the dialog reports its close.
        AlertDialog dialog = new DetailDialog(context, database, 1, 1, "apple", "Bookmark") {
            @Override
            public void onClosed() {
                closed[0] = true;
            }
        }.show();
        assertEquals("apple", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The list shows the three rows of apple's entry.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("Bookmark", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effects are posted, so the looper must idle before checking them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(database.isBookmarked(1));
        assertTrue(closed[0]);

        Cursor entry = database.getEntry(1);
        entry.moveToPosition(1);
        // copy takes the whole entry, every row as a "name: value" line joined by newlines, even
        // though the cursor sits on row 1.
        DetailDialog.copy(context, entry);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("word: apple\nmeaning: a fruit\nexample: An apple, a day", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // After copying, the cursor is back on row 1, the meaning.
        assertEquals("a fruit", entry.getString(2));
    }
}
