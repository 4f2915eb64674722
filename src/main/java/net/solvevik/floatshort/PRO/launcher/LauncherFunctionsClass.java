/*
 * Collects launcher-side helpers: package lookup, the home-default check, small text values stored
 * under a hidden external-storage folder, theme selection, two overlay menus, wallpaper-derived
 * colors, and launching stored shortcut lists for swipe gestures. Most methods share state through
 * static fields of PublicVariable rather than through this object. readFileExternal or
 * checkAppThemeColor set PublicVariable.theme, which setAppTheme returns and the menus use to
 * choose overlay and bar colors. extractWallpaperColor writes colors to the ".themeColor"
 * preferences, loadSavedColor copies them into PublicVariable, and getUserColors snapshots them
 * for the menu icons, so that order must run before a menu shows wallpaper colors. The menu
 * methods need the two-argument constructor because they work on the Activity.
 */
package net.solvevik.floatshort.PRO.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.graphics.Palette;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.solvevik.floatshort.PRO.FunctionsClass;
import net.solvevik.floatshort.PRO.PublicVariable;
import net.solvevik.floatshort.PRO.R;
import net.solvevik.floatshort.PRO.nav.ActionListAdapter;
import net.solvevik.floatshort.PRO.nav.NavDrawerItem;

public class LauncherFunctionsClass {
    /**
     * Used for package queries, resources, preferences and files by every method.
     */
    Context context;
    /**
     * SDK level read once at construction; only readFileExternal consults it.
     */
    int API;
    /**
     * Set only by the two-argument constructor; the menu methods, their close methods and the
     * permission branch of readFileExternal call methods on it.
     */
    Activity activity;

    /**
     * Rebuilt from scratch on every menuOption or recoveryOption call, so items from an earlier
     * opening never carry over.
     */
    ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Holds the adapter last built by a menu method; the ListView passed in receives it.
     */
    ActionListAdapter actionListAdapter;

    /**
     * Use this form only for methods that do not touch the Activity, such as the theme, color and
     * swipe helpers.
     */
    public LauncherFunctionsClass(Context con) {
        context = con;

        API = android.os.Build.VERSION.SDK_INT;
    }

