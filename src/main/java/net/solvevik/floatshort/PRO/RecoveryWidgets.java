/*
 * Turns the "sizes" preference into the widget height and width in PublicVariable, then asks
 * FunctionsClass to restore widgets by ID and finishes. The dimensions are set before
 * runWidgetByID so that it reads them.
 */
package net.solvevik.floatshort.PRO;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class RecoveryWidgets extends Activity {

    FunctionsClass functionsClass;
    AppWidgetManager mAppWidgetManager;
    AppWidgetHost mAppWidgetHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        functionsClass = new FunctionsClass(getApplicationContext());
        mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        mAppWidgetHost = new AppWidgetHost(getApplicationContext(), 666);

        SharedPreferences sharedPrefWidgetSize = PreferenceManager.getDefaultSharedPreferences(this);
        // The default is "2", which gives 130 high by 320 wide. A value other than "1", "2" or "3"
        // leaves the earlier widgetH and widgetW in place.
        String sizes = sharedPrefWidgetSize.getString("sizes", "2");
        if (sizes.equals("1")){
            PublicVariable.widgetH = 1;
            PublicVariable.widgetW = 1;
        }
        else if (sizes.equals("2")){
            PublicVariable.widgetH = 130;
            PublicVariable.widgetW = 320;
        }
        else if (sizes.equals("3")){
            PublicVariable.widgetH = 300;
            PublicVariable.widgetW = 320;
        }
        functionsClass.runWidgetByID();
        finish();
    }
}
