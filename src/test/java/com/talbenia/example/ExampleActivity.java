/*
 * Hosts a TalbeniaMenu in a toolbar above a content frame. The menu is only created together with
 * the options menu; it then selects its first item, and each selection may swap in a freshly drawn
 * view. Back presses and destruction are handed to the menu first. The tests reach the toolbar and
 * the content frame as the two children of the root layout.
 */
package com.talbenia.example;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talbenia.lib.R;
import com.talbenia.menu.TalbeniaMenu;
import com.talbenia.view.ViewDesign;

/**
 * The example app: its theme builds the menu, and the menu's view items fill the content.
 */
public class ExampleActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private FrameLayout content;
    private TalbeniaMenu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the AppCompat views and the menu
        // read its attributes.
        setTheme(R.style.ExampleTheme);
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new Toolbar(this);
        content = new FrameLayout(this);
        root.addView(toolbar);
        // The content fills the remaining space below the toolbar.
        root.addView(content, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(root);
        // Installing the toolbar as the action bar is what makes onCreateOptionsMenu fill its
        // menu.
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu options) {
        // menu stays null until this runs, so select and getMenu depend on the options menu having
        // been created.
        menu = new TalbeniaMenu(this, options);
        menu.create();
        menu.setToolbar(toolbar);
        select(menu.getFirst());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        select(item);
        return true;
    }

    private void select(MenuItem item) {
        menu.select(item);
        // When the selection asks for no new drawing, the current content stays.
        if (!menu.shouldDraw()) return;
        ViewDesign view = menu.drawView();
        // A null view, as for the refused dictionary, also leaves the current content in place.
        if (view == null) return;
        content.removeAllViews();
        content.addView(view);
    }

    public TalbeniaMenu getMenu() {
        return menu;
    }

    @Override
    public void onBackPressed() {
        // The activity handles the back press only when the menu does not consume it.
        if (!menu.onBackPressed()) super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        menu.destroy();
        super.onDestroy();
    }
}
