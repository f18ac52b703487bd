/*
 * Builds a navigation menu from theme attributes and acts on its items. create fills two groups:
 * view items, checkable one at a time, whose selection drawView turns into a screen, and action
 * items that run share, rate, more-apps, rewarded-ad or close behaviour. Every item uses its style
 * resource as its id, so later code re-reads that item's attributes from the id instead of keeping
 * them. Callers run create before getFirst or select, follow select with shouldDraw and drawView
 * to build the chosen screen, and call destroy last, as it recycles the theme that create,
 * setToolbar and setHeader read.
 */
package com.talbenia.menu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.talbenia.lib.R;
import com.talbenia.sdk.Helper;
import com.talbenia.sdk.Theme;
import com.talbenia.view.ViewDesign;
import com.talbenia.view.ViewDesignAd;

import java.util.LinkedHashMap;
import java.util.Map;

public class TalbeniaMenu {

    /**
     * Group ids tell select whether an item switches screens or runs an action.
     */
    private static final int GROUP_VIEWS = 1;
    private static final int GROUP_ACTIONS = 2;

    private final Context context;
    private final Menu menu;
    private final Theme theme;
    /**
     * Maps each configured action kind to its item's style id so the action methods can read that
     * item's texts.
     */
    private final Map<MenuAction, Integer> actionIds;

    private Toolbar toolbar;
    private View header;

    private MenuItem firstItem;
    private MenuItem selectedItem;
    /**
     * The item whose screen was last built; compared with selectedItem so the same screen is not
     * rebuilt.
     */
    private MenuItem drawnItem;

    /**
     * The screen from the last drawView, used for back handling and the rewarded-ad action.
     */
    private ViewDesign currentView;

    public TalbeniaMenu(Context context, Menu menu) {
        this.context = context;
        this.menu = menu;
        theme = new Theme(context,
                null,
                0,
                R.styleable.TalbeniaMenu,
                R.styleable.TalbeniaMenu_talbeniaMenu
        );
        actionIds = new LinkedHashMap<>();
    }

    public void create() {
        // The menu is cleared first so repeated calls do not duplicate items or keep a removed
        // first item.
        menu.clear();
        firstItem = null;
        addViewItems();
        addMenuItems();
    }

    private void addViewItems() {
        TypedArray listRes = theme.obtainTypedArray(R.styleable.TalbeniaMenu_viewList, 0);
        for (int i = 0; i < listRes.length(); i++) {
            int viewRes = listRes.getResourceId(i, 0);
            // Entries that are not resource references give 0 and are skipped.
            if (viewRes == 0) {
                continue;
            }
            TypedArray viewTheme = context.obtainStyledAttributes(viewRes, R.styleable.TalbeniaMenu);
            // The style id doubles as item id, which drawView later uses both to read viewClass
            // and as the screen's constructor argument.
            MenuItem item = menu.add(GROUP_VIEWS, viewRes, 0, viewTheme.getString(R.styleable.TalbeniaMenu_title))
                    .setIcon(viewTheme.getDrawable(R.styleable.TalbeniaMenu_icon))
                    .setVisible(viewTheme.getBoolean(R.styleable.TalbeniaMenu_visible, true));
            viewTheme.recycle();
            //the first visible item
            if (item.isVisible() && firstItem == null) {
                // Stays null when every view item is hidden or the list is empty, so getFirst can
                // return null.
                firstItem = item;
            }
        }
        listRes.recycle();
        // Exclusive checking: checking one view item unchecks the one checked before.
        menu.setGroupCheckable(GROUP_VIEWS, true, true);
    }

    private void addMenuItems() {
        TypedArray listRes = theme.obtainTypedArray(R.styleable.TalbeniaMenu_menuList, 0);
        for (int i = 0; i < listRes.length(); i++) {
            int itemRes = listRes.getResourceId(i, 0);
            if (itemRes == 0) {
                continue;
            }
            TypedArray itemTheme = context.obtainStyledAttributes(itemRes, R.styleable.TalbeniaMenu);
            boolean visible = itemTheme.getBoolean(R.styleable.TalbeniaMenu_visible, true);
            menu.add(GROUP_ACTIONS, itemRes, 0, itemTheme.getString(R.styleable.TalbeniaMenu_title))
                    .setIcon(itemTheme.getDrawable(R.styleable.TalbeniaMenu_icon))
                    .setVisible(visible);
            // A missing or unrecognised menuClass is stored under UNKNOWN, and a later item with
            // the same action replaces the earlier id.
            actionIds.put(
                    MenuAction.fromClassName(qualifyClassName(itemTheme.getString(R.styleable.TalbeniaMenu_menuClass))),
                    itemRes
            );
            itemTheme.recycle();
        }
        listRes.recycle();
        // Action items run a command and show no check mark.
        menu.setGroupCheckable(GROUP_ACTIONS, false, false);
    }

