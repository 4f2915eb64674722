/*
 * Shows each requested app as a floating icon window drawn over other apps, one window per start
 * request, all held by one service instance. onStartCommand checks the shared
 * PublicVariable.shortcutsCounter against a limit and checks that the package in the "pack" extra
 * is installed. It then builds an ImageView with the app icon and adds it to the WindowManager at
 * a position read from a preferences file named after the package. Per-request state lives in
 * arrays indexed by startId that the touch, click and long-click listeners capture, so later
 * requests do not overwrite it. Dragging saves the position, a tap launches the app, and a long
 * press followed within a second by a tap closes the window and lowers the counter.
 */
package net.solvevik.floatshort.PRO;

import android.app.Activity;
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

public class Unlimited_Gps extends Service {

    /**
     * Helper built in onCreate from the application context; onStartCommand uses it for the limit,
     * the install check, app names and the popup, so it must exist before the first start request.
     */
    FunctionsClass functionsClass;

    WindowManager windowManager;

    /**
     * Accent color used to tint the close overlay on long press. It is one field shared by every
     * window, so a long press on an older window uses the color of the newest request, and below
     * API 21 it keeps its earlier value, 0 at first.
     */
    int iconColor;

    /**
     * Default offsets grow by 13 on every request that gets a window, before they are used, so
     * windows without a saved position cascade: the first goes to 26,26, the second to 39,39.
     */
    int xInit = 13;
    int yInit = 13;
    /**
     * Overwritten by each request with the position it reads; the listeners work on their own
     * LayoutParams, not on these fields.
     */
    int xPos, yPos;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        System.out.println("StartID ::: " + startId);
        // Upper bound for the open windows, this one included: twice the line count of ".AppInfo".
        // With 5 lines, up to 9 windows are accepted and a tenth only shows the repeat toast.
        final int ALLOW_MAX = functionsClass.countLine(".AppInfo")*2;

