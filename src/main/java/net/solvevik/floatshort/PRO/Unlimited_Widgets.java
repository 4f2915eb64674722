/*
 * Shows app widgets in floating overlay windows, one window for each start command that carries a
 * "widgetid" extra. onCreate must run first, since it sets up the FunctionsClass helper and the
 * widget host that onStartCommand relies on. Each accepted start inflates a window, tints its
 * buttons from the widget icon, restores the saved position and adds the window to the
 * WindowManager. The shared PublicVariable.shortcutsCounter is checked and decremented here to
 * decide when the service and BindServices stop. Dragging to the right edge, or the first popup
 * option, hands the widget to Unlimited_MiniWidgets with its id and position.
 */
package net.solvevik.floatshort.PRO;

import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.graphics.Palette;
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
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Unlimited_Widgets extends Service {

    FunctionsClass functionsClass;
    AppWidgetManager mAppWidgetManager;
    /**
     * Started in onCreate and stopped in onDestroy; while listening, its host views receive widget
     * updates.
     */
    AppWidgetHost mAppWidgetHost;
    AppWidgetHostView hostView;

    WindowManager windowManager;

    /**
     * These view and colour fields are overwritten by every start. The listeners built in
     * onStartCommand use the captured arrays and params, not these fields, so earlier windows keep
     * working.
     */
    RelativeLayout wholeViewWidget;
    ViewGroup widgetLayout;

    TextView label;
    ImageView icon;
    Button close;
    Palette currentColor;

    /**
     * Default spawn point for a window with no saved position. yInit grows by 13 on every accepted
     * start, so fresh windows cascade down the screen.
     */
    int xInit = 19;
    int yInit = 19;

    /**
     * Position read for the window being built; later drags change the window's params, not these
     * fields.
     */
    int xPos;
    int yPos;

    /**
     * Tint for the close and icon backgrounds, taken from the icon's vibrant colour or the default
     * colour.
     */
    int widgetCloseColor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {

        System.out.println("StartID ::: " + startId);

        // Open windows at or beyond this bound, this one included, are refused. For example, 4
        // lines in .AppInfo allow 11 windows, so a twelfth shows the repeat toast instead.
        int ALLOW_MAX = functionsClass.countLine(".AppInfo") * 3;
        if (PublicVariable.shortcutsCounter >= ALLOW_MAX) {

            Toast.makeText(getApplicationContext(), Html.fromHtml(getString(R.string.repeat)), Toast.LENGTH_LONG).show();
            // A refused start takes one off the shared counter, as the close paths do.
            PublicVariable.shortcutsCounter--;
            return START_NOT_STICKY;
        } else {

            // Only the startId slot is used. Each start gets its own arrays, and the listeners
            // below capture them, so every window keeps its own widget id and root view.
            final int appWidgetId[] = new int[startId + 1];
            appWidgetId[startId] = intent.getIntExtra("widgetid", -1);

            final AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId[startId]);
            // No info for a missing id or a removed provider: the start is dropped like a refused one
            if (appWidgetInfo == null) {
                // stopSelf() with no id stops the service outright, so this runs only when this
                // start is the sole counted window.
                if (PublicVariable.shortcutsCounter == 1) stopSelf();
                PublicVariable.shortcutsCounter--;
                return START_NOT_STICKY;
            }

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final ViewGroup viewGroups[] = new ViewGroup[startId + 1];
            viewGroups[startId] = (ViewGroup) layoutInflater.inflate(R.layout.widget_floating, null, false);

            // The fields are pointed at the new window's views before listeners are attached, so
            // each listener binds to this window's views.
            label = (TextView) viewGroups[startId].findViewById(R.id.label);
            icon = (ImageView) viewGroups[startId].findViewById(R.id.icon);
            close = (Button) viewGroups[startId].findViewById(R.id.close);
            wholeViewWidget = (RelativeLayout) viewGroups[startId].findViewById(R.id.whole_widget_view);
            widgetLayout = (ViewGroup) viewGroups[startId].findViewById(R.id.widget);

            label.setText(appWidgetInfo.loadLabel(getPackageManager()));
            widgetCloseColor = getResources().getColor(R.color.default_color);

            try {

                // An icon that is not a BitmapDrawable makes the cast throw; the catch below then
                // keeps the default colour.
                Drawable widgetIcon = appWidgetInfo.loadIcon(getApplicationContext(), DisplayMetrics.DENSITY_MEDIUM);
                Bitmap widgetIconBitmap = ((BitmapDrawable) widgetIcon).getBitmap();

                if (widgetIconBitmap != null && !widgetIconBitmap.isRecycled()) {
                    currentColor = Palette.from(widgetIconBitmap).generate();
                } else {
                    // A missing or recycled icon bitmap falls back to the bundled image for
                    // palette extraction.
                    currentColor = Palette.from(BitmapFactory.decodeResource(getResources(), R.drawable.brilliant)).generate();
                }

                widgetCloseColor = getResources().getColor(R.color.default_color);
                // getVibrantColor returns its argument when the palette has no vibrant swatch, so
                // the default colour survives.
                widgetCloseColor = currentColor.getVibrantColor(widgetCloseColor);
            } catch (Exception e) {
                e.printStackTrace();

                widgetCloseColor = getResources().getColor(R.color.default_color);
            }

            // mutate() keeps this tint on this window's close and icon backgrounds, so other
            // windows keep their own colour.
            LayerDrawable drawWidget = (LayerDrawable) getResources().getDrawable(R.drawable.draw_option).mutate();
            GradientDrawable backWidget = (GradientDrawable) drawWidget.findDrawableByLayerId(R.id.backtemp);
            backWidget.setColor(widgetCloseColor);

            LayerDrawable drawMove = (LayerDrawable) getResources().getDrawable(R.drawable.draw_move).mutate();
            GradientDrawable backMove = (GradientDrawable) drawMove.findDrawableByLayerId(R.id.backtemp);
            backMove.setColor(widgetCloseColor);

            close.setBackground(drawWidget);
            icon.setBackground(drawMove);

            // A host view is created for this widget id; it is attached to the window below.
            hostView = mAppWidgetHost.createView(this, appWidgetId[startId], appWidgetInfo);
            // PublicVariable sizes are in dp and are converted to pixels. For example, 200 dp at a
            // density of 2.0 gives 400 px.
            int widgetHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PublicVariable.widgetH, getResources().getDisplayMetrics());
            int widgetWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PublicVariable.widgetW, getResources().getDisplayMetrics());
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, getResources().getDisplayMetrics());

            int defHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

            // A 1 by 1 setting means the widget's own minimum size is used. Those minimums are
            // already in pixels, so no conversion is applied.
            if (PublicVariable.widgetW == 1 && PublicVariable.widgetH == 1) {
                widgetHeight = appWidgetInfo.minHeight;
                widgetWidth = appWidgetInfo.minWidth;
            }
            hostView.setMinimumHeight(widgetHeight);
            hostView.setMinimumWidth(widgetWidth);
            // The same pixel size is used for the content layout and for the overlay window below,
            // so the window matches the widget.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
            wholeViewWidget.setPadding(padding, padding, padding, padding);
            wholeViewWidget.setElevation(19f);
            wholeViewWidget.setLayoutParams(layoutParams);
            wholeViewWidget.requestLayout();

            // Default preferences are the fallback if building the per-widget file name throws;
            // positions are then read from that shared store.
            SharedPreferences sharedPrefPosition = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String xmlWidget;
            try {
                // Positions are kept per widget, in a preferences file named by the widget label
                // followed by its id.
                xmlWidget = appWidgetInfo.loadLabel(getPackageManager()) + appWidgetId[startId];
                sharedPrefPosition = this.getSharedPreferences(xmlWidget, Context.MODE_PRIVATE);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: the first accepted start uses y = 32 when no position is saved, and the
            // second uses y = 45.
            yInit = yInit + 13;
            xPos = sharedPrefPosition.getInt("X", xInit);
            yPos = sharedPrefPosition.getInt("Y", yInit);


            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            // TYPE_PHONE draws over other apps. FLAG_NOT_FOCUSABLE leaves key input with the app
            // underneath.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    widgetWidth,
                    widgetHeight,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            // START and TOP gravity make x and y offsets from the top-left corner, matching the
            // saved and dragged values.
            params.gravity = Gravity.START | Gravity.TOP;
            params.x = xPos;
            params.y = yPos;
            params.windowAnimations = android.R.style.Animation_Dialog;


            // The widget is bound and placed in the layout before the root is added to the window,
            // so it appears complete.
            hostView.setAppWidget(appWidgetId[startId], appWidgetInfo);
            widgetLayout.addView(hostView);
            windowManager.addView(viewGroups[startId], params);

            SharedPreferences sharedPrefMini = getSharedPreferences("MiniStatus", Context.MODE_PRIVATE);
            // Read once per window, so a later change to this preference does not affect windows
            // that are already open.
            final Boolean miniStatus = sharedPrefMini.getBoolean("mini", false);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Pixel sizes, compared with getRawX, which is also in pixels.
            final float screenHeight = displayMetrics.heightPixels;
            final float screenWidth = displayMetrics.widthPixels;

            // Drags the window by its label. DOWN records the start, MOVE moves the window, and UP
            // saves the final position.
            label.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                final WindowManager.LayoutParams paramsF = params;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = paramsF.x;
                            initialY = paramsF.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            // Returning false leaves the event to the label's own handling, which
                            // the click listener below makes consume DOWN.
                            return false;
                        case MotionEvent.ACTION_UP:
                            // UP recomputes the position from the total drag, the same way MOVE
                            // does, and persists it to the same preferences file that is read at
                            // start.
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

                            System.out.println("X :: " + paramsF.x + "\n" + " Y :: " + paramsF.y);

                            SharedPreferences sharedPrefPosition = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                            String xmlWidget;
                            try {
                                xmlWidget = appWidgetInfo.loadLabel(getPackageManager()) + appWidgetId[startId];
                                sharedPrefPosition = getSharedPreferences(xmlWidget, Context.MODE_PRIVATE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            SharedPreferences.Editor editor = sharedPrefPosition.edit();
                            editor.putInt("X", paramsF.x);
                            editor.putInt("Y", paramsF.y);
                            editor.apply();

                            return false;
                        case MotionEvent.ACTION_MOVE:
                            // New position = start position + finger travel. Example: x = 19, DOWN
                            // at rawX 100, MOVE at rawX 160 gives x = 79.
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

                            windowManager.updateViewLayout(viewGroups[startId], paramsF);

                            // dragged to the right edge: switch over to the mini widget
                            if (miniStatus && event.getRawX() > (screenWidth - (params.width / 2))) {
                                // Detaching the listener stops later MOVE events from starting the
                                // mini service again while this window is being removed.
                                v.setOnTouchListener(null);
                                try {
                                    final Handler handler = new Handler();
                                    // The mini service gets the widget id and the last position.
                                    // The 5 ms delay lets the removal below run first.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent m = new Intent(getApplicationContext(), Unlimited_MiniWidgets.class);
                                            m.putExtra("widgetid", appWidgetId[startId]);
                                            m.putExtra("X", paramsF.x);
                                            m.putExtra("Y", paramsF.y);
                                            m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startService(m);
                                        }
                                    }, 5);

                                    if (viewGroups[startId] != null) {
                                        // isShown guards against removing a window that is not
                                        // attached, which WindowManager would reject with an
                                        // exception.
                                        if (viewGroups[startId].isShown()) {
                                            windowManager.removeView(viewGroups[startId]);
                                            // The service stops only if no other window is
                                            // open.
                                            if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                                        }
                                    } else {
                                        // Reached only when this window's root is missing; the
                                        // event is consumed.
                                        return true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return false;
                    }
                    return false;
                }
            });

            // Setting a click listener makes the label clickable, so its default touch handling
            // claims the gesture and MOVE and UP keep arriving at the drag listener.
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Same drag, save and mini hand-off as the label, applied to the icon with a wider
            // edge zone.
            icon.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                final WindowManager.LayoutParams paramsF = params;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = paramsF.x;
                            initialY = paramsF.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            return false;
                        case MotionEvent.ACTION_UP:
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

                            System.out.println("X :: " + paramsF.x + "\n" + " Y :: " + paramsF.y);

                            // Unlike the label's handler, a failure while building the file name
                            // is not caught here and escapes the touch callback.
                            String xmlWidget = appWidgetInfo.loadLabel(getPackageManager()) + appWidgetId[startId];
                            SharedPreferences sharedPrefPosition = getSharedPreferences(xmlWidget, Context.MODE_PRIVATE);

                            SharedPreferences.Editor editor = sharedPrefPosition.edit();
                            editor.putInt("X", paramsF.x);
                            editor.putInt("Y", paramsF.y);
                            editor.apply();

                            return false;
                        case MotionEvent.ACTION_MOVE:
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                            try {
                                windowManager.updateViewLayout(viewGroups[startId], paramsF);
                            } catch (IllegalArgumentException e) {
                                // updateViewLayout throws IllegalArgumentException when the root
                                // is not attached, so the window is added again at the new
                                // position.
                                windowManager.addView(viewGroups[startId], paramsF);
                            }

                            // Threshold is the full window width from the edge. Example: 1080 -
                            // 400 gives rawX > 680, earlier than the label's 880.
                            if (miniStatus && event.getRawX() > (screenWidth - params.width)) {
                                v.setOnTouchListener(null);
                                try {
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent m = new Intent(getApplicationContext(), Unlimited_MiniWidgets.class);
                                            m.putExtra("widgetid", appWidgetId[startId]);
                                            m.putExtra("X", paramsF.x);
                                            m.putExtra("Y", paramsF.y);
                                            m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startService(m);
                                        }
                                    }, 5);

                                    if (viewGroups[startId] != null) {
                                        if (viewGroups[startId].isShown()) {
                                            windowManager.removeView(viewGroups[startId]);
                                            if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                                        }
                                    } else {
                                        return true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return false;
                    }
                    return false;
                }
            });

            // A tap opens the two-option menu; its actions use this window's captured arrays and
            // params.
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupWidgetOption(v, viewGroups, appWidgetId, startId, params);
                }
            });
            close.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // A long press closes this window without a menu, the same as the second menu
                    // option.
                    try {
                        if (viewGroups[startId] != null) {
                            if (viewGroups[startId].isShown()) {
                                windowManager.removeView(viewGroups[startId]);
                                if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // In finally, so the counter drops even when removal throws.
                        PublicVariable.shortcutsCounter--;

                        // At zero no window is left, so the service stops. BindServices is also
                        // stopped when the "stable" preference is false; it defaults to true.
                        if (PublicVariable.shortcutsCounter == 0) {
                            stopSelf();
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            if (!sharedPreferences.getBoolean("stable", true)) {
                                stopService(new Intent(getApplicationContext(), BindServices.class));
                            }
                        }
                    }
                    return true;
                }
            });

            // The restart behaviour after the system kills the service is whatever
            // FunctionsClass.serviceMode() returns.
            return functionsClass.serviceMode();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Built here because every onStartCommand needs it for the window limit and its return
        // value.
        functionsClass = new FunctionsClass(getApplicationContext());

        mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // The host id ties this host to the widgets it creates views for; the same resource id is
        // used every time the service is created.
        mAppWidgetHost = new AppWidgetHost(this, R.id.APPWIDGET_HOST_ID);
        mAppWidgetHost.startListening();

        // BindServices is started with the first window and stopped only by the close paths.
        startService(new Intent(getApplicationContext(), BindServices.class));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops widget updates to the host views once the service is destroyed.
        mAppWidgetHost.stopListening();
    }

    /**
     * Shows the close button's popup for one window. The arrays and startId select the window, and
     * paramsF carries its current position to the mini service.
     */
    public void PopupWidgetOption(View v, final ViewGroup viewGroups[], final int appWidgetId[], final int startId, final WindowManager.LayoutParams paramsF) {

        final PopupMenu popup = new PopupMenu(getApplicationContext(), v);
        String menuTitle[] = getResources().getStringArray(R.array.option);

        // Item ids equal array indices, so the first two strings of R.array.option map to cases 0
        // and 1.
        for (int popID = 0; popID < 2; popID++) {
            popup.getMenu().add(Menu.NONE, popID, Menu.NONE, menuTitle[popID]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Option 0 switches to the mini widget exactly as an edge drag does, without
                    // touching the counter.
                    case 0:
                        try {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent m = new Intent(getApplicationContext(), Unlimited_MiniWidgets.class);
                                    m.putExtra("widgetid", appWidgetId[startId]);
                                    m.putExtra("X", paramsF.x);
                                    m.putExtra("Y", paramsF.y);
                                    m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startService(m);
                                }
                            }, 5);

                            if (viewGroups[startId] != null) {
                                if (viewGroups[startId].isShown()) {
                                    windowManager.removeView(viewGroups[startId]);
                                    if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // Option 1 closes the window. Unlike the long press, the counter is
                    // decremented only when the root exists and is shown.
                    case 1:
                        try {
                            if (viewGroups[startId] != null) {
                                if (viewGroups[startId].isShown()) {
                                    try {
                                        if (viewGroups[startId] != null) {
                                            if (viewGroups[startId].isShown()) {
                                                windowManager.removeView(viewGroups[startId]);
                                                if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // This decrement also runs if removal throws. When it
                                        // reaches zero, it stops the service and possibly
                                        // BindServices, as the long press does.
                                        PublicVariable.shortcutsCounter--;

                                        if (PublicVariable.shortcutsCounter == 0) {
                                            stopSelf();
                                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            if (!sharedPreferences.getBoolean("stable", true)) {
                                                stopService(new Intent(getApplicationContext(), BindServices.class));
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                }
                // Returning true marks the selection as handled for every item.
                return true;
            }
        });

        popup.show();

    }
}
