package net.solvevik.floatshort.PRO;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The host's part: installs a launchable app with one exported activity. */
public class HostApps {

    public static void install(String pack, String label) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pack;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = pack;
        packageInfo.applicationInfo.name = label;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(packageInfo);
        ComponentName main = new ComponentName(pack, pack + ".MainActivity");
        ActivityInfo activityInfo = packages.addActivityIfNotPresent(main);
        activityInfo.exported = true;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }
}
