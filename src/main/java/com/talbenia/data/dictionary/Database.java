/*
 * Imports CSV text into a private SQLite database with three tables: columns (the header names
 * numbered from 1), entries (_id plus one TEXT column c1..cN per header field) and bookmarks
 * (entry ids). The public loaders pick a thread and a source, importCsv reads the whole text, and
 * readRecord parses it one record at a time while an index cursor advances. Queries only build the
 * column names cN from numbers that valid() accepts against the field columns, so importCsv or
 * open must set that field before any query runs.
 */
package com.talbenia.data.dictionary;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A CSV imported into its own SQLite database. The first CSV line names the columns, which are
 * numbered from 1; entries get ids in CSV row order, starting at 1. Bookmarks are kept by entry
 * id and survive a re-import of the same CSV.
 */
public class Database {
    /**
     * One database file per CSV source, opened with MODE_PRIVATE under the name that name()
     * derives.
     */
    private final SQLiteDatabase db;
    private final String name;
    /**
     * The number N of CSV columns. importCsv sets it from the header's size and open sets it from
     * the row count of the columns table.
     */
    private int columns;

    /**
     * The load path posts every call to the main thread, and exactly one of onDatabaseReady or
     * onError ends each load. onProgress gives 0 to 100 before that.
     */
    public interface DatabaseCallback {
        void onProgress(int percent);

        void onDatabaseReady(Database database);

        void onError(Exception e);
    }

