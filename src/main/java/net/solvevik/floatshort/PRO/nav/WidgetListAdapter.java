/*
 * Fills a list of saved app widgets: each row shows a live widget preview, the item's icon and
 * title, and a launch button tinted with the vibrant colour of that icon. getView binds each row
 * and, on every call, re-creates the helper, widget manager and widget host into shared fields, so
 * the click listeners read those fields as the latest bound row left them. Tapping launch copies a
 * size from the "sizes" preference into PublicVariable and asks FunctionsClass to float the
 * widget. Long taps, and taps on the title, open PopupWidget, which can start Unlimited_Widgets at
 * one of three sizes or remove the widget and restart WidgetHandler.
 */
package net.solvevik.floatshort.PRO.nav;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.solvevik.floatshort.PRO.FunctionsClass;
import net.solvevik.floatshort.PRO.PublicVariable;
import net.solvevik.floatshort.PRO.R;
import net.solvevik.floatshort.PRO.Unlimited_Widgets;
import net.solvevik.floatshort.PRO.WidgetHandler;

public class WidgetListAdapter extends BaseAdapter {
    Context context;
    Activity activity;
    ArrayList<NavDrawerItem> navDrawerItems;

    /**
     * The view fields below are overwritten by each getView call and hold the views of the row
     * bound most recently.
     */
    RelativeLayout fullItemWidget;
    RelativeLayout widgetView;
    Button runWidget;
    /**
     * Vibrant colour of the current row's icon, or R.color.default_color when it cannot be taken
     * from the icon.
     */
    int widgetLaunchColor;

    FunctionsClass functionsClass;

    AppWidgetManager mAppWidgetManager;
    AppWidgetHost mAppWidgetHost;

    TextView appName;
    ImageView appIcon;

    Palette currentColor;

