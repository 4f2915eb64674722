/*
 * Robolectric tests of floating app widgets: picking one in WidgetHandler, listing and floating it
 * through Unlimited_Widgets, dragging, swapping to the mini view and removing it. setUp installs a
 * Clock app and registers a widget provider for it with a minimum size of 111x77. It sets the
 * saved widget size to 320x130, so the tests can compare window sizes against these numbers.
 * Widget records are lines in ".WidgetInfo", and each line names a preferences file that holds
 * that widget's "id", "classname" and place.
 */
package net.solvevik.floatshort.PRO;

import static net.solvevik.floatshort.PRO.HostApps.app;
import static net.solvevik.floatshort.PRO.HostApps.install;
import static net.solvevik.floatshort.PRO.HostApps.runNext;
import static net.solvevik.floatshort.PRO.HostApps.touch;
import static net.solvevik.floatshort.PRO.HostApps.windows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    FunctionsClass functionsClass;
    AppWidgetProviderInfo clock;

    @Before
    public void setUp() throws Exception {
        install("com.example.clock", "Clock");
        functionsClass = new FunctionsClass(app());
        functionsClass.saveFile(".AppInfo", "com.example.clock\n");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PublicVariable.shortcutsCounter = 0;
        // The widget size that floated windows use, in dp unless a minimum applies.
        PublicVariable.widgetH = 130;
        PublicVariable.widgetW = 320;

        clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
        clock.providerInfo = new ActivityInfo();
        clock.providerInfo.packageName = "com.example.clock";
        clock.providerInfo.name = "com.example.clock.ClockWidget";
        clock.providerInfo.nonLocalizedLabel = "Clock";
        clock.providerInfo.applicationInfo = app().getPackageManager().getApplicationInfo("com.example.clock", 0) ;
        clock.minWidth = 111;
        clock.minHeight = 77;
        shadowOf(AppWidgetManager.getInstance(app())).addInstalledProvider(clock);
    }

    /** The host's picker: binds a new widget of the provider and answers the pick. */
    WidgetHandler pick(int resultCode) {
        // Pressing showWidget starts the host's picker for a result with a newly allocated widget
        // id.
        WidgetHandler handler = Robolectric.buildActivity(WidgetHandler.class).setup().get();
        handler.findViewById(R.id.showWidget).performClick();
        Intent pickIntent = shadowOf(handler).getNextStartedActivityForResult().intent;
        // The value is -1 if the picker intent carries no id.
        int appWidgetId = pickIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Binds the id to the Clock provider as the host's picker would, before the answer comes
        // back.
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(appWidgetId, clock.provider);
        // Answers with the same id in the result, so the handler reads it as on a device.
        shadowOf(handler).receiveResult(pickIntent, resultCode, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    @Test
    public void pickedWidgetIsSavedListedFloatedAndRemoved() {
        WidgetHandler handler = pick(Activity.RESULT_OK);
        String[] saved = functionsClass.readFileLine(".WidgetInfo");
        assertEquals(1, saved.length);
        // The saved line is the name of a preferences file that records the widget's provider
        // class.
        assertEquals("com.example.clock.ClockWidget", app().getSharedPreferences(saved[0], 0).getString("classname", null));

        ListView list = handler.findViewById(R.id.listWidget);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((ViewGroup) row.findViewById(R.id.widget)).getChildAt(0) instanceof AppWidgetHostView);
        assertEquals("Clock", ((TextView) row.findViewById(R.id.label)).getText().toString());

        row.findViewById(R.id.launch).performClick();
        runNext(Unlimited_Widgets.class, 1);
        assertEquals(1, windows().size());
        // The floated window is 320 dp wide, taken from the widgetW set in setUp.
        assertEquals((int) (320 * app().getResources().getDisplayMetrics().density), windows().get(0).getLayoutParams().width);

        row.findViewById(R.id.launch).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(4, popup.getMenu().size());
        // findItem searches by item id, so these calls pick the items with ids 0 and 3. Id 0
        // floats the widget a second time, which brings the counter to 2.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(0));
        assertEquals(2, PublicVariable.shortcutsCounter);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(3));
        // Item 3 removes the widget's line and its saved id.
        assertEquals(0, functionsClass.countLine(".WidgetInfo"));
        assertFalse(app().getSharedPreferences(saved[0], 0).contains("id"));

        shadowOf(handler).clickMenuItem(R.id.mini);
        assertTrue(app().getSharedPreferences("MiniStatus", 0).getBoolean("mini", false));
    }

    /** Drags the window by one of its views and answers the place it saved. */
    int drag(View window, int handle, int dx, int appWidgetId) {
        // The raw places run from x=100 to 100+dx, so the saved X should grow by dx each drag.
        touch(window.findViewById(handle), MotionEvent.ACTION_DOWN, 100, 100);
        touch(window.findViewById(handle), MotionEvent.ACTION_MOVE, 100 + dx, 100);
        touch(window.findViewById(handle), MotionEvent.ACTION_UP, 100 + dx, 100);
        return app().getSharedPreferences("Clock" + appWidgetId, 0).getInt("X", 0);
    }

    @Test
    public void floatingWidgetDragsClosesAndSwapsToMiniAndBack() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("sizes", "1").commit();
        app().getSharedPreferences("MiniStatus", 0).edit().putBoolean("mini", true).commit();
        for (int id = 5; id <= 6; id++) {
            shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, clock.provider);
            functionsClass.saveFileAppendLine(".WidgetInfo", "WidgetInfo" + id);
            app().getSharedPreferences("WidgetInfo" + id, 0).edit().putInt("id", id).commit();
        }

        Robolectric.buildActivity(RecoveryWidgets.class).setup();
        // Both widget starts run in one service instance, with start ids 1 and 2, as Android
        // delivers them.
        runNext(runNext(Unlimited_Widgets.class, 1), 2);
        View window = windows().get(0);
        View other = windows().get(1);
        // Each widget keeps its own X: widget 5 goes from 19 to 59 and then 89, while widget 6
        // goes to 39 and then 49, whichever view is dragged.
        assertEquals(19 + 40, drag(window, R.id.label, 40, 5));
        assertEquals(19 + 40 + 30, drag(window, R.id.icon, 30, 5));
        assertEquals(19 + 20, drag(other, R.id.icon, 20, 6));
        assertEquals(19 + 20 + 10, drag(other, R.id.label, 10, 6));

        int width = app().getResources().getDisplayMetrics().widthPixels;
        touch(window.findViewById(R.id.icon), MotionEvent.ACTION_DOWN, 100, 100);
        // Moving from x=100 to the last pixel column without lifting the finger removes this
        // window and leaves one.
        touch(window.findViewById(R.id.icon), MotionEvent.ACTION_MOVE, width - 1, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, windows().size());
        // The other widget still drags on from its own 49.
        assertEquals(19 + 20 + 10 + 5, drag(other, R.id.icon, 5, 6));
        windows().get(0).findViewById(R.id.close).performLongClick();

        Unlimited_MiniWidgets mini = runNext(Unlimited_MiniWidgets.class, 1);
        View miniWindow = windows().get(0);
        assertEquals("Clock", ((TextView) miniWindow.findViewById(R.id.label)).getText().toString());
        // The mini window's x is the first widget's saved 89 plus the move from 100 to width−1,
        // that is 89 + width − 101.
        assertEquals(19 + 40 + 30 + width - 101, ((android.view.WindowManager.LayoutParams) miniWindow.getLayoutParams()).x);
        // Clicking the mini label starts the full widget again, which a new Unlimited_Widgets
        // instance runs with start id 2.
        miniWindow.findViewById(R.id.label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Unlimited_Widgets full = runNext(Unlimited_Widgets.class, 2);
        assertTrue(windows().size() == 1 && windows().get(0).findViewById(R.id.whole_widget_view) != null);

        windows().get(0).findViewById(R.id.close).performLongClick();
        assertTrue(windows().isEmpty());
        assertEquals(0, PublicVariable.shortcutsCounter);
    }

    int launchColour(View row) {
        // Reads the fill colour of the `backtemp` layer in the launch button's layered background.
        return ((GradientDrawable) ((LayerDrawable) row.findViewById(R.id.launch).getBackground()).findDrawableByLayerId(R.id.backtemp)).getColor().getDefaultColor();
    }

    @Test
    public void widgetRulesCancelledPickMinimumSizeAndOwnLine() {
        pick(Activity.RESULT_CANCELED);
        assertEquals(0, functionsClass.countLine(".WidgetInfo"));

        // each launch button keeps its own icon's colour; an unbound widget's icon opens nothing
        install("com.example.weather", "Weather");
        WidgetHandler handler = pick(Activity.RESULT_OK);
        // Records a widget id that was never bound, so its row shows no host view behind it.
        handler.saveWidgetInfo(9, "com.example.weather", "com.example.weather.Forecast");
        handler.new LoadWidgets().execute();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = handler.findViewById(R.id.listWidget);
        View clockRow = list.getAdapter().getView(0, null, list);
        View weatherRow = list.getAdapter().getView(1, null, list);
        assertNotEquals(launchColour(clockRow), launchColour(weatherRow));
        // Empties the queue so the assertNull below sees only what the icon click starts.
        shadowOf(app()).clearNextStartedActivities();
        weatherRow.findViewById(R.id.icon).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());

        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(8, clock.provider);
        PublicVariable.widgetH = 1;
        // With the saved size down to 1x1, the window takes the provider's minimum of 111x77,
        // compared as raw pixels.
        PublicVariable.widgetW = 1;
        app().startService(new Intent(app(), Unlimited_Widgets.class).putExtra("widgetid", 8));
        runNext(Unlimited_Widgets.class, 1);
        assertEquals(111, windows().get(0).getLayoutParams().width);
        assertEquals(77, windows().get(0).getLayoutParams().height);
        // A start without a "widgetid" extra must open no second window, and the counter raised
        // beforehand must end at 0.
        app().startService(new Intent(app(), Unlimited_Widgets.class));
        PublicVariable.shortcutsCounter++;
        runNext(Unlimited_Widgets.class, 2);
        assertEquals(1, windows().size());
        assertEquals(0, PublicVariable.shortcutsCounter);

        functionsClass.saveFile(".WidgetInfo", "WidgetInfo7\nWidgetInfo8\n");
        // Removing id 7 must drop only the "WidgetInfo7" line and keep "WidgetInfo8".
        functionsClass.removeWidgetByID(null, new android.widget.RelativeLayout(app()), 7);
        assertArrayEquals(new String[]{"WidgetInfo8"}, functionsClass.readFileLine(".WidgetInfo"));
    }
}
