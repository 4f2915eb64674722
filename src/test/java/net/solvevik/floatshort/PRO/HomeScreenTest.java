/*
 * Robolectric tests that drive the home screen (LauncherView) and its gesture setup screen
 * (SettingGuiHome) against apps installed through HostApps, and check which activity or service
 * each button, swipe, long click or back press starts. Every test starts with Mail and Maps
 * installed and listed in ".AppInfo", and gesture lists are written as files beforehand through
 * FunctionsClass. Started activities and services are read back from the shadow queues in the
 * order the code started them, so each `getNext...` call consumes one entry and a later assertion
 * sees the next one. Swipes are a down at (500, 500) and an up 50 ms later, offset by the given
 * distance.
 */
package net.solvevik.floatshort.PRO;

import static net.solvevik.floatshort.PRO.HostApps.app;
import static net.solvevik.floatshort.PRO.HostApps.installMailAndMaps;
import static net.solvevik.floatshort.PRO.HostApps.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.WallpaperManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.solvevik.floatshort.PRO.launcher.LauncherFunctionsClass;
import net.solvevik.floatshort.PRO.launcher.LauncherView;
import net.solvevik.floatshort.PRO.launcher.SettingGuiHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Comes from installMailAndMaps; the tests use it to write gesture lists such as ".swipeDown"
     * and to read them back.
     */
    FunctionsClass functionsClass;

    @Before
    public void setUp() {
        functionsClass = installMailAndMaps();
        // Makes AsyncTask work run at once on the calling thread, so lists loaded in the
        // background are filled in before the test makes its assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void homeTakesWallpaperColoursOpensScreensAndFloatsGestureApps() throws Exception {
        // A 64x64 bitmap filled with one opaque colour, so any colour taken from the wallpaper is
        // that colour.
        Bitmap wallpaper = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(0xFFE91E63);
        // Lets the shadow accept the setBitmap call below; WallpaperShadow then returns this
        // bitmap from getDrawable.
        shadowOf(WallpaperManager.getInstance(app())).setIsSetWallpaperAllowed(true);
        WallpaperManager.getInstance(app()).setBitmap(wallpaper);
        // One package per gesture file: a swipe down should float Mail and a double tap should
        // float Maps.
        functionsClass.saveFileAppendLine(".swipeDown", "com.example.mail");
        functionsClass.saveFileAppendLine(".swipeDouble", "com.example.maps");
        LauncherView home = Robolectric.buildActivity(LauncherView.class).setup().get();
        // The theme colour read after launch must differ from the default, which shows it was
        // taken from the wallpaper.
        assertNotEquals(app().getColor(R.color.default_color), PublicVariable.themeColor);

        assertOpens(home, R.id.apps, ListGrid.class.getName());
        assertOpens(home, R.id.system, SettingGuiHome.class.getName());
        home.findViewById(R.id.wallpaper).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        home.findViewById(R.id.google_mic).performClick();
        assertEquals("android.intent.action.VOICE_COMMAND", shadowOf(home).getNextStartedActivity().getAction());

        // Moving up by 400 pixels opens the app list.
        swipe(home, 0, -400, 1000);
        assertEquals(ListGrid.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Moving down by 400 pixels floats the app in ".swipeDown"; the float service gets the
        // package in its "pack" extra.
        swipe(home, 0, 400, 2000);
        assertEquals("com.example.mail", shadowOf(app()).getNextStartedService().getStringExtra("pack"));
        // Two zero-distance touches 100 ms apart form a double tap, which floats the app in
        // ".swipeDouble".
        swipe(home, 0, 0, 3000);
        swipe(home, 0, 0, 3100);
        assertEquals("com.example.maps", shadowOf(app()).getNextStartedService().getStringExtra("pack"));

        View configView = home.findViewById(R.id.configView);
        home.findViewById(R.id.fullLauncher).performLongClick();
        // Advances the main looper clock by one second, so work posted after the long click runs
        // before the visibility check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, configView.getVisibility());
        configView.performClick();
        assertEquals(View.INVISIBLE, configView.getVisibility());

        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        // With LauncherView registered as the preferred home activity, a back press must leave the
        // activity running.
        app().getPackageManager().addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, null, new ComponentName(app(), LauncherView.class));
        home.onBackPressed();
        assertFalse(home.isFinishing());
    }

    @Test
    public void frequentAppsStripOpensAndFloats() {
        // Grants the usage-stats app-op to this app, so the launcher is allowed to query usage.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        // Adds 26 monthly entries whose foreground time falls from 1000 down to 975. Only index 3
        // is an installed package (Maps); the others are packages that were never installed.
        for (int app = 0; app < 26; app++) {
            shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_MONTHLY,
                    ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app == 3 ? "com.example.maps" : "com.example.unused" + app)
                            .setFirstTimeStamp(now - 100000).setLastTimeStamp(now - 1000).setTotalTimeInForeground(1000 - app).build());
        }
        ActivityController<LauncherView> controller = Robolectric.buildActivity(LauncherView.class).setup();
        LauncherView home = controller.get();
        // Runs the work posted while the launcher starts, which fills the strip.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup strip = home.findViewById(R.id.freqItem);
        // Only Maps of the 26 entries is installed, so the strip holds exactly one item.
        assertEquals(1, strip.getChildCount());
        // The strip's item is a group, and its first child is the view that takes clicks.
        View maps = ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
        maps.performClick();
        assertEquals("com.example.maps", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
        maps.performLongClick();
        assertEquals("com.example.maps", shadowOf(app()).getNextStartedService().getStringExtra("pack"));

        // with no usage time left the strip comes back empty
        ShadowUsageStatsManager.reset();
        // Stopping and restarting the activity makes the launcher rebuild the strip from the
        // emptied usage stats, while `strip` still refers to the same view.
        controller.stop().restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, strip.getChildCount());
    }

    /**
     * Opens home, presses the system button and builds the settings screen from the intent that
     * home started, so the settings screen gets the same extras the launcher sends.
     */
    SettingGuiHome openGestureSetup() {
        LauncherView home = Robolectric.buildActivity(LauncherView.class).setup().get();
        home.findViewById(R.id.system).performClick();
        return Robolectric.buildActivity(SettingGuiHome.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Sends a down and an up to the centre of the view through its root view, as a real finger
     * would, then runs the main looper so posted clicks take effect; the 0, 0 raw place is shifted
     * by touch onto the view.
     */
    void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_UP, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gestureSetupTicksTheAppsThatTheSwipeFloats() {
        // Mail and Maps come first, followed by 13 more packages. One of them has an empty label
        // and the package name "com.example.", so the list holds 15 entries in all.
        String appInfo = "com.example.mail\ncom.example.maps\n";
        for (String name : new String[]{"Atlas", "Audio", "Books", "Bank", "", "Camera", "Clock", "Docs", "Drive", "Email", "Files", "Games", "Home"}) {
            HostApps.install("com.example." + name, name);
            appInfo += "com.example." + name + "\n";
        }
        functionsClass.saveFile(".AppInfo", appInfo);
        SettingGuiHome setup = openGestureSetup();
        tap(setup.findViewById(R.id.down));
        ListView list = setup.findViewById(R.id.listFav);
        // Ticking the first two rows must write their packages to ".swipeDown" in that order.
        tap(list.getChildAt(0));
        tap(list.getChildAt(1));
        assertArrayEquals(new String[]{"com.example.mail", "com.example.maps"}, functionsClass.readFileLine(".swipeDown"));

        ViewGroup index = setup.findViewById(R.id.side_index);
        assertEquals(9, index.getChildCount());
        tap(index.getChildAt(3));
        assertEquals(6, list.getFirstVisiblePosition());
        tap(index.getChildAt(8));
        assertEquals(13, list.getLastVisiblePosition());

        LauncherView home = Robolectric.buildActivity(LauncherView.class).setup().get();
        // One swipe down floats every package in ".swipeDown", one service start each and no more,
        // as the assertNull below checks.
        swipe(home, 0, 400, 1000);
        assertEquals("com.example.mail", shadowOf(app()).getNextStartedService().getStringExtra("pack"));
        assertEquals("com.example.maps", shadowOf(app()).getNextStartedService().getStringExtra("pack"));
        assertNull(shadowOf(app()).getNextStartedService());

        // Without an ".AppInfo" file, opening the swipe-down list closes the setup screen.
        app().deleteFile(".AppInfo");
        setup = openGestureSetup();
        tap(setup.findViewById(R.id.down));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void gestureRules() {
        // No swipe-right list is saved, so running it must start no service.
        new LauncherFunctionsClass(app()).runSwipeRight();
        assertNull(shadowOf(app()).getNextStartedService());

        final List<Integer> gestures = new ArrayList<Integer>();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SimpleGestureFilter filter = new SimpleGestureFilter(activity, new SimpleGestureFilter.SimpleGestureListener() {
            @Override
            public void onSwipe(int direction) {
                gestures.add(direction);
            }

            @Override
            public void onDoubleTap() {
                gestures.add(0);
            }
        });
        // The filter reports up as 1, down as 2, left as 3 and right as 4. The two 5-pixel moves
        // 200 ms apart do not count as swipes; together they form a single double tap, reported as
        // 0.
        feed(filter, 0, -400, 1000);
        feed(filter, 0, 400, 2000);
        feed(filter, -400, 0, 3000);
        feed(filter, 400, 0, 4000);
        feed(filter, 5, 0, 5000);
        feed(filter, 0, 5, 5200);
        assertEquals(List.of(1, 2, 3, 4, 0), gestures);
    }

    void assertOpens(Activity activity, int button, String screen) {
        activity.findViewById(button).performClick();
        assertEquals(screen, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Both events share the down time. The up comes 50 ms later and is offset by dx and dy from
     * (500, 500), so the filter sees a 50 ms fling over that distance.
     */
    void swipe(Activity activity, float dx, float dy, long time) {
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500, 500, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 500 + dx, 500 + dy, 0));
    }

    /**
     * Does the same as swipe but feeds the filter directly, with no activity or window in between.
     */
    void feed(SimpleGestureFilter filter, float dx, float dy, long time) {
        filter.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500, 500, 0));
        filter.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 500 + dx, 500 + dy, 0));
    }
}
