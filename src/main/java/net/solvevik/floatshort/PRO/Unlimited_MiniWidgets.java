/*
 * Shows a small floating window for one app widget, with the provider's label and icon, placed at
 * the "X" and "Y" extras. Each start builds its own view and listeners, so one service instance
 * can hold several of these windows while the shared PublicVariable.shortcutsCounter stays under
 * the cap. Tapping the label or icon removes the window and starts Unlimited_Widgets for the same
 * widget id. Close removes the window and lowers the counter; at zero it stops this service, and
 * also BindServices unless "stable" is on. onCreate starts BindServices before any window is
 * shown.
 */
package net.solvevik.floatshort.PRO;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Floats a small window with a widget's label and icon at the "X" and "Y" extras, where its full
 * window was left. A tap on it brings the full widget back; close removes it.
 */
public class Unlimited_MiniWidgets extends Service {

    FunctionsClass functionsClass;

    WindowManager windowManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        System.out.println("StartID ::: " + startId);
        // Same cap on the open windows as Unlimited_Widgets: three times the ".AppInfo" line count.
        final int ALLOW_MAX = functionsClass.countLine(".AppInfo") * 3;
        // At or over the cap the start is refused: the counter is lowered, as PublicVariable's
        // rule for refused starts requires, and START_NOT_STICKY means this start is not redone if
        // the service is killed. For example, four lines in ".AppInfo" give a cap of 12.
        if (PublicVariable.shortcutsCounter >= ALLOW_MAX) {
            Toast.makeText(getApplicationContext(), Html.fromHtml(getString(R.string.repeat)), Toast.LENGTH_LONG).show();
            PublicVariable.shortcutsCounter--;
            return START_NOT_STICKY;
        }

        // The arrays are new for each start, and the listeners below capture them, so each window
        // always reaches its own widget id and view. They have length startId + 1 and only slot
        // startId is written: start id 3 gives length 4 and uses slot 3.
        final int[] appWidgetId = new int[startId + 1];
        appWidgetId[startId] = intent.getIntExtra("widgetid", -1);
        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetInfo(appWidgetId[startId]);

        final ViewGroup[] viewGroups = new ViewGroup[startId + 1];
        viewGroups[startId] = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_floating_mini, null, false);

        TextView label = (TextView) viewGroups[startId].findViewById(R.id.label);
        ImageView icon = (ImageView) viewGroups[startId].findViewById(R.id.icon);
        Button close = (Button) viewGroups[startId].findViewById(R.id.close);

        label.setText(appWidgetInfo.loadLabel(getPackageManager()));
        icon.setImageDrawable(appWidgetInfo.loadIcon(getApplicationContext(), DisplayMetrics.DENSITY_MEDIUM));

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // TYPE_PHONE floats the view over other apps, and FLAG_NOT_FOCUSABLE leaves key input to
        // the window beneath. TOP | START makes x and y pixel offsets from the top left corner,
        // which are 19 each when the extras are absent.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = intent.getIntExtra("X", 19);
        params.y = intent.getIntExtra("Y", 19);
        params.windowAnimations = android.R.style.Animation_Dialog;
        windowManager.addView(viewGroups[startId], params);

        // Shared by the label and the icon. Unlike close, this path leaves shortcutsCounter as it
        // is.
        View.OnClickListener fullWidget = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full widget starts after this window is gone, as Unlimited_Widgets hands over.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent w = new Intent(getApplicationContext(), Unlimited_Widgets.class);
                        w.putExtra("widgetid", appWidgetId[startId]);
                        w.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(w);
                    }
                }, 5);
                // isShown turns false once the view is removed, so a second tap does not remove it
                // again. stopSelf(startId) runs only when this is the last open window, and stops
                // the service only if no later start has arrived.
                if (viewGroups[startId] != null && viewGroups[startId].isShown()) {
                    windowManager.removeView(viewGroups[startId]);
                    if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                }
            }
        };
        label.setOnClickListener(fullWidget);
        icon.setOnClickListener(fullWidget);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewGroups[startId] != null && viewGroups[startId].isShown()) {
                    try {
                        windowManager.removeView(viewGroups[startId]);
                        if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even if removeView threw, so each close lowers the count exactly
                        // once.
                        PublicVariable.shortcutsCounter--;
                        // At zero no window is left, so the service stops outright. BindServices
                        // stops too when "stable" is off; "stable" defaults to true.
                        if (PublicVariable.shortcutsCounter == 0) {
                            stopSelf();
                            if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("stable", true)) {
                                stopService(new Intent(getApplicationContext(), BindServices.class));
                            }
                        }
                    }
                }
            }
        });

        // FunctionsClass.serviceMode gives the restart mode used if the system kills the service.
        return functionsClass.serviceMode();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        functionsClass = new FunctionsClass(getApplicationContext());
        // Starts BindServices whenever this service is created; close stops it again only when
        // "stable" is off.
        startService(new Intent(getApplicationContext(), BindServices.class));
    }
}
