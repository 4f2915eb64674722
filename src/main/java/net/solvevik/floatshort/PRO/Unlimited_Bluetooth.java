/*
 * Puts a floating app icon in an overlay window for each start request that carries a "pack"
 * extra. Each start builds its own arrays, indexed by startId, and the listeners capture them, so
 * each window keeps its own state. PublicVariable.shortcutsCounter counts open windows, and the
 * service stops when a removal brings it to zero. Dragging moves the window and saves its position
 * in a preference file named after the package. Holding the icon for three seconds opens a popup,
 * a long press arms removal for one second, and a plain click launches the app.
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

public class Unlimited_Bluetooth extends Service {

    /**
     * Built in onCreate, which Android runs before the first onStartCommand.
     */
    FunctionsClass functionsClass;

    WindowManager windowManager;

    /**
     * Shared by all windows, so each start overwrites the tint used by every window's close badge.
     * It is set only above KITKAT_WATCH; on older versions it stays 0.
     */
    int iconColor;
    /**
     * Both values grow by 13 on each start, so windows without a saved position cascade: 26,26 for
     * the first and 39,39 for the second.
     */
    int xInit = 13;
    int yInit = 13;
    int xPos;
    int yPos;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        System.out.println("StartID ::: " + startId);

        final String[] pack;
        // The open windows, this one included, must stay below twice the .AppInfo line count. For
        // example, 3 lines give 6, so up to 5 windows are accepted and a sixth shows the repeat
        // toast. Every per-start array is indexed by startId, so it has startId + 1 slots.
        int ALLOW_MAX = functionsClass.countLine(".AppInfo") * 2 ;

        if (PublicVariable.shortcutsCounter >= ALLOW_MAX){
            Toast.makeText(getApplicationContext(), Html.fromHtml(getString(R.string.repeat)), Toast.LENGTH_LONG).show();
            // The counter already includes this request, so it is lowered because no window is
            // created for it.
            PublicVariable.shortcutsCounter--;
            return START_NOT_STICKY;
        }
        else {
            pack = new String[startId + 1];
            pack[startId] = intent.getStringExtra("pack");

            final Drawable[] appIcon = new Drawable[startId + 1];

            if(! functionsClass.appInstalledOrNot(pack[startId])){
                // An uninstalled package stops the whole service when it is the only counted
                // window, and it is removed from the count.
                if (PublicVariable.shortcutsCounter == 1) this.stopSelf();
                PublicVariable.shortcutsCounter--;
                return  START_NOT_STICKY;
            }
            else {
                functionsClass.saveUnlimitedShortcutsService(pack[startId], startId);
            }

            PackageManager manager = this.getPackageManager();

            try {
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
                // If the lookup fails, this slot stays null.
                appIcon[startId] = manager.getApplicationIcon(pack[startId]);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            int API = Build.VERSION.SDK_INT;
            // KITKAT_WATCH is API 20, so the palette tint applies only from API 21 on.
            if(API > Build.VERSION_CODES.KITKAT_WATCH) {
                try {
                    // An icon that is not a BitmapDrawable throws here, and the catch falls back
                    // to the default colour.
                    Bitmap bitmap = ((BitmapDrawable) appIcon[startId]).getBitmap();
                    Palette palette;

                    if (bitmap == null || bitmap.isRecycled()){
                        palette = Palette.from(BitmapFactory.decodeResource(getResources(), R.drawable.brilliant)).generate();
                    }
                    else {
                        palette = Palette.from(bitmap).generate();
                    }

                    int defaultColor = getResources().getColor(R.color.default_color);
                    // When the palette has no vibrant swatch, the default colour is used.
                    iconColor = palette.getVibrantColor(defaultColor);
                }
                catch (Exception e){
                    e.printStackTrace();

                    iconColor = getResources().getColor(R.color.default_color);
                }
            }

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            final ImageView[] floatingView = new ImageView[startId + 1];
            floatingView[startId] = new ImageView(this);
            floatingView[startId].setBackground(appIcon[startId]);

            // A square window of PublicVariable.HW on each side is shown as a phone-type overlay.
            // Being non-focusable, it leaves key input to the app underneath.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(PublicVariable.HW, PublicVariable.HW, WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // The default preferences are only a fallback. The per-package file replaces them, and
            // it holds the saved X and Y.
            SharedPreferences sharedPrefPosition = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            try {
                sharedPrefPosition = getSharedPreferences(pack[startId], Context.MODE_PRIVATE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            xInit += 13;
            yInit += 13;
            // A saved position takes priority over the cascade offset.
            xPos = sharedPrefPosition.getInt("X", xInit);
            yPos = sharedPrefPosition.getInt("Y", yInit);

            // With START and TOP gravity, x and y are offsets from the top start corner of the
            // screen.
            params.gravity = Gravity.START | Gravity.TOP;
            params.x = xPos;
            params.y = yPos;

            params.windowAnimations = android.R.style.Animation_Dialog;

            windowManager.addView(floatingView[startId], params);

            final boolean[] remove = new boolean[startId + 1];
            final boolean[] trans = new boolean[startId + 1];
            final boolean[] touching = new boolean[startId + 1];

            // With hide on, the icon fades to PublicVariable.alpha two seconds after it appears.
            if (PublicVariable.hide){
                trans[startId] = true;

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
                // paramsF is the same object that was added to the window, so changing it and then
                // calling updateViewLayout moves the window.
                private WindowManager.LayoutParams paramsF = params;
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(final View v, MotionEvent event) {

                    // Each touch event restores full opacity and posts its own fade back after
                    // three seconds.
                    if (trans[startId]){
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
                            // Moves are deltas from these starting values. For example, a window
                            // at 100,200 touched at raw 150,260 and dragged to 180,250 goes to
                            // 130,190.
                            initialX = paramsF.x;
                            initialY = paramsF.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            touching[startId] = true;

                            // holding the icon for 3 seconds opens the shortcuts popup
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (touching[startId]) {
                                        functionsClass.PopupShortcuts(v, pack[startId]);
                                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                        vibrator.vibrate(100);
                                    }
                                }
                            }, 3000);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Clearing the flag stops the pending three-second popup from opening.
                            touching[startId] = false;

                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                            System.out.println("X :: " + paramsF.x + "\n Y :: " + paramsF.y);

                            // The final position goes to the package's own preference file, so the
                            // next start for this package opens the window there.
                            SharedPreferences sharedPrefPosition = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            try {
                                sharedPrefPosition = getSharedPreferences(pack[startId], Context.MODE_PRIVATE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            SharedPreferences.Editor editor = sharedPrefPosition.edit();
                            editor.putInt("X", paramsF.x);
                            editor.putInt("Y", paramsF.y);
                            // apply writes asynchronously and does not block the touch thread.
                            editor.apply();

                            break;
                        case MotionEvent.ACTION_MOVE:
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(floatingView[startId], paramsF);
                            // Past the touch slop this is a drag, so the view drops the press and
                            // lifting the finger neither clicks nor long-presses.
                            int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                            if (Math.abs(event.getRawX() - initialTouchX) > slop
                                    || Math.abs(event.getRawY() - initialTouchY) > slop) {
                                v.setPressed(false);
                                v.cancelLongPress();
                            }
                            break;
                    }
                    // Returning false lets the view handle the events itself, which is what
                    // triggers the click and long-click listeners below.
                    return false;
                }
            });

            floatingView[startId].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A click during the one-second armed period removes this window instead of
                    // launching the app.
                    if (remove[startId]){
                        if (floatingView[startId] != null && floatingView[startId].isShown()) {
                            try {
                                windowManager.removeView(floatingView[startId]);
                                // stopSelf with an ID stops the service only if that ID is the
                                // most recent start.
                                if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The counter drops even when removeView threw.
                                PublicVariable.shortcutsCounter--;

                                if (PublicVariable.shortcutsCounter == 0) {
                                    stopSelf();

                                    // "stable" defaults to true; only when it is false is
                                    // BindServices stopped along with the last window.
                                    boolean keepAliveServiceBoolean = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("stable", true);
                                    if (!keepAliveServiceBoolean){
                                        stopService(new Intent(getApplicationContext(), BindServices.class));
                                    }
                                }
                            }
                        }
                    }
                    else{
                        Toast.makeText(getApplicationContext(), functionsClass.appName(pack[startId]), Toast.LENGTH_SHORT).show();
                        PackageManager manager = getPackageManager();
                        Intent i = manager.getLaunchIntentForPackage(pack[startId]);
                        // None for an app with no launcher activity or one removed since
                        if (i == null) return;
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        // Starting an activity from a service context requires the new-task flag.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            });

            // long press arms removal; it is disarmed again after one second
            floatingView[startId].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The close badge, tinted with iconColor, is drawn over the icon, which stays
                    // as the view's background.
                    remove[startId] = true;

                    LayerDrawable drawPref = (LayerDrawable) getResources().getDrawable(R.drawable.draw_close_service);
                    GradientDrawable backPref = (GradientDrawable) drawPref.findDrawableByLayerId(R.id.backtemp);
                    backPref.setColor(iconColor);
                    floatingView[startId].setImageDrawable(drawPref);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the window was not removed within the second, the badge is
                            // cleared and removal is disarmed.
                            if (remove[startId]){
                                remove[startId] = false;
                                floatingView[startId].setImageDrawable(null);
                            }
                        }
                    }, 1000);

                    // Returning true consumes the long press, so the release that ends it does not
                    // also fire the click.
                    return true;
                }
            });
        }
        // serviceMode decides the restart behaviour for accepted starts; rejected starts return
        // START_NOT_STICKY.
        return functionsClass.serviceMode();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        functionsClass = new FunctionsClass(getApplicationContext());
        // BindServices is started together with this service, and the click handler may stop it
        // once no windows are left.
        startService(new Intent(getApplicationContext(), BindServices.class));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
