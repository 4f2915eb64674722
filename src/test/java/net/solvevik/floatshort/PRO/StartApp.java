/*
 * Opens the app's own launcher and home activities in Robolectric with NATIVE graphics, so drawing
 * a view produces real pixels. Each activity is found by resolving a MAIN intent with the given
 * category inside the app's package, built from that intent, then printed as the texts of its
 * visible views and drawn into a PNG.
 */
package net.solvevik.floatshort.PRO;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric: the host gets a few apps, then the launcher and home activities
 * that the manifest declares open; each screen is printed and saved as a PNG under target/.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        HostApps.install("com.example.mail", "Mail");
        HostApps.install("com.example.maps", "Maps");
        HostApps.install("com.example.notes", "Notes");

        show(Intent.CATEGORY_LAUNCHER, "target/app-list.png");
        show(Intent.CATEGORY_HOME, "target/home.png");
    }

    void show(String category, String png) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Throws a NullPointerException if the manifest declares no activity in this package for
        // the category.
        String activityName = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(activityName).asSubclass(Activity.class), intent).setup().get();
        // Runs the work posted during startup, so the printed and drawn screen includes it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        System.out.println("== " + activityName + " (" + activity.getTitle() + ")");
        View decor = activity.getWindow().getDecorView();
        print(decor);
        // Bitmap.createBitmap throws if the decor view has no size yet, so the activity must be
        // laid out by this point.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + png);
    }

    void print(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                print(((ViewGroup) view).getChildAt(child));
            }
        }
    }
}
