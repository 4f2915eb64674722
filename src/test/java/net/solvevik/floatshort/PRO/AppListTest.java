/*
 * Robolectric tests of the app list and the floating app icon run by Unlimited_Gps. Each test
 * installs a "Mail" app and resets the shared window counter. It then drives the code through the
 * HostApps helpers install, runNext, windows and touch. The tests check what lands in the
 * ".AppInfo" and ".Unlimited" files, the place saved in each package's preferences, the activities
 * started and the counter after windows close.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    FunctionsClass functionsClass;

    @Before
    public void setUp() {
        install("com.example.mail", "Mail");
        functionsClass = new FunctionsClass(app());
        // shortcutsCounter is static and outlives each test, so it is zeroed before every one.
        PublicVariable.shortcutsCounter = 0;
    }

    @Test
    public void listWritesAppInfoAndTapFloatsTheApp() {
        ListGrid listGrid = Robolectric.buildActivity(ListGrid.class).setup().get();
        GridView grid = listGrid.findViewById(R.id.grid);

        // There are two cells: the installed Mail app and this app's own package, in the same
        // order as in ".AppInfo".
        assertEquals(2, grid.getAdapter().getCount());
        assertArrayEquals(new String[]{"com.example.mail", app().getPackageName()}, functionsClass.readFileLine(".AppInfo"));

        grid.performItemClick(null, 0, 0);
        // Under Robolectric, tapping the first cell only queues the service start. Running it with
        // start id 1 adds one window and raises the counter to 1.
        runNext(Unlimited_Gps.class, 1);
        assertEquals(1, windows().size());
        assertEquals(1, PublicVariable.shortcutsCounter);
    }

    @Test
    public void floatingIconOpensDragsPopsShortcutsAndCloses() {
        // The service starts from a saved ".AppInfo" line, and the floated package is recorded in
        // ".Unlimited".
        functionsClass.saveFile(".AppInfo", "com.example.mail\n");
        functionsClass.runUnlimitedShortcutsService("com.example.mail");
        runNext(Unlimited_Gps.class, 1);
        View icon = windows().get(0);
        assertEquals("com.example.mail", functionsClass.readFileLine(".Unlimited")[0]);

        icon.performClick();
        assertEquals("com.example.mail", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());

        // A drag of 60 pixels right and 30 down starts no activity. It saves the new place in the
        // package's own preferences: X = 26 + 60 = 86 and Y = 26 + 30 = 56.
        touch(icon, MotionEvent.ACTION_DOWN, 100, 100);
        touch(icon, MotionEvent.ACTION_MOVE, 160, 130);
        touch(icon, MotionEvent.ACTION_UP, 160, 130);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        SharedPreferences position = app().getSharedPreferences("com.example.mail", 0);
        assertEquals(26 + 60, position.getInt("X", 0));
        assertEquals(26 + 30, position.getInt("Y", 0));

        // Holding down for three seconds of main-looper time pops the shortcut menu. Its first
        // item, MainActivity, starts exactly that component.
        touch(icon, MotionEvent.ACTION_DOWN, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        PopupMenu shortcuts = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("MainActivity", shortcuts.getMenu().getItem(0).getTitle().toString());
        shadowOf(shortcuts).getOnMenuItemClickListener().onMenuItemClick(shortcuts.getMenu().getItem(0));
        assertEquals("com.example.mail.MainActivity", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        touch(icon, MotionEvent.ACTION_UP, 100, 100);

        // A long click followed by a click closes the icon, leaving no window and the counter back
        // at 0.
        icon.performLongClick();
        icon.performClick();
        assertTrue(windows().isEmpty());
        assertEquals(0, PublicVariable.shortcutsCounter);
    }

    @Test
    public void iconsOfOneServiceCloseAloneWithinTheCapOfOpenWindows() {
        install("com.example.maps", "Maps");
        // Maps loses its launcher activity, so tapping its icon starts nothing.
        shadowOf(app().getPackageManager()).clearIntentFilterForActivity(new ComponentName("com.example.maps", "com.example.maps.MainActivity"));
        functionsClass.saveFile(".AppInfo", "com.example.mail\ncom.example.maps\n");
        functionsClass.runUnlimitedShortcutsService("com.example.mail");
        Unlimited_Gps service = runNext(Unlimited_Gps.class, 1);
        View mail = windows().get(0);
        // Start ids 2 through 5 each open and close a Maps window on the same service. Mail's
        // window stays open the whole time, so the service never stops itself.
        for (int startId = 2; startId <= 5; startId++) {
            functionsClass.runUnlimitedShortcutsService("com.example.maps");
            runNext(service, startId);
            View maps = windows().get(1);
            maps.performClick();
            assertNull(shadowOf(app()).getNextStartedActivity());
            maps.performLongClick();
            maps.performClick();
            assertEquals(1, windows().size());
            assertFalse(shadowOf(service).isStoppedBySelf());
        }
        // Closing Mail, the last window, is what stops the service.
        mail.performLongClick();
        mail.performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
