/*
 * Runs a home-screen activity that tints its buttons and menu icons with colors from
 * LauncherFunctionsClass, maps swipes and double taps onto configured actions, and shows a
 * horizontal strip of frequently used apps. onStart checks the usage-stats app-op and either
 * starts LoadFreqApps or hides the strip. The task fills freqApps, freqAppsIcons and counter,
 * either from PublicVariable or from retrieveFreqUsedApp, and onPostExecute turns them into
 * ImageViews whose view ids are indexes into freqApps, so onClick and onLongClick can look the
 * package up again. A long press on the background shows configView over the screen and disables
 * the two menu items until a tap on configView or onPause hides it again. The settings and
 * recovery items open panels in the same fullActionButton container, and
 * PublicVariable.actionCenter and recoveryCenter record which panel is open.
 */
package net.solvevik.floatshort.PRO.launcher;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.solvevik.floatshort.PRO.FunctionsClass;
import net.solvevik.floatshort.PRO.ListGrid;
import net.solvevik.floatshort.PRO.PublicVariable;
import net.solvevik.floatshort.PRO.R;
import net.solvevik.floatshort.PRO.SimpleGestureFilter;

/**
 * Registered as the gesture listener of detector and as the click and long-click listener of each
 * frequent-app icon built in onPostExecute.
 */