        // Every per-request array below is indexed by startId, so it has startId + 1 slots.
        if (PublicVariable.shortcutsCounter >= ALLOW_MAX) {

            Toast.makeText(getApplicationContext(), Html.fromHtml(getString(R.string.repeat)), Toast.LENGTH_LONG).show();

            // No window is opened for this request, so the count is lowered by one before
            // returning.
            PublicVariable.shortcutsCounter--;
            return START_NOT_STICKY;
        } else {

            String[] pack = new String[startId + 1];
            pack[startId] = intent.getStringExtra("pack");

            Drawable[] appIcon = new Drawable[startId + 1];

            boolean exist = functionsClass.appInstalledOrNot(pack[startId]);

            // The service stops only when no other window is open.
            if (exist == false) {
                if (PublicVariable.shortcutsCounter == 1) stopSelf();

                PublicVariable.shortcutsCounter--;
                return START_NOT_STICKY;
            } else {

                functionsClass.saveUnlimitedShortcutsService(pack[startId], startId);

                PackageManager manager = getPackageManager();
                try {

                    // Looks up the package's activities. Any failure, such as a package with no
                    // declared activities making Arrays.asList throw on a null array, is caught
                    // and printed, and the window is still built.
                    PackageInfo pi = getPackageManager().getPackageInfo(pack[startId], PackageManager.GET_ACTIVITIES);

                    ArrayList<ActivityInfo> packageActivities = new ArrayList<ActivityInfo>(Arrays.asList(pi.activities));

                    for (int i = 0; i < pi.activities.length; i++) {
                        ActivityInfo activityInfo = new ActivityInfo(pi.activities[i]);
                        packageActivities.add(activityInfo);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {

                    // On NameNotFoundException appIcon[startId] stays null, so the view gets no
                    // background and the color step below falls back to the default color.
                    appIcon[startId] = manager.getApplicationIcon(pack[startId]);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                int API = Build.VERSION.SDK_INT;
                // KITKAT_WATCH is API 20, so the color is derived only on API 21 and newer.
                if (API > Build.VERSION_CODES.KITKAT_WATCH) {
                    try {
                        // The cast throws for icons that are not a BitmapDrawable, and a null icon
                        // throws on getBitmap; both land in the catch and use the default color.
                        Bitmap bitmap = ((BitmapDrawable) appIcon[startId]).getBitmap();

                        Palette currentColor;
                        if (bitmap != null && !bitmap.isRecycled()) {

                            currentColor = Palette.from(bitmap).generate();
                        } else {

                            currentColor = Palette.from(BitmapFactory.decodeResource(getResources(), R.drawable.brilliant)).generate();
                        }

                        int defaultColor = getResources().getColor(R.color.default_color);
                        // getVibrantColor returns defaultColor when the palette finds no vibrant
                        // swatch.
                        iconColor = currentColor.getVibrantColor(defaultColor);
                    } catch (Exception e) {

                        e.printStackTrace();
                        iconColor = getResources().getColor(R.color.default_color);
                    }
                }

                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                final ImageView[] floatingView = new ImageView[startId + 1];
                floatingView[startId] = new ImageView(this);
                floatingView[startId].setBackground(appIcon[startId]);

                // Square window of PublicVariable.HW pixels per side. TYPE_PHONE draws it above
                // other apps, and FLAG_NOT_FOCUSABLE leaves key input with the app underneath
                // while the icon still takes touches.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(PublicVariable.HW, PublicVariable.HW,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                // The default preferences are only a fallback in case the per-package file cannot
                // be opened. Positions are stored under keys X and Y in a file named after the
                // package, so each app keeps its own spot.
                SharedPreferences sharedPrefPosition = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                try {
                    sharedPrefPosition = getSharedPreferences(pack[startId], Activity.MODE_PRIVATE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Both offsets advance on every accepted request, even when a saved position
                // overrides them below.
                xInit += 13;
                yInit += 13;
                xPos = sharedPrefPosition.getInt("X", xInit);
                yPos = sharedPrefPosition.getInt("Y", yInit);

                // With TOP|START gravity, x and y are pixel offsets from the top and start edges
                // of the screen.
                params.gravity = Gravity.TOP | Gravity.START;

                params.x = xPos;
                params.y = yPos;

                params.windowAnimations = android.R.style.Animation_Dialog;
                windowManager.addView(floatingView[startId], params);

                // remove arms closing after a long press, trans marks the icon as fading, and
                // touching tells the delayed popup check whether the finger is still down.
                final boolean[] remove = new boolean[startId + 1];
                final boolean[] trans = new boolean[startId + 1];
                final boolean[] touching = new boolean[startId + 1];
                if (PublicVariable.hide) {

                    trans[startId] = true;

                    // After 2 seconds the icon fades to PublicVariable.alpha; the Handler posts to
                    // the thread running onStartCommand, the main thread for a service.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            appIcon[startId].setAlpha(PublicVariable.alpha);
                        }
                    }, 2000);
                }

                floatingView[startId].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                    }
                });

                floatingView[startId].setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;
                    // Same object as params, so each drag changes the LayoutParams the window was
                    // added with.
                    private WindowManager.LayoutParams paramsF = params;

                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {

                        // Each touch event on a fading icon restores PublicVariable.opacity and
                        // schedules a fade back 3 seconds later. Every event posts its own
                        // runnable, so a drag queues many of them.
                        if (trans[startId] == true) {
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

                                // The window and finger positions at touch-down are the base for
                                // MOVE and UP: new position = start position + finger travel. For
                                // example, a window at 100,200 dragged by 30,-10 raw screen pixels
                                // goes to 130,190.
                                initialX = paramsF.x;
                                initialY = paramsF.y;

                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();

                                touching[startId] = true;

                                // a press held for 3 seconds opens the shortcuts popup
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        // touching is cleared on ACTION_UP, so the popup and
                                        // vibration happen only if no up event arrived within 3
                                        // seconds; a drag that never lifts still triggers them.
                                        if (touching[startId] == true) {
                                            functionsClass.PopupShortcuts(v, pack[startId]);
                                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                            vibrator.vibrate(100);
                                        }
                                    }
                                }, 3000);

                                // Returning false here and below lets the ImageView's own handling
                                // run. Setting a click listener makes the view clickable, so it
                                // takes the down event, keeps receiving the rest of the gesture
                                // and can still fire click and long click.
                                return false;