    public MenuItem getFirst() {
        return firstItem;
    }

    public MenuItem getSelected() {
        return selectedItem;
    }

    public void select(MenuItem item) {
        if (item == null) {
            return;
        }
        // Items from other groups are ignored.
        if (item.getGroupId() == GROUP_VIEWS) {
            markSelected(item);
        } else if (item.getGroupId() == GROUP_ACTIONS) {
            dispatchAction(item);
        }
    }

    private void markSelected(MenuItem item) {
        item.setChecked(true);
        selectedItem = item;
    }

    private void dispatchAction(MenuItem item) {
        TypedArray itemTheme = context.obtainStyledAttributes(item.getItemId(), R.styleable.TalbeniaMenu);
        String actionClass = itemTheme.getString(R.styleable.TalbeniaMenu_menuClass);
        // A missing class name stays null through qualifyClassName and becomes UNKNOWN, which
        // matches no case, so the click does nothing.
        switch (MenuAction.fromClassName(qualifyClassName(actionClass))) {
            case FreeAds:
                freeAds();
                break;
            case MoreApps:
                moreApps();
                break;
            case ShareApp:
                shareApp();
                break;
            case RateApp:
                rateApp();
                break;
            case CloseApp:
                closeApp();
                break;
        }
        itemTheme.recycle();
    }

    public boolean shouldDraw() {
        // Example: select item A and this gives true; after drawView records A it gives false,
        // even if A is selected again.
        return selectedItem != null && !selectedItem.equals(drawnItem);
    }

    public ViewDesign drawView() {
        if (selectedItem == null) {
            return null;
        }
        // Recorded before building, so a screen that fails to build is not retried for the same
        // selection.
        drawnItem = selectedItem;
        int itemId = selectedItem.getItemId();
        TypedArray itemTheme = context.obtainStyledAttributes(itemId, R.styleable.TalbeniaMenu);
        ViewDesign view = null;
        try {
            String viewClass = qualifyClassName(itemTheme.getString(R.styleable.TalbeniaMenu_viewClass));
            // The class must be a ViewDesign with a (Context, int) constructor; the int it
            // receives is the item's style id.
            Class<?> clazz = Class.forName(viewClass);
            view = (ViewDesign) clazz.getDeclaredConstructor(Context.class, int.class)
                    .newInstance(context, itemId);
        } catch (Exception e) {
            // Any reflection failure (missing class, wrong constructor or wrong type) is printed
            // and leaves view null, which also clears currentView.
            e.printStackTrace();
        }
        itemTheme.recycle();
        currentView = view;
        return view;
    }

    private String qualifyClassName(String className) {
        // null passes through so MenuAction.fromClassName can map it to UNKNOWN.
        if (className == null) {
            return null;
        }
        // A leading dot gets the package prefix: ".menu.ShareApp" becomes
        // "com.talbenia.menu.ShareApp".
        if (className.startsWith(".")) {
            return "com.talbenia" + className;
        }
        return className;
    }

    public boolean onBackPressed() {
        // False when there is no current screen, leaving back handling to the caller.
        return currentView != null && currentView.onBackPressed();
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        // The toolbar attribute counts as visible when the theme does not set it.
        if (this.toolbar != null) {
            this.toolbar.setVisibility(
                    theme.getBoolean(R.styleable.TalbeniaMenu_toolbar, true) ? View.VISIBLE : View.GONE
            );
        }
    }

    /**
     * icon, title and subtitle are view ids inside header; each view is filled only when found and
     * when the theme sets the matching value, otherwise its layout content stays.
     */
    public void setHeader(View header, int icon, int title, int subtitle) {
        this.header = header;
        if (this.header != null) {
            ImageView iconPlace = header.findViewById(icon);
            if (iconPlace != null && theme.hasValue(R.styleable.TalbeniaMenu_icon)) {
                iconPlace.setImageResource(theme.getResourceId(R.styleable.TalbeniaMenu_icon, 0));
            }
            TextView titlePlace = header.findViewById(title);
            if (titlePlace != null && theme.hasValue(R.styleable.TalbeniaMenu_title)) {
                titlePlace.setText(theme.getString(R.styleable.TalbeniaMenu_title));
            }
            TextView subtitlePlace = header.findViewById(subtitle);
            if (subtitlePlace != null && theme.hasValue(R.styleable.TalbeniaMenu_subtitle)) {
                subtitlePlace.setText(theme.getString(R.styleable.TalbeniaMenu_subtitle));
            }
        }
    }