    /**
     * Keeps the list itself, without copying it; activity is the screen that gets finished when a
     * widget is removed.
     */
    public WidgetListAdapter(Activity activity, Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.activity = activity;
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }


    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the id is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused, so only a fresh row inflates R.layout.widget_item, and it
        // does so without a parent.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.widget_item, null);
        }

        functionsClass = new FunctionsClass(context);

        mAppWidgetManager = AppWidgetManager.getInstance(context);
        // A new host with the fixed R.id.APPWIDGET_HOST_ID is made and started listening for every
        // bound row; the remove action later uses it to build a host view.
        mAppWidgetHost = new AppWidgetHost(context, R.id.APPWIDGET_HOST_ID);
        mAppWidgetHost.startListening();

        fullItemWidget = (RelativeLayout) convertView.findViewById(R.id.fullItemWidget);
        widgetView = (RelativeLayout) convertView.findViewById(R.id.widget);

        appName = (TextView) convertView.findViewById(R.id.label);
        appIcon = (ImageView) convertView.findViewById(R.id.icon);

        runWidget = (Button) convertView.findViewById(R.id.launch);

        /*Generate Launch Color from Item Icon, falling back to Brilliant Icon*/
        try {
            // The cast throws when the icon is not a BitmapDrawable, and a null icon fails here
            // too; both land in the catch, which falls back to the default colour.
            Bitmap bitmap = ((BitmapDrawable) navDrawerItems.get(position).getIcon()).getBitmap();
            if ((bitmap != null) && !bitmap.isRecycled()) {
                currentColor = Palette.from(bitmap).generate();
            } else {
                // A missing or recycled bitmap falls back to the palette of the bundled brilliant
                // drawable, so a row still gets an icon-derived colour.
                Bitmap bitmapTemp = BitmapFactory.decodeResource(context.getResources(), R.drawable.brilliant);
                currentColor = Palette.from(bitmapTemp).generate();
            }
            int defaultColor = context.getResources().getColor(R.color.default_color);
            // getVibrantColor returns defaultColor when the palette found no vibrant swatch.
            widgetLaunchColor = currentColor.getVibrantColor(defaultColor);
        } catch (Exception e) {
            widgetLaunchColor = context.getResources().getColor(R.color.default_color);
        }


        // mutate() keeps this colour on this row's launch button alone.
        LayerDrawable drawOpen = (LayerDrawable) context.getResources().getDrawable(R.drawable.draw_open).mutate();
        // The layer with id backtemp must be a GradientDrawable or this cast fails; only that
        // layer is recoloured.
        GradientDrawable backWidget = (GradientDrawable) drawOpen.findDrawableByLayerId(R.id.backtemp);
        backWidget.setColor(widgetLaunchColor);


        // Builds the live widget preview for this row's stored widget id inside widgetView.
        functionsClass.createWidgetByID(widgetView, navDrawerItems.get(position).getWidgetID());
        appName.setText(navDrawerItems.get(position).getTitle());
        appIcon.setImageDrawable(navDrawerItems.get(position).getIcon());

        runWidget.setBackground(drawOpen);
        runWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference defaults to "2". For example, "3" gives height 300 and width 320.
                // Any value other than "1" to "3" leaves the sizes from the previous launch in
                // place.
                String sizes = PreferenceManager.getDefaultSharedPreferences(context).getString("sizes", "2");

                if (sizes.equals("1")) {
                    PublicVariable.widgetH = 1;
                    PublicVariable.widgetW = 1;
                } else if (sizes.equals("2")) {
                    PublicVariable.widgetH = 130;
                    PublicVariable.widgetW = 320;
                } else if (sizes.equals("3")) {
                    PublicVariable.widgetH = 300;
                    PublicVariable.widgetW = 320;
                }

                // The globals must be set before this call, because the widget service is expected
                // to read the size from PublicVariable; it receives the whole list plus this
                // position.
                functionsClass.runUnlimitedWidgetsService(navDrawerItems, position);
            }
        });

        runWidget.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                PopupWidget(view, position);

                // Returning true consumes the long press, so the plain click does not also fire.
                return true;
            }
        });

        appIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PackageManager pm = context.getPackageManager();
                AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(navDrawerItems.get(position).getWidgetID());
                // No info for an id that is no longer bound or a removed provider: nothing to open
                if (appWidgetInfo == null) return;
                // This is null when the provider's package has no launcher activity, and then the
                // tap does nothing.
                Intent i = pm.getLaunchIntentForPackage(appWidgetInfo.provider.getPackageName());
                if (i != null) {
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        });
        appIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                PopupWidget(view, position);
                return true;
            }
        });

        appName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain tap on the title opens the same size and remove menu as a long press.
                PopupWidget(view, position);
            }
        });
        appName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                PopupWidget(view, position);
                return true;
            }
        });
        return convertView;
    }

    /**
     * Builds menu ids 0 to 2 from the first three entries of R.array.MOD, so that array needs at
     * least three items, and adds id 3 as REMOVE; these ids select the switch cases below.
     */
    public void PopupWidget(View v, final int position) {
        final PopupMenu popup = new PopupMenu(context, v);
        final String[] menuTitle = context.getResources().getStringArray(R.array.MOD);
        for (int popID = 0; popID < 3; popID++) {
            popup.getMenu().add(Menu.NONE, popID, Menu.NONE, menuTitle[popID]);
        }
        popup.getMenu().add(Menu.NONE, 3, Menu.NONE, "REMOVE");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        // The three size cases match the preference values "1", "2" and "3" in the
                        // launch button handler. Each case sets the size before startService so
                        // the service sees it, then counts one more floating shortcut.
                        PublicVariable.widgetH = 1;
                        PublicVariable.widgetW = 1;
                        final Intent ws = new Intent(context, Unlimited_Widgets.class);
                        ws.putExtra("widgetid", navDrawerItems.get(position).getWidgetID());
                        ws.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startService(ws);
                        PublicVariable.shortcutsCounter++;
                        popup.dismiss();
                        break;
                    case 1:

                        PublicVariable.widgetH = 130;
                        PublicVariable.widgetW = 320;
                        final Intent wm = new Intent(context, Unlimited_Widgets.class);
                        wm.putExtra("widgetid", navDrawerItems.get(position).getWidgetID());
                        wm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startService(wm);
                        PublicVariable.shortcutsCounter++;
                        popup.dismiss();
                        break;
                    case 2:
                        PublicVariable.widgetH = 300;
                        PublicVariable.widgetW = 320;
                        final Intent wl = new Intent(context, Unlimited_Widgets.class);
                        wl.putExtra("widgetid", navDrawerItems.get(position).getWidgetID());
                        wl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startService(wl);
                        PublicVariable.shortcutsCounter++;
                        popup.dismiss();
                        break;
                    case 3:
                        popup.dismiss();

                        // Removal builds a host view for the stored id and passes it, along with
                        // the widgetView field from the last bound row, to removeWidgetByID.
                        AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(navDrawerItems.get(position).getWidgetID());
                        AppWidgetHostView hostView = mAppWidgetHost.createView(context, navDrawerItems.get(position).getWidgetID(), appWidgetInfo);
                        new FunctionsClass(context).removeWidgetByID(hostView, widgetView, navDrawerItems.get(position).getWidgetID());

                        // The list screen is closed and, after a 3 ms delay, WidgetHandler is
                        // started as a new task so that it shows the list without the removed
                        // widget. The Handler posts to the looper of the thread that handles the
                        // menu click.
                        activity.finish();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent d = new Intent(context, WidgetHandler.class);
                                d.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(d);
                            }
                        }, 3);
                        break;
                }
                // Every menu item, an unknown id included, counts as handled.
                return true;
            }
        });

        popup.show();
    }


}
