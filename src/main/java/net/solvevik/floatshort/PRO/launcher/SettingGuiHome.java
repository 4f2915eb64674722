/*
 * Shows four buttons (down, left, right, double) and, once one is chosen, a list of the apps whose
 * package names are stored one per line in the private file .AppInfo, with a column of first
 * letters for jumping through that list. onCreate works out the theme colours, onStart tints the
 * buttons and installs their click handlers, and onResume re-applies the choice held in the static
 * PublicVariable.swipeID. The later callbacks read the colour fields, so those fields must be set
 * in onCreate first. Each choice writes swipeID and starts a LoadApplicationsOff task, which reads
 * the file in the background, builds the adapter and letter map, then fills the index and reveals
 * the list on the UI thread. The options menu opens and closes two panels through FunctionsClass,
 * tracked by the PublicVariable flags actionCenter and recoveryCenter.
 */
package net.solvevik.floatshort.PRO.launcher;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.solvevik.floatshort.PRO.FunctionsClass;
import net.solvevik.floatshort.PRO.PublicVariable;
import net.solvevik.floatshort.PRO.R;
import net.solvevik.floatshort.PRO.nav.NavDrawerItem;
import net.solvevik.floatshort.PRO.nav.SwipeListAdapter;

public class SettingGuiHome extends Activity implements View.OnClickListener {

    /**
     * Scratch values for the app being processed, rewritten on each loop pass in doInBackground;
     * after a load they hold whatever the last app set before it finished or failed.
     */
    String PackageName;
    /**
     * appData holds one package name per line of .AppInfo, and appNameArray holds the label at the
     * same index; both are sized by countLine before reading.
     */
    String[] appData;
    String[] appNameArray;
    Drawable AppIcon;
    String AppName = "Application";
    String AppVersion = "0";

    /**
     * Built on the background thread; adapter wraps navDrawerItems and is given to listView only
     * in onPostExecute.
     */
    ArrayList<NavDrawerItem> navDrawerItems;
    SwipeListAdapter adapter;
    ListView listView;
    /**
     * indexView is the column of letter TextViews; fullActionButton is the container that the
     * FunctionsClass menu panels are opened into and closed from.
     */
    LinearLayout indexView;
    RelativeLayout fullActionButton;

    /**
     * swipeIdentifier is made visible at the end of each load; acttionElementsList is passed to
     * FunctionsClass when a panel opens.
     */
    RelativeLayout swipeIdentifier;
    ListView acttionElementsList;
    Button swipeDown;
    Button swipeLeft;
    Button swipeRight;
    Button swipeDouble;

    /**
     * Created in onCreate with the application context only; the panel calls build a fresh
     * FunctionsClass that also gets this activity.
     */
    FunctionsClass functionsClass;

    /**
     * Kept so the background task can hand the activity to SwipeListAdapter.
     */
    Activity activity;
    RelativeLayout loadingSplash;
    ProgressBar loadingBarLTR;