    private String resolveText(TypedArray itemTheme, int styleableIndex, int defaultResource) {
        if (itemTheme == null) {
            return context.getString(defaultResource);
        }
        String text = itemTheme.getString(styleableIndex);
        // An empty attribute falls back to the default string, then placeholders are filled: with
        // application name Notes, "Rate [NAME]" becomes "Rate Notes", and [ID] becomes the package
        // name.
        if (Helper.empty(text)) {
            text = context.getString(defaultResource);
        }
        text = text.replace("[NAME]", Helper.getApplicationName(context));
        text = text.replace("[ID]", context.getPackageName());
        return text;
    }

    private int getActionId(MenuAction menuAction) {
        // 0 when the action is not in the menu; the action methods pass it straight to
        // obtainStyledAttributes.
        return actionIds.containsKey(menuAction) ? actionIds.get(menuAction) : 0;
    }

    public void freeAds() {
        // Only screens that carry ads can offer the rewarded dialog; otherwise nothing happens.
        if (currentView instanceof ViewDesignAd) {
            ((ViewDesignAd) currentView).ads().showRewardedDialog();
        }
    }

    public void moreApps() {
        String marketUrl = "https://play.google.com/store/apps/dev?id=";
        TypedArray itemTheme = context.obtainStyledAttributes(getActionId(MenuAction.MoreApps), R.styleable.TalbeniaMenu);
        // The developerId attribute of the MoreApps item completes the store's developer page
        // address.
        marketUrl += itemTheme.getString(R.styleable.TalbeniaMenu_developerId);
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        itemTheme.recycle();
    }

    public void shareApp() {
        TypedArray itemTheme = context.obtainStyledAttributes(getActionId(MenuAction.ShareApp), R.styleable.TalbeniaMenu);

        String message = resolveText(itemTheme,
                R.styleable.TalbeniaMenu_message,
                R.string.talbenia_menu_share_message
        );
        String dialog = resolveText(itemTheme,
                R.styleable.TalbeniaMenu_dialog,
                R.string.talbenia_menu_share_dialog
        );

        // A plain-text send intent, offered through a chooser titled with the dialog text.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(share, dialog));

        itemTheme.recycle();
    }

    public void rateApp() {
        TypedArray itemTheme = context.obtainStyledAttributes(getActionId(MenuAction.RateApp), R.styleable.TalbeniaMenu);

        String message = resolveText(itemTheme,
                R.styleable.TalbeniaMenu_message,
                R.string.talbenia_menu_rate_message
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK opens the store's details page for this app's own package; Cancel only closes
                // the dialog.
                String marketUrl =
                        "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();

        itemTheme.recycle();
    }

    public void closeApp() {
        TypedArray itemTheme = context.obtainStyledAttributes(getActionId(MenuAction.CloseApp), R.styleable.TalbeniaMenu);

        String message = resolveText(itemTheme,
                R.styleable.TalbeniaMenu_message,
                R.string.talbenia_menu_close_message
        );

        // Confirmation is on unless the item sets it false, in which case the app closes at once.
        boolean confirm = itemTheme.getBoolean(R.styleable.TalbeniaMenu_confirm, true);

        if (!confirm) {
            // Recycled before the early return, since the recycle at the end is not reached on
            // this path.
            itemTheme.recycle();
            // Only an Activity context can be finished; with another context nothing closes.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
        itemTheme.recycle();
    }

    public void destroy() {
        // Releases the theme shared with create, setToolbar and setHeader, so this is the last
        // call.
        theme.recycle();
    }

    /**
     * Ties each supported menuClass name to the action dispatchAction runs; UNKNOWN stands for any
     * other name.
     */
    private enum MenuAction {
        FreeAds("com.talbenia.menu.FreeAds"),
        MoreApps("com.talbenia.menu.MoreApps"),
        ShareApp("com.talbenia.menu.ShareApp"),
        RateApp("com.talbenia.menu.RateApp"),
        CloseApp("com.talbenia.menu.CloseApp"),
        UNKNOWN("");

        private String className;

        MenuAction(String className) {
            this.className = className;
        }

        public static MenuAction fromClassName(String className) {
            // Linear scan over the values; equals on a null argument is false, so null ends at
            // UNKNOWN.
            for (MenuAction action : values()) {
                if (action.className.equals(className)) {
                    return action;
                }
            }
            return UNKNOWN;
        }
    }
}
