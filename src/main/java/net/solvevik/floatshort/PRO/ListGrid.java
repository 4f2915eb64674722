/*
 * Shows every launchable app in a grid sorted by display name and floats the tapped one.
 * loadApplications builds one item per package, even when an app has several launcher activities,
 * and rewrites ".AppInfo" with the same packages in the same order, so other screens index that
 * file as this grid lists it. Taps call runUnlimitedShortcutsService, and the options menu and
 * pause handler go through the shared panel helpers.
 */
package net.solvevik.floatshort.PRO;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.solvevik.floatshort.PRO.nav.NavDrawerItem;

/**
 * The app list: every launchable app with its icon and name. It writes ".AppInfo", one package
 * name a line, for the other screens and the floating services; a tap floats the app's icon.
 */
public class ListGrid extends Activity {

    FunctionsClass functionsClass;

    GridView grid;
    RelativeLayout fullActionButton;
    ListView acttionElementsList;

    /**
     * Rebuilt by loadApplications; a grid position indexes this list on each tap.
     */
    ArrayList<NavDrawerItem> navDrawerItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_off);

        // Passes this activity too, which the inherited panel and theme methods take.
        functionsClass = new FunctionsClass(getApplicationContext(), this);

        grid = findViewById(R.id.grid);
        fullActionButton = findViewById(R.id.fullActionButton);
        acttionElementsList = findViewById(R.id.acttionElementsList);

        // Runs only when the activity is created, so apps installed while it stays open are
        // missing from the grid and from ".AppInfo".
        loadApplications();

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The one-argument overload floats through Unlimited_Gps using the current size
                // and hide settings.
                functionsClass.runUnlimitedShortcutsService(navDrawerItems.get(position).getTitle());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on each resume, so the theme color is applied again whenever the screen returns.
        functionsClass.checkAppThemeColor();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes an open panel so the shared PublicVariable flags do not stay set while the screen
        // is away.
        functionsClass.closePanels(fullActionButton);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_scope, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item goes to switchPanel, which ignores ids other than pref and recov.
        functionsClass.switchPanel(item.getItemId(), fullActionButton, acttionElementsList);
        return super.onOptionsItemSelected(item);
    }

    public void loadApplications() {
        PackageManager packageManager = getPackageManager();
        // Only activities in the launcher category are listed, so apps without a home-screen entry
        // are left out.
        List<ResolveInfo> launchables = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // Sorting by label before dropping duplicate packages keeps the first-sorted activity of
        // each app.
        Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(packageManager));

        navDrawerItems = new ArrayList<NavDrawerItem>();
        List<String> packages = new ArrayList<String>();
        StringBuilder appInfo = new StringBuilder();
        for (ResolveInfo launchable : launchables) {
            String PackageName = launchable.activityInfo.packageName;
            // A package that has several launcher activities is added once, to the grid and to
            // ".AppInfo" alike.
            if (!packages.contains(PackageName)) {
                packages.add(PackageName);
                appInfo.append(PackageName).append("\n");
                navDrawerItems.add(new NavDrawerItem(functionsClass.appName(PackageName), PackageName, functionsClass.appIcon(PackageName)));
            }
        }
        // Overwrites the file, so ".AppInfo" always matches the grid as it was last built.
        functionsClass.saveFile(".AppInfo", appInfo.toString());

        grid.setAdapter(new ArrayAdapter<NavDrawerItem>(this, R.layout.item_card_grid, navDrawerItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are; icon and text are set again for each
                // position.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_card_grid, parent, false);
                }
                ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(getItem(position).getIcon());
                ((TextView) convertView.findViewById(R.id.desc)).setText(getItem(position).getDesc());
                return convertView;
            }
        });
    }
}
