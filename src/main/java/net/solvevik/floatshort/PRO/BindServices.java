package net.solvevik.floatshort.PRO;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keep-alive: every floating service starts it, and while it runs the app's process is kept as
 * one with a started service. It stops with the last floating window when "stable" is off.
 */
public class BindServices extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
