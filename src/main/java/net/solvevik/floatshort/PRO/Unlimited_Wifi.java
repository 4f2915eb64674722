/*
 * Shows one draggable app-icon overlay window per start request, each for the package in the
 * intent's "pack" extra. Every onStartCommand call builds its own window, arrays and listeners,
 * all captured by index startId, so windows never see each other's state. The state they do share
 * is the staggered default position, the icon color and the PublicVariable window counter. That
 * counter decides when the service and BindServices stop. Tapping launches the app, and dragging
 * moves the window and saves its position per package. A long press arms removal for one second,
 * and holding for three seconds opens a shortcuts popup.
 */
package net.solvevik.floatshort.PRO;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.graphics.Palette;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class Unlimited_Wifi extends Service {
    WindowManager windowManager;
    FunctionsClass functionsClass;
    int xPos, yPos;
    /**
     * Shared across all start requests and raised by 13 before each use, so windows with no saved
     * position land at (26,26), then (39,39), and so on.
     */
    int xInit = 13;
    int yInit = 13;
    /**
     * Overwritten by every start request, so a long press tints its close badge with the most
     * recently computed color. Below API 21 it keeps the earlier value, or 0.
     */
    int iconColor;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        System.out.println("StartID ::: " + startId);

        // For example, 3 lines give 6 slots, so startIds 0 to 5 are accepted and 6 is rejected.
        // Every array below is sized by this value and indexed by startId.
        final int serviceCount = functionsClass.countLine(".autoWifi") * 2;
        if (startId >= serviceCount) {
            Toast.makeText(getApplicationContext(),
                    Html.fromHtml(getString(R.string.repeat)),
                    Toast.LENGTH_LONG).show();
            // No window is added for this request, so the shared count is lowered to stay in step.
            PublicVariable.shortcutsCounter--;
            return START_NOT_STICKY;
        }

        // Only slot startId is ever filled. The arrays are local to this call and captured by the
        // listeners below, which keeps each window's data separate.
        final String[] packNames = new String[serviceCount];
        packNames[startId] = intent.getStringExtra("pack");

        final Drawable appIcon[] = new Drawable[serviceCount];

        // An uninstalled package stops the service only when no other window is open.
        if (!functionsClass.appInstalledOrNot(packNames[startId])) {
            if (PublicVariable.shortcutsCounter == 1) stopSelf();
            PublicVariable.shortcutsCounter--;
            return START_NOT_STICKY;
        }

        functionsClass.saveUnlimitedShortcutsService(packNames[startId], startId);

        final PackageManager manager = getPackageManager();
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(packNames[startId], PackageManager.GET_ACTIVITIES);
            ArrayList<ActivityInfo> packageActivities = new ArrayList<ActivityInfo>(Arrays.asList(pi.activities));
            for (int i = 0; i < pi.activities.length; i++) {
                ActivityInfo activityInfo = new ActivityInfo(pi.activities[i]);
                packageActivities.add(activityInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If the package cannot be found, the icon slot stays null and the window gets no
            // background.
            appIcon[startId] = manager.getApplicationIcon(packNames[startId]);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final int sdkVersion = Build.VERSION.SDK_INT;
        // Colors are extracted only above API 20. A null or non-bitmap icon makes the cast or the
        // read throw, which lands in the catch and uses the default color.
        if (sdkVersion > Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                Bitmap bitmap = ((BitmapDrawable) appIcon[startId]).getBitmap();

                Palette currentColor;

                // A recycled bitmap can't be read, so a bundled drawable is sampled instead.
                if (bitmap != null && !bitmap.isRecycled()) {
                    currentColor = Palette.from(bitmap).generate();
                } else {
                    currentColor = Palette.from(BitmapFactory.decodeResource(getResources(), R.drawable.brilliant)).generate();
                }

                int defaultColor = getResources().getColor(R.color.default_color);

                // If the palette found no vibrant swatch, the default color is returned.
                iconColor = currentColor.getVibrantColor(defaultColor);
            } catch (Exception e) {
                e.printStackTrace();
                iconColor = getResources().getColor(R.color.default_color);
            }
        }

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final ImageView floatingViews[] = new ImageView[serviceCount];
        floatingViews[startId] = new ImageView(this);
        floatingViews[startId].setBackground(appIcon[startId]);
        // A square HW-by-HW overlay drawn above other apps. Because it is not focusable, key input
        // keeps going to the app underneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                PublicVariable.HW,
                PublicVariable.HW,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // The default preferences serve only as a fallback if the per-package file, which holds
        // the saved X and Y, cannot be opened.
        SharedPreferences sharedPrefPosition = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            sharedPrefPosition = this.getSharedPreferences(packNames[startId], Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        xInit += 13;
        yInit += 13;
        xPos = sharedPrefPosition.getInt("X", xInit);
        yPos = sharedPrefPosition.getInt("Y", yInit);
        // With top-start gravity, x and y are offsets from the top-left corner, matching the raw
        // screen coordinates used while dragging.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = xPos;
        params.y = yPos;
        params.windowAnimations = android.R.style.Animation_Dialog;

        windowManager.addView(floatingViews[startId], params);

        // removing means the close badge is showing and a tap removes the window. transparent
        // means hide mode was on at creation. touching means a finger is currently down.
        final boolean removing[] = new boolean[serviceCount];
        final boolean transparent[] = new boolean[serviceCount];
        final boolean touching[] = new boolean[serviceCount];

        // In hide mode the icon fades to the configured alpha two seconds after it appears.
        if (PublicVariable.hide) {
            transparent[startId] = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    appIcon[startId].setAlpha(PublicVariable.alpha);
                }
            }, 2000);
        }

        floatingViews[startId].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        floatingViews[startId].setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            // This is the same object the window was added with, so changing it and calling
            // updateViewLayout moves that window.
            private WindowManager.LayoutParams paramsF = params;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                // Every touch restores full opacity and schedules another fade after three
                // seconds. Rapid touches queue several fades.
                if (transparent[startId]) {
                    appIcon[startId].setAlpha(PublicVariable.opacity);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appIcon[startId].setAlpha(PublicVariable.alpha);
                        }
                    }, 3000);
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // The window and finger positions at touch-down are the base for every
                        // move and for the final drop.
                        initialX = paramsF.x;
                        initialY = paramsF.y;

                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();


                        touching[startId] = true;
                        // Holding for three seconds opens the shortcuts popup
                        new Handler().postDelayed(new Runnable() {
                            @SuppressWarnings("ResourceType")
                            @Override
                            public void run() {
                                if (touching[startId]) {
                                    functionsClass.PopupShortcuts(v, packNames[startId]);
                                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                                }
                            }
                        }, 3000);
                        break;
                    case MotionEvent.ACTION_UP:
                        touching[startId] = false;
                        // Example: started at x=100 with the finger at raw x=50 and lifted at raw
                        // x=80, so x becomes 100+30=130.
                        paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                        paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                        System.out.println("X :: " + paramsF.x + "\n Y :: " + paramsF.y);

                        // The position is saved in the same per-package file read at startup, so
                        // the next start for this package reopens the window here.
                        SharedPreferences sharedPrefPosition = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        try {
                            sharedPrefPosition = Unlimited_Wifi.this.getSharedPreferences(packNames[startId], Context.MODE_PRIVATE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        SharedPreferences.Editor editor = sharedPrefPosition.edit();
                        editor.putInt("X", paramsF.x);
                        editor.putInt("Y", paramsF.y);
                        editor.apply();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The window follows the finger by the offset from touch-down, for example
                        // 100+(80-50)=130.
                        paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                        paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(floatingViews[startId], paramsF);
                        // Past the touch slop this is a drag, so the view drops the press and
                        // lifting the finger neither clicks nor long-presses.
                        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                        if (Math.abs(event.getRawX() - initialTouchX) > slop
                                || Math.abs(event.getRawY() - initialTouchY) > slop) {
                            v.setPressed(false);
                            v.cancelLongPress();
                        }
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                }
                // Returning false leaves the event unconsumed, so the click and long-click
                // listeners below still fire for a tap or a hold.
                return false;
            }
        });

        floatingViews[startId].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap within one second of a long press removes the window instead of launching
                // the app.
                if (removing[startId]) {
                    if (floatingViews[startId] != null) if (floatingViews[startId].isShown())
                        try {
                            windowManager.removeView(floatingViews[startId]);
                            // When this is the last window, only this start request is stopped.
                            if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The count drops even if removeView threw. When it reaches zero the
                            // service stops itself.
                            PublicVariable.shortcutsCounter = PublicVariable.shortcutsCounter - 1;
                            if (PublicVariable.shortcutsCounter == 0) {
                                stopSelf();

                                // The "stable" setting defaults to true, which keeps BindServices
                                // running. Only a false value stops it together with the last
                                // window.
                                if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("stable", true)) {
                                    stopService(new Intent(getApplicationContext(), BindServices.class));
                                }
                            }
                        }
                } else {
                    // A normal tap shows the app's name, then launches it.
                    Toast.makeText(getApplicationContext(), functionsClass.appName(packNames[startId]), Toast.LENGTH_SHORT).show();

                    PackageManager manager = getPackageManager();
                    Intent i = manager.getLaunchIntentForPackage(packNames[startId]);
                    // None for an app with no launcher activity or one removed since
                    if (i == null) return;
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    // A service context has no task of its own, so starting an activity from it
                    // needs NEW_TASK.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });

        floatingViews[startId].setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Arms removal and shows a close badge tinted with iconColor. Returning true stops
                // this press from also being handled as a click.
                removing[startId] = true;

                final LayerDrawable drawPref = (LayerDrawable) getResources().getDrawable(R.drawable.draw_close_service);
                GradientDrawable backPref = (GradientDrawable) drawPref.findDrawableByLayerId(R.id.backtemp);
                backPref.setColor(iconColor);

                floatingViews[startId].setImageDrawable(drawPref);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the window was not tapped within one second, removal is disarmed and
                        // the badge is cleared.
                        if (removing[startId]) {
                            removing[startId] = false;
                            floatingViews[startId].setImageDrawable(null);
                        }
                    }
                }, 1000);
                return true;
            }
        });

        // The restart mode comes from FunctionsClass.
        return functionsClass.serviceMode();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android calls onCreate before the first onStartCommand, so functionsClass is ready
        // before any window is built.
        functionsClass = new FunctionsClass(getApplicationContext());

        // BindServices is started alongside this service and may be stopped again when the last
        // window closes.
        startService(new Intent(getApplicationContext(), BindServices.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
