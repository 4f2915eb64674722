/*
 * Robolectric tests of the preference screen (SettingGUI) and what its values change elsewhere:
 * the next floated icon, the home theme, the keep-alive service and the app list panels.
 * Preferences are changed through the live preference objects and then read by the screens or
 * services built afterwards. setUp installs Mail, lists it in ".AppInfo" and sets the static
 * shortcut counter to zero, because each test counts floats from there. floatMail asks
 * FunctionsClass to float Mail, runs the started Unlimited_Gps with start id 1 and returns the
 * newest overlay window.
 */
package net.solvevik.floatshort.PRO;

import static net.solvevik.floatshort.PRO.HostApps.app;
import static net.solvevik.floatshort.PRO.HostApps.install;
import static net.solvevik.floatshort.PRO.HostApps.runNext;
import static net.solvevik.floatshort.PRO.HostApps.windows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.solvevik.floatshort.PRO.launcher.LauncherView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    FunctionsClass functionsClass;
    SettingGUI settings;

    @Before
    public void setUp() {
        install("com.example.mail", "Mail");
        functionsClass = new FunctionsClass(app());
        functionsClass.saveFile(".AppInfo", "com.example.mail\n");
        PublicVariable.shortcutsCounter = 0;
        settings = Robolectric.buildActivity(SettingGUI.class).setup().get();
    }

    View floatMail() {
        functionsClass.runUnlimitedShortcutsService("com.example.mail");
        runNext(Unlimited_Gps.class, 1);
        // With more than one overlay open, the newest one is last in the window manager's list.
        return windows().get(windows().size() - 1);
    }

    @Test
    public void settingsChangeTheNextIconAndScreen() {
        ListPreference sizes = (ListPreference) settings.findPreference("sizes");
        assertArrayEquals(app().getResources().getStringArray(R.array.MOD), sizes.getEntries());
        sizes.setValue("3");
        ((CheckBoxPreference) settings.findPreference("hide")).setChecked(true);

        View icon = floatMail();
        // The expected width is 48 dp in pixels, truncated to an int.
        assertEquals((int) (48 * app().getResources().getDisplayMetrics().density), icon.getLayoutParams().width);
        // After two seconds the hidden icon's background must have faded to the alpha in
        // PublicVariable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PublicVariable.alpha, icon.getBackground().getAlpha());

        ((ListPreference) settings.findPreference("textcolor")).setValue("2");
        Robolectric.buildActivity(LauncherView.class).setup();
        assertFalse(PublicVariable.theme);
    }

    @Test
    public void keepAliveStopsWithTheLastOpenWindowOnlyWhenNotStable() {
        View icon = floatMail();
        // Floating an icon also starts BindServices, the service that keeps the floats alive.
        assertEquals(BindServices.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        icon.performLongClick();
        icon.performClick();
        // The stable preference is still at its default value here, and closing the only window
        // stops no service.
        assertNull(shadowOf(app()).getNextStoppedService());

        // refused floats open no window, so the last close still stops the services
        ((CheckBoxPreference) settings.findPreference("stable")).setChecked(false);
        assertEquals(0, functionsClass.countLine(".absent"));
        functionsClass.runUnlimitedShortcutsService("com.example.gone");
        // Com.example.gone is not installed, so the float service ends itself without opening a
        // window.
        assertTrue(shadowOf(runNext(Unlimited_Gps.class, 1)).isStoppedBySelf());
        icon = floatMail();
        functionsClass.runUnlimitedShortcutsService("com.example.mail");
        // Asking for Mail while its icon is already floating only shows a "Too many" toast and
        // leaves one window.
        runNext(Unlimited_Gps.class, 2);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Too many"));
        assertEquals(1, windows().size());

        icon.performLongClick();
        icon.performClick();
        // Closing the last window brings the counter back to 0, and with stable off BindServices
        // is stopped.
        assertEquals(0, PublicVariable.shortcutsCounter);
        assertEquals(BindServices.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        floatMail();
        assertEquals(1, windows().size());
    }

    @Test
    public void textColourSetsTheAppListPanels() {
        ActivityController<ListGrid> appList = Robolectric.buildActivity(ListGrid.class).setup();
        String[] textColour = {"2", "1"};
        int[][] overlayAndText = {{R.color.trans_black_high, R.color.light}, {R.color.fifty_white, R.color.dark}};
        for (int colour = 0; colour < textColour.length; colour++) {
            // The value is changed while the list is paused, so the new colour is in place when
            // onResume runs.
            appList.pause();
            ((ListPreference) settings.findPreference("textcolor")).setValue(textColour[colour]);
            appList.resume();
            shadowOf(appList.get()).clickMenuItem(R.id.pref);
            View panel = appList.get().findViewById(R.id.fullActionButton);
            // Value "2" expects the dark overlay with light text; value "1" expects the white
            // overlay with dark text.
            assertEquals(app().getColor(overlayAndText[colour][0]), ((ColorDrawable) panel.getBackground()).getColor());
            ListView rows = appList.get().findViewById(R.id.acttionElementsList);
            TextView row = rows.getAdapter().getView(0, null, rows).findViewById(R.id.desc);
            assertEquals(app().getColor(overlayAndText[colour][1]), row.getCurrentTextColor());
            // Closes the panel so the next round opens it again through the menu.
            panel.performClick();
        }
    }
}
