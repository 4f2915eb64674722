/*
 * Declares an Activity whose creation runs only the base Activity setup, setting no layout.
 */
package net.solvevik.floatshort.PRO;

import android.app.Activity;
import android.os.Bundle;

public class StopAllWidgets extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
    }
}