public class LauncherView extends Activity implements SimpleGestureFilter.SimpleGestureListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * For each of the 25 strip slots, the index into freqApps to show, or -1 to skip. It stays
     * null when the task builds no slots, which onPostExecute reads as nothing to show. Example: a
     * slot holding a package other than com.android.systemui at index 3 stores 3.
     */
    int[] counter;
    /**
     * Count of packages kept by the last retrieveFreqUsedApp call; the task only builds slots from
     * that list when this is above 1.
     */
    int numArray;
    /**
     * Package names indexed by slot, with null gaps; icon view ids index into it, so a click reads
     * whatever the array holds at that index when the click happens.
     */
    String[] freqApps;
    /**
     * Icons loaded in the background, stored at the same index as their package in freqApps.
     */
    Drawable[] freqAppsIcons;

    LauncherFunctionsClass launcherFunctionsClass;
    FunctionsClass functionsClass;

    ListView acttionElementsList;

    LinearLayout configView;
    LinearLayout freqView;
    HorizontalScrollView freqlist;
    RelativeLayout fullLauncher;
    RelativeLayout fullActionButton;

    Button google, google_mic, apps, system, wallpaper;

    MenuItem settings, recovery;

    /**
     * Refreshed from getUserColors in onCreate, onResume and onCreateOptionsMenu; themeColor fills
     * the backtemp layer of each tinted button and menu icon.
     */
    int themeColor, themeTextColor;
    String themColorString;

    /**
     * Fed every touch from dispatchTouchEvent; it reports back through onSwipe and onDoubleTap.
     */
    SimpleGestureFilter detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_view);

        // Both helpers get the application context and this activity; launcherFunctionsClass is
        // replaced by a new instance on every onResume.
        launcherFunctionsClass = new LauncherFunctionsClass(getApplicationContext(), this);
        functionsClass = new FunctionsClass(getApplicationContext(), this);

        detector = new SimpleGestureFilter(this, this);

        fullLauncher = findViewById(R.id.fullLauncher);
        configView = findViewById(R.id.configView);
        freqView = findViewById(R.id.freqItem);

        fullActionButton = findViewById(R.id.fullActionButton);
        acttionElementsList = findViewById(R.id.acttionElementsList);

        google = findViewById(R.id.google);
        google.bringToFront();
        google_mic = findViewById(R.id.google_mic);
        apps = findViewById(R.id.apps);
        system = findViewById(R.id.system);
        wallpaper = findViewById(R.id.wallpaper);

        // Here, in onResume and in onCreateOptionsMenu, the wallpaper color is extracted and saved
        // colors are loaded, in that order, before getUserColors is read.
        launcherFunctionsClass.extractWallpaperColor();
        launcherFunctionsClass.loadSavedColor();
        LauncherFunctionsClass.ThemeColors themeColors = launcherFunctionsClass.getUserColors();
        themeColor = themeColors.themeColor;
        themeTextColor = themeColors.themeTextColor;
        themColorString = themeColors.themColorString;

        // A long press on the background starts a fade-in of configView; the overlay is only made
        // VISIBLE when the animation ends.
        fullLauncher.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                final Animation fade = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                configView.startAnimation(fade);
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                        // setAppTheme picks the tint: true gives configView, the action bar and
                        // both system bars fifty_white, and false gives them trans_black_high. A
                        // status bar color only takes effect with
                        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS
                        // cleared, which is why both flags are changed first.
                        if (launcherFunctionsClass.setAppTheme() == true) {
                            configView.setBackgroundColor(getResources().getColor(R.color.fifty_white));

                            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.fifty_white)));

                            final Window window = getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            window.setStatusBarColor(getResources().getColor(R.color.fifty_white));
                            getWindow().setNavigationBarColor(getResources().getColor(R.color.fifty_white));
                        } else if (launcherFunctionsClass.setAppTheme() == false) {
                            configView.setBackgroundColor(getResources().getColor(R.color.trans_black_high));

                            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.trans_black_high)));

                            final Window window = getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            window.setStatusBarColor(getResources().getColor(R.color.trans_black_high));
                            getWindow().setNavigationBarColor(getResources().getColor(R.color.trans_black_high));
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        configView.setVisibility(View.VISIBLE);
                        // The menu items are only assigned in onCreateOptionsMenu, so they may
                        // still be null here. While configView is shown, both stay disabled.
                        if (settings != null && recovery != null) {
                            settings.setEnabled(false);
                            recovery.setEnabled(false);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                return true;
            }
        });

        // A tap on the overlay reverses the long press. It hides configView, makes the action bar
        // and system bars transparent again and re-enables the menu items.
        configView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configView.setVisibility(View.INVISIBLE);
                getActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                final Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);
                getWindow().setNavigationBarColor(Color.TRANSPARENT);

                if (settings != null && recovery != null) {
                    settings.setEnabled(true);
                    recovery.setEnabled(true);
                }
            }
        });

        launcherFunctionsClass.checkAppThemeColor();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The app-op check decides whether usage stats may be read. Only MODE_ALLOWED starts
        // LoadFreqApps, and any other mode hides the strip. An exception is printed, and the
        // button listeners below are still set.
        try {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());

            if (mode == AppOpsManager.MODE_ALLOWED) {
                LoadFreqApps loadFreqApps = new LoadFreqApps();
                loadFreqApps.execute();
            } else {
                freqlist = findViewById(R.id.freqlist);
                freqlist.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listeners are set again on each onStart, replacing the previous ones on the same
        // buttons.
        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the search app is not installed, getLaunchIntentForPackage returns null and
                // the tap does nothing. Otherwise its launch intent is switched to ACTION_SEARCH
                // before starting.
                Intent i = getPackageManager().getLaunchIntentForPackage("com.google.android.googlequicksearchbox");
                if (i == null) {
                    return;
                }
                i.setAction(Intent.ACTION_SEARCH);
                startActivity(i);
            }
        });

        google_mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An implicit intent with no component: startActivity throws
                // ActivityNotFoundException if no installed activity handles VOICE_COMMAND.
                Intent i = new Intent();
                i.setAction("android.intent.action.VOICE_COMMAND");
                startActivity(i);
            }
        });

        apps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ListGrid.class));
            }
        });

        system.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SettingGuiHome.class));
            }
        });

        wallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
                // A chooser with a null title lets the user pick among the apps that handle
                // ACTION_SET_WALLPAPER.
                startActivity(Intent.createChooser(intent, null));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh helper and a fresh color read on every resume, so a wallpaper or color change
        // made while the launcher was in the background shows when it returns.
        launcherFunctionsClass = new LauncherFunctionsClass(getApplicationContext(), this);
        launcherFunctionsClass.extractWallpaperColor();
        launcherFunctionsClass.loadSavedColor();
        LauncherFunctionsClass.ThemeColors themeColors = launcherFunctionsClass.getUserColors();
        themeColor = themeColors.themeColor;
        themeTextColor = themeColors.themeTextColor;
        themColorString = themeColors.themColorString;

        // Each button's layered drawable is loaded, its backtemp layer is recolored with
        // themeColor, and the result is set as the background. The backtemp layer must be a
        // GradientDrawable, or the cast throws.
        LayerDrawable drawGoogle = (LayerDrawable) getResources().getDrawable(R.drawable.draw_google);
        GradientDrawable backGoogle = (GradientDrawable) drawGoogle.findDrawableByLayerId(R.id.backtemp);
        LayerDrawable drawGoogleMic = (LayerDrawable) getResources().getDrawable(R.drawable.draw_google_mic);
        GradientDrawable backGoogleMic = (GradientDrawable) drawGoogleMic.findDrawableByLayerId(R.id.backtemp);
        backGoogle.setColor(themeColor);
        backGoogleMic.setColor(themeColor);
        google.setBackground(drawGoogle);
        google_mic.setBackground(drawGoogleMic);

        LayerDrawable drawSettings = (LayerDrawable) getResources().getDrawable(R.drawable.draw_pref);
        GradientDrawable backSettings = (GradientDrawable) drawSettings.findDrawableByLayerId(R.id.backtemp);
        LayerDrawable drawRecov = (LayerDrawable) getResources().getDrawable(R.drawable.draw_recovw);
        GradientDrawable backRecov = (GradientDrawable) drawRecov.findDrawableByLayerId(R.id.backtemp);
        backSettings.setColor(themeColor);
        backRecov.setColor(themeColor);
        // The menu items exist only after onCreateOptionsMenu, so on the first resume they can be
        // null and get their icons there instead. They are re-enabled only when configView is not
        // on screen, which keeps the disabled state set by the long press.
        if (settings != null && recovery != null) {

            settings.setIcon(drawSettings);
            recovery.setIcon(drawRecov);

            if (configView.isShown() == false) {
                settings.setEnabled(true);
                recovery.setEnabled(true);
            }
        }

        LayerDrawable drawWallpaper = (LayerDrawable) getResources().getDrawable(R.drawable.draw_wallpaper);
        GradientDrawable backWallpaper = (GradientDrawable) drawWallpaper.findDrawableByLayerId(R.id.backtemp);
        LayerDrawable drawSystem = (LayerDrawable) getResources().getDrawable(R.drawable.draw_system);
        GradientDrawable backSystem = (GradientDrawable) drawSystem.findDrawableByLayerId(R.id.backtemp);
        backWallpaper.setColor(themeColor);
        backSystem.setColor(themeColor);
        wallpaper.setBackground(drawWallpaper);
        system.setBackground(drawSystem);

        // The action bar and system bars are reset to transparent with no title, the same state
        // the configView tap restores.
        ActionBar actBar = getActionBar();
        actBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actBar.setTitle(null);

        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    @Override
    public void onPause() {
        super.onPause();

        // When the activity leaves the foreground, any panel whose flag is set is closed and a
        // visible configView is hidden with its bar colors reset, so the plain screen shows on
        // return.
        if (PublicVariable.actionCenter == true) {
            new LauncherFunctionsClass(getApplicationContext(), this).closeMenuOption(fullActionButton);
        }
        if (PublicVariable.recoveryCenter == true) {
            new LauncherFunctionsClass(getApplicationContext(), this).closeRecoveryMenuOption(fullActionButton);
        }
        if (configView.isShown() == true) {
            configView.setVisibility(View.INVISIBLE);
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back does nothing while this app is the default launcher
        if (functionsClass.ifDefaultLauncher(getPackageName()) == false) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the two menu items in fields so the long press, the configView tap and onResume
        // can enable, disable and recolor them later.
        this.getMenuInflater().inflate(R.menu.main_scope, menu);

        settings = menu.findItem(R.id.pref);
        recovery = menu.findItem(R.id.recov);

        launcherFunctionsClass.extractWallpaperColor();
        launcherFunctionsClass.loadSavedColor();
        LauncherFunctionsClass.ThemeColors themeColors = launcherFunctionsClass.getUserColors();
        themeColor = themeColors.themeColor;
        themeTextColor = themeColors.themeTextColor;
        themColorString = themeColors.themColorString;

        LayerDrawable drawSettings = (LayerDrawable) getResources().getDrawable(R.drawable.draw_pref);
        GradientDrawable backSettings = (GradientDrawable) drawSettings.findDrawableByLayerId(R.id.backtemp);
        LayerDrawable drawRecov = (LayerDrawable) getResources().getDrawable(R.drawable.draw_recovw);
        GradientDrawable backRecov = (GradientDrawable) drawRecov.findDrawableByLayerId(R.id.backtemp);
        backSettings.setColor(themeColor);
        backRecov.setColor(themeColor);

        settings.setIcon(drawSettings);
        recovery.setIcon(drawRecov);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both items toggle a panel inside fullActionButton. If the container is visible, the
        // other panel's flag is cleared, so PublicVariable records only the panel just chosen.
        // Each toggle opens its panel when its own flag is false and closes it when the flag is
        // true.
        switch (item.getItemId()) {
            case R.id.recov:

                if (fullActionButton.isShown() == true) {
                    PublicVariable.actionCenter = false;
                }

                if (PublicVariable.recoveryCenter == false) {
                    new LauncherFunctionsClass(getApplicationContext(), this).recoveryOption(fullActionButton, acttionElementsList);
                } else {
                    new LauncherFunctionsClass(getApplicationContext(), this).closeRecoveryMenuOption(fullActionButton);
                }
                break;
            case R.id.pref:

                if (fullActionButton.isShown() == true) {
                    PublicVariable.recoveryCenter = false;
                }

                if (PublicVariable.actionCenter == false) {

                    new LauncherFunctionsClass(getApplicationContext(), this).menuOption(fullActionButton, acttionElementsList);
                } else {

                    new LauncherFunctionsClass(getApplicationContext(), this).closeMenuOption(fullActionButton);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Every touch goes to detector before normal dispatch, so swipes are seen even when a
        // child view consumes the event; the detector does not change what super returns.
        this.detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        // Right, left and down run the configured actions. Up opens the app list.
        switch (direction) {
            case SimpleGestureFilter.SWIPE_RIGHT:
                launcherFunctionsClass.runSwipeRight();
                break;
            case SimpleGestureFilter.SWIPE_LEFT:
                launcherFunctionsClass.runSwipeLeft();
                break;
            case SimpleGestureFilter.SWIPE_DOWN:
                launcherFunctionsClass.runSwipeDown();
                break;
            case SimpleGestureFilter.SWIPE_UP:
                startActivity(new Intent(getApplicationContext(), ListGrid.class));
                break;
        }
    }

    @Override
    public void onDoubleTap() {
        // A double tap anywhere runs the configured double-tap action, since detector sees every
        // touch.
        launcherFunctionsClass.runSwipeDouble();
    }

    @Override
    public void onClick(View view) {
        // Only ImageViews are handled. onPostExecute set each strip icon's view id to its index in
        // freqApps, so an icon with id 3 opens freqApps[3].
        if (view instanceof ImageView) {
            ImageView freqApp = (ImageView) view;
            int position = freqApp.getId();

            functionsClass.openApplication(freqApps[position]);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view instanceof ImageView) {
            ImageView freqApp = (ImageView) view;
            int position = freqApp.getId();

            // A long press hands the same package to runUnlimitedShortcutsService instead of
            // opening it. true is returned for every view, so the long press is always consumed.
            functionsClass.runUnlimitedShortcutsService(freqApps[position]);
        }

        return true;
    }

    /**
     * Orders entries by total foreground time, largest first, because right is compared with left:
     * an entry with 500 ms sorts before one with 200 ms.
     */
    private class FreqTimeLaunchedComparator implements Comparator<UsageStats> {
        @Override
        public int compare(UsageStats left, UsageStats right) {
            return Long.compare(right.getTotalTimeInForeground(), left.getTotalTimeInForeground());
        }
    }

    private class LoadFreqApps extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The strip is cleared first because onStart can run this task again, and icons from
            // the last run would otherwise pile up. counter is cleared so that a run that builds
            // no new one does not index the new freqApps with the last run's slots.
            freqView.removeAllViews();
            counter = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // When PublicVariable.freqLength is above 1, its freqApps array is used as it
                // stands. Otherwise the list is built from usage stats. Both branches read 25
                // slots, so the array needs at least 25 entries.
                freqApps = PublicVariable.freqApps;
                int freqLength = PublicVariable.freqLength;
                if (freqLength > 1) {
                    freqAppsIcons = new Drawable[25];
                    counter = new int[25];
                    System.out.println("freq number " + freqLength);
                    for (int i = 0; i < 25; i++) {
                        if (freqApps[i] != null) {
                            // com.android.systemui is never shown: its slot gets -1, like an empty
                            // slot.
                            if (!freqApps[i].equals("com.android.systemui")) {
                                freqAppsIcons[i] = functionsClass.appIcon(freqApps[i]);
                                System.out.println("FREQ APPS :: " + freqApps[i]);
                                counter[i] = i;
                            } else {
                                counter[i] = -1;
                            }
                        } else {
                            counter[i] = -1;
                        }
                    }
                } else {
                    try {

                        // retrieveFreqUsedApp also sets numArray, which the check below reads. An
                        // exception here leaves counter null, so the strip stays empty.
                        freqApps = retrieveFreqUsedApp();

                        // If one or no apps remain, counter and freqAppsIcons are not reassigned,
                        // and onPostExecute sees counter null.
                        if (numArray > 1) {
                            freqAppsIcons = new Drawable[25];
                            counter = new int[25];
                            System.out.println("freq number " + numArray);
                            for (int i = 0; i < 25; i++) {
                                if (freqApps[i] != null) {
                                    if (!freqApps[i].equals("com.android.systemui")) {
                                        freqAppsIcons[i] = functionsClass.appIcon(freqApps[i]);
                                        System.out.println("FREQ APPS :: " + freqApps[i]);
                                        counter[i] = i;
                                    } else {
                                        counter[i] = -1;
                                    }
                                } else {
                                    counter[i] = -1;
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A null counter means neither branch built slots; the strip then stays empty from
            // onPreExecute and keeps its current visibility.
            if (counter != null) {
                freqlist = findViewById(R.id.freqlist);
                freqlist.setVisibility(View.VISIBLE);
                RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.freq_item, null);
                for (int i = 0; i < 25; i++) {
                    // A slot is shown only if it is not -1 and its package is installed, is not a
                    // system app and is not a default launcher. The checks run on the main thread
                    // once per slot.
                    if ((counter[i] != -1) && (functionsClass.appInstalledOrNot(freqApps[counter[i]])) &&
                            (functionsClass.ifSystem(freqApps[counter[i]]) == false) &&
                            (functionsClass.ifDefaultLauncher(freqApps[counter[i]]) == false)) {

                        RelativeLayout layoutFreq = (RelativeLayout) getLayoutInflater().inflate(R.layout.freq_item_home, null);
                        ImageView imageView = layoutFreq.findViewById(R.id.freqItems);
                        // The view id doubles as the index into freqApps that onClick and
                        // onLongClick read back.
                        imageView.setId(counter[i]);

                        imageView.setOnClickListener(LauncherView.this);
                        imageView.setOnLongClickListener(LauncherView.this);

                        imageView.setImageDrawable(freqAppsIcons[counter[i]]);
                        freqView.addView(layoutFreq);
                        System.out.println("Freq Installed " + counter[i]);
                    }
                }
            }
        }
    }


    // Top 25 apps by foreground time over the last seven days
    public String[] retrieveFreqUsedApp() throws Exception {
        String[] freqApps = null;
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        // Entries are sorted by descending foreground time. The loops below then drop repeated
        // package names, so each package takes at most one slot.
        List<UsageStats> queryUsageStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_MONTHLY,
                System.currentTimeMillis() - 604800000L, System.currentTimeMillis());
        Collections.sort(queryUsageStats, new LauncherView.FreqTimeLaunchedComparator());

        String[] freqAppsRAW = new String[25];
        freqApps = new String[25];
        int counter = 0;

        // Takes the first 25 sorted entries. An entry whose package equals the next entry's is
        // written as the string "null", so only the last of a run of adjacent repeats stays: [a,
        // a, b] gives ["null", a, b]. get(l + 1) reaches index 25, so the list needs at least 26
        // entries, or the IndexOutOfBoundsException goes to the caller's catch.
        for (int l = 0; l < 25; ++l) {
            if (!queryUsageStats.get(l).getPackageName().equals(queryUsageStats.get(l + 1).getPackageName())) {
                freqAppsRAW[l] = queryUsageStats.get(l).getPackageName();
            } else {
                freqAppsRAW[l] = "null";
            }
            System.out.println("BOOM :: " + freqAppsRAW[l]);
        }

        // A slot is kept only if the same name does not appear later, so the last occurrence wins
        // and earlier ones leave null gaps. Example: RAW [a, b, a, "null"] keeps b at 1 and a at 2
        // with counter 2, while slots 0 and 3 stay null.
        for (int i = 0; i < 25; ++i) {

            boolean isDuplicated = false;
            for (int j = i + 1; j < 25; ++j) {
                if (freqAppsRAW[j].equals(freqAppsRAW[i])) {
                    isDuplicated = true;
                    break;
                }
            }

            if (!isDuplicated) {
                if (!freqAppsRAW[i].equals("null")) {
                    System.out.println("BOOM DUPLICATED NOT :: " + freqAppsRAW[i]);
                    freqApps[i] = freqAppsRAW[i];
                    ++counter;
                }
            }
        }

        // numArray is the number of non-null slots, which doInBackground compares with 1 before
        // building the strip.
        this.numArray = counter;

        return freqApps;
    }
}