                            case MotionEvent.ACTION_UP:

                                touching[startId] = false;

                                paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                                paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

                                System.out.println("X :: " + paramsF.x + "\n Y :: " + paramsF.y);

                                // The position is written on every lift, including taps where it
                                // did not change; apply writes it asynchronously.
                                SharedPreferences sharedPrefPosition = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                try {
                                    sharedPrefPosition = getSharedPreferences(pack[startId], Activity.MODE_PRIVATE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                SharedPreferences.Editor editor = sharedPrefPosition.edit();
                                editor.putInt("X", paramsF.x);
                                editor.putInt("Y", paramsF.y);
                                editor.apply();

                                return false;

                            case MotionEvent.ACTION_MOVE:

                                paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                                paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

                                // Only MOVE updates the window on screen; UP just stores the final
                                // values.
                                windowManager.updateViewLayout(floatingView[startId], paramsF);
                                // Past the touch slop this is a drag, so the view drops the press and
                                // lifting the finger neither clicks nor long-presses.
                                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                                if (Math.abs(event.getRawX() - initialTouchX) > slop
                                        || Math.abs(event.getRawY() - initialTouchY) > slop) {
                                    v.setPressed(false);
                                    v.cancelLongPress();
                                }

                                return false;
                        }
                        return false;
                    }
                });

                floatingView[startId].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // remove is true only within one second after a long press, so a tap in
                        // that time closes the window and any other tap launches the app.
                        if (remove[startId] == true) {

                            if (floatingView[startId] != null && floatingView[startId].isShown()) {
                                try {
                                    windowManager.removeView(floatingView[startId]);
                                    // With one window left, the service is stopped for this
                                    // startId before the counter is lowered.
                                    if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // finally lowers the counter even when removeView throws. At
                                    // zero the service stops, and BindServices is stopped as well
                                    // only when the "stable" preference, true by default, is
                                    // false.
                                    PublicVariable.shortcutsCounter--;
                                    if (PublicVariable.shortcutsCounter == 0) {
                                        stopSelf();
                                        boolean stableService = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("stable", true);
                                        if (stableService == false) {
                                            stopService(new Intent(getApplicationContext(), BindServices.class));
                                        }
                                    }
                                }
                            }
                        } else {

                            // The app name toast appears before the launch intent is looked up, so
                            // it shows even when there is nothing to launch.
                            Toast.makeText(getApplicationContext(), functionsClass.appName(pack[startId]), Toast.LENGTH_SHORT).show();

                            PackageManager manager = getPackageManager();
                            Intent i = manager.getLaunchIntentForPackage(pack[startId]);
                            // None for an app with no launcher activity or one removed since
                            if (i == null) return;
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }
                });

                floatingView[startId].setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // A long press arms removal and lays the close drawable over the icon,
                        // with its R.id.backtemp layer tinted iconColor; the app icon stays as the
                        // background.
                        remove[startId] = true;

                        LayerDrawable drawPref = (LayerDrawable) getResources().getDrawable(R.drawable.draw_close_service);
                        GradientDrawable backPref = (GradientDrawable) drawPref.findDrawableByLayerId(R.id.backtemp);
                        backPref.setColor(iconColor);
                        floatingView[startId].setImageDrawable(drawPref);

                        // If no tap used the armed state within 1 second, removal is disarmed and
                        // the overlay cleared.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (remove[startId] == true) {
                                    remove[startId] = false;

                                    floatingView[startId].setImageDrawable(null);
                                }
                            }
                        }, 1000);

                        // Returning true consumes the long press, so lifting the finger afterwards
                        // does not also fire a click.
                        return true;
                    }
                });

                // The value from serviceMode becomes the restart mode returned to the system.
                return functionsClass.serviceMode();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The system calls onCreate before any onStartCommand, so the helper is ready for every
        // request.
        functionsClass = new FunctionsClass(getApplicationContext());

        Intent background = new Intent(getApplicationContext(), BindServices.class);
        // BindServices is started each time this service is created; it is stopped again only on
        // the close path, when the counter reaches zero and "stable" is false.
        startService(background);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
