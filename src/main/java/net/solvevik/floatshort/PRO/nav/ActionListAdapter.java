/*
 * Fills the rows of the action and recovery panels from NavDrawerItem entries and wires each row's
 * tap. A tap compares the row's title with localized strings. The recovery row floats again every
 * package listed in the ".Unlimited" file. A title found in screenTitles opens the activity at the
 * same index of screens. The text color follows the "textcolor" preference, which is read again
 * each time a row is bound.
 */
package net.solvevik.floatshort.PRO.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.solvevik.floatshort.PRO.AutomationHandler;
import net.solvevik.floatshort.PRO.BookmarkHandler;
import net.solvevik.floatshort.PRO.CategoryHandler;
import net.solvevik.floatshort.PRO.FunctionsClass;
import net.solvevik.floatshort.PRO.R;
import net.solvevik.floatshort.PRO.RecoveryBookmarks;
import net.solvevik.floatshort.PRO.RecoveryCategory;
import net.solvevik.floatshort.PRO.RecoveryWidgets;
import net.solvevik.floatshort.PRO.SettingGUI;
import net.solvevik.floatshort.PRO.WidgetHandler;

/**
 * Rows of the action and recovery panels. A tap runs what the row's title names.
 */
public class ActionListAdapter extends BaseAdapter {

    private Activity activity;
    private Context context;
    private ArrayList<NavDrawerItem> navDrawerItems;

    /** Each title of both panels, beside the screen its row opens. */
    int[] screenTitles = new int[]{R.string.widget, R.string.create_bookmark, R.string.group, R.string.automation,
            R.string.settingTitle, R.string.recoveryw, R.string.recov_book, R.string.recov_cat};
    /**
     * Must keep the length and order of screenTitles: index i of one pairs with index i of the
     * other. For example, R.string.settingTitle at index 4 opens SettingGUI.
     */
    Class<?>[] screens = new Class<?>[]{WidgetHandler.class, BookmarkHandler.class, CategoryHandler.class, AutomationHandler.class,
            SettingGUI.class, RecoveryWidgets.class, RecoveryBookmarks.class, RecoveryCategory.class};

    public ActionListAdapter(Activity activity, Context context, ArrayList<NavDrawerItem> navDrawerItems) {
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only the icon, the text, the color and the click
        // listener are set again below.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.act_card_list, null);
        }

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txtDesc = (TextView) convertView.findViewById(R.id.desc);
        imgIcon.setImageDrawable(navDrawerItems.get(position).getIcon());
        txtDesc.setText(navDrawerItems.get(position).getDesc());
        // Only "2" switches the text to the light color; the default "1" keeps the layout's own
        // color.
        if (PreferenceManager.getDefaultSharedPreferences(context).getString("textcolor", "1").equals("2")) {
            txtDesc.setTextColor(context.getResources().getColor(R.color.light));
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title is matched, not the shown desc. Panel rows built by the
                // one-argument-title constructor hold the same text in both.
                String title = navDrawerItems.get(position).getTitle();
                // recovery floats again every app that saveUnlimitedShortcutsService recorded
                if (title.equals(context.getString(R.string.recovery))) {
                    // Makes one runUnlimitedShortcutsService call for each line of ".Unlimited",
                    // in file order.
                    FunctionsClass functionsClass = new FunctionsClass(context);
                    for (String pack : functionsClass.readFileLine(".Unlimited")) {
                        functionsClass.runUnlimitedShortcutsService(pack);
                    }
                }
                // Each pair is checked without a break; a title that matches no entry opens no
                // screen.
                for (int screen = 0; screen < screens.length; screen++) {
                    if (title.equals(context.getString(screenTitles[screen]))) {
                        activity.startActivity(new Intent(context, screens[screen]));
                    }
                }
            }
        });

        return convertView;
    }
}
