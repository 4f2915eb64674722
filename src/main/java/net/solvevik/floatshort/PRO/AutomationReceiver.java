package net.solvevik.floatshort.PRO;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Registered in the manifest, so it runs while the app is closed: when Wifi connects, Bluetooth
 * turns on or location turns on, each app of that trigger's list floats through its service.
 */
public class AutomationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {
                runAuto(context, ".autoWifi", Unlimited_Wifi.class);
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON) {
                runAuto(context, ".autoBluetooth", Unlimited_Bluetooth.class);
            }
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            // The broadcast comes for any provider, so only GPS turning from off to on counts.
            boolean gps = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
            SharedPreferences gpsStatus = context.getSharedPreferences("GpsStatus", Context.MODE_PRIVATE);
            if (gps && !gpsStatus.getBoolean("on", false)) {
                runAuto(context, ".autoGps", Unlimited_Gps.class);
            }
            gpsStatus.edit().putBoolean("on", gps).apply();
        }
    }

    void runAuto(Context context, String autoFile, Class<?> floatingService) {
        FunctionsClass functionsClass = new FunctionsClass(context);
        for (String pack : functionsClass.readFileLine(autoFile)) {
            functionsClass.runUnlimitedShortcutsService(pack, floatingService);
        }
    }
}