    public LauncherFunctionsClass(Context con, Activity launcherActivity) {
        context = con;
        activity = launcherActivity;

        API = android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Takes a package name and reports whether the package manager knows it: getPackageInfo
     * returning normally means installed, and NameNotFoundException means not installed.
     */
    public boolean appInstalledOrNot(String uri) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Builds a MAIN plus HOME intent filter and asks which preferred activities match it. Returns
     * true if any match belongs to this app's package. An empty result, meaning no preferred home
     * app is set, gives false.
     */
    boolean defaultLauncher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        final String myPackageName = context.getPackageName();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        final PackageManager packageManager = context.getPackageManager();

        // The list passed in is filled in place, and a null package name asks for matches from all
        // packages rather than one.
        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes var to the file named key inside the ".Shortcuts" folder at the external storage
     * root, replacing any earlier content. Any failure is printed and swallowed, so callers get no
     * signal that the write failed.
     */
    public void saveFileExternal(String key, String var) {
        try {
            File root = new File(Environment.getExternalStorageDirectory().getPath(), "/.Shortcuts");
            // Creates the folder if it does not exist yet. The result is ignored; if the folder
            // still cannot be used, the stream constructor throws and the catch below handles it.
            root.mkdirs();
            File newFile = new File(root, key);
            FileOutputStream fOut = new FileOutputStream(newFile);
            fOut.write(var.getBytes());
            fOut.close();
            fOut.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text stored under key by saveFileExternal, or "0" when the file does not exist.
     * As a side effect, content that is exactly "DARK" or "LIGHT" also sets PublicVariable.theme.
     */
    public String readFileExternal(String key) {
        String temp;
        // Greater than LOLLIPOP_MR1 means API 23 or later, where storage access needs a permission
        // granted at runtime.
        if (API > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The outcome arrives later in the Activity's onRequestPermissionsResult with
                // request code 666. This call returns at once with "LIGHT" and without reading the
                // file, and PublicVariable.theme is left as it was on this path.
                activity.requestPermissions(permission, 666);
                temp = "LIGHT";
            } else {
                // Default result when the file is missing.
                temp = "0";
                File readFile = new File(Environment.getExternalStorageDirectory().getPath(), "/.Shortcuts/" + key);
                if (!readFile.exists()) {
                    System.out.println(key + " NOT FOUND");
                    temp = "0";
                } else {
                    try {
                        FileInputStream fin = new FileInputStream(readFile);
                        BufferedReader br = new BufferedReader(new InputStreamReader(fin, "UTF-8"), 1024);
                        System.out.println(br);
                        // Reset to empty so an existing but empty file returns "" instead of "0".
                        // If the read throws partway through, the characters read so far are kept.
                        temp = "";
                        int c;
                        // Reads one UTF-16 unit at a time and appends it, so the result is the
                        // whole file, including any trailing newline.
                        while ((c = br.read()) != -1) {
                            temp = temp + Character.toString((char) c);
                        }
                        br.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The match is exact and case-sensitive: a file holding "DARK\n" or "dark" leaves
                // PublicVariable.theme unchanged.
                if (temp.equals("DARK")) {
                    PublicVariable.theme = true;
                } else if (temp.equals("LIGHT")) {
                    PublicVariable.theme = false;
                }
            }
        } else {
            // Before API 23 there is no runtime check, and the file is read exactly as in the
            // branch above.
            temp = "0";
            File readFile = new File(Environment.getExternalStorageDirectory().getPath(), "/.Shortcuts/" + key);
            if (!readFile.exists()) {
                System.out.println(key + " NOT FOUND");
                temp = "0";
            } else {
                try {
                    FileInputStream fin = new FileInputStream(readFile);
                    BufferedReader br = new BufferedReader(new InputStreamReader(fin, "UTF-8"), 1024);
                    System.out.println(br);
                    int c;
                    temp = "";
                    while ((c = br.read()) != -1) {
                        temp = temp + Character.toString((char) c);
                    }
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (temp.equals("DARK")) {
                PublicVariable.theme = true;
            } else if (temp.equals("LIGHT")) {
                PublicVariable.theme = false;
            }
        }
        return temp;
    }

    /**
     * Maps the "textcolor" preference, which defaults to "1", to PublicVariable.theme: "1" gives
     * true and "2" gives false. Any other value leaves the flag as it was.
     */
    public void checkAppThemeColor() {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String color = getPrefs.getString("textcolor", "1");
        if (color.equals("1")) {
            PublicVariable.theme = true;
        } else if (color.equals("2")) {
            PublicVariable.theme = false;
        }
    }

    /**
     * Only returns the shared flag; the true and false meanings are set by readFileExternal and
     * checkAppThemeColor.
     */
    public boolean setAppTheme() {
        return PublicVariable.theme;
    }

    /**
     * Shows the action overlay and makes a tap on it dismiss it. It then fills actionElements with
     * five entries, tints the overlay and system bars for the current theme, and marks
     * PublicVariable.actionCenter as open.
     */
    public void menuOption(final View fullActionElements, ListView actionElements) {
        final Animation elementsAnim;
        final LayoutAnimationController itemController;

        elementsAnim = AnimationUtils.loadAnimation(context, R.anim.act_elem);
        // The 0.2 delay is a fraction of the animation's duration: each list row starts 20% of
        // act_elem's length after the row before it.
        itemController = new LayoutAnimationController(elementsAnim, 0.2f);

        fullActionElements.setVisibility(View.VISIBLE);
        // The tap handler does the same work as closeMenuOption, so a change to one should be
        // mirrored in the other.
        fullActionElements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit animation is started before the view is hidden. A view that has a
                // running animation is still drawn, so it plays even though visibility changes
                // right after.
                Animation fullAnim1 = AnimationUtils.loadAnimation(context, R.anim.act_full);
                fullActionElements.startAnimation(fullAnim1);

                activity.getActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);
                activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);

                fullActionElements.setVisibility(View.INVISIBLE);

                PublicVariable.actionCenter = false;
            }
        });

        // Each icon resource must hold a layer with id backtemp that is a shape drawable;
        // otherwise the GradientDrawable cast throws.
        LayerDrawable drawWidget = (LayerDrawable) context.getDrawable(R.drawable.draw_recovw);
        GradientDrawable backWidget = (GradientDrawable) drawWidget.findDrawableByLayerId(R.id.backtemp);

        LayerDrawable drawSettings = (LayerDrawable) context.getDrawable(R.drawable.draw_pref);
        GradientDrawable backSettings = (GradientDrawable) drawSettings.findDrawableByLayerId(R.id.backtemp);

        LayerDrawable drawPrefs = (LayerDrawable) context.getDrawable(R.drawable.draw_pref);
        GradientDrawable backPrefs = (GradientDrawable) drawPrefs.findDrawableByLayerId(R.id.backtemp);

        // getUserColors returns the values last placed in PublicVariable, so loadSavedColor must
        // have run for these tints to show saved or wallpaper colors.
        backWidget.setColor(getUserColors().themeColor);
        backSettings.setColor(getUserColors().themeColor);
        backPrefs.setColor(getUserColors().themeTextColor);

        // Five titles; only the last entry is wrapped in bold HTML, which sets it apart from the
        // others. This array and drawableInt are read at the same index, so both must keep the
        // same length.
        CharSequence navTitle[] = new CharSequence[]{
                context.getString(R.string.widget),
                context.getString(R.string.create_bookmark),
                context.getString(R.string.group),
                context.getString(R.string.automation),
                Html.fromHtml("<b><font>" + context.getString(R.string.settingTitle) + "</font></b>")
        };

        Drawable drawableInt[] = new Drawable[]{
                drawSettings,
                drawSettings,
                drawSettings,
                drawSettings,
                drawPrefs
        };

        navDrawerItems = new ArrayList<NavDrawerItem>();

        for (int navItem = 0; navItem < navTitle.length; navItem++) {
            CharSequence itemName = navTitle[navItem];
            Drawable itemImage = drawableInt[navItem];

            navDrawerItems.add(new NavDrawerItem(itemName, itemImage));

            // Rebuilt on every pass. The adapter left after the loop wraps all five items, and it
            // is the one attached below.
            actionListAdapter = new ActionListAdapter(activity, context, navDrawerItems);
        }

        // The flag is a boolean, so exactly one branch runs. true gives the fifty_white overlay
        // and bars, and false gives trans_black_high.
        if (setAppTheme() == true) {
            fullActionElements.setBackground(new ColorDrawable(context.getResources().getColor(R.color.fifty_white)));

            activity.getActionBar().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.fifty_white)));
            Window window = activity.getWindow();
            // The status and navigation bar colors only take effect when the window draws its own
            // system bar backgrounds and translucent status is cleared, which is why both flags
            // are set before the colors.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(context.getResources().getColor(R.color.fifty_white));
            activity.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.fifty_white));
        } else if (setAppTheme() == false) {
            fullActionElements.setBackground(new ColorDrawable(context.getResources().getColor(R.color.trans_black_high)));

            activity.getActionBar().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.trans_black_high)));
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(context.getResources().getColor(R.color.trans_black_high));
            activity.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.trans_black_high));
        }

        actionElements.setAdapter(actionListAdapter);
        // The layout animation plays on the rows when the list next lays out its children, so it
        // covers the rows from the new adapter.
        actionElements.setLayoutAnimation(itemController);

        // Cleared again by closeMenuOption or by a tap on the overlay.
        PublicVariable.actionCenter = true;
    }

    /**
     * Returns the action bar and system bars to transparent, plays the exit animation, hides the
     * overlay and clears PublicVariable.actionCenter. It mirrors the tap handler set up in
     * menuOption.
     */
    public void closeMenuOption(final View fullActionElements) {
        activity.getActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);

        Animation fullAnim1 = AnimationUtils.loadAnimation(context, R.anim.act_full);

        fullActionElements.startAnimation(fullAnim1);
        // Setting the view invisible right after startAnimation does not cut the animation short,
        // because a view with an animation still draws until it ends.
        fullActionElements.setVisibility(View.INVISIBLE);

        PublicVariable.actionCenter = false;
    }

    /**
     * Works like menuOption with a different menu: the recovery titles, widget-style icons, and
     * the PublicVariable.recoveryCenter flag instead of actionCenter.
     */
    public void recoveryOption(final View fullActionElements, ListView actionElements) {
        Animation elementsAnim;
        LayoutAnimationController itemController;

        elementsAnim = AnimationUtils.loadAnimation(context, R.anim.act_elem);
        itemController = new LayoutAnimationController(elementsAnim, 0.2f);

        fullActionElements.setVisibility(View.VISIBLE);
        // Dismissal on tap mirrors closeRecoveryMenuOption and clears recoveryCenter.
        fullActionElements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation fullAnim1 = AnimationUtils.loadAnimation(context, R.anim.act_full);
                fullActionElements.startAnimation(fullAnim1);

                activity.getActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);
                activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);

                fullActionElements.setVisibility(View.INVISIBLE);

                PublicVariable.recoveryCenter = false;
            }
        });

        LayerDrawable drawWidget = (LayerDrawable) context.getDrawable(R.drawable.draw_recovw);
        GradientDrawable backWidget = (GradientDrawable) drawWidget.findDrawableByLayerId(R.id.backtemp);

        LayerDrawable drawSettings = (LayerDrawable) context.getDrawable(R.drawable.draw_pref);
        GradientDrawable backSettings = (GradientDrawable) drawSettings.findDrawableByLayerId(R.id.backtemp);

        LayerDrawable drawPrefs = (LayerDrawable) context.getDrawable(R.drawable.draw_pref);
        GradientDrawable backPrefs = (GradientDrawable) drawPrefs.findDrawableByLayerId(R.id.backtemp);

        // The first four entries use drawWidget tinted with themeColor, and the last uses
        // drawPrefs tinted with themeTextColor.
        backWidget.setColor(getUserColors().themeColor);
        backSettings.setColor(getUserColors().themeColor);
        backPrefs.setColor(getUserColors().themeTextColor);

        // Same layout as in menuOption: four plain titles and a bold last one, with navTitle and
        // drawableInt read at the same index.
        CharSequence navTitle[] = new CharSequence[]{
                context.getString(R.string.recovery),
                context.getString(R.string.recoveryw),
                context.getString(R.string.recov_book),
                context.getString(R.string.recov_cat),
                Html.fromHtml("<b><font>" + context.getString(R.string.settingTitle) + "</font></b>")
        };

        Drawable drawableInt[] = new Drawable[]{
                drawWidget,
                drawWidget,
                drawWidget,
                drawWidget,
                drawPrefs
        };

        // A fresh list keeps entries from the action menu or an earlier recovery opening out of
        // this one.
        navDrawerItems = new ArrayList<NavDrawerItem>();

        for (int navItem = 0; navItem < navTitle.length; navItem++) {
            CharSequence itemName = navTitle[navItem];
            Drawable itemImage = drawableInt[navItem];

            navDrawerItems.add(new NavDrawerItem(itemName, itemImage));

            actionListAdapter = new ActionListAdapter(activity, context, navDrawerItems);
        }

        // The same two-way theme choice as menuOption, with the same colors for overlay, action
        // bar, status bar and navigation bar.
        if (setAppTheme() == true) {
            fullActionElements.setBackground(new ColorDrawable(context.getResources().getColor(R.color.fifty_white)));

            activity.getActionBar().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.fifty_white)));
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(context.getResources().getColor(R.color.fifty_white));
            activity.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.fifty_white));
        } else if (setAppTheme() == false) {
            fullActionElements.setBackground(new ColorDrawable(context.getResources().getColor(R.color.trans_black_high)));

            activity.getActionBar().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.trans_black_high)));
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(context.getResources().getColor(R.color.trans_black_high));
            activity.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.trans_black_high));
        }

        actionElements.setAdapter(actionListAdapter);
        actionElements.setLayoutAnimation(itemController);

        // Cleared by closeRecoveryMenuOption or by a tap on the overlay.
        PublicVariable.recoveryCenter = true;
    }

    /**
     * The recovery counterpart of closeMenuOption. The steps are the same, but it clears
     * recoveryCenter instead of actionCenter.
     */
    public void closeRecoveryMenuOption(final View fullActionElements) {
        activity.getActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);

        Animation fullAnim1 = AnimationUtils.loadAnimation(context, R.anim.act_full);

        fullActionElements.startAnimation(fullAnim1);
        fullActionElements.setVisibility(View.INVISIBLE);

        PublicVariable.recoveryCenter = false;
    }

    /**
     * Plain holder for one reading of the three color values. As an inner class it needs an
     * enclosing instance, which getUserColors provides.
     */
    public class ThemeColors {
        public int themeColor;
        public int themeTextColor;
        public String themColorString;
    }

    /**
     * Copies the current static values into a new holder. Later changes to PublicVariable do not
     * alter a holder already returned.
     */
    public ThemeColors getUserColors() {
        ThemeColors colors = new ThemeColors();
        colors.themeColor = PublicVariable.themeColor;
        colors.themeTextColor = PublicVariable.themeTextColor;
        colors.themColorString = PublicVariable.themColorString;

        return colors;
    }

    /**
     * Reads the private ".themeColor" preferences that extractWallpaperColor writes. Missing
     * entries fall back to R.color.default_color, and the string default is that color's decimal
     * int, not a "#" hex form.
     */
    public void loadSavedColor() {
        SharedPreferences getKEY = context.getSharedPreferences(".themeColor", Context.MODE_PRIVATE);
        PublicVariable.themeColor = getKEY.getInt("themeColor", context.getResources().getColor(R.color.default_color));
        PublicVariable.themeTextColor = getKEY.getInt("themeTextColor", context.getResources().getColor(R.color.default_color));
        PublicVariable.themColorString = getKEY.getString("themColorString", String.valueOf(context.getResources().getColor(R.color.default_color)));
    }

    /**
     * Derives a theme color and a text color from the current wallpaper with Palette and stores
     * them in the ".themeColor" preferences. It does not update PublicVariable itself;
     * loadSavedColor does that afterwards.
     */
    public void extractWallpaperColor() {
        int themeColor, themeTextColor;
        String themColorString;
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            Drawable currentWallpaper = wallpaperManager.getDrawable();

            Palette currentColor;
            // A wallpaper that is not a BitmapDrawable throws ClassCastException here, which lands
            // in the catch below and stores the default colors.
            Bitmap bitmap = ((BitmapDrawable) currentWallpaper).getBitmap();
            if ((bitmap != null) && (bitmap.isRecycled() == false)) {
                currentColor = Palette.from(bitmap).generate();
            } else {
                // A null or recycled bitmap falls back to the bundled brilliant image instead of
                // failing.
                Bitmap bitmapTemp = BitmapFactory.decodeResource(context.getResources(), R.drawable.brilliant);
                currentColor = Palette.from(bitmapTemp).generate();
            }

            int defaultColor = context.getResources().getColor(R.color.default_color);
            // getVibrantColor returns defaultColor when the palette found no vibrant swatch, and
            // the same holds for the dark muted swatch below.
            themeColor = currentColor.getVibrantColor(defaultColor);

            themeTextColor = currentColor.getDarkMutedColor(defaultColor);
            // toHexString gives ARGB as hex and substring(2) drops the alpha byte, so 0xFF336699
            // becomes "ff336699" and then "#336699".
            themColorString = "#" + Integer.toHexString(currentColor.getDarkMutedColor(defaultColor)).substring(2);

        } catch (Exception e) {
            e.printStackTrace();

            themeColor = context.getResources().getColor(R.color.default_color);
            themeTextColor = context.getResources().getColor(R.color.default_color);
            // On this path the string is the color int in decimal, so an opaque color like
            // 0xFF333333 is stored as "-13421773" rather than "#333333". Readers of
            // themColorString get either form.
            themColorString = context.getResources().getColor(R.color.default_color) + "";
        }

        SharedPreferences getKEY;
        getKEY = context.getSharedPreferences(".themeColor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editKEY;
        editKEY = getKEY.edit();

        editKEY.putInt("themeColor", themeColor);
        editKEY.putInt("themeTextColor", themeTextColor);
        editKEY.putString("themColorString", themColorString);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a loadSavedColor call right after sees the new values.
        editKEY.apply();
    }

    /**
     * Sets the shared overlay parameters from preferences, then reads the internal ".swipeDown"
     * file line by line and starts runUnlimitedShortcutsService once per line, each line taken as
     * one package name.
     */
    public void runSwipeDown() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        FunctionsClass functionsClass = new FunctionsClass(context);
        // Fixed values written on every call, overriding whatever other code left in these fields.
        PublicVariable.alpha = 133;
        PublicVariable.opacity = 255;
        // Copies the "hide" preference, which defaults to false, into PublicVariable.hide.
        if (sharedPrefs.getBoolean("hide", false) == false) {
            PublicVariable.hide = false;
        } else if (sharedPrefs.getBoolean("hide", false) == true) {
            PublicVariable.hide = true;
        }

        String sizes = sharedPrefs.getString("sizes", "2");

        // "1", "2" and "3" map to 24, 36 and 48 dp; "2" is the default. Any other stored value
        // keeps the previous PublicVariable.size.
        if (sizes.equals("1")) {
            PublicVariable.size = 24;
        } else if (sizes.equals("2")) {
            PublicVariable.size = 36;
        } else if (sizes.equals("3")) {
            PublicVariable.size = 48;
        }
        // Converts dp to pixels for the current display and truncates. For example, 36 dp at
        // density 2.0 gives 72 px.
        PublicVariable.HW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PublicVariable.size, context.getResources().getDisplayMetrics());

        try {
            // A missing file throws FileNotFoundException, which the outer catch prints; then no
            // shortcuts start.
            FileInputStream fin = new FileInputStream(context.getFileStreamPath(".swipeDown"));
            DataInputStream myDIS = new DataInputStream(fin);

            String[] appData;
            String readLine;
            int iterator = 0;

            // The array is sized from the line count that FunctionsClass reports for the same
            // file, and the loop below fills it in file order.
            int count = functionsClass.countLine(".swipeDown");
            appData = new String[count];

            while ((readLine = myDIS.readLine()) != null) {
                appData[iterator] = readLine;
                System.out.println(appData[iterator]);
                iterator++;
            }
            myDIS.close();

            // Each launch has its own try, so a failing package does not stop the entries after
            // it.
            for (int navItem = 0; navItem < count; navItem++) {
                try {
                    String packageName = appData[navItem];
                    System.out.println("Package Name >> " + navItem + " " + packageName);
                    functionsClass.runUnlimitedShortcutsService(packageName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same steps as runSwipeDown, reading package names from the internal ".swipeLeft" file.
     */
    public void runSwipeLeft() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        FunctionsClass functionsClass = new FunctionsClass(context);
        PublicVariable.alpha = 133;
        PublicVariable.opacity = 255;
        if (sharedPrefs.getBoolean("hide", false) == false) {
            PublicVariable.hide = false;
        } else if (sharedPrefs.getBoolean("hide", false) == true) {
            PublicVariable.hide = true;
        }

        String sizes = sharedPrefs.getString("sizes", "2");

        // The same size mapping as runSwipeDown: 24, 36 or 48 dp, and unknown values keep the old
        // size.
        if (sizes.equals("1")) {
            PublicVariable.size = 24;
        } else if (sizes.equals("2")) {
            PublicVariable.size = 36;
        } else if (sizes.equals("3")) {
            PublicVariable.size = 48;
        }
        PublicVariable.HW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PublicVariable.size, context.getResources().getDisplayMetrics());

        try {
            FileInputStream fin = new FileInputStream(context.getFileStreamPath(".swipeLeft"));
            DataInputStream myDIS = new DataInputStream(fin);

            String[] appData;
            String readLine;
            int iterator = 0;

            // The line count comes from the same file name as the stream above, so the array
            // matches the file being read.
            int count = functionsClass.countLine(".swipeLeft");
            appData = new String[count];

            while ((readLine = myDIS.readLine()) != null) {
                appData[iterator] = readLine;
                System.out.println(appData[iterator]);
                iterator++;
            }
            myDIS.close();

            // Each entry is launched separately so one failure does not skip the rest.
            for (int navItem = 0; navItem < count; navItem++) {
                try {
                    String packageName = appData[navItem];
                    System.out.println("Package Name >> " + navItem + " " + packageName);
                    functionsClass.runUnlimitedShortcutsService(packageName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same steps as runSwipeDown, reading package names from the internal ".swipeRight" file.
     */
    public void runSwipeRight() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        FunctionsClass functionsClass = new FunctionsClass(context);
        PublicVariable.alpha = 133;
        PublicVariable.opacity = 255;
        if (sharedPrefs.getBoolean("hide", false) == false) {
            PublicVariable.hide = false;
        } else if (sharedPrefs.getBoolean("hide", false) == true) {
            PublicVariable.hide = true;
        }

        String sizes = sharedPrefs.getString("sizes", "2");

        if (sizes.equals("1")) {
            PublicVariable.size = 24;
        } else if (sizes.equals("2")) {
            PublicVariable.size = 36;
        } else if (sizes.equals("3")) {
            PublicVariable.size = 48;
        }
        // Pixel size from dp as in runSwipeDown, with the same truncation.
        PublicVariable.HW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PublicVariable.size, context.getResources().getDisplayMetrics());

        try {
            FileInputStream fin = new FileInputStream(context.getFileStreamPath(".swipeRight"));
            DataInputStream myDIS = new DataInputStream(fin);

            String[] appData;
            String readLine;
            int iterator = 0;

            // Sized from the ".swipeRight" line count so each line read below has a slot.
            int count = functionsClass.countLine(".swipeRight");
            appData = new String[count];

            while ((readLine = myDIS.readLine()) != null) {
                appData[iterator] = readLine;
                System.out.println(appData[iterator]);
                iterator++;
            }
            myDIS.close();

            // Launches run in file order, each guarded by its own try.
            for (int navItem = 0; navItem < count; navItem++) {
                try {
                    String packageName = appData[navItem];
                    System.out.println("Package Name >> " + navItem + " " + packageName);
                    functionsClass.runUnlimitedShortcutsService(packageName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same steps as runSwipeDown, reading package names from the internal ".swipeDouble" file.
     */
    public void runSwipeDouble() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        FunctionsClass functionsClass = new FunctionsClass(context);
        PublicVariable.alpha = 133;
        PublicVariable.opacity = 255;
        if (sharedPrefs.getBoolean("hide", false) == false) {
            PublicVariable.hide = false;
        } else if (sharedPrefs.getBoolean("hide", false) == true) {
            PublicVariable.hide = true;
        }

        String sizes = sharedPrefs.getString("sizes", "2");

        if (sizes.equals("1")) {
            PublicVariable.size = 24;
        } else if (sizes.equals("2")) {
            PublicVariable.size = 36;
        } else if (sizes.equals("3")) {
            PublicVariable.size = 48;
        }
        // Pixel size from dp as in runSwipeDown, with the same truncation.
        PublicVariable.HW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PublicVariable.size, context.getResources().getDisplayMetrics());

        try {
            FileInputStream fin = new FileInputStream(context.getFileStreamPath(".swipeDouble"));
            DataInputStream myDIS = new DataInputStream(fin);

            String[] appData;
            String readLine;
            int iterator = 0;

            // Sized from the ".swipeDouble" line count so each line read below has a slot.
            int count = functionsClass.countLine(".swipeDouble");
            appData = new String[count];

            while ((readLine = myDIS.readLine()) != null) {
                appData[iterator] = readLine;
                System.out.println(appData[iterator]);
                iterator++;
            }
            myDIS.close();

            // Launches run in file order, each guarded by its own try, so one bad package does not
            // block the rest.
            for (int navItem = 0; navItem < count; navItem++) {
                try {
                    String packageName = appData[navItem];
                    System.out.println("Package Name >> " + navItem + " " + packageName);
                    functionsClass.runUnlimitedShortcutsService(packageName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
