/*
 * Robolectric tests of the automation screen and the system broadcasts it reacts to. A trigger
 * button picks the rule, and tapping a row ticks or unticks that app in the trigger's file, such
 * as ".autoWifi" or ".autoGps". A matching broadcast then starts a floating service for exactly
 * the ticked apps. installMailAndMaps lists Mail at row 0 and Maps at row 1.
 */
package net.solvevik.floatshort.PRO;

import static net.solvevik.floatshort.PRO.HostApps.app;
import static net.solvevik.floatshort.PRO.HostApps.installMailAndMaps;
import static net.solvevik.floatshort.PRO.HostApps.windows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AutomationTest {

    FunctionsClass functionsClass;
    AutomationHandler automation;
    ListView list;

    @Before
    public void setUp() {
        functionsClass = installMailAndMaps();
        automation = Robolectric.buildActivity(AutomationHandler.class).setup().get();
        list = automation.findViewById(R.id.list);
    }

    /**
     * Clicks the trigger, then builds the row at that position with no recycled view and passes it
     * to the list's item click, as a finger tap would.
     */
    void tick(int trigger, int position) {
        automation.findViewById(trigger).performClick();
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }

    /**
     * Idles the main looper so the app's receivers run before the asserts.
     */
    void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiConnectingFloatsExactlyTheTickedApps() {
        // Ticking row 1 writes only Maps to ".autoWifi", and the row shows its box checked when
        // built again.
        tick(R.id.wifi, 1);
        assertArrayEquals(new String[]{"com.example.maps"}, functionsClass.readFileLine(".autoWifi"));
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.autoChoice)).isChecked());

        // A Wi-Fi network info in the CONNECTED state, as the system sends when it joins a
        // network.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        Intent floated = shadowOf(app()).getNextStartedService();
        assertEquals("com.example.maps", floated.getStringExtra("pack"));
        // A second queued start here would mean an unticked app floated too.
        assertNull(shadowOf(app()).getNextStartedService());
        // Starting the queued intent with flags 0 and start id 1 opens one window.
        Robolectric.buildService(Unlimited_Wifi.class, floated).create().startCommand(0, 1);
        assertEquals(1, windows().size());
    }

    @Test
    public void automationRulesEmptyListUntickAndTurnOff() {
        // Bluetooth turning on starts nothing when no app is ticked for it.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertNull(shadowOf(app()).getNextStartedService());

        // Ticking row 0 twice unticks it, so only Maps stays in ".autoGps".
        tick(R.id.gps, 0);
        tick(R.id.gps, 1);
        tick(R.id.gps, 0);
        assertArrayEquals(new String[]{"com.example.maps"}, functionsClass.readFileLine(".autoGps"));
        // GPS turning off starts nothing.
        provider(LocationManager.GPS_PROVIDER, false);
        assertNull(shadowOf(app()).getNextStartedService());
        // Two rounds show that the rule fires again after GPS goes off and on. The network
        // provider changing, on in the first round and off in the second, starts nothing.
        for (int again = 0; again < 2; again++) {
            provider(LocationManager.GPS_PROVIDER, true);
            assertEquals(Unlimited_Gps.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
            provider(LocationManager.NETWORK_PROVIDER, again == 0);
            assertNull(shadowOf(app()).getNextStartedService());
            provider(LocationManager.GPS_PROVIDER, false);
        }
    }

    /** A location provider turns on or off, and Android tells every app that listens. */
    void provider(String provider, boolean enabled) {
        // The shadow sets the provider state the app reads, and the broadcast reports the change.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(provider, enabled);
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    }
}
