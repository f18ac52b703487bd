/*
 * Shows a searchable dictionary: a search box with a voice/clear button and a thin progress bar
 * above a result list. `initialize` builds the child views, a single listener and the
 * configuration, and `onCreate` lays the views out and starts loading the CSV data. The database
 * arrives through the listener's callbacks. Each text change then queries it and hands the cursor
 * to the result adapter. A tapped row opens either a detail dialog or a configured detail
 * activity. The scroll position drives a separator and the back-button behaviour.
 */
package com.talbenia.view;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.view.ViewCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.talbenia.data.dictionary.Database;
import com.talbenia.data.dictionary.DetailDialog;
import com.talbenia.data.dictionary.ResultAdapter;
import com.talbenia.lib.R;
import com.talbenia.sdk.GoogleSpeech;
import com.talbenia.sdk.Helper;
import com.talbenia.sdk.Theme;

import java.io.File;
import java.util.regex.Pattern;

public class Dictionary extends ViewDesignAd {
    private TalbeniaView views;
    private TalbeniaData data;
    private SearchListener listener;

    public Dictionary(Context context) {
        super(context);
    }

    public Dictionary(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Dictionary(Context context, int defStyle) {
        super(context, defStyle);
    }

    @Override
    protected void initialize(AttributeSet attrs, int defStyle) {
        super.initialize(attrs, defStyle);
        // The views must exist before `TalbeniaData` is built, because reading XML attributes
        // calls `setHint` on `views.search`.
        views = new TalbeniaView(this);
        // One listener object serves as text watcher, click, scroll, item-click, database and
        // speech callback, so all of them share the same dictionary reference.
        listener = new SearchListener(this);
        data = new TalbeniaData(this, attrs, defStyle);
    }

    public TalbeniaView view() {
        return views;
    }

    public TalbeniaData data() {
        return data;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate() {
        // Builds a vertical layout: the search wrapper at its natural height on top, and the list
        // wrapper filling the remaining height below it.
        super.onCreate();
        LinearLayout content = new LinearLayout(getContext());
        getFrame().addView(content);

        RelativeLayout.LayoutParams params;
        LinearLayout.LayoutParams searchWrapperParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        content.addView(views.searchWrapper, searchWrapperParams);

        LinearLayout.LayoutParams listWrapperParams = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        content.addView(views.listWrapper, listWrapperParams);

        int padding_small = Helper.dpToPx(getContext(), 10);
        content.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams searchBoxParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        searchBoxParams.setMargins(padding_small, padding_small, padding_small, padding_small);
        views.searchWrapper.addView(views.searchBox, searchBoxParams);

        // The progress bar is 2dp tall and starts at wrap width; `onProgress` later sets its width
        // as a fraction of the dictionary width.
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, Helper.dpToPx(getContext(), 2));
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        views.searchWrapper.addView(views.progress, progressParams);

        views.searchWrapper.setClipToPadding(false);

        // The voice button needs a view id before the rules below can place the search field to
        // its start/left.
        Helper.assignId(views.voice);
        params = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Both RIGHT and END are set so the button sits at the trailing edge in either layout
        // direction; the same applies to `START_OF` plus `LEFT_OF` below.
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        views.searchBox.addView(views.voice, params);

        params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.addRule(RelativeLayout.START_OF, views.voice.getId());
        params.addRule(RelativeLayout.LEFT_OF, views.voice.getId());
        views.searchBox.addView(views.search, params);

        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(Helper.dpToPx(getContext(), 2));
        d.setColor(Theme.getColorTheme(getContext()));
        ViewCompat.setBackground(views.searchBox, d);
        ViewCompat.setElevation(views.searchBox, Helper.dpToPx(getContext(), 2));
        views.searchBox.setGravity(Gravity.CENTER_VERTICAL);

        views.voice.setPadding(padding_small, padding_small, padding_small, padding_small);
        views.voice.setBackgroundResource(Theme.getAttribute(getContext(), R.attr.selectableItemBackground).resourceId);
        views.voice.setImageResource(R.drawable.dictionary_voice);
        views.voice.setColorFilter(Theme.getColorText(getContext()));
        // The same button acts as voice input while the field is empty and as a clear button
        // otherwise; see `SearchListener.onClick`.
        views.voice.setOnClickListener(listener);

        views.search.setLines(1);
        ViewCompat.setBackground(views.search, null);
        views.search.setPadding(padding_small, padding_small, padding_small, padding_small);
        // Every edit in the field re-queries the database through `SearchListener.onTextChanged`.
        views.search.addTextChangedListener(listener);
        views.search.setMaxLines(1);
        views.search.setInputType(InputType.TYPE_CLASS_TEXT);

        // The progress bar stays hidden until the first `onProgress` callback.
        views.progress.setVisibility(View.GONE);
        views.progress.setBackgroundColor(Theme.getColorAccent(getContext()));

        views.listWrapper.addView(views.listView, MATCH_PARENT, MATCH_PARENT);

        params = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The error message is centred over the list area and stays hidden unless `onError` runs.
        views.listWrapper.addView(views.errorMessage, params);

        params = new RelativeLayout.LayoutParams(MATCH_PARENT, Helper.dpToPx(getContext(), 1));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // A 1dp divider along the top of the list area; `onScroll` shows it only while the list is
        // scrolled away from the top.
        views.listWrapper.addView(views.separator, params);

        views.listWrapper.setGravity(Gravity.CENTER);

        views.listView.setAdapter(data.adapter);
        views.listView.setOnItemClickListener(listener);
        views.listView.setOnScrollListener(listener);

        views.errorMessage.setPadding(padding_small, padding_small, padding_small, padding_small);
        views.errorMessage.setGravity(Gravity.CENTER);
        views.errorMessage.setVisibility(View.GONE);

        views.separator.setVisibility(View.GONE);
        ViewCompat.setBackground(views.separator, Theme.getDrawable(getContext(), android.R.attr.listDivider));

        // A CSV file, when set, takes precedence over a resource id; a resource id of 0 means none
        // was configured, and then nothing is loaded. Either value must be set before `onCreate`
        // runs for it to take effect.
        if (data.csvFile != null)
            Database.loadCsvFile(this.getContext(), data.csvFile, data.separator, listener);
        else if (data.csvResource != 0)
            Database.loadCsvResource(this.getContext(), data.csvResource, data.separator, listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-runs the current query so the results reflect changes made while the view was paused,
        // such as bookmarks.
        listener.refresh();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed in stages: the first press clears a non-empty search, and a later press
        // scrolls a scrolled list back to the top. Only a list already at the top with an empty
        // search falls through to the default handling.
        if (!Helper.empty(views.search.getText().toString())) {
            views.search.setText("");
            views.listView.smoothScrollToPosition(0);
            return true;
        }

        // The separator is visible exactly when the list is not at its top, so it doubles as the
        // "scrolled" flag.
        if (views.separator.getVisibility() == View.VISIBLE) {
            views.listView.smoothScrollToPosition(0);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Holds the dictionary reference and reaches its private `views` and `data` directly, which
     * works because it is a nested class.
     */
    private static class SearchListener implements
            TextWatcher,
            View.OnClickListener,
            AbsListView.OnScrollListener,
            AdapterView.OnItemClickListener,
            Database.DatabaseCallback,
            GoogleSpeech.Callback {
        private Dictionary dictionary;
        private Context context;

        private SearchListener(Dictionary dictionary) {
            this.dictionary = dictionary;
            this.context = dictionary.getContext();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The voice icon turns into a close icon as soon as the field has text, matching what
            // `onClick` does for each state.
            String filter = s == null ? null : s.toString();
            dictionary.views.voice.setImageResource(Helper.empty(filter) ? R.drawable.dictionary_voice : R.drawable.dictionary_close);
            TalbeniaData data = dictionary.data;

            // Before the database is ready, edits only update the icon; `onDatabaseReady` then
            // calls `refresh` to run the pending query.
            if (data.database == null)
                return;

            Cursor cursor;
            // An empty filter lists every entry; otherwise the filter is matched against
            // `searchColumns`. The title and subtitle columns are passed in both cases for
            // display.
            if (Helper.empty(filter))
                cursor = data.database.queryAll(data.titleColumn, data.subtitleColumn);
            else
                cursor = data.database.search(filter, data.searchColumns, data.titleColumn, data.subtitleColumn);
            ((ResultAdapter) dictionary.data.adapter).setResults(cursor, filter);
        }

        private void refresh() {
            // Feeds the field's current text back through `onTextChanged`; the zero positions are
            // not read there.
            onTextChanged(dictionary.views.search.getText().toString(), 0, 0, 0);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void onDatabaseReady(Database database) {
            // The database must be stored before `refresh`, otherwise `onTextChanged` would return
            // early.
            dictionary.data.database = database;
            refresh();
            dictionary.views.progress.setVisibility(View.GONE);
            dictionary.ads().showInterstitialEvery();
        }

        @Override
        public void onProgress(int percent) {
            dictionary.views.progress.setVisibility(View.VISIBLE);

            // Before the view is laid out its width is 0, so only the visibility changes; no width
            // can be computed yet.
            if (dictionary.getWidth() == 0)
                return;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dictionary.views.progress.getLayoutParams();
            // Scales the bar to the load percentage, for example 40% of a 1080px-wide view gives
            // 40 * 1080 / 100 = 432px; multiplying before dividing keeps integer precision.
            params.width = percent * dictionary.getWidth() / 100;
            dictionary.views.progress.setLayoutParams(params);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            // The list is hidden so the centred error text is not drawn over stale results.
            dictionary.views.listView.setVisibility(View.GONE);
            dictionary.views.progress.setVisibility(View.GONE);
            dictionary.views.errorMessage.setVisibility(View.VISIBLE);
            dictionary.views.errorMessage.setText("ERROR\n" + e.getMessage());
        }

        @Override
        public void onClick(View v) {
            EditText editText = dictionary.views.search;
            if (editText.getText().length() == 0) {
                // Speech input reports back through `onSuccess`.
                GoogleSpeech.input(v.getContext(), this);
            } else {
                editText.setText("");
            }
        }

        @Override
        public void onSuccess(String result) {
            // Setting the text fires `onTextChanged`, so a recognised phrase runs a search
            // immediately.
            dictionary.views.search.setText(result);

            if (result != null)
                dictionary.views.search.setSelection(result.length());
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TalbeniaData data = dictionary.data;
            String search = dictionary.views.search.getText().toString();

            // Without a configured detail activity, the entry opens in a dialog. Closing the
            // dialog may show an interstitial ad, and the dialog's list reuses the result list's
            // divider.
            if (data.detailClass == null) {
                new DetailDialog(context, data.database, id, data.titleColumn, search, dictionary.data.langBookmark) {
                    @Override
                    public void onClosed() {
                        SearchListener.this.dictionary.ads().showInterstitialEvery();
                    }
                }.show()
                        .getListView()
                        .setDivider(dictionary.views.listView.getDivider());
            } else {
                // `id` is the adapter's row id for the clicked entry, and `search` carries the
                // current filter text to the detail screen.
                Intent intent = new Intent(context, data.detailClass);
                // These extra keys must match the ones read in
                // DictionaryDetail.TalbeniaData.setIntent. The id is the adapter row id of the
                // clicked entry.
                intent.putExtra("db_name", data.database.getName());
                intent.putExtra("title", data.titleColumn);
                intent.putExtra("subtitle", data.subtitleColumn);
                intent.putExtra("id", id);
                intent.putExtra("search", search);
                context.startActivity(intent);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View view = absListView.getChildAt(0);
            // The list counts as at the top only when the first item is visible with its top edge
            // at 0. An empty list, with no child views, also counts as at the top.
            boolean isTop = firstVisibleItem == 0 && (view == null || view.getTop() == 0);
            dictionary.views.separator.setVisibility(isTop ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Configuration for the dictionary, filled from XML attributes in the constructor or through
     * the public setters. The setters store values that `onCreate` and the listener read later.
     */
    public static class TalbeniaData extends com.talbenia.data.TalbeniaData {
        private Dictionary dictionary;
        private Context context;
        private Database database;
        private File csvFile;
        private int csvResource;
        private char separator;
        private CursorAdapter adapter;
        private int[] searchColumns;
        private int titleColumn;
        private int subtitleColumn;
        private Class<?> detailClass;
        private String langBookmark;

        private TalbeniaData(Dictionary dictionary, AttributeSet attrs, int defStyle) {
            this.dictionary = dictionary;
            this.context = dictionary.getContext();
            adapter = new ResultAdapter(this.context);
            // Attributes are read only when `Theme.available` reports that there are any;
            // otherwise the fields keep their Java defaults until the setters are called.
            if (Theme.available(attrs, defStyle))
                this.setXml(attrs, defStyle);
        }

        public void setXml(AttributeSet attrs, int defStyle) {
            Theme theme = new Theme(context, attrs, defStyle, R.styleable.Dictionary, R.styleable.Dictionary_dictionary);

            this.setHint(theme.getString(
                    R.styleable.Dictionary_hint,
                    context.getString(R.string.dictionary_hint)));

            // Column numbers default to 1 for the title and 2 for the subtitle.
            this.setTitleColumn(theme.getInt(R.styleable.Dictionary_titleColumn, 1));

            this.setSubtitleColumn(theme.getInt(R.styleable.Dictionary_subtitleColumn, 2));

            String searchColumns = theme.getString(R.styleable.Dictionary_searchColumns);
            if (searchColumns != null) {
                // `Pattern.quote` is needed because `split` takes a regex, and a bare `|` would
                // match the empty string between characters.
                String[] columnsSplit = searchColumns.split(Pattern.quote("|"));
                int[] columns = new int[columnsSplit.length];

                for (int i = 0; i < columnsSplit.length; i++) {
                    try {
                        // A non-numeric entry is skipped and leaves its slot at 0, so "1|x|3"
                        // becomes [1, 0, 3].
                        columns[i] = Integer.parseInt(columnsSplit[i].trim());
                    } catch (NumberFormatException ignored) {
                    }
                }

                this.setSearchColumns(columns);
            }

            // Only the first character of the trimmed attribute is used, so "; " becomes ';'. A
            // value that is blank after trimming leaves the separator unchanged.
            String separator = theme.getString(R.styleable.Dictionary_separator, ",").trim();
            if (separator.length() > 0)
                this.setSeparator(separator.charAt(0));

            // A missing `csv` attribute yields 0, which `onCreate` treats as "no resource".
            this.setCsvResource(theme.getResourceId(R.styleable.Dictionary_csv, 0));

            // Set detail class
            if (theme.hasValue(R.styleable.Dictionary_detailClass)) {
                try {
                    String detailClass = theme.getString(R.styleable.Dictionary_detailClass);
                    if (!Helper.empty(detailClass)) {
                        // A leading dot is resolved against the app package, so ".Detail" becomes
                        // the package name followed by ".Detail".
                        if (detailClass.startsWith("."))
                            detailClass = context.getPackageName() + detailClass;

                        this.setDetailClass(Class.forName(detailClass));
                    }
                } catch (ClassNotFoundException e) {
                    // On an unknown class name `detailClass` stays unset, and item clicks fall
                    // back to the dialog.
                    e.printStackTrace();
                }
            }

            this.setLangBookmark(theme.getString(
                    R.styleable.Dictionary_langBookmark,
                    context.getString(R.string.dictionary_bookmark)));

            theme.recycle();
        }

        public void setHint(String value) {
            // Writes straight to the search field, which is why the views must exist before this
            // configuration is built.
            dictionary.views.search.setHint(value);
        }

        public void setCsvFile(File value) {
            // Loaded only in `onCreate`, so a file set after the view is created is not picked up.
            this.csvFile = value;
        }

        public void setCsvResource(int value) {
            this.csvResource = value;
        }

        public void setSeparator(char value) {
            this.separator = value;
        }

        public CursorAdapter getAdapter() {
            return adapter;
        }

        public void setSearchColumns(int[] value) {
            this.searchColumns = value;
        }

        public void setTitleColumn(int value) {
            this.titleColumn = value;
        }

        public void setSubtitleColumn(int value) {
            this.subtitleColumn = value;
        }

        public void setDetailClass(Class<?> value) {
            this.detailClass = value;
        }

        public void setLangBookmark(String value) {
            this.langBookmark = value;
        }
    }

    /**
     * Holds the child views, created unattached here; `Dictionary.onCreate` adds them to the
     * hierarchy and styles them.
     */
    public static class TalbeniaView extends com.talbenia.view.TalbeniaView {
        private Context context;
        private RelativeLayout searchWrapper;
        private RelativeLayout searchBox;
        private EditText search;
        private ImageButton voice;
        private View progress;
        private RelativeLayout listWrapper;
        private ListView listView;
        private TextView errorMessage;
        private View separator;

        private TalbeniaView(Dictionary dictionary) {
            context = dictionary.getContext();

            searchWrapper = new RelativeLayout(context);
            searchBox = new RelativeLayout(context);
            search = new EditText(context);
            voice = new ImageButton(context);
            progress = new View(context);
            listWrapper = new RelativeLayout(context);
            listView = new ListView(context);
            errorMessage = new TextView(context);
            separator = new View(context);
        }

        public RelativeLayout getSearchWrapper() {
            return searchWrapper;
        }

        public RelativeLayout getSearchBox() {
            return searchBox;
        }

        public EditText getSearch() {
            return search;
        }

        public ImageButton getVoice() {
            return voice;
        }

        public View getProgress() {
            return progress;
        }

        public RelativeLayout getListWrapper() {
            return listWrapper;
        }

        public ListView getListView() {
            return listView;
        }

        public TextView getErrorMessage() {
            return errorMessage;
        }

        public View getSeparator() {
            return separator;
        }
    }
}
