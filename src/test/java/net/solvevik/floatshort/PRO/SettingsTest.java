package net.solvevik.floatshort.PRO;

import static net.solvevik.floatshort.PRO.HostApps.app;
import static net.solvevik.floatshort.PRO.HostApps.install;
import static net.solvevik.floatshort.PRO.HostApps.runNext;
import static net.solvevik.floatshort.PRO.HostApps.windows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;

import net.solvevik.floatshort.PRO.launcher.LauncherView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        return windows().get(windows().size() - 1);
    }

    @Test
    public void settingsChangeTheNextIconAndScreen() {
        ListPreference sizes = (ListPreference) settings.findPreference("sizes");
        assertArrayEquals(app().getResources().getStringArray(R.array.MOD), sizes.getEntries());
        sizes.setValue("3");
        ((CheckBoxPreference) settings.findPreference("hide")).setChecked(true);

        View icon = floatMail();
        assertEquals((int) (48 * app().getResources().getDisplayMetrics().density), icon.getLayoutParams().width);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PublicVariable.alpha, icon.getBackground().getAlpha());

        ((ListPreference) settings.findPreference("textcolor")).setValue("2");
        Robolectric.buildActivity(LauncherView.class).setup();
        assertFalse(PublicVariable.theme);
    }

    @Test
    public void keepAliveStopsWithTheLastWindowOnlyWhenNotStable() {
        View icon = floatMail();
        assertEquals(BindServices.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        icon.performLongClick();
        icon.performClick();
        assertNull(shadowOf(app()).getNextStoppedService());

        ((CheckBoxPreference) settings.findPreference("stable")).setChecked(false);
        icon = floatMail();
        icon.performLongClick();
        icon.performClick();
        assertEquals(BindServices.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
