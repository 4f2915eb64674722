package net.solvevik.floatshort.PRO;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The host's part for tests: installed apps, started services and the overlay windows. */
public class HostApps {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a launchable app with one exported activity, pack.MainActivity. */
    public static void install(String pack, String label) {
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pack;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = pack;
        packageInfo.applicationInfo.name = label;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(packageInfo);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.rgb(label.length() * 40 % 256, 120, 200));
        packages.setApplicationIcon(pack, new BitmapDrawable(app().getResources(), icon));
        ComponentName main = new ComponentName(pack, pack + ".MainActivity");
        ActivityInfo activityInfo = packages.addActivityIfNotPresent(main);
        activityInfo.exported = true;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Installs Mail and Maps and lists them in ".AppInfo" as the app list does. */
    public static FunctionsClass installMailAndMaps() {
        install("com.example.mail", "Mail");
        install("com.example.maps", "Maps");
        FunctionsClass functionsClass = new FunctionsClass(app());
        functionsClass.saveFile(".AppInfo", "com.example.mail\ncom.example.maps\n");
        return functionsClass;
    }

    /** Runs the next started service of that class as Android would, with the given start id. */
    public static <T extends Service> T runNext(Class<T> service, int startId) {
        return Robolectric.buildService(service, nextStarted(service)).create().startCommand(0, startId).get();
    }

    /** Runs the next started service of its class in the instance that runs already, as Android does. */
    public static <T extends Service> T runNext(T running, int startId) {
        running.onStartCommand(nextStarted(running.getClass()), 0, startId);
        return running;
    }

    static Intent nextStarted(Class<?> service) {
        Intent started;
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(service.getName()));
        return started;
    }

    /** The floating windows: overlays over other apps, not activities or popups. */
    public static List<View> windows() {
        List<View> windows = new ArrayList<View>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) {
                windows.add(view);
            }
        }
        return windows;
    }

    /**
     * A finger at the view's place, sent to the root view of its window so that Android's dispatch
     * picks the view that takes it; x and y are the finger's raw place on the screen.
     */
    public static void touch(View view, int action, float x, float y) {
        shadowOf(Looper.getMainLooper()).idle();
        int[] place = new int[2];
        view.getLocationInWindow(place);
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        event.offsetLocation(place[0] + view.getWidth() / 2f - x, place[1] + view.getHeight() / 2f - y);
        view.getRootView().dispatchTouchEvent(event);
    }
}
