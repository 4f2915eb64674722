/*
 * Lists apps as checkable rows and lets the user bind or unbind each app to the gesture named by
 * PublicVariable.swipeID: down, left, right or double. A binding is kept in two places. One is a
 * marker file named after the item's title plus a gesture suffix, which getView checks to tick the
 * box. The other is a line in a per-gesture list file, which a click appends or removes. Clicking
 * a row toggles the marker, the list line and the checkbox together, while text, checkbox tint and
 * ripple take their colors from the textcolor preference, setAppTheme and the user's theme colors.
 */
package net.solvevik.floatshort.PRO.nav;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.solvevik.floatshort.PRO.FunctionsClass;
import net.solvevik.floatshort.PRO.PublicVariable;
import net.solvevik.floatshort.PRO.R;

public class SwipeListAdapter extends BaseAdapter {

    /**
     * One slot per list position, sized from the list when the adapter is built. getView stores
     * each row's checkbox at its position so the click listener can tick or clear it.
     */
    CheckBox[] swipeChoice;
    String PackageName;
    FunctionsClass functionsClass;
    private Activity activity;
    private Context context;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Set from getUserColors on each bind and reused below for the checkbox tint and the ripple
     * colors.
     */
    int themeTextColor;

    public SwipeListAdapter(Activity activity, Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.activity = activity;
        this.context = context;
        this.navDrawerItems = navDrawerItems;

        swipeChoice = new CheckBox[navDrawerItems.size()];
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
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.auto_item_card_list, null);
        }

        // A new FunctionsClass is built on every bind, and the field keeps the latest one, which
        // the click listeners then use.
        functionsClass = new FunctionsClass(context);

        RelativeLayout item = (RelativeLayout) convertView.findViewById(R.id.item);
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txtDesc = (TextView) convertView.findViewById(R.id.desc);
        swipeChoice[position] = (CheckBox) convertView.findViewById(R.id.autoChoice);

        FunctionsClass.ThemeColors themeColors = functionsClass.getUserColors();
        themeTextColor = themeColors.themeTextColor;

        // The textcolor preference defaults to "1" when unset. The description switches to the
        // light color only for "2"; any other value keeps the layout's color.
        String color = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("textcolor", "1");
        if (!(color.equals("1")) && color.equals("2")) {
            txtDesc.setTextColor(context.getResources().getColor(R.color.light));
        }

        // With setAppTheme true, the tint follows textcolor: dark for "1", light for "2", and for
        // any other value no tint is set here. With setAppTheme false, the tint is the user's
        // theme text color.
        if (functionsClass.setAppTheme() == true) {
            if (color.equals("1")) {
                swipeChoice[position].setButtonTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.dark)));
            } else if (color.equals("2")) {
                swipeChoice[position].setButtonTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.light)));
            }
        } else if (functionsClass.setAppTheme() == false) {
            swipeChoice[position].setButtonTintList(ColorStateList.valueOf(themeTextColor));
        }

        imgIcon.setImageDrawable(navDrawerItems.get(position).getIcon());
        txtDesc.setText(navDrawerItems.get(position).getDesc());

        // When swipeID is null or names no gesture, the checkbox stays cleared, also on a recycled
        // view.
        swipeChoice[position].setChecked(false);
        if (PublicVariable.swipeID != null) {
            // Only the marker file for the current gesture decides the tick, so the same app can
            // be ticked in one gesture's list and cleared in another's.
            if (PublicVariable.swipeID.equals(context.getString(R.string.swipe_down))) {
                // The item's title is the base of the marker file name: for a title pkg and the
                // down gesture, getFileStreamPath points at pkg.down in the app's private files
                // directory.
                String pack = navDrawerItems.get(position).getTitle();
                File autoFile = context.getFileStreamPath(pack + ".down");

                swipeChoice[position].setChecked(false);
                if (autoFile.exists() == true) {
                    swipeChoice[position].setChecked(true);
                } else {
                    swipeChoice[position].setChecked(false);
                }
            } else if (PublicVariable.swipeID.equals(context.getString(R.string.swipe_left))) {
                String pack = navDrawerItems.get(position).getTitle();
                File autoFile = context.getFileStreamPath(pack + ".left");

                swipeChoice[position].setChecked(false);
                if (autoFile.exists() == true) {
                    swipeChoice[position].setChecked(true);
                } else {
                    swipeChoice[position].setChecked(false);
                }
            } else if (PublicVariable.swipeID.equals(context.getString(R.string.swipe_right))) {
                String pack = navDrawerItems.get(position).getTitle();
                File autoFile = context.getFileStreamPath(pack + ".right");

                swipeChoice[position].setChecked(false);
                if (autoFile.exists() == true) {
                    swipeChoice[position].setChecked(true);
                } else {
                    swipeChoice[position].setChecked(false);
                }
            } else if (PublicVariable.swipeID.equals(context.getString(R.string.swipe_double))) {
                String pack = navDrawerItems.get(position).getTitle();
                File autoFile = context.getFileStreamPath(pack + ".double");

                swipeChoice[position].setChecked(false);
                if (autoFile.exists() == true) {
                    swipeChoice[position].setChecked(true);
                } else {
                    swipeChoice[position].setChecked(false);
                }
            }
        }


        // The handler reads swipeID when the row is clicked, not when it is bound, so if the
        // gesture changes after binding, the click toggles the new gesture.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (PublicVariable.swipeID == null) {
                    Toast.makeText(context, context.getString(R.string.retry_swipe), Toast.LENGTH_LONG).show();
                } else if (PublicVariable.swipeID.equals(context.getString(R.string.swipe_down))) {
                    String pack = navDrawerItems.get(position).getTitle();
                    File autoFile = context.getFileStreamPath(pack + ".down");

                    // An existing marker means the app is bound, so the marker is deleted, the
                    // title's line is removed from .swipeDown and the box is cleared. Otherwise
                    // the marker is written with the title as its content, the title is appended
                    // to .swipeDown and the box is ticked.
                    if (autoFile.exists() == true) {
                        context.deleteFile(navDrawerItems.get(position).getTitle() + ".down");
                        functionsClass.removeLine(".swipeDown", navDrawerItems.get(position).getTitle());
                        swipeChoice[position].setChecked(false);
                    } else {
                        functionsClass.saveFile(navDrawerItems.get(position).getTitle() + ".down",
                                navDrawerItems.get(position).getTitle());
                        functionsClass.saveFileAppendLine(".swipeDown", navDrawerItems.get(position).getTitle());
                        swipeChoice[position].setChecked(true);
                    }
                } else if (PublicVariable.swipeID.equals(context.getString(R.string.swipe_left))) {
                    String pack = navDrawerItems.get(position).getTitle();
                    File autoFile = context.getFileStreamPath(pack + ".left");

                    // Same toggle as for down, using the .left marker and the .swipeLeft list.
                    if (autoFile.exists() == true) {
                        context.deleteFile(navDrawerItems.get(position).getTitle() + ".left");
                        functionsClass.removeLine(".swipeLeft", navDrawerItems.get(position).getTitle());
                        swipeChoice[position].setChecked(false);
                    } else {
                        functionsClass.saveFile(navDrawerItems.get(position).getTitle() + ".left",
                                navDrawerItems.get(position).getTitle());
                        functionsClass.saveFileAppendLine(".swipeLeft", navDrawerItems.get(position).getTitle());
                        swipeChoice[position].setChecked(true);
                    }
                } else if (PublicVariable.swipeID.equals(context.getString(R.string.swipe_right))) {
                    String pack = navDrawerItems.get(position).getTitle();
                    File autoFile = context.getFileStreamPath(pack + ".right");

                    // Same toggle, using the .right marker and the .swipeRight list.
                    if (autoFile.exists() == true) {
                        context.deleteFile(navDrawerItems.get(position).getTitle() + ".right");
                        functionsClass.removeLine(".swipeRight", navDrawerItems.get(position).getTitle());
                        swipeChoice[position].setChecked(false);
                    } else {
                        functionsClass.saveFile(navDrawerItems.get(position).getTitle() + ".right",
                                navDrawerItems.get(position).getTitle());
                        functionsClass.saveFileAppendLine(".swipeRight", navDrawerItems.get(position).getTitle());
                        swipeChoice[position].setChecked(true);
                    }
                } else if (PublicVariable.swipeID.equals(context.getString(R.string.swipe_double))) {
                    String pack = navDrawerItems.get(position).getTitle();
                    File autoFile = context.getFileStreamPath(pack + ".double");

                    // Same toggle, using the .double marker and the .swipeDouble list.
                    if (autoFile.exists() == true) {
                        context.deleteFile(navDrawerItems.get(position).getTitle() + ".double");
                        functionsClass.removeLine(".swipeDouble", navDrawerItems.get(position).getTitle());
                        swipeChoice[position].setChecked(false);
                    } else {
                        functionsClass.saveFile(navDrawerItems.get(position).getTitle() + ".double",
                                navDrawerItems.get(position).getTitle());
                        functionsClass.saveFileAppendLine(".swipeDouble", navDrawerItems.get(position).getTitle());
                        swipeChoice[position].setChecked(true);
                    }
                } else {
                    // A non-null swipeID that names none of the four gestures gets the same retry
                    // toast as null, and nothing is written.
                    Toast.makeText(context, context.getString(R.string.retry_swipe), Toast.LENGTH_LONG).show();
                }
            }

        });

        // The ripple's mask and ripple color are both set to themeTextColor before the ripple
        // becomes the row background. The casts require ripple_effect to be a ripple whose layer
        // with id android.R.id.mask is a GradientDrawable.
        RippleDrawable drawItem = (RippleDrawable) context.getResources().getDrawable(R.drawable.ripple_effect);
        GradientDrawable gradientDrawable = (GradientDrawable) drawItem.findDrawableByLayerId(android.R.id.mask);
        gradientDrawable.setColor(themeTextColor);
        drawItem.setColor(ColorStateList.valueOf(themeTextColor));
        item.setBackground(drawItem);

        return convertView;
    }
}
