/*
 * Shows a saved category as a floating square window with up, left and right app shortcuts, one
 * window for each start request. onStartCommand reads the category's own preferences file for its
 * title and three package names, then restores a saved window position or staggers a new one. It
 * adds the view through WindowManager under the same cap on PublicVariable.shortcutsCounter as the
 * bookmark service. Dragging the move button moves the window and saves its position on release.
 * With the mini preference on, a drag past the right edge hands the category to
 * Unlimited_MiniCategory and removes this window, and so does the first option-menu item. The
 * second menu item closes the window and stops the service once the counter reaches zero.
 */
package net.solvevik.floatshort.PRO;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Unlimited_Category extends Service {

    FunctionsClass functionsClass;

    Button move;
    Button option;
    Button iconUp;
    Button iconLeft;
    Button iconRight;

    RelativeLayout categoryItemFull;
    TextView categoryNameView;

    WindowManager windowManager;

    /**
     * Stagger for windows with no saved position. Each start adds 13 to both values, so while this
     * instance lives the first such window opens at (32, 32) and the next at (45, 45).
     */
    int xInit = 19;
    int yInit = 19;
    int xPos;
    int yPos;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        System.out.println("StartID ::: " + startId);
        // Same cap as the bookmark service: three times the ".AppInfo" line count. Starts that
        // bring the open windows to it are refused.
        final int ALLOW_MAX = 3 * functionsClass.countLine(".AppInfo");

        if (PublicVariable.shortcutsCounter >= ALLOW_MAX) {
            Toast.makeText(getApplicationContext(), Html.fromHtml(getString(R.string.repeat)), Toast.LENGTH_LONG).show();
            // A refused start lowers the shared counter by one, and START_NOT_STICKY asks the
            // system not to restart the service for it.
            PublicVariable.shortcutsCounter--;
            return START_NOT_STICKY;
        } else {
            // Fresh arrays are made on each start and hold this start's values at index startId.
            // The listeners and PopupCategoryOption capture them, so each window keeps its own
            // name and list position even though later starts overwrite the view fields.
            final String[] categoryName = new String[startId + 1];
            final int[] listPosition = new int[startId + 1];

            categoryName[startId] = intent.getStringExtra("categoryName");

            // The value is -1 when the extra is absent, and it still becomes part of the position
            // key below.
            listPosition[startId] = intent.getIntExtra("listPosition", -1);

            // The preferences file is named after categoryName. A missing "category" entry
            // defaults to the geeksempire string. A missing "up", "left" or "right" entry defaults
            // to this app's package name, which the code treats as an empty slot: it shows the
            // pick icon and ignores taps.
            final SharedPreferences sharedPrefCat = getSharedPreferences(categoryName[startId], MODE_PRIVATE);
            final String category = sharedPrefCat.getString("category", getString(R.string.geeksempire));
            final String packUp = sharedPrefCat.getString("up", getPackageName());
            final String packLeft = sharedPrefCat.getString("left", getPackageName());
            final String packRight = sharedPrefCat.getString("right", getPackageName());

            Drawable up;
            if (packUp.equals(getPackageName())) {
                up = getDrawable(R.drawable.pick);
            } else {
                up = functionsClass.appIcon(packUp);
            }

            Drawable left;
            if (packLeft.equals(getPackageName())) {
                left = getDrawable(R.drawable.pick);
            } else {
                left = functionsClass.appIcon(packLeft);
            }

            Drawable right;
            if (packRight.equals(getPackageName())) {
                right = getDrawable(R.drawable.pick);
            } else {
                right = functionsClass.appIcon(packRight);
            }

            LayoutInflater layoutInflater
                    = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final ViewGroup[] views = new ViewGroup[startId + 1];

            views[startId]
                    = (ViewGroup) layoutInflater.inflate(R.layout.category_floating, null, false);

            categoryItemFull = (RelativeLayout) views[startId].findViewById(R.id.categoryItemFull);

            categoryNameView = (TextView) views[startId].findViewById(R.id.categoryName);

            move = (Button) views[startId].findViewById(R.id.move);
            option = (Button) views[startId].findViewById(R.id.option);
            iconUp = (Button) views[startId].findViewById(R.id.iconUp);
            iconLeft = (Button) views[startId].findViewById(R.id.iconLeft);
            iconRight = (Button) views[startId].findViewById(R.id.iconRight);

            // With the default title, the layout's own name text and button backgrounds are left
            // unchanged.
            if (!category.equals(getString(R.string.geeksempire))) {
                categoryNameView.setText(category);
                iconUp.setBackground(up);
                iconLeft.setBackground(left);
                iconRight.setBackground(right);
            }

            // Converts 175 dp to pixels and uses the result for both width and height. At density
            // 2.0 the window is 350 px square.
            int HW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 175, getResources().getDisplayMetrics());

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    HW,
                    HW,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // Positions are keyed by title plus list position. Category "Games" at position 3
            // reads the file "Games3", and release writes to the same key, so reopening that entry
            // restores its spot.
            String nameForPosition = category + listPosition[startId];
            SharedPreferences sharedPrefPosition = getSharedPreferences(nameForPosition, MODE_PRIVATE);
            xInit = xInit + 13;
            yInit = yInit + 13;
            // A saved X or Y wins over the stagger, but the stagger still advances when a saved
            // value is used.
            xPos = sharedPrefPosition.getInt("X", xInit);
            yPos = sharedPrefPosition.getInt("Y", yInit);

            params.gravity = Gravity.TOP | Gravity.START;
            params.x = xPos;
            params.y = yPos;
            params.windowAnimations = android.R.style.Animation_Dialog;

            windowManager.addView(views[startId], params);

            // The option button opens the two-item menu built in PopupCategoryOption, passing this
            // window's captured arrays and startId.
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupCategoryOption(view, views, categoryName, listPosition, startId);
                }
            });

            move.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // The mini preference is read once per start, so a change to it only affects windows
            // opened afterwards.
            SharedPreferences catMiniStatus = getSharedPreferences("CatMiniStatus", MODE_PRIVATE);
            final boolean miniStatus = catMiniStatus.getBoolean("mini", false);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float screenHeight = displayMetrics.heightPixels;
            final float screenWidth = displayMetrics.widthPixels;

            move.setOnTouchListener(new View.OnTouchListener() {
                // This is the params object given to addView, so moves and the saved position both
                // act on this window's layout.
                private WindowManager.LayoutParams paramsF = params;
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = paramsF.x;
                            initialY = paramsF.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            // The final position is recomputed from the up event and stored, but
                            // not reapplied, because the last move already placed the window.
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                            System.out.println("X :: " + paramsF.x + "\n Y :: " + paramsF.y);

                            String nameForPosition = category + listPosition[startId];
                            SharedPreferences sharedPrefPosition = getSharedPreferences(nameForPosition, MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPrefPosition.edit();
                            editor.putInt("X", paramsF.x);
                            editor.putInt("Y", paramsF.y);
                            // apply updates the in-memory preferences at once and writes them to
                            // disk in the background.
                            editor.apply();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Window at (32, 32) with a down at raw (100, 100) and a move to (160,
                            // 90) goes to (92, 22).
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(views[startId], paramsF);

                            // Dragging past the right edge switches to the mini category view
                            if (miniStatus) {
                                // The edge test uses the finger, not the window. With screenWidth
                                // 1080 and a 350 px window, the hand-off fires once raw X passes
                                // 1080 - 175 = 905.
                                if (event.getRawX() > (screenWidth - params.width / 2)) {
                                    // Clearing the listener stops later move events in the same
                                    // drag from starting the mini service again.
                                    v.setOnTouchListener(null);
                                    try {
                                        // The window is removed right away. The mini service
                                        // starts 5 ms later with the same categoryName and
                                        // listPosition extras.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent m = new Intent(getApplicationContext(), Unlimited_MiniCategory.class);

                                                m.putExtra("categoryName", categoryName[startId]);
                                                m.putExtra("listPosition", listPosition[startId]);

                                                m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startService(m);
                                            }
                                        }, 5);

                                        if (views[startId] != null) {
                                            if (views[startId].isShown()) {
                                                windowManager.removeView(views[startId]);
                                                // This hand-off leaves shortcutsCounter unchanged.
                                                // Only when this is the last counted window is the
                                                // service stopped, by startId.
                                                if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                                            }
                                        } else {
                                            return true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                    }
                    // Returning false lets the button's own touch handling run as well.
                    return false;
                }
            });

            // Each icon shows the app's name, then launches the stored package. An empty slot,
            // which holds this app's package name, does nothing.
            iconUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!packUp.equals(getPackageName())) {
                        Toast.makeText(getApplicationContext(), functionsClass.appName(packUp), Toast.LENGTH_SHORT).show();
                        PackageManager manager = getPackageManager();
                        Intent i = manager.getLaunchIntentForPackage(packUp);
                        // None for an app with no launcher activity or one removed since
                        if (i == null) return;
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                        // service context rather than from an activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            });

            iconLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!packLeft.equals(getPackageName())) {
                        Toast.makeText(getApplicationContext(), functionsClass.appName(packLeft), Toast.LENGTH_SHORT).show();
                        PackageManager manager = getPackageManager();
                        Intent i = manager.getLaunchIntentForPackage(packLeft);
                        // None for an app with no launcher activity or one removed since
                        if (i == null) return;
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            });

            iconRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!packRight.equals(getPackageName())) {
                        Toast.makeText(getApplicationContext(), functionsClass.appName(packRight), Toast.LENGTH_SHORT).show();
                        PackageManager manager = getPackageManager();
                        Intent i = manager.getLaunchIntentForPackage(packRight);
                        // None for an app with no launcher activity or one removed since
                        if (i == null) return;
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            });

            // The start mode returned to the system is chosen by functionsClass.serviceMode().
            return functionsClass.serviceMode();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // functionsClass must exist before onStartCommand runs. BindServices is started alongside
        // this service.
        functionsClass = new FunctionsClass(getApplicationContext());
        startService(new Intent(getApplicationContext(), BindServices.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds a popup anchored to the tapped option button from the first two strings of
     * R.array.option, using each index as the item id. The array must hold at least two entries.
     * The arrays and startId belong to the window whose button was tapped.
     */
    public void PopupCategoryOption(View v, final ViewGroup[] views, final String[] categoryName, final int[] listPosition, final int startId) {
        PopupMenu popup = new PopupMenu(getApplicationContext(), v);
        String[] menuTitle = getResources().getStringArray(R.array.option);
        for (int popID = 0; popID < 2; popID++) {
            popup.getMenu().add(Menu.NONE, popID, Menu.NONE, menuTitle[popID]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Item 0 hands the category to the mini service, as the edge drag does,
                    // without changing shortcutsCounter.
                    case 0:
                        try {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent m = new Intent(getApplicationContext(), Unlimited_MiniCategory.class);

                                    m.putExtra("categoryName", categoryName[startId]);
                                    m.putExtra("listPosition", listPosition[startId]);

                                    m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startService(m);
                                }
                            }, 5);

                            if (views[startId] != null)
                                if (views[startId].isShown()) {
                                    windowManager.removeView(views[startId]);
                                    if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                                }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Item 1 closes the window. The counter is lowered only when the view was
                    // still shown, and then even if removal throws.
                    case 1:
                        try {
                            if (views[startId] != null)
                                if (views[startId].isShown()) {
                                    try {
                                        windowManager.removeView(views[startId]);
                                        if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        PublicVariable.shortcutsCounter--;
                                        if (PublicVariable.shortcutsCounter == 0) {
                                            // At zero the service stops. BindServices stops as
                                            // well when the "stable" preference is false (it
                                            // defaults to true).
                                            stopSelf();
                                            if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                                    .getBoolean("stable", true))
                                                stopService(new Intent(getApplicationContext(), BindServices.class));
                                        }
                                    }
                                }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // Returning true marks the menu click as handled.
                return true;
            }
        });
        popup.show();
    }
}