    TextView gx;
    TextView desc;
    /**
     * Maps an upper-case first letter to the list position of the first app with that letter;
     * filled in doInBackground, read by onClick.
     */
    Map<String, Integer> mapIndex;
    /**
     * themeColor starts as default_color and is replaced by getUserColors in either themed branch
     * of onCreate; if neither branch runs, themeTextColor stays at the int default 0.
     */
    String themColorString;
    int themeColor;
    int themeTextColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_swipe);

        listView = (ListView) findViewById(R.id.listFav);
        indexView = (LinearLayout) findViewById(R.id.side_index);

        fullActionButton = (RelativeLayout) findViewById(R.id.fullActionButton);

        swipeIdentifier = (RelativeLayout) findViewById(R.id.swipeid);
        acttionElementsList = (ListView) findViewById(R.id.acttionElementsList);
        swipeDown = (Button) findViewById(R.id.down);
        swipeLeft = (Button) findViewById(R.id.left);
        swipeRight = (Button) findViewById(R.id.right);
        swipeDouble = (Button) findViewById(R.id.tap);

        // Must exist before setAppTheme and ifDefaultLauncher are asked which look to use.
        functionsClass = new FunctionsClass(getApplicationContext());
        activity = this;
        themeColor = getResources().getColor(R.color.default_color);
        // Three cases: setAppTheme true gives translucent dark bars; otherwise, when
        // ifDefaultLauncher is false for this package, the look is white with theme-coloured bars;
        // otherwise the action bar and window are left as they are.
        if (functionsClass.setAppTheme()) {
            listView.setCacheColorHint(0);
            ActionBar actBar = getActionBar();
            actBar.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.trans_black_high)));

            FunctionsClass.ThemeColors themeColors = functionsClass.getUserColors();
            themeColor = themeColors.themeColor;
            themeTextColor = themeColors.themeTextColor;

            themColorString = themeColors.themColorString;
            // With "textcolor" at "1" the title is coloured with themColorString, with "2" it uses
            // themeColor; any other value leaves the title and subtitle untouched.
            String color = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("textcolor", "1");
            if (color.equals("1")) {
                actBar.setTitle(Html.fromHtml(
                        "<font color='" + themColorString + "'>" + getResources().getString(R.string.swiping) + "</font>"));
                actBar.setSubtitle(Html.fromHtml(
                        "<font color='" + themColorString + "'>" + getResources().getString(R.string.retry_swipe) + "</font>"));
            } else if (color.equals("2")) {
                actBar.setTitle(Html.fromHtml(
                        "<font color='" + themeColor + "'>" + getResources().getString(R.string.swiping) + "</font>"));
                actBar.setSubtitle(Html.fromHtml(
                        "<font color='" + themeColor + "'>" + getResources().getString(R.string.retry_swipe) + "</font>"));
            }

            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed, and translucent status must be cleared,
            // for setStatusBarColor and setNavigationBarColor to take effect.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.trans_black_high));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.trans_black_high));
        } else if (!functionsClass.ifDefaultLauncher(getPackageName())) {
            ActionBar actBar = getActionBar();
            actBar.setBackgroundDrawable(
                    new ColorDrawable(Color.WHITE));
            listView.setBackgroundColor(Color.WHITE);

            FunctionsClass.ThemeColors themeColors = functionsClass.getUserColors();
            themeColor = themeColors.themeColor;
            themeTextColor = themeColors.themeTextColor;

            themColorString = themeColors.themColorString;

            actBar.setTitle(Html.fromHtml(
                    "<font color='" + themColorString + "'>" + getResources().getString(R.string.swiping) + "</font>"));
            actBar.setSubtitle(Html.fromHtml(
                    "<font color='" + themeColor + "'>" + getResources().getString(R.string.retry_swipe) + "</font>"));

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(themeColor);
            getWindow().setNavigationBarColor(themeColor);
        }

        // Uses the same three-way split as above, so the splash matches the list background.
        loadingSplash = (RelativeLayout) findViewById(R.id.loadingSplash);
        if (functionsClass.setAppTheme()) {
            loadingSplash.setBackgroundColor(Color.TRANSPARENT);
        } else if (!functionsClass.ifDefaultLauncher(getPackageName()))
            loadingSplash.setBackground(new ColorDrawable(Color.WHITE));
        loadingBarLTR = (ProgressBar) findViewById(R.id.loadingProgressltr);
        gx = (TextView) findViewById(R.id.gx);
        desc = (TextView) findViewById(R.id.desc);
        Typeface face = Typeface.createFromAsset(getAssets(),
                "upcil.ttf");
        gx.setTypeface(face);
        desc.setTypeface(face);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PublicVariable.swipeID != null) {
            // Each button drawable has a layer with id backtemp whose fill is recoloured; new
            // instances are made here, replacing the ones onStart gave the buttons.
            LayerDrawable drawDown = (LayerDrawable) getResources()
                    .getDrawable(R.drawable.draw_down);
            final GradientDrawable backDown = (GradientDrawable)
                    drawDown.findDrawableByLayerId(R.id.backtemp);
            LayerDrawable drawLeft = (LayerDrawable) getResources()
                    .getDrawable(R.drawable.draw_left);
            final GradientDrawable backLeft = (GradientDrawable)
                    drawLeft.findDrawableByLayerId(R.id.backtemp);
            LayerDrawable drawRight = (LayerDrawable) getResources()
                    .getDrawable(R.drawable.draw_right);
            final GradientDrawable backRight = (GradientDrawable)
                    drawRight.findDrawableByLayerId(R.id.backtemp);
            LayerDrawable drawDouble = (LayerDrawable) getResources()
                    .getDrawable(R.drawable.draw_double);
            final GradientDrawable backDouble = (GradientDrawable)
                    drawDouble.findDrawableByLayerId(R.id.backtemp);

            swipeDown.setBackground(drawDown);
            swipeLeft.setBackground(drawLeft);
            swipeRight.setBackground(drawRight);
            swipeDouble.setBackground(drawDouble);

            // swipeID is compared against the four string resources, so only those exact values
            // match; anything else leaves the buttons unselected and loads nothing.
            if (PublicVariable.swipeID.equals(getString(R.string.swipe_down))) {
                // Highlights the chosen button with themeTextColor, shows its name in the
                // subtitle, reloads, then resets the other three to themeColor.
                backDown.setColor(themeTextColor);
                swipeDown.setBackground(drawDown);
                getActionBar().setSubtitle(Html.fromHtml(
                        "<font color='" + themeTextColor + "'>" + getResources().getString(R.string.swipe_down) + "</font>"));
                swipeDown();

                backLeft.setColor(themeColor);
                backRight.setColor(themeColor);
                backDouble.setColor(themeColor);
                swipeLeft.setBackground(drawLeft);
                swipeRight.setBackground(drawRight);
                swipeDouble.setBackground(drawDouble);
            } else if (PublicVariable.swipeID.equals(getString(R.string.swipe_left))) {
                backLeft.setColor(themeTextColor);
                swipeLeft.setBackground(drawLeft);
                getActionBar().setSubtitle(Html.fromHtml(
                        "<font color='" + themeTextColor + "'>" + getResources().getString(R.string.swipe_left) + "</font>"));
                swipeLeft();

                backDown.setColor(themeColor);
                backRight.setColor(themeColor);
                backDouble.setColor(themeColor);
                swipeDown.setBackground(drawDown);
                swipeRight.setBackground(drawRight);
                swipeDouble.setBackground(drawDouble);
            } else if (PublicVariable.swipeID.equals(getString(R.string.swipe_right))) {
                backRight.setColor(themeTextColor);
                swipeRight.setBackground(drawRight);
                getActionBar().setSubtitle(Html.fromHtml(
                        "<font color='" + themeTextColor + "'>" + getResources().getString(R.string.swipe_right) + "</font>"));
                swipeRight();

                backDown.setColor(themeColor);
                backLeft.setColor(themeColor);
                backDouble.setColor(themeColor);
                swipeDown.setBackground(drawDown);
                swipeLeft.setBackground(drawLeft);
                swipeDouble.setBackground(drawDouble);
            } else if (PublicVariable.swipeID.equals(getString(R.string.swipe_double))) {
                backDouble.setColor(themeTextColor);
                swipeDouble.setBackground(drawDouble);
                getActionBar().setSubtitle(Html.fromHtml(
                        "<font color='" + themeTextColor + "'>" + getResources().getString(R.string.swipe_double) + "</font>"));
                swipeDouble();

                backDown.setColor(themeColor);
                backLeft.setColor(themeColor);
                backRight.setColor(themeColor);
                swipeDown.setBackground(drawDown);
                swipeLeft.setBackground(drawLeft);
                swipeRight.setBackground(drawRight);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Declared final so the click handlers below can recolour these exact instances.
        final LayerDrawable drawDown = (LayerDrawable) getResources()
                .getDrawable(R.drawable.draw_down);
        final GradientDrawable backDown = (GradientDrawable)
                drawDown.findDrawableByLayerId(R.id.backtemp);
        final LayerDrawable drawLeft = (LayerDrawable) getResources()
                .getDrawable(R.drawable.draw_left);
        final GradientDrawable backLeft = (GradientDrawable)
                drawLeft.findDrawableByLayerId(R.id.backtemp);
        final LayerDrawable drawRight = (LayerDrawable) getResources()
                .getDrawable(R.drawable.draw_right);
        final GradientDrawable backRight = (GradientDrawable)
                drawRight.findDrawableByLayerId(R.id.backtemp);
        final LayerDrawable drawDouble = (LayerDrawable) getResources()
                .getDrawable(R.drawable.draw_double);
        final GradientDrawable backDouble = (GradientDrawable)
                drawDouble.findDrawableByLayerId(R.id.backtemp);

        // Every button starts in the unselected colour.
        backDown.setColor(themeColor);
        backLeft.setColor(themeColor);
        backRight.setColor(themeColor);
        backDouble.setColor(themeColor);

        swipeDown.setBackground(drawDown);
        swipeLeft.setBackground(drawLeft);
        swipeRight.setBackground(drawRight);
        swipeDouble.setBackground(drawDouble);

        // Each handler follows one pattern: recolour its own drawable with themeTextColor, set the
        // subtitle, call the matching swipe method to store swipeID and reload, then reset the
        // other three drawables and re-set their backgrounds. This also swaps back any drawables
        // onResume installed.
        swipeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backDown.setColor(themeTextColor);
                swipeDown.setBackground(drawDown);
                getActionBar().setSubtitle(Html.fromHtml(
                        "<font color='" + themeTextColor + "'>" + getResources().getString(R.string.swipe_down) + "</font>"));
                swipeDown();

                backLeft.setColor(themeColor);
                backRight.setColor(themeColor);
                backDouble.setColor(themeColor);
                swipeLeft.setBackground(drawLeft);
                swipeRight.setBackground(drawRight);
                swipeDouble.setBackground(drawDouble);
            }
        });

        // Same pattern for the left button.
        swipeLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backLeft.setColor(themeTextColor);
                swipeLeft.setBackground(drawLeft);
                getActionBar().setSubtitle(Html.fromHtml(
                        "<font color='" + themeTextColor + "'>" + getResources().getString(R.string.swipe_left) + "</font>"));
                swipeLeft();

                backDown.setColor(themeColor);
                backRight.setColor(themeColor);
                backDouble.setColor(themeColor);
                swipeDown.setBackground(drawDown);
                swipeRight.setBackground(drawRight);
                swipeDouble.setBackground(drawDouble);
            }
        });

        // Same pattern for the right button.
        swipeRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backRight.setColor(themeTextColor);
                swipeRight.setBackground(drawRight);
                getActionBar().setSubtitle(Html.fromHtml(
                        "<font color='" + themeTextColor + "'>" + getResources().getString(R.string.swipe_right) + "</font>"));
                swipeRight();

                backDown.setColor(themeColor);
                backLeft.setColor(themeColor);
                backDouble.setColor(themeColor);
                swipeDown.setBackground(drawDown);
                swipeLeft.setBackground(drawLeft);
                swipeDouble.setBackground(drawDouble);
            }
        });

        // Same pattern for the double button.
        swipeDouble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backDouble.setColor(themeTextColor);
                swipeDouble.setBackground(drawDouble);
                getActionBar().setSubtitle(Html.fromHtml(
                        "<font color='" + themeTextColor + "'>" + getResources().getString(R.string.swipe_double) + "</font>"));
                swipeDouble();

                backDown.setColor(themeColor);
                backLeft.setColor(themeColor);
                backRight.setColor(themeColor);
                swipeDown.setBackground(drawDown);
                swipeLeft.setBackground(drawLeft);
                swipeRight.setBackground(drawRight);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (PublicVariable.actionCenter)
            new FunctionsClass(getApplicationContext(), this).
                    closeMenuOption(fullActionButton);
        if (PublicVariable.recoveryCenter)
            new FunctionsClass(getApplicationContext(), this).
                    closeRecoveryMenuOption(fullActionButton);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the shared choice means onResume finds swipeID null when this screen is next
        // created, so it loads nothing until a button is tapped.
        PublicVariable.swipeID = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        TextView selectedIndex = (TextView) view;
        listView.setSelection(mapIndex.get(selectedIndex.getText().toString()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_scope, menu);
        MenuItem settings = menu.findItem(R.id.pref);
        MenuItem recovery = menu.findItem(R.id.recov);
        LayerDrawable drawSettings = (LayerDrawable) getResources()
                .getDrawable(R.drawable.draw_settings);
        GradientDrawable backSettings = (GradientDrawable)
                drawSettings.findDrawableByLayerId(R.id.backtemp);
        LayerDrawable drawRecov = (LayerDrawable) getResources()
                .getDrawable(R.drawable.draw_recovw);
        GradientDrawable backRecov = (GradientDrawable)
                drawRecov.findDrawableByLayerId(R.id.backtemp);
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
        switch (item.getItemId()) {
            case R.id.recov:
                if (fullActionButton.isShown())
                    new FunctionsClass(getApplicationContext(), this).
                            closeMenuOption(fullActionButton);
                if (!PublicVariable.recoveryCenter) {
                    new FunctionsClass(getApplicationContext(), this).
                            recoveryOption(fullActionButton, acttionElementsList);
                } else {
                    new FunctionsClass(getApplicationContext(), this).
                            closeRecoveryMenuOption(fullActionButton);
                }
                break;
            case R.id.pref:
                if (fullActionButton.isShown())
                    new FunctionsClass(getApplicationContext(), this).
                            closeRecoveryMenuOption(fullActionButton);
                if (!PublicVariable.actionCenter) {
                    new FunctionsClass(getApplicationContext(), this).
                            menuOption(fullActionButton, acttionElementsList);
                } else {
                    new FunctionsClass(getApplicationContext(), this).
                            closeMenuOption(fullActionButton);
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the choice in the shared swipeID, then starts a new load. AsyncTask.execute runs
     * tasks one at a time on the default serial executor, so repeated taps queue full reloads.
     * Every button reads the same .AppInfo file in this code.
     */
    public void swipeDown() {
        PublicVariable.swipeID = getString(R.string.swipe_down);
        LoadApplicationsOff loadApplicationsOff = new LoadApplicationsOff();
        loadApplicationsOff.execute();
    }

    /**
     * Same as swipeDown, with the left string.
     */
    public void swipeLeft() {
        PublicVariable.swipeID = getString(R.string.swipe_left);
        LoadApplicationsOff loadApplicationsOff = new LoadApplicationsOff();
        loadApplicationsOff.execute();
    }

    /**
     * Same as swipeDown, with the right string.
     */
    public void swipeRight() {
        PublicVariable.swipeID = getString(R.string.swipe_right);
        LoadApplicationsOff loadApplicationsOff = new LoadApplicationsOff();
        loadApplicationsOff.execute();
    }

    /**
     * Same as swipeDown, with the double string.
     */
    public void swipeDouble() {
        PublicVariable.swipeID = getString(R.string.swipe_double);
        LoadApplicationsOff loadApplicationsOff = new LoadApplicationsOff();
        loadApplicationsOff.execute();
    }

    /**
     * Loads the list in three steps: onPreExecute checks that .AppInfo exists and resets the
     * screen, doInBackground reads the file and builds the adapter and letter map, and
     * onPostExecute builds the index and shows the list. On either failure path the task is
     * cancelled and the activity finishes.
     */
    private class LoadApplicationsOff extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // getFileStreamPath resolves the name inside the app's private files directory; it is
            // the same path doInBackground opens.
            File f = getApplicationContext().getFileStreamPath(".AppInfo");
            // finish() only schedules the activity to close, so the task is cancelled too and
            // neither doInBackground nor onPostExecute runs.
            if (!f.exists()) {
                finish();
                cancel(false);
            } else {
                // Looks the splash views up again and re-applies the splash background and font
                // for this load.
                loadingSplash = (RelativeLayout) findViewById(R.id.loadingSplash);
                if (functionsClass.setAppTheme()) {
                    loadingSplash.setBackgroundColor(Color.TRANSPARENT);
                } else if (!functionsClass.ifDefaultLauncher(getPackageName()))
                    loadingSplash.setBackground(new ColorDrawable(Color.WHITE));
                loadingBarLTR = (ProgressBar) findViewById(R.id.loadingProgressltr);
                gx = (TextView) findViewById(R.id.gx);
                desc = (TextView) findViewById(R.id.desc);
                Typeface face = Typeface.createFromAsset(getAssets(),
                        "upcil.ttf");
                gx.setTypeface(face);
                desc.setTypeface(face);

                // With "1" the progress bar and gx use themeTextColor and desc uses themeColor;
                // with "2" the two colours swap; any other value keeps the current colours.
                String color = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString("textcolor", "1");
                if (color.equals("1")) {
                    // MULTIPLY tints the spinner drawable by the chosen colour.
                    loadingBarLTR.getIndeterminateDrawable().setColorFilter(themeTextColor, android.graphics.PorterDuff.Mode.MULTIPLY);
                    gx.setTextColor(themeTextColor);
                    desc.setTextColor(themeColor);
                } else if (color.equals("2")) {
                    loadingBarLTR.getIndeterminateDrawable().setColorFilter(themeColor, android.graphics.PorterDuff.Mode.MULTIPLY);
                    gx.setTextColor(themeColor);
                    desc.setTextColor(themeTextColor);
                }

                // onPostExecute adds one TextView per letter on every load, so the old letters are
                // removed here to keep them from piling up across reloads.
                listView.clearChoices();
                indexView.removeAllViews();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                FileInputStream fin = new FileInputStream(getApplicationContext().getFileStreamPath(".AppInfo"));
                DataInputStream myDIS = new DataInputStream(fin);
                // The arrays are sized from countLine before reading. If the file yields more
                // lines than that count, the write past the end throws, the outer catch runs, and
                // the screen closes.
                int valueofsize = functionsClass.countLine(".AppInfo");
                appData = new String[valueofsize];
                appNameArray = new String[valueofsize];
                String in;
                int i = 0;

                while ((in = myDIS.readLine()) != null) {
                    appData[i] = in;
                    System.out.println(appData[i]);
                    i++;
                }
                myDIS.close();

                // Both collections are replaced on every load, so nothing from an earlier load
                // remains in them.
                navDrawerItems = new ArrayList<>();

                mapIndex = new LinkedHashMap<String, Integer>();

                for (int numberofiapps = 0; numberofiapps < valueofsize; numberofiapps++) {
                    // A failure for one app is caught here and skips only that app, so the rest of
                    // the list still loads.
                    try {
                        PackageName = appData[numberofiapps];
                        System.out.println("Package Name >> " + numberofiapps + " " + PackageName);

                        AppName = functionsClass.appName(PackageName);
                        appNameArray[numberofiapps] = AppName;
                        AppVersion = functionsClass.appVersion(PackageName);
                        AppIcon = functionsClass.appIcon(PackageName);

                        // An empty app name makes substring throw, and that app is skipped by the
                        // catch below.
                        String index = appNameArray[numberofiapps].substring(0, 1).toUpperCase();

                        // Only the first list position for each letter is kept, and LinkedHashMap
                        // keeps letters in first-seen order, not alphabetical order. For example,
                        // the names Beta, Apex, Bravo give B→0 and A→1.
                        if (mapIndex.get(index) == null)
                            mapIndex.put(index, navDrawerItems.size());

                        // Because mapIndex stores navDrawerItems.size() taken just before this
                        // add, letter positions follow the adapter even when earlier apps were
                        // skipped. For example, if the first line fails and the second is Apex, A
                        // maps to 0.
                        navDrawerItems.add(new NavDrawerItem(AppName, PackageName, AppIcon));
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
                // Built here so onPostExecute only has to attach it.
                adapter = new SwipeListAdapter(activity, getApplicationContext(), navDrawerItems);
            } catch (Exception exception) {
                // Any failure opening or reading .AppInfo ends up here and closes the screen; the
                // task is cancelled so that onPostExecute does not run.
                System.out.println("Error: No App Info" + "\n" + exception);
                finish();
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // One drawable instance, filled with themeTextColor, is set as the background of every
            // letter view.
            LayerDrawable drawIndex = (LayerDrawable) getResources()
                    .getDrawable(R.drawable.draw_index);
            GradientDrawable backIndex = (GradientDrawable)
                    drawIndex.findDrawableByLayerId(R.id.backtemp);
            backIndex.setColor(themeTextColor);
            // Letters appear in the order they were first seen in the file, matching mapIndex.
            List<String> indexList = new ArrayList<String>(mapIndex.keySet());

            for (String index : indexList) {
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.side_index_item, null);
                textView.setBackground(drawIndex);
                textView.setText(index.toUpperCase());
                textView.setOnClickListener(SettingGuiHome.this);
                // The fade-in is restarted on the whole column for each letter added.
                indexView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
                indexView.addView(textView);
            }

            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);

            // The splash is made invisible first, then the fade-out animation plays over it.
            loadingSplash.setVisibility(View.INVISIBLE);
            loadingSplash.startAnimation(anim);

            // Attaching the adapter shows the list; the button row is shown and the list is
            // registered for a context menu on every load.
            listView.setAdapter(adapter);
            swipeIdentifier.setVisibility(View.VISIBLE);
            registerForContextMenu(listView);
        }
    }

}
