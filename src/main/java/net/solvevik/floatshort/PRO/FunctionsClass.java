/*
 * Shared helpers over private line files, installed packages and the floating services. Lists such
 * as ".AppInfo", ".CatInfo" and ".WidgetInfo" are plain files with one entry per line: reads give
 * an empty array when a file is absent, and changes either append or rewrite the whole file. Each
 * run method builds an intent with extras and starts the service through startFloating, which also
 * counts starts in PublicVariable.shortcutsCounter. The panel methods read and drive the
 * actionCenter and recoveryCenter flags of PublicVariable, which the inherited open and close
 * methods use.
 */
package net.solvevik.floatshort.PRO;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.solvevik.floatshort.PRO.launcher.LauncherFunctionsClass;
import net.solvevik.floatshort.PRO.nav.NavDrawerItem;

/**
 * The app's shared helpers: private line files, app details, and starting the floating services.
 */
public class FunctionsClass extends LauncherFunctionsClass {

    /**
     * Used for files, preferences, the package manager and starting services and activities.
     */
    Context context;

    public FunctionsClass(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Passes the activity on to the superclass as well, for screens that use the inherited panel
     * methods.
     */
    public FunctionsClass(Context context, Activity activity) {
        super(context, activity);
        this.context = context;
    }

    /*Files*/

    /** The lines of a private file; none when it is absent. */
    public String[] readFileLine(String fileName) {
        // Lines read before a failure are still returned, since the catch only logs.
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(context.getFileStreamPath(fileName))));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (Exception e) {
            // The same path covers a missing file and a read error; callers see fewer or no lines
            // in either case.
            System.out.println(fileName + " NOT FOUND");
        }
        return lines.toArray(new String[lines.size()]);
    }

    /**
     * Reads the whole file just to count it, so it costs as much as readFileLine.
     */
    public int countLine(String fileName) {
        return readFileLine(fileName).length;
    }

    public void saveFile(String fileName, String content) {
        writeFile(fileName, content, Context.MODE_PRIVATE);
    }

    public void saveFileAppendLine(String fileName, String line) {
        // Adds a newline after each entry so that readFileLine gives it back as one line.
        writeFile(fileName, line + "\n", Context.MODE_APPEND);
    }

    /** Appends line unless the file holds it already. */
    public void saveFileAppendLineOnce(String fileName, String line) {
        // The check and the append are separate file operations, so the check only holds against
        // lines already written.
        if (!Arrays.asList(readFileLine(fileName)).contains(line)) {
            saveFileAppendLine(fileName, line);
        }
    }

    /** Rewrites the file without the lines equal to line. */
    public void removeLine(String fileName, String line) {
        StringBuilder content = new StringBuilder();
        // Drops every line equal to line, not just the first; a file without a match is rewritten
        // unchanged.
        for (String fileLine : readFileLine(fileName)) {
            if (!fileLine.equals(line)) {
                content.append(fileLine).append("\n");
            }
        }
        // Overwrites in private mode, so removing the last entry leaves an empty file rather than
        // none.
        saveFile(fileName, content.toString());
    }

    /** Forgets a category: its line of ".CatInfo" and its preferences. */
    public void removeCategoryLineFile(String category) {
        removeLine(".CatInfo", category);
        // Deletes the category's preferences file, whose name is the category itself.
        context.deleteSharedPreferences(category);
    }

    private void writeFile(String fileName, String content, int mode) {
        try {
            // The mode decides whether content replaces the file or is added to its end.
            FileOutputStream fOut = context.openFileOutput(fileName, mode);
            fOut.write(content.getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Apps*/

    public String appName(String pack) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // An unknown package falls back to the package name itself as the label.
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(pack, 0)).toString();
        } catch (Exception e) {
            return pack;
        }
    }

    public Drawable appIcon(String pack) {
        try {
            return context.getPackageManager().getApplicationIcon(pack);
        } catch (Exception e) {
            return null;
        }
    }

    public String appVersion(String pack) {
        try {
            return context.getPackageManager().getPackageInfo(pack, 0).versionName;
        } catch (Exception e) {
            // An unknown package reports version "0".
            return "0";
        }
    }

    public boolean ifSystem(String pack) {
        try {
            // Tests the system flag bit; a package that cannot be found counts as not a system
            // app.
            return (context.getPackageManager().getApplicationInfo(pack, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when the user chose pack as the default home app. */
    public boolean ifDefaultLauncher(String pack) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);
        List<ComponentName> activities = new ArrayList<ComponentName>();
        // A null package name asks for preferred activities of all packages matching the HOME
        // filter, and the loop then looks for pack among them.
        context.getPackageManager().getPreferredActivities(filters, activities, null);
        for (ComponentName activity : activities) {
            if (activity.getPackageName().equals(pack)) {
                return true;
            }
        }
        return false;
    }

    public void openApplication(String pack) {
        // Packages without a launcher entry give null here and are silently skipped.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pack);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    public void openContextMenu(Activity activity, View view) {
        // Registering first is needed so that openContextMenu can show a menu for the view.
        activity.registerForContextMenu(view);
        activity.openContextMenu(view);
    }

    /** The pref and recov menu items of a screen: each opens its panel or closes it, one at a time. */
    public void switchPanel(int itemId, View fullActionButton, ListView actionElements) {
        // Opening one panel closes the other first if it is shown; then the panel is toggled by
        // its PublicVariable flag. Item ids other than these two do nothing.
        if (itemId == R.id.recov) {
            if (fullActionButton.isShown()) closeMenuOption(fullActionButton);
            if (!PublicVariable.recoveryCenter) recoveryOption(fullActionButton, actionElements);
            else closeRecoveryMenuOption(fullActionButton);
        } else if (itemId == R.id.pref) {
            if (fullActionButton.isShown()) closeRecoveryMenuOption(fullActionButton);
            if (!PublicVariable.actionCenter) menuOption(fullActionButton, actionElements);
            else closeMenuOption(fullActionButton);
        }
    }

    /** Closes whichever panel is open when a screen leaves the foreground. */
    public void closePanels(View fullActionButton) {
        if (PublicVariable.actionCenter) closeMenuOption(fullActionButton);
        if (PublicVariable.recoveryCenter) closeRecoveryMenuOption(fullActionButton);
    }

    /** Lists the exported activities of pack over the floating icon; choosing one opens it. */
    public void PopupShortcuts(View view, final String pack) {
        final List<ActivityInfo> activities = new ArrayList<ActivityInfo>();
        try {
            // Only exported activities are listed, because other apps' unexported activities
            // cannot be started from here.
            for (ActivityInfo activityInfo : context.getPackageManager().getPackageInfo(pack, PackageManager.GET_ACTIVITIES).activities) {
                if (activityInfo.exported) {
                    activities.add(activityInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PopupMenu popup = new PopupMenu(context, view);
        for (int popID = 0; popID < activities.size(); popID++) {
            String name = activities.get(popID).name;
            // The title is the simple class name, e.g. "com.app.MainActivity" shows as
            // "MainActivity"; the id is its index into activities.
            popup.getMenu().add(Menu.NONE, popID, Menu.NONE, name.substring(name.lastIndexOf('.') + 1));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Looks the activity up by the item id set above, so the list and the menu must
                // keep the same order.
                Intent open = new Intent().setClassName(pack, activities.get(item.getItemId()).name);
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(open);
                return true;
            }
        });
        popup.show();
    }

    /*Floating Services*/

    /** With "stable" on, a killed floating service comes back with its windows. */
    public int serviceMode() {
        // "stable" defaults to on when it has never been set.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("stable", true)) {
            return Service.START_REDELIVER_INTENT;
        }
        return Service.START_NOT_STICKY;
    }

    public void runUnlimitedShortcutsService(String pack) {
        // The one-argument form always floats through Unlimited_Gps.
        runUnlimitedShortcutsService(pack, Unlimited_Gps.class);
    }

    /** Floats the icon of pack through floatingService, at the "sizes" and "hide" settings. */
    public void runUnlimitedShortcutsService(String pack, Class<?> floatingService) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        PublicVariable.hide = sharedPrefs.getBoolean("hide", false);
        String sizes = sharedPrefs.getString("sizes", "2");
        // "1", "2" and "3" give 24, 36 and 48 dp; any other value leaves the previous size in
        // PublicVariable.size.
        if (sizes.equals("1")) {
            PublicVariable.size = 24;
        } else if (sizes.equals("2")) {
            PublicVariable.size = 36;
        } else if (sizes.equals("3")) {
            PublicVariable.size = 48;
        }
        // Converts dp to pixels for this screen; for example 36 dp at density 2.0 is 72 px.
        PublicVariable.HW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PublicVariable.size, context.getResources().getDisplayMetrics());

        // Size and hide are stored in PublicVariable before the service starts, so the service
        // must read them from there.
        startFloating(new Intent(context, floatingService).putExtra("pack", pack));
    }

    /** Records a floated app in ".Unlimited" once, for the shortcuts recovery. */
    public void saveUnlimitedShortcutsService(String pack, int startId) {
        // startId is not used; only the package is recorded.
        saveFileAppendLineOnce(".Unlimited", pack);
    }

    public void runUnlimitedCategoryService(String category, int listPosition) {
        startFloating(new Intent(context, Unlimited_Category.class)
                .putExtra("categoryName", category)
                .putExtra("listPosition", listPosition));
    }

    public void runUnlimitedBookmarkService(String book) {
        startFloating(new Intent(context, Unlimited_Bookmarks.class).putExtra("book", book));
    }

    public void runUnlimitedWidgetsService(ArrayList<NavDrawerItem> navDrawerItems, int position) {
        // Uses the widget id of the item at position in the given list.
        startFloating(new Intent(context, Unlimited_Widgets.class).putExtra("widgetid", navDrawerItems.get(position).getWidgetID()));
    }

    /** Floats every widget of ".WidgetInfo" again. */
    public void runWidgetByID() {
        for (String widgetInfo : readFileLine(".WidgetInfo")) {
            // Each line names a preferences file holding the widget id; a file without "id" starts
            // a service with -1.
            int ID = context.getSharedPreferences(widgetInfo, Context.MODE_PRIVATE).getInt("id", -1);
            startFloating(new Intent(context, Unlimited_Widgets.class).putExtra("widgetid", ID));
        }
    }

    private void startFloating(Intent floating) {
        floating.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(floating);
        // Counts every start request, including several for the same package or widget.
        PublicVariable.shortcutsCounter++;
    }

    /*Widgets*/

    /** Shows a live view of the widget in widgetView. */
    public void createWidgetByID(ViewGroup widgetView, int appWidgetId) {
        // Uses host id 666, the same one removeWidgetByID deletes from.
        AppWidgetHostView hostView = new AppWidgetHost(context, 666).createView(context, appWidgetId,
                AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId));
        // Clears the container first, so it holds only this one widget view.
        widgetView.removeAllViews();
        widgetView.addView(hostView);
    }

    /** Unbinds the widget and forgets its line of ".WidgetInfo" and its preferences. */
    public void removeWidgetByID(AppWidgetHostView hostView, ViewGroup widgetView, int appWidgetId) {
        widgetView.removeView(hostView);
        new AppWidgetHost(context, 666).deleteAppWidgetId(appWidgetId);
        // The line and the preferences file are both named "WidgetInfo" plus the id, e.g.
        // "WidgetInfo12" for id 12.
        removeLine(".WidgetInfo", "WidgetInfo" + appWidgetId);
        context.deleteSharedPreferences("WidgetInfo" + appWidgetId);
    }

    /*Bookmarks*/

    /** The host of a web address or bookmark name, without "www.". */
    public String getDomainName(String address) {
        String host = Uri.parse(address.contains("://") ? address : "http://" + address).getHost();
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /** The favicon saved beside "book.html", or null. */
    public Drawable getFavIcon(String book) {
        // Reads the ".ico" saved by BookmarkHandler for this book.
        return Drawable.createFromPath(context.getFileStreamPath(book + ".ico").getPath());
    }
}
