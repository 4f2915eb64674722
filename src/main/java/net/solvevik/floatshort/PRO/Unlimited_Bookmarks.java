/*
 * Shows a saved bookmark as a floating window over other apps, with one window for each start
 * request. onStartCommand refuses a start once the shared PublicVariable.shortcutsCounter reaches
 * a cap. Otherwise it inflates a layout, colours the window's chrome from the favicon's Palette,
 * loads the bookmark's local HTML copy into a WebView and adds the window through WindowManager.
 * Each window is dragged by its favicon and closed by its own close button, which lowers the
 * shared counter and stops the service at zero. onCreate must run first so functionsClass exists
 * when a start arrives.
 */
package net.solvevik.floatshort.PRO;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.graphics.Palette;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class Unlimited_Bookmarks extends Service {

    FunctionsClass functionsClass;

    /**
     * Vertical offset for the next window. Each start adds 10 before use, so while one service
     * instance lives the first window sits at y 15, the second at 25, and so on.
     */
    int yPos = 5;

    /**
     * Bookmark name from the "book" extra. It keys the favicon and domain lookups and names the
     * "<book>.html" file shown in the WebView.
     */
    String bookFile;

    /**
     * Shared by the domain bar, close button, favicon and the close drawable's background layer.
     * It is assigned only on API levels above KITKAT_WATCH, so below that it keeps its last value,
     * which is 0 before any assignment.
     */
    int closeColor;

    Palette currentColor;

    WindowManager windowManager;
    /**
     * These view fields are overwritten on every start, so they refer only to the newest window.
     * The listeners reach their own window through the captured bookmark array.
     */
    WebView webContent;
    TextView domain;
    ImageView favIcon;
    ImageView close;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        System.out.println("StartID ::: " + startId);

        bookFile = intent.getStringExtra("book");
        // Caps the open windows, this one included, below three times the line count of
        // ".AppInfo". For example, 4 lines allow 11 windows.
        final int ALLOW_MAX = 3 * functionsClass.countLine(".AppInfo");

        if (PublicVariable.shortcutsCounter >= ALLOW_MAX) {
            Toast.makeText(getApplicationContext(), Html.fromHtml(getString(R.string.repeat)), Toast.LENGTH_LONG).show();
            // A refused start still lowers the shared counter by one. START_NOT_STICKY asks the
            // system not to restart the service for it.
            PublicVariable.shortcutsCounter--;
            return START_NOT_STICKY;
        } else {
            LayoutInflater layoutInflater
                    = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // A new array is made on every call and only slot startId is filled.
            final ViewGroup[] bookmark = new ViewGroup[startId + 1];

            // The layout is inflated with a null parent, so its root gets its layout params from
            // addView below.
            bookmark[startId]
                    = (ViewGroup) layoutInflater.inflate(R.layout.bookmark_shortcut, null, false);

            webContent = (WebView) bookmark[startId].findViewById(R.id.webLoad);
            domain = (TextView) bookmark[startId].findViewById(R.id.domain);
            favIcon = (ImageView) bookmark[startId].findViewById(R.id.favIcon);
            close = (ImageView) bookmark[startId].findViewById(R.id.close);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                try {
                    // The palette comes from the favicon's bitmap, or from the bundled brilliant
                    // image when that bitmap is null or recycled. A null favicon, or one that is
                    // not a BitmapDrawable, throws here, and the catch falls back to
                    // default_color.
                    Drawable favDrawable = functionsClass.getFavIcon(bookFile);
                    favIcon.setImageDrawable(favDrawable);

                    Bitmap bitmapImage = ((BitmapDrawable) favDrawable).getBitmap();
                    if (bitmapImage != null && !bitmapImage.isRecycled()) {
                        currentColor = Palette.from(bitmapImage).generate();
                    } else {
                        Bitmap bitmapTemp = BitmapFactory.decodeResource(getResources(),
                                R.drawable.brilliant);
                        currentColor = Palette.from(bitmapTemp).generate();
                    }
                    // getVibrantColor returns default_color when the palette finds no vibrant
                    // swatch.
                    closeColor = currentColor.getVibrantColor(getResources().getColor(R.color.default_color));
                } catch (Exception e) {
                    e.printStackTrace();
                    closeColor = getResources().getColor(R.color.default_color);
                }
            }
            LayerDrawable drawWidget = (LayerDrawable) getResources().getDrawable(R.drawable.draw_close);
            GradientDrawable backWidget = (GradientDrawable) drawWidget.findDrawableByLayerId(R.id.backtemp);
            backWidget.setColor(closeColor);
            domain.setBackgroundColor(closeColor);
            domain.setText(functionsClass.getDomainName(bookFile));
            close.setBackgroundColor(closeColor);
            close.setImageDrawable(getResources().getDrawable(R.drawable.draw_close));
            favIcon.setBackgroundColor(closeColor);

            // getFileStreamPath resolves the name inside the app's private files directory, so
            // book "news" maps to files/news.html there.
            File html = getFileStreamPath(bookFile + ".html");

            webContent.getSettings().setJavaScriptEnabled(true);
            webContent.loadUrl("file:///" + html.getAbsolutePath());

            int H = PublicVariable.bookmarkH;
            int W = PublicVariable.bookmarkW;

            yPos = yPos + 10;

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // TYPE_PHONE keeps the window above other apps. FLAG_NOT_FOCUSABLE leaves key input to
            // the window behind, while touches inside still reach these views.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    W,
                    H,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.TOP | Gravity.START;
            params.x = 50;
            params.y = yPos;
            params.windowAnimations = android.R.style.Animation_Dialog;

            windowManager.addView(bookmark[startId], params);

            favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Dragging the favicon moves the floating bookmark window
            favIcon.setOnTouchListener(new View.OnTouchListener() {
                // This is the same params object passed to addView, so each move changes and
                // reapplies the window's own layout.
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
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The new position is the start position plus the finger's travel in
                            // screen pixels. For example, a window at (50, 15) with a down at raw
                            // (100, 200) and a move to (130, 260) goes to (80, 75).
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(bookmark[startId], paramsF);
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the favicon's own touch
                    // handling still runs.
                    return false;
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (bookmark[startId] != null)
                            if (bookmark[startId].isShown()) {
                                windowManager.removeView(bookmark[startId]);
                                // The service stops only with the last open window.
                                if (PublicVariable.shortcutsCounter == 1) stopSelf(startId);
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // This runs even when the view was already gone or removal threw, so every
                        // tap on close lowers the counter by one.
                        PublicVariable.shortcutsCounter--;
                        if (PublicVariable.shortcutsCounter == 0) {
                            // At zero the whole service stops. When the "stable" preference is
                            // false (it defaults to true), the BindServices service started in
                            // onCreate is stopped too.
                            stopSelf();
                            if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                    .getBoolean("stable", true))
                                stopService(new Intent(getApplicationContext(), BindServices.class));
                        }
                    }
                }
            });

            return functionsClass.serviceMode();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // functionsClass is created here because onStartCommand uses it at once. BindServices is
        // started alongside this service.
        functionsClass = new FunctionsClass(getApplicationContext());
        startService(new Intent(getApplicationContext(), BindServices.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
