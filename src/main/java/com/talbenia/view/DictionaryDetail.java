/*
 * Shows one dictionary entry as a list, using a cursor returned by `Database.getEntry`. It serves
 * as the detail screen that `Dictionary` opens with an intent. `TalbeniaData` gets the database
 * from an intent, a CSV file or an XML `csv` attribute. `setId` then loads the entry's cursor into
 * the adapter. The title, subtitle, bookmark and copy helpers all work on that cursor and id, and
 * do nothing until an entry has been loaded.
 */
package com.talbenia.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;

import com.talbenia.data.dictionary.Database;
import com.talbenia.data.dictionary.DetailAdapter;
import com.talbenia.data.dictionary.DetailDialog;
import com.talbenia.lib.R;
import com.talbenia.sdk.Theme;

import java.io.File;

public class DictionaryDetail extends ViewDesignAd {
    private TalbeniaView views;
    private TalbeniaData data;

    public DictionaryDetail(Context context) {
        super(context);
    }

    public DictionaryDetail(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DictionaryDetail(Context context, int defStyle) {
        super(context, defStyle);
    }

    @Override
    protected void initialize(AttributeSet attrs, int defStyle) {
        super.initialize(attrs, defStyle);
        views = new TalbeniaView(this);
        data = new TalbeniaData(this, attrs, defStyle);
    }

    public TalbeniaView view() {
        return views;
    }

    public TalbeniaData data() {
        return data;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        getFrame().addView(views.listView);
        // The adapter starts without a cursor; rows appear once `setId` loads an entry.
        views.listView.setAdapter(data.adapter);
    }

    @Override
    public boolean onBackPressed() {
        // An interstitial ad may be shown every time the user leaves the detail screen with back.
        ads().showInterstitialEvery();
        return super.onBackPressed();
    }

    public static class TalbeniaData extends com.talbenia.data.TalbeniaData {
        private DictionaryDetail detail;
        private Context context;
        private Database database;
        private final CursorAdapter adapter;
        private int titleColumn = 1;
        private int subtitleColumn = 2;
        private Cursor cursor;
        private long id;

        private TalbeniaData(DictionaryDetail detail, AttributeSet attrs, int defStyle) {
            this.detail = detail;
            this.context = detail.getContext();
            // `cursor` is still null here, so the adapter starts empty until `setId` calls
            // `changeCursor`.
            this.adapter = new DetailAdapter(this.context, cursor);
            if (Theme.available(attrs, defStyle))
                this.setXml(attrs, defStyle);
        }

        public void setXml(AttributeSet attrs, int defStyle) {
            Theme theme = new Theme(context, attrs, defStyle, R.styleable.Dictionary, R.styleable.Dictionary_dictionary);
            this.setTitleColumn(theme.getInt(R.styleable.Dictionary_titleColumn, 1));
            this.setSubtitleColumn(theme.getInt(R.styleable.Dictionary_subtitleColumn, 2));

            // The database is replaced only when the attribute is present, so a missing attribute
            // leaves it unset.
            if (theme.hasValue(R.styleable.Dictionary_csv))
                this.setCsvResource(theme.getResourceId(R.styleable.Dictionary_csv, 0));

            theme.recycle();
        }

        private void setDatabase(Database value) {
            this.database = value;
        }

        public void setIntent(Intent value) {
            // The database is set first because `setId` returns early without one. The keys match
            // those written by `Dictionary`'s item click, and missing column extras keep the
            // current values (1 and 2 by default).
            setDatabase(Database.open(context, value.getStringExtra("db_name")));
            setTitleColumn(value.getIntExtra("title", titleColumn));
            setSubtitleColumn(value.getIntExtra("subtitle", subtitleColumn));
            setId(value.getLongExtra("id", 0L));
            setSearch(value.getStringExtra("search"));
        }

        public void setCsvFile(File value) {
            setDatabase(Database.fromCsvFile(context, value));
        }

        public void setCsvResource(int value) {
            setDatabase(Database.fromCsvResource(context, value));
        }

        public CursorAdapter getAdapter() {
            return adapter;
        }

        public void setTitleColumn(int value) {
            this.titleColumn = value;
        }

        public void setSubtitleColumn(int value) {
            this.subtitleColumn = value;
        }

        public void setId(long value) {
            this.id = value;

            // Without a database only the id is stored and no entry is loaded.
            if (database == null)
                return;

            cursor = database.getEntry(value);
            adapter.changeCursor(cursor);
        }

        public void setSearch(String value) {
            ((DetailAdapter) adapter).setSearch(value);
        }

        public String getTitle() {
            if (cursor == null)
                return null;

            // Row positions are 0-based while column numbers start at 1, so title column 1 reads
            // row 0. The text is taken from index 2 of that row.
            cursor.moveToPosition(titleColumn - 1);
            return cursor.getString(2);
        }

        public String getSubtitle() {
            if (cursor == null)
                return null;

            cursor.moveToPosition(subtitleColumn - 1);
            return cursor.getString(2);
        }

        public void setBookmarked(boolean value) {
            // Bookmark and copy actions require a loaded entry; before `setId` has produced a
            // cursor they are ignored, and `isBookmarked` reports false.
            if (database == null || cursor == null)
                return;

            database.setBookmarked(id, value);
        }

        public boolean isBookmarked() {
            return database != null && cursor != null && database.isBookmarked(id);
        }

        public void switchBookmark() {
            if (database == null || cursor == null)
                return;

            database.switchBookmark(id);
        }

        public void copy() {
            if (database == null || cursor == null)
                return;

            DetailDialog.copy(detail.getContext(), cursor);
        }
    }

    public static class TalbeniaView extends com.talbenia.view.TalbeniaView {
        private Context context;
        private ListView listView;

        private TalbeniaView(DictionaryDetail detail) {
            context = detail.getContext();
            listView = new ListView(context);
        }
    }
}
