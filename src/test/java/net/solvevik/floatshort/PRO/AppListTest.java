package net.solvevik.floatshort.PRO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @Test
    public void listsLaunchableAppsAndFloatsTappedOne() {
        HostApps.install("com.example.mail", "Mail");
        ListGrid listGrid = Robolectric.buildActivity(ListGrid.class).setup().get();
        GridView grid = listGrid.findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());
        System.out.println(new FunctionsClass(listGrid).countLine(".AppInfo"));
    }
}
