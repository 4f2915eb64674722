/*
 * Lists the saved categories and lets the user fill their three slots through a context menu of
 * installed apps. reloadCategory rebuilds the whole list from ".CatInfo" and each category's
 * preferences after every change. The context menu numbers its items by position in ".AppInfo".
 * The selection handler takes the category name and the touched view id from static fields of
 * CategoryListAdapter, stores the app under the matching slot and registers the category. The
 * options menu toggles a mini setting, shown as a colored icon, or opens and closes the shared
 * panels.
 */
package net.solvevik.floatshort.PRO;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.solvevik.floatshort.PRO.nav.CategoryListAdapter;
import net.solvevik.floatshort.PRO.nav.NavDrawerItem;

/**
 * The categories of ".CatInfo", each a preferences file of its name holding "category" and the
 * packages of its "up", "left" and "right" slots, and one empty row to make a new one.
 */
public class CategoryHandler extends Activity {

    FunctionsClass functionsClass;

    ListView categorylist;
    RelativeLayout fullActionButton;
    ListView acttionElementsList;

    /** The apps of ".AppInfo" that the open context menu offers. */
    String[] appData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_shortcuts);

        // The two-argument constructor also hands this activity to the helper.
        functionsClass = new FunctionsClass(getApplicationContext(), this);

        categorylist = findViewById(R.id.categorylist);
        fullActionButton = findViewById(R.id.fullActionButton);
        acttionElementsList = findViewById(R.id.acttionElementsList);

        reloadCategory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the panels on pause keeps their open flags in PublicVariable from staying set
        // while this screen is away.
        functionsClass.closePanels(fullActionButton);
    }

    public void reloadCategory() {
        ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
        // Each line of ".CatInfo" names both a category and its preferences file.
        for (String categoryFile : functionsClass.readFileLine(".CatInfo")) {
            SharedPreferences sharedPrefCat = getSharedPreferences(categoryFile, MODE_PRIVATE);
            // An unset slot shows this app's own package, and a missing "category" key falls back
            // to the file name.
            navDrawerItems.add(new NavDrawerItem(sharedPrefCat.getString("category", categoryFile), new String[]{
                    sharedPrefCat.getString("up", getPackageName()),
                    sharedPrefCat.getString("left", getPackageName()),
                    sharedPrefCat.getString("right", getPackageName())}));
        }
        // A trailing row whose three slots all hold this app's package; it is the row that offers
        // a new category.
        navDrawerItems.add(new NavDrawerItem(getString(R.string.geeksempire), new String[]{getPackageName(), getPackageName(), getPackageName()}));

        categorylist.setAdapter(new CategoryListAdapter(this, getApplicationContext(), navDrawerItems));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Read again on each menu opening, so the item ids below always index the array as it was
        // when this menu was built.
        appData = functionsClass.readFileLine(".AppInfo");
        for (int app = 0; app < appData.length; app++) {
            // Item id is the array index, e.g. id 3 means appData[3]; onContextItemSelected relies
            // on this.
            menu.add(Menu.NONE, app, Menu.NONE, functionsClass.appName(appData[app]));
        }
    }

    /** Saves the chosen app into the touched slot of the touched category. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The category and the touched icon are read from static fields of CategoryListAdapter,
        // not from the menu item.
        String category = CategoryListAdapter.categoryPosforSave;
        String slot = "right";
        // iconUp maps to "up" and iconLeft to "left"; any other view id is stored as "right".
        if (CategoryListAdapter.viewId == R.id.iconUp) {
            slot = "up";
        } else if (CategoryListAdapter.viewId == R.id.iconLeft) {
            slot = "left";
        }

        // Writing "category" on every save gives a new category its name key the first time one of
        // its slots is set.
        SharedPreferences.Editor editor = getSharedPreferences(category, MODE_PRIVATE).edit();
        editor.putString("category", category);
        editor.putString(slot, appData[item.getItemId()]);
        editor.apply();

        // Appends the name only if it is not yet listed, so filling more slots of one category
        // adds no duplicate lines.
        functionsClass.saveFileAppendLineOnce(".CatInfo", category);
        reloadCategory();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_menu, menu);
        showMiniStatus(menu.findItem(R.id.mini));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mini) {
            SharedPreferences catMiniStatus = getSharedPreferences("CatMiniStatus", MODE_PRIVATE);
            // Flips the stored flag, which starts false, and repaints the icon to match.
            catMiniStatus.edit().putBoolean("mini", !catMiniStatus.getBoolean("mini", false)).apply();
            showMiniStatus(item);
        } else {
            functionsClass.switchPanel(item.getItemId(), fullActionButton, acttionElementsList);
        }
        return super.onOptionsItemSelected(item);
    }

    /** Green while the mini panel is on, red while it is off. */
    void showMiniStatus(MenuItem mini) {
        LayerDrawable drawMini = (LayerDrawable) getDrawable(R.drawable.draw_mini);
        GradientDrawable backMini = (GradientDrawable) drawMini.findDrawableByLayerId(R.id.backtemp);
        boolean miniStatus = getSharedPreferences("CatMiniStatus", MODE_PRIVATE).getBoolean("mini", false);
        // The drawable's background layer is recolored before it is set as the menu icon.
        backMini.setColor(getResources().getColor(miniStatus ? R.color.green : R.color.red));
        mini.setIcon(drawMini);
    }
}
