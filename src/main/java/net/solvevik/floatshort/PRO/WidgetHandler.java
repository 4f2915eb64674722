/*
 * Lets the user pick app widgets through the system picker, host them with an AppWidgetHost and
 * list the saved ones. The show button calls selectWidget, whose result reaches onActivityResult,
 * then configureWidget, which either opens the provider's configure screen or calls saveWidgetInfo
 * directly. saveWidgetInfo writes a per-id preferences file and appends that file's name to the
 * ".WidgetInfo" file. LoadWidgets reads those names back off the UI thread, builds a NavDrawerItem
 * for each and installs the adapter. Theme colors chosen in onCreate are reused by onResume, the
 * menu icons and the loading splash, and the host listens only between onStart and onStop.
 */
package net.solvevik.floatshort.PRO;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.solvevik.floatshort.PRO.nav.NavDrawerItem;
import net.solvevik.floatshort.PRO.nav.WidgetListAdapter;

public class WidgetHandler extends Activity {

    RelativeLayout whole, loadingSplash, fullActionButton;
    ListView listWidget, acttionElementsList;
    ImageButton widgetShow;

    AppWidgetManager mAppWidgetManager;
    AppWidgetHost mAppWidgetHost;
    AppWidgetProviderInfo appWidgetInfo;

    /**
     * Holds one preferences-file name per line of ".WidgetInfo", filled in doInBackground and
     * sized from the file's line count taken just before reading.
     */
    String[] appData;

    ArrayList<NavDrawerItem> navDrawerItems;
    WidgetListAdapter adapter;
    ProgressBar loadingBarLTR;
    TextView gx;
    FunctionsClass functionsClass;
    Activity activity;

