/*
 * Drives TalbeniaMenu through ExampleActivity, whose theme lists menu items as styles, so each
 * item is found by its style resource id. Selecting goes through the activity exactly as a toolbar
 * tap would, then idles the main looper so that dialogs and started intents appear. Action items
 * are checked by the intent the activity starts or by the confirmation dialog they open first. A
 * second theme, PlainTheme, shows the defaults a sparser theme gets.
 */
package com.talbenia.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.talbenia.example.ExampleActivity;
import com.talbenia.lib.R;
import com.talbenia.view.FlatSplash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TalbeniaMenuTest {
    private ExampleActivity activity;
    private Toolbar toolbar;
    private FrameLayout content;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The label is set after creation but read when sharing, so the share texts use "Notes".
        activity.getApplicationInfo().nonLocalizedLabel = "Notes";
        shadowOf(Looper.getMainLooper()).idle();
        // The root LinearLayout is the only child of the content frame; its first child is the
        // toolbar and its second the content.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        toolbar = (Toolbar) root.getChildAt(0);
        content = (FrameLayout) root.getChildAt(1);
    }

    private void select(int style) {
        // The style id serves as the menu item id.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(style));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        // Pops the next started intent, or null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void clickOk() {
        // Takes the most recent dialog and confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buildsTheMenuAndDrawsTheSelectedView() {
        Menu menu = toolbar.getMenu();
        // ExampleTheme yields eight items, one of them hidden.
        assertEquals(8, menu.size());
        assertFalse(menu.findItem(R.style.ExampleHidden).isVisible());
        assertEquals("More apps", menu.findItem(R.style.ExampleMoreApps).getTitle().toString());
        TalbeniaMenu talbeniaMenu = activity.getMenu();
        MenuItem welcome = menu.findItem(R.style.ExampleSplash);
        // The splash is both the first item and the one selected and checked at start.
        assertSame(welcome, talbeniaMenu.getFirst());
        assertTrue(welcome.isChecked());
        assertSame(welcome, talbeniaMenu.getSelected());
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // The item's style configures the view that it draws.
        FlatSplash splash = (FlatSplash) content.getChildAt(0);
        assertEquals(0xFF00796B, ((android.graphics.drawable.ColorDrawable) splash.getBackground()).getColor());
        // Drawing consumed the pending draw, so shouldDraw stays false until another selection.
        assertFalse(talbeniaMenu.shouldDraw());
        // With only the first item visited, the menu does not take the back press.
        assertFalse(talbeniaMenu.onBackPressed());

        // The licence check refuses the dictionary, so it draws as null and the splash stays.
        select(R.style.ExampleDictionary);
        // The check mark moves even though nothing is drawn.
        assertTrue(menu.findItem(R.style.ExampleDictionary).isChecked());
        assertFalse(welcome.isChecked());
        assertFalse(talbeniaMenu.shouldDraw());
        assertSame(splash, content.getChildAt(0));

        // Selecting through the menu directly, not through the activity, leaves the draw pending,
        // which shows that drawView clears it.
        talbeniaMenu.select(welcome);
        assertTrue(talbeniaMenu.shouldDraw());
        assertTrue(talbeniaMenu.drawView() instanceof FlatSplash);
        assertFalse(talbeniaMenu.shouldDraw());
    }

    @Test
    public void sharesTheAppWithItsNameAndId() {
        select(R.style.ExampleShare);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Both the chooser title and the share text embed the app label; the text also carries the
        // package name.
        assertEquals("Share Notes with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try Notes: com.talbenia.lib", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ratesTheOwnPackage() {
        select(R.style.ExampleRate);
        // Rating asks for confirmation first, so no intent leaves until OK is pressed.
        assertNull(started());
        clickOk();
        assertEquals("https://play.google.com/store/apps/details?id=com.talbenia.lib", started().getDataString());
    }

    @Test
    public void closesAfterConfirming() {
        // Close also confirms before finishing.
        select(R.style.ExampleClose);
        assertFalse(activity.isFinishing());
        clickOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensTheDeveloperPage() {
        select(R.style.ExampleMoreApps);
        // More apps starts the developer page at once, with no dialog.
        assertEquals("https://play.google.com/store/apps/dev?id=Talbenia", started().getDataString());
    }

    @Test
    public void freeAdsNeedAnAdView() {
        select(R.style.ExampleFreeAds);
        // Without an ad view in the layout, free ads opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void setsTheHeaderFromTheTheme() {
        LinearLayout header = new LinearLayout(activity);
        ImageView icon = new ImageView(activity);
        TextView title = new TextView(activity);
        TextView subtitle = new TextView(activity);
        // Ids 1, 2 and 3 are handed to setHeader so that it can find the icon, title and subtitle
        // inside the header.
        icon.setId(1);
        title.setId(2);
        subtitle.setId(3);
        header.addView(icon);
        header.addView(title);
        header.addView(subtitle);
        activity.getMenu().setHeader(header, 1, 2, 3);
        assertEquals("Example", title.getText().toString());
        assertEquals("Made with Talbenia", subtitle.getText().toString());
        // No icon is set, so the image stays empty.
        assertNull(icon.getDrawable());
    }

    @Test
    public void plainMenuHidesTheToolbarUsesDefaultsAndClosesAtOnce() {
        // Forcing PlainTheme over the activity's theme replaces the example's menu attributes for
        // menus built afterwards.
        activity.getTheme().applyStyle(R.style.PlainTheme, true);
        // A PopupMenu supplies an empty Menu, separate from the toolbar's.
        Menu menu = new PopupMenu(activity, toolbar).getMenu();
        TalbeniaMenu plain = new TalbeniaMenu(activity, menu);
        plain.create();
        assertEquals(2, menu.size());
        assertNull(plain.getFirst());
        plain.setToolbar(toolbar);
        // This theme hides the toolbar.
        assertEquals(View.GONE, toolbar.getVisibility());

        plain.shareApp();
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // The plain share text uses another wording, with the store link instead of the bare
        // package name.
        assertEquals("Get Notes: https://play.google.com/store/apps/details?id=com.talbenia.lib",
                share.getStringExtra(Intent.EXTRA_TEXT));

        plain.select(menu.findItem(R.style.PlainClose));
        // Close finishes at once, without a dialog.
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
