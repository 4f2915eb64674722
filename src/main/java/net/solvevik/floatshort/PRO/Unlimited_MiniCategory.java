/*
 * Shows a small floating panel for a saved category, one panel per start request, with the
 * category name and three app icons next to a move button and a close button. The name and the up,
 * left and right packages come from a preferences file named by the "categoryName" extra. The
 * panel position comes from a file named after the category plus the "listPosition" extra. Tapping
 * the name or any icon removes the panel and starts Unlimited_Category with the same two extras.
 * Per-request data sits in arrays indexed by startId that the listeners capture, while the view
 * fields and position fields are overwritten by each request.
 */
package net.solvevik.floatshort.PRO;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Unlimited_MiniCategory extends Service {

    FunctionsClass functionsClass;

    WindowManager windowManager;

    /**
     * Defaults grow by 13 per accepted request, so panels with no saved position cascade from
     * 32,32, then 45,45.
     */
    int xInit = 19;
    int yInit = 19;
    int xPos, yPos;

    /**
     * These fields point at the views of the most recently inflated panel. Listeners are attached
     * at setup time, so older panels keep working after the fields move on.
     */
    RelativeLayout categoryItemFull;
    TextView categoryNameView;
    Button move, close;
    ImageView iconUp, iconLeft, iconRight;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        System.out.println("StartID ::: " + startId);
        // Bound on the open windows, this one included, is three times the ".AppInfo" line count.
        // With 4 lines, up to 11 windows are accepted.
        final int ALLOW_MAX = functionsClass.countLine(".AppInfo")*3;

        if (PublicVariable.shortcutsCounter >= ALLOW_MAX) {

            Toast.makeText(getApplicationContext(), Html.fromHtml(getString(R.string.repeat)), Toast.LENGTH_LONG).show();

            // No panel opens for this request, so the count is lowered by one before returning.
            PublicVariable.shortcutsCounter--;
            return START_NOT_STICKY;
        } else {

            final String[] categoryName = new String[startId + 1];
            final int[] listPosition = new int[startId + 1];
            categoryName[startId] = intent.getStringExtra("categoryName");
            // The value is -1 when the extra is missing, and it then becomes part of the position
            // file name below.
            listPosition[startId] = intent.getIntExtra("listPosition", -1);

            SharedPreferences sharedPrefCat = getSharedPreferences(categoryName[startId], Activity.MODE_PRIVATE);

            // Each key falls back to a placeholder: the geeksempire string for the name and this
            // app's own package for each icon slot.
            final String category = sharedPrefCat.getString("category", getString(R.string.geeksempire));
            final String packageUp = sharedPrefCat.getString("up", getPackageName());
            final String packageLeft = sharedPrefCat.getString("left", getPackageName());
            final String packageRight = sharedPrefCat.getString("right", getPackageName());

            final Drawable up, left, right;
            // A slot still holding this app's package counts as unset and shows the pick drawable
            // instead of an app icon.
            if (packageUp.equals(getPackageName())) {
                up = getDrawable(R.drawable.pick);
            } else {
                up = functionsClass.appIcon(packageUp);
            }
            if (packageLeft.equals(getPackageName())) {
                left = getDrawable(R.drawable.pick);
            } else {
                left = functionsClass.appIcon(packageLeft);
            }
            if (packageRight.equals(getPackageName())) {
                right = getDrawable(R.drawable.pick);
            } else {
                right = functionsClass.appIcon(packageRight);
            }

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final ViewGroup[] floatingView = new ViewGroup[startId + 1];
            floatingView[startId] = (ViewGroup) layoutInflater.inflate(R.layout.category_floating_mini, null, false);

            categoryItemFull = (RelativeLayout) floatingView[startId].findViewById(R.id.categoryItemFull);

            categoryNameView = (TextView) floatingView[startId].findViewById(R.id.categoryName);

            move = (Button) floatingView[startId].findViewById(R.id.move);
            close = (Button) floatingView[startId].findViewById(R.id.close);

            iconUp = (ImageView) floatingView[startId].findViewById(R.id.iconUp);
            iconUp.bringToFront();
            iconLeft = (ImageView) floatingView[startId].findViewById(R.id.iconLeft);
            iconRight = (ImageView) floatingView[startId].findViewById(R.id.iconRight);

            // While the category is still the placeholder, the name and icons keep their layout
            // defaults and the drawables chosen above are not applied.
            if (!category.equals(getString(R.string.geeksempire))) {
                categoryNameView.setText(category);

                iconUp.setBackground(up);
                iconLeft.setBackground(left);
                iconRight.setBackground(right);
            }

            // 87 dp converted to pixels for the screen density, for example 261 px at density 3.0;
            // both sides of the square window use it.
            int HW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 87, getResources().getDisplayMetrics());

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            // TYPE_PHONE puts the panel above other apps, and FLAG_NOT_FOCUSABLE leaves key input
            // to the app beneath while the panel still takes touches.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(HW, HW,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // Category "Games" at list position 2 keeps its position in the file "Games2".
            final String nameForPosition = category + listPosition[startId];

            SharedPreferences sharedPrefPosition = getSharedPreferences(nameForPosition, MODE_PRIVATE);
            xInit += 13;
            yInit += 13;
            xPos = sharedPrefPosition.getInt("X", xInit);
            yPos = sharedPrefPosition.getInt("Y", yInit);

            // With TOP|START gravity, x and y are pixel offsets from the top and start edges of
            // the screen.
            params.gravity = Gravity.TOP | Gravity.START;

            params.x = xPos;
            params.y = yPos;
            params.windowAnimations = android.R.style.Animation_Dialog;
            windowManager.addView(floatingView[startId], params);

            categoryNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The full category service starts 5 ms later on this thread's handler, after
                    // the panel below is removed. This service stops only if no other window is
                    // open.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent m = new Intent(getApplicationContext(), Unlimited_Category.class);
                            m.putExtra("categoryName", categoryName[startId]);
                            m.putExtra("listPosition", listPosition[startId]);
                            m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(m);
                        }
                    }, 5);

                    // The panel is removed at once, before the posted start runs; isShown skips a
                    // view that is no longer on screen. The counter is left unchanged on this
                    // path.
                    if (floatingView[startId] != null && floatingView[startId].isShown()) {
                        windowManager.removeView(floatingView[startId]);
                        if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                    }
                }
            });

            // The up, left and right icons behave like the name: each opens the full category
            // service with the same extras and removes this panel.
            iconUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent m = new Intent(getApplicationContext(), Unlimited_Category.class);
                            m.putExtra("categoryName", categoryName[startId]);
                            m.putExtra("listPosition", listPosition[startId]);
                            m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(m);
                        }
                    }, 5);

                    if (floatingView[startId] != null && floatingView[startId].isShown()) {
                        windowManager.removeView(floatingView[startId]);
                        if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                    }
                }
            });

            iconLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent m = new Intent(getApplicationContext(), Unlimited_Category.class);
                            m.putExtra("categoryName", categoryName[startId]);
                            m.putExtra("listPosition", listPosition[startId]);
                            m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(m);
                        }
                    }, 5);

                    if (floatingView[startId] != null && floatingView[startId].isShown()) {
                        windowManager.removeView(floatingView[startId]);
                        if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                    }
                }
            });

            iconRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent m = new Intent(getApplicationContext(), Unlimited_Category.class);
                            m.putExtra("categoryName", categoryName[startId]);
                            m.putExtra("listPosition", listPosition[startId]);
                            m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(m);
                        }
                    }, 5);

                    if (floatingView[startId] != null && floatingView[startId].isShown()) {
                        windowManager.removeView(floatingView[startId]);
                        if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                    }
                }
            });

            // The click listener is empty; dragging is handled entirely by the touch listener
            // below.
            move.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // Only touches on the move button drag the panel. The base positions from ACTION_DOWN
            // plus the finger's raw travel give the new spot; for example, a panel at 40,60
            // dragged by -15,25 goes to 25,85.
            move.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                private WindowManager.LayoutParams paramsF = params;
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            initialX = paramsF.x;
                            initialY = paramsF.y;

                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            // Returning false lets the Button's own handling take the down event;
                            // since a button is clickable, the rest of the gesture keeps arriving
                            // at this listener.
                            return false;

                        case MotionEvent.ACTION_UP:

                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

                            System.out.println("X :: " + paramsF.x + "\n Y :: " + paramsF.y);

                            // Reopens the file the start position came from, so the next panel for
                            // this category and position opens where this one was dropped; it is
                            // written on every lift, taps included.
                            SharedPreferences sharedPrefPosition = getSharedPreferences(nameForPosition, MODE_PRIVATE);

                            SharedPreferences.Editor editor = sharedPrefPosition.edit();
                            editor.putInt("X", paramsF.x);
                            editor.putInt("Y", paramsF.y);
                            editor.apply();

                            return false;

                        case MotionEvent.ACTION_MOVE:

                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

                            // Only MOVE redraws the window; UP stores the values without another
                            // layout update.
                            windowManager.updateViewLayout(floatingView[startId], paramsF);

                            return false;
                    }
                    return false;
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Closing lowers the counter in finally even if removeView throws. At zero the
                    // service stops, and BindServices is stopped as well only when the "stable"
                    // preference, true by default, is false.
                    if (floatingView[startId] != null && floatingView[startId].isShown()) {
                        try {
                            windowManager.removeView(floatingView[startId]);
                            if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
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
                }
            });

            // serviceMode supplies the restart mode returned to the system.
            return functionsClass.serviceMode();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Built before any start request, so onStartCommand can use it for the limit and the app
        // icons.
        functionsClass = new FunctionsClass(getApplicationContext());

        Intent background = new Intent(getApplicationContext(), BindServices.class);
        // BindServices is started each time this service is created.
        startService(background);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