    /**
     * Ints default to 0, so themeTextColor stays 0 whenever neither theme branch in onCreate runs.
     */
    int themeColor, themeTextColor;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_handler);

        activity = this;
        functionsClass = new FunctionsClass(getApplicationContext());

        mAppWidgetManager = AppWidgetManager.getInstance(WidgetHandler.this);
        // Ids allocated in selectWidget and deleted in onActivityResult belong to this host, and
        // onStart/onStop start and stop it.
        mAppWidgetHost = new AppWidgetHost(WidgetHandler.this, 666);

        whole = findViewById(R.id.whole);
        listWidget = findViewById(R.id.listWidget);
        widgetShow = findViewById(R.id.showWidget);
        fullActionButton = findViewById(R.id.fullActionButton);
        acttionElementsList = findViewById(R.id.acttionElementsList);

        // Only the two branches below replace this default with the user's colors; with
        // setAppTheme false and this app as default launcher, the default color stays and the bars
        // keep their system look.
        themeColor = getResources().getColor(R.color.default_color);
        if(functionsClass.setAppTheme()) {
            ActionBar actBar = getActionBar();
            actBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.trans_black_high)));
            listWidget.setCacheColorHint(0);

            FunctionsClass.ThemeColors themeColors = functionsClass.getUserColors();
            themeColor = themeColors.themeColor;
            themeTextColor = themeColors.themeTextColor;

            // Value "1" tints the titles with the text color and "2" with the theme color; any
            // other value leaves the plain titles. The color int goes into the font tag as a
            // decimal number.
            String color = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("textcolor", "1");
            if (color.equals("1")) {
                actBar.setTitle(Html.fromHtml("<font color='" + themeTextColor + "'>" + getResources().getString(R.string.app_name) + "</font>"));
                actBar.setSubtitle(Html.fromHtml("<font color='" + themeTextColor + "'>" + getResources().getString(R.string.widget) + "</font>"));
            } else if (color.equals("2")) {
                actBar.setTitle(Html.fromHtml("<font color='" + themeColor + "'>" + getResources().getString(R.string.app_name) + "</font>"));
                actBar.setSubtitle(Html.fromHtml("<font color='" + themeColor + "'>" + getResources().getString(R.string.widget) + "</font>"));
            }
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(getResources().getColor(R.color.trans_black_high));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.trans_black_high));
        } else if(!functionsClass.ifDefaultLauncher(getPackageName())) {
            ActionBar actBar = getActionBar();
            actBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            whole.setBackgroundColor(Color.WHITE);

            FunctionsClass.ThemeColors themeColors = functionsClass.getUserColors();
            themeColor = themeColors.themeColor;
            themeTextColor = themeColors.themeTextColor;

            actBar.setTitle(Html.fromHtml("<font color='" + themeTextColor + "'>" + getResources().getString(R.string.app_name) + "</font>"));
            actBar.setSubtitle(Html.fromHtml("<font color='" + themeTextColor + "'>" + getResources().getString(R.string.widget) + "</font>"));

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(themeColor);
            getWindow().setNavigationBarColor(themeColor);
        }

        // Loading starts on every create; onPreExecute cancels it when there is nothing saved yet.
        new LoadWidgets().execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume so the show button's "backtemp" layer carries the current
        // themeColor.
        LayerDrawable drawWidget = (LayerDrawable) getResources().getDrawable(R.drawable.draw_widget);
        GradientDrawable backSettings = (GradientDrawable) drawWidget.findDrawableByLayerId(R.id.backtemp);
        backSettings.setColor(themeColor);
        widgetShow.setBackground(drawWidget);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mAppWidgetHost.startListening();

        // The listener is set again on each start, replacing the previous one.
        widgetShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectWidget();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the action center panel when leaving, but only if it is currently marked open.
        if (PublicVariable.actionCenter == true) {
            new FunctionsClass(getApplicationContext(), WidgetHandler.this).closeMenuOption(fullActionButton);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        mAppWidgetHost.stopListening();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back always leads to ListGrid, and finish removes this screen so it is rebuilt, with a
        // fresh LoadWidgets, on the next visit.
        Intent intent = new Intent(WidgetHandler.this, ListGrid.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_menu, menu);

        MenuItem mini = menu.findItem(R.id.mini);
        MenuItem settings = menu.findItem(R.id.pref);
        MenuItem recovery = menu.findItem(R.id.recov);

        LayerDrawable drawSettings = (LayerDrawable) getResources().getDrawable(R.drawable.draw_settings);
        GradientDrawable backSettings = (GradientDrawable) drawSettings.findDrawableByLayerId(R.id.backtemp);
        LayerDrawable drawRecov = (LayerDrawable) getResources().getDrawable(R.drawable.draw_recovw);
        GradientDrawable backRecov = (GradientDrawable) drawRecov.findDrawableByLayerId(R.id.backtemp);
        backSettings.setColor(themeColor);
        backRecov.setColor(themeColor);

        settings.setIcon(drawSettings);
        recovery.setIcon(drawRecov);

        LayerDrawable drawMini = (LayerDrawable) getResources().getDrawable(R.drawable.draw_mini);
        GradientDrawable backMini = (GradientDrawable) drawMini.findDrawableByLayerId(R.id.backtemp);
        // A missing "mini" key reads as false, so the icon starts red until the mini item is
        // toggled to green.
        boolean miniStatus = getSharedPreferences("MiniStatus", MODE_PRIVATE).getBoolean("mini", false);
        if (miniStatus == true) backMini.setColor(getResources().getColor(R.color.green));
        else if (miniStatus == false) backMini.setColor(getResources().getColor(R.color.red));

        mini.setIcon(drawMini);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The recov and pref items each toggle their own panel inside fullActionButton, first
        // closing the other kind of panel if the container is visible, then opening or closing
        // theirs based on the matching PublicVariable flag.
        switch (item.getItemId()) {
            case R.id.recov:
                if (fullActionButton.isShown()) new FunctionsClass(getApplicationContext(), WidgetHandler.this).closeMenuOption(fullActionButton);
                if (!PublicVariable.recoveryCenter) new FunctionsClass(getApplicationContext(), WidgetHandler.this).recoveryOption(fullActionButton, acttionElementsList);
                else if (PublicVariable.recoveryCenter) {
                    new FunctionsClass(getApplicationContext(), WidgetHandler.this).closeRecoveryMenuOption(fullActionButton);
                }

                break;
            case R.id.pref:
                if (fullActionButton.isShown()) new FunctionsClass(getApplicationContext(), WidgetHandler.this).closeRecoveryMenuOption(fullActionButton);
                if (!PublicVariable.actionCenter) new FunctionsClass(getApplicationContext(), WidgetHandler.this).menuOption(fullActionButton, acttionElementsList);
                else if (PublicVariable.actionCenter) {
                    new FunctionsClass(getApplicationContext(), WidgetHandler.this).closeMenuOption(fullActionButton);
                }

                break;
            case R.id.mini:
                LayerDrawable drawMini = (LayerDrawable) getResources().getDrawable(R.drawable.draw_mini);
                GradientDrawable backMini = (GradientDrawable) drawMini.findDrawableByLayerId(R.id.backtemp);
                // Flips the stored flag and recolors the icon to match: stored false becomes true
                // and the icon turns green.
                boolean miniStatus = getSharedPreferences("MiniStatus", MODE_PRIVATE).getBoolean("mini", false);
                if (miniStatus == true) {
                    SharedPreferences.Editor editor = getSharedPreferences("MiniStatus", MODE_PRIVATE).edit();
                    editor.putBoolean("mini", false);
                    editor.apply();
                    backMini.setColor(getResources().getColor(R.color.red));
                } else if (miniStatus == false) {
                    SharedPreferences.Editor editor = getSharedPreferences("MiniStatus", MODE_PRIVATE).edit();
                    editor.putBoolean("mini", true);
                    editor.apply();
                    backMini.setColor(getResources().getColor(R.color.green));
                }
                item.setIcon(drawMini);
                break;
        }

        // Every item, handled or not, also goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK saves; a canceled pick or configure frees the id it was handed.
        if (resultCode == RESULT_OK) {
            // A pick result may still need configuring; a create result comes from the provider's
            // configure screen, so the widget is saved directly.
            if (requestCode == R.id.REQUEST_PICK_APPWIDGET) {
                configureWidget(data);
            }
            else if (requestCode == R.id.REQUEST_CREATE_APPWIDGET) {
                // Reads the id echoed back by the configure screen, defaulting to -1 if the extra
                // is absent.
                int ID = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(ID);

                saveWidgetInfo(ID, appWidgetInfo.provider.getPackageName(), appWidgetInfo.provider.getClassName());
                new LoadWidgets().execute();
            }
        } else if (data != null) {
            // Frees the id allocated in selectWidget so an abandoned pick or configure leaves no
            // bound widget behind.
            mAppWidgetHost.deleteAppWidgetId(data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
    }

    //  Configure Widget
    private void configureWidget(Intent data) {
        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        @SuppressLint("NewApi") AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        // Widgets with a configure activity are saved only after it returns RESULT_OK under
        // REQUEST_CREATE_APPWIDGET, carrying the same id.
        if (appWidgetInfo.configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(appWidgetInfo.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            startActivityForResult(intent, R.id.REQUEST_CREATE_APPWIDGET);
        } else {
            // Reads the same extra again, so ID equals appWidgetId here.
            int ID = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(ID);

            saveWidgetInfo(ID, appWidgetInfo.provider.getPackageName(), appWidgetInfo.provider.getClassName());
            new LoadWidgets().execute();
        }
    }

    //  Select Widget To Assign
    public void selectWidget() {
        // The id is allocated before the picker opens because the picker binds the chosen provider
        // to this id.
        int appWidgetId = this.mAppWidgetHost.allocateAppWidgetId();
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        addEmptyData(pickIntent);
        startActivityForResult(pickIntent, R.id.REQUEST_PICK_APPWIDGET);
    }

    /**
     * Attaches empty custom-info and custom-extras lists, so the picker offers no entries beyond
     * the installed providers.
     */
    public void addEmptyData(Intent pickIntent) {
        ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        ArrayList<Bundle> customExtras = new ArrayList<>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
    }

    //  Saves The Widget Info
    public void saveWidgetInfo(int ID, String packName, String widgetClass) {
        // Each widget gets its own file, e.g. ID 5 gives "WidgetInfo5" holding id 5, the provider
        // package and class; the three editors edit the same file and are applied one after
        // another.
        SharedPreferences sharedpreferences = getSharedPreferences("WidgetInfo" + ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor idEditor = sharedpreferences.edit();
        SharedPreferences.Editor packageEditor = sharedpreferences.edit();
        SharedPreferences.Editor classEditor = sharedpreferences.edit();

        idEditor.putInt("id", ID);
        packageEditor.putString("pack", packName);
        classEditor.putString("classname", widgetClass);

        idEditor.apply();
        packageEditor.apply();
        classEditor.apply();

        try {
            // Appends the file name as one line; nothing checks for an existing line, so saving
            // the same id twice yields two lines and two list rows.
            String content = "WidgetInfo" + ID + "\n";

            FileOutputStream fileOutputStream = openFileOutput(".WidgetInfo", Context.MODE_APPEND);
            fileOutputStream.write(content.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the widget list: onPreExecute shows the splash and stops early when nothing is
     * saved, doInBackground builds the items, and onPostExecute hides the splash and sets the
     * adapter.
     */
    public class LoadWidgets extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingSplash = (RelativeLayout) findViewById(R.id.loadingSplash);
            if (!loadingSplash.isShown()) {
                loadingSplash.setVisibility(View.VISIBLE);
            }

            loadingSplash = (RelativeLayout) findViewById(R.id.loadingSplash);
            // The splash is transparent under the app theme and white when this app is not the
            // default launcher; otherwise its layout background stays.
            if (functionsClass.setAppTheme()) {
                loadingSplash.setBackgroundColor(Color.TRANSPARENT);
            } else if(!functionsClass.ifDefaultLauncher(getPackageName())) {
                loadingSplash.setBackground(new ColorDrawable(Color.WHITE));
            }

            loadingBarLTR = (ProgressBar) findViewById(R.id.loadingProgressltr);
            gx = (TextView) findViewById(R.id.gx);
            Typeface face = Typeface.createFromAsset(getAssets(), "upcil.ttf");
            gx.setTypeface(face);

            String color = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("textcolor", "1");
            // Uses the same "textcolor" rule as the action bar, so spinner and caption match the
            // titles.
            if (color.equals("1")) {
                loadingBarLTR.getIndeterminateDrawable().setColorFilter(themeTextColor, PorterDuff.Mode.MULTIPLY);
                gx.setTextColor(themeTextColor);
            } else if (color.equals("2")) {
                loadingBarLTR.getIndeterminateDrawable().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
                gx.setTextColor(themeColor);
            }

            listWidget.clearChoices();

            // With the file missing or empty, the splash fades out after 250 ms, a hint toast
            // appears, any old list is removed, and cancelling the task keeps onPostExecute from
            // running.
            File f = getApplicationContext().getFileStreamPath(".WidgetInfo");
            int count = functionsClass.countLine(".WidgetInfo");
            if (!f.exists() || count == 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                        loadingSplash.setVisibility(View.INVISIBLE);
                        loadingSplash.startAnimation(anim);
                    }
                }, 250);
                Toast.makeText(getApplicationContext(), "Click on Button To Select a Widget", Toast.LENGTH_LONG).show();

                listWidget.setAdapter(null);

                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... v) {

            try {
                FileInputStream fin = new FileInputStream(getApplicationContext().getFileStreamPath(".WidgetInfo"));
                DataInputStream myDIS = new DataInputStream(fin);

                // The array length comes from countLine, and the loop below writes one slot per
                // line readLine returns, so both must see the same number of lines.
                int count = functionsClass.countLine(".WidgetInfo");
                appData = new String[count];

                int i = 0;
                String line;
                while ((line = myDIS.readLine()) != null) {
                    appData[i] = line;
                    i++;
                }
                myDIS.close();

                navDrawerItems = new ArrayList<>();
                String packageName = getPackageName();
                // A missing "pack" falls back to the previous entry's package, starting from this
                // app's own package; if entry 2 lacks it, it shows entry 1's app. An exception
                // skips only that entry.
                for (int navItem = 0; navItem < appData.length; navItem++) {
                    try {
                        SharedPreferences sharedPreferences = getSharedPreferences(appData[navItem], Context.MODE_PRIVATE);
                        packageName = sharedPreferences.getString("pack", packageName);
                        int ID = sharedPreferences.getInt("id", -1);

                        // Each row shows the provider app's name and icon, not the widget's own
                        // label, plus the draw_open icon and the widget id.
                        navDrawerItems.add(new NavDrawerItem(functionsClass.appName(packageName), functionsClass.appIcon(packageName), getDrawable(R.drawable.draw_open), ID));
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }

                // The adapter is only built here; onPostExecute attaches it on the UI thread.
                adapter = new WidgetListAdapter(activity, getApplicationContext(), navDrawerItems);
            } catch (Exception e) {
                e.printStackTrace();
                // Any read failure closes the activity.
                finish();
            } finally {
                // Runs even after a failure: counts the installed widget providers and stores the
                // number as text, e.g. 12 providers writes "12" to ".countWidgetInfo".
                AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
                List<AppWidgetProviderInfo> infoList = manager.getInstalledProviders();
                int c = 0;
                for (AppWidgetProviderInfo widgetInfo : infoList) c++;
                functionsClass.saveFile(".countWidgetInfo", String.valueOf(c));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Fades the splash out and shows the list built in doInBackground.
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
            loadingSplash = (RelativeLayout) findViewById(R.id.loadingSplash);
            loadingSplash.setVisibility(View.INVISIBLE);
            loadingSplash.startAnimation(anim);

            listWidget.setAdapter(adapter);
        }
    }
}