    private Database(Context context, String name) {
        this.name = name;
        this.db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    /**
     * Imports the CSV file on a background thread and reports to the callback on the main thread.
     */
    public static void loadCsvFile(Context context, File file, char separator, DatabaseCallback callback) {
        // A non-null file always wins over rawRes in name() and importCsv, so 0 here is never
        // read.
        load(context, file, 0, separator, callback);
    }

    /**
     * A null file makes name() and importCsv use the raw resource.
     */
    public static void loadCsvResource(Context context, int rawRes, char separator, DatabaseCallback callback) {
        load(context, null, rawRes, separator, callback);
    }

    /**
     * Imports the CSV file at once on the calling thread, with ',' as separator.
     */
    public static Database fromCsvFile(Context context, File file) {
        // Blocks the caller for the whole import and wraps any failure in IllegalStateException.
        return importNow(context, file, 0);
    }

    public static Database fromCsvResource(Context context, int rawRes) {
        return importNow(context, null, rawRes);
    }

    /**
     * Opens a database imported before, by the name that getName returns.
     */
    public static Database open(Context context, String name) {
        Database database = new Database(context, name);
        // importCsv inserts one columns row per header field, so counting those rows restores N.
        database.columns = (int) DatabaseUtils.queryNumEntries(database.db, "columns");
        return database;
    }

    public String getName() {
        return name;
    }

    /**
     * Every entry, with columns _id, title and subtitle.
     */
    public Cursor queryAll(int titleColumn, int subtitleColumn) {
        // With an empty where clause and no arguments, select returns every entry ordered by _id.
        return select("", new String[0], titleColumn, subtitleColumn);
    }

    /**
     * The entries holding filter (case-insensitive) in one of searchColumns, or in the title column
     * when searchColumns is null. Columns 0 or out of range are ignored.
     */
    public Cursor search(String filter, int[] searchColumns, int titleColumn, int subtitleColumn) {
        // The backslash is escaped first so the backslashes added for % and _ are not doubled. For
        // example, 50%_a becomes %50\%\_a%, which matches that literal text anywhere in the value.
        String like = "%" + filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        // WHERE 0 is false, so each OR clause adds matches. When no column is valid the cursor is
        // empty.
        StringBuilder where = new StringBuilder(" WHERE 0");
        List<String> args = new ArrayList<>();
        // A null searchColumns searches the title column alone.
        for (int column : searchColumns == null ? new int[]{titleColumn} : searchColumns) {
            // Only validated numbers enter the SQL text; the filter is always bound as a
            // parameter.
            if (valid(column)) {
                where.append(" OR c").append(column).append(" LIKE ? ESCAPE '\\'");
                args.add(like);
            }
        }
        return select(where.toString(), args.toArray(new String[0]), titleColumn, subtitleColumn);
    }

    /**
     * One row per CSV column, in CSV order: the column number as _id, the column's name and the
     * entry's value.
     */
    public Cursor getEntry(long id) {
        // Maps a column number to that column's value. With three columns it builds CASE n._id
        // WHEN 1 THEN e.c1 WHEN 2 THEN e.c2 WHEN 3 THEN e.c3.
        StringBuilder value = new StringBuilder("CASE n._id");
        for (int i = 1; i <= columns; i++)
            value.append(" WHEN ").append(i).append(" THEN e.c").append(i);
        // Joining every columns row with the one entry gives one row per column. An unknown id
        // gives an empty cursor.
        return db.rawQuery("SELECT n._id, n.name, " + value + " END AS value FROM columns n, entries e WHERE e._id = ? ORDER BY n._id",
                new String[]{String.valueOf(id)});
    }

    public void setBookmarked(long id, boolean value) {
        // _id is the primary key, so INSERT OR IGNORE makes a second set harmless. Deleting an
        // absent id changes nothing.
        db.execSQL(value ? "INSERT OR IGNORE INTO bookmarks VALUES (?)" : "DELETE FROM bookmarks WHERE _id = ?", new Object[]{id});
    }

    public boolean isBookmarked(long id) {
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM bookmarks WHERE _id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public void switchBookmark(long id) {
        setBookmarked(id, !isBookmarked(id));
    }

    private boolean valid(int column) {
        // Column numbers start at 1, so 0 and negative numbers are rejected too.
        return column >= 1 && column <= columns;
    }

    private Cursor select(String where, String[] args, int titleColumn, int subtitleColumn) {
        // An invalid title or subtitle column becomes NULL, so the cursor always has the three
        // columns _id, title and subtitle.
        return db.rawQuery("SELECT _id, " + (valid(titleColumn) ? "c" + titleColumn : "NULL") + " AS title, "
                + (valid(subtitleColumn) ? "c" + subtitleColumn : "NULL") + " AS subtitle FROM entries" + where + " ORDER BY _id", args);
    }

    /**
     * The database's name, after the CSV file or the raw resource when file is null.
     */
    private static String name(Context context, File file, int rawRes) {
        // Every non-word character of the path becomes _, so /sdcard/a.csv gives
        // dictionary_file_sdcard_a_csv.db. The same source always maps to the same file, which a
        // re-import then overwrites.
        return file != null ? "dictionary_file" + file.getAbsolutePath().replaceAll("\\W", "_") + ".db"
                : "dictionary_raw_" + context.getResources().getResourceEntryName(rawRes) + ".db";
    }

    private static void load(final Context context, final File file, final int rawRes, final char separator,
                             final DatabaseCallback callback) {
        final String name = name(context, file, rawRes);
        // All callbacks are posted through this handler on the main looper.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // main and callback are passed on so importCsv can post progress while it
                    // runs.
                    final Database database = importCsv(context, name, file, rawRes, separator, main, callback);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDatabaseReady(database);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static Database importNow(Context context, File file, int rawRes) {
        String name = name(context, file, rawRes);
        try {
            // Without a handler or callback no progress is posted, and the separator is always
            // ','.
            return importCsv(context, name, file, rawRes, ',', null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces the entries and column names of the database with the CSV's, posting the progress
     * to callback when there is one.
     */
    private static Database importCsv(Context context, String name, File file, int rawRes, char separator,
                                      Handler main, final DatabaseCallback callback) throws Exception {
        StringBuilder text = new StringBuilder();
        // The whole source is read into memory before any parsing.
        InputStream input = file != null ? new FileInputStream(file) : context.getResources().openRawResource(rawRes);
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) > 0; )
                text.append(buffer, 0, n);
        }

        // A one-element array acts as a shared position that readRecord advances past each record.
        int[] at = {0};
        // The header's field count fixes N. An empty source still yields one empty field, so N is
        // 1.
        List<String> header = readRecord(text, at, separator);
        Database database = new Database(context, name);
        database.columns = header.size();
        SQLiteDatabase db = database.db;
        // All drops and inserts share one transaction. If any step throws, endTransaction rolls
        // back without success and the previous tables are kept.
        db.beginTransaction();
        try {
            StringBuilder create = new StringBuilder("CREATE TABLE entries (_id INTEGER PRIMARY KEY");
            StringBuilder insert = new StringBuilder("INSERT INTO entries VALUES (?");
            // With two columns this builds CREATE TABLE entries (_id INTEGER PRIMARY KEY, c1 TEXT,
            // c2 TEXT and INSERT INTO entries VALUES (?, ?, ?.
            for (int i = 1; i <= header.size(); i++) {
                create.append(", c").append(i).append(" TEXT");
                insert.append(", ?");
            }
            // bookmarks is created only when missing and is never dropped, so bookmarked ids
            // outlive a re-import.
            db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (_id INTEGER PRIMARY KEY)");
            db.execSQL("DROP TABLE IF EXISTS columns");
            db.execSQL("CREATE TABLE columns (_id INTEGER PRIMARY KEY, name TEXT)");
            db.execSQL("DROP TABLE IF EXISTS entries");
            db.execSQL(create.append(")").toString());
            for (int i = 0; i < header.size(); i++)
                db.execSQL("INSERT INTO columns VALUES (?, ?)", new Object[]{i + 1, header.get(i)});

            SQLiteStatement statement = db.compileStatement(insert.append(")").toString());
            // Counts inserted rows only, so skipped blank lines take no id.
            int id = 0;
            int percent = -1;
            while (at[0] < text.length()) {
                List<String> fields = readRecord(text, at, separator);
                // A blank line, such as a trailing newline, parses as one empty field and is
                // skipped.
                if (fields.size() == 1 && fields.get(0).isEmpty())
                    continue;
                // Without clearing, a short row would keep the previous row's values in its
                // missing columns instead of NULL.
                statement.clearBindings();
                statement.bindLong(1, ++id);
                // Index 1 is _id, so field i binds at i + 2. Fields beyond the header are dropped.
                for (int i = 0; i < header.size() && i < fields.size(); i++)
                    statement.bindString(i + 2, fields.get(i));
                statement.executeInsert();

                // The share of characters consumed, for example 2500 of 10000 gives 25. It is
                // posted only when it changes, so there are at most 101 posts.
                final int now = (int) (100L * at[0] / text.length());
                if (callback != null && now != percent) {
                    percent = now;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(now);
                        }
                    });
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return database;
    }

    /**
     * Reads the CSV record starting at at[0] and moves at[0] past it. Double quotes enclose fields
     * that hold separators or newlines, and "" inside them is a quote.
     */
    private static List<String> readRecord(CharSequence text, int[] at, char separator) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int i = at[0];
        // A quote opens a quoted run anywhere in a field. Inside it, separators and newlines are
        // kept as text.
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c != '"')
                    field.append(c);
                else if (i + 1 < text.length() && text.charAt(i + 1) == '"')
                    field.append(text.charAt(++i));
                else
                    quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == separator) {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                break;
            } else if (c != '\r') {
                field.append(c);
            }
        }
        // The last field is always added, so an empty line yields one empty field.
        fields.add(field.toString());
        // Moves past the newline, capped at the length so the loop in importCsv ends.
        at[0] = Math.min(i + 1, text.length());
        return fields;
    }
}
