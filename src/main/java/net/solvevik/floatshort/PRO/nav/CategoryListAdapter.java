/*
 * Binds editable category rows to a shared list of NavDrawerItem. Each row has a name field, three
 * app slots and a run button. Touching a row's name or slot copies its category into the static
 * categoryPosforSave. The adapter's own onClick then reads that value to decide whether a slot
 * button opens a context menu, and records that button's id in viewId. A long press on any run
 * button flips one editMode flag shared by every row. With it on, Done on the name renames the
 * category in storage and asks the hosting CategoryHandler to reload; with it off, the new name is
 * kept only in the list item.
 */
package net.solvevik.floatshort.PRO.nav;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.solvevik.floatshort.PRO.CategoryHandler;
import net.solvevik.floatshort.PRO.FunctionsClass;
import net.solvevik.floatshort.PRO.R;

public class CategoryListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Static, so it outlives any one adapter. Every touch, focus loss, Done and run click
     * overwrites it with the category of the row involved, and onClick reads whatever was written
     * last.
     */
    public static String categoryPosforSave = null;
    /**
     * Id of the slot button that last opened the context menu. It is left unchanged when the
     * warning shows instead.
     */
    public static int viewId = 0;
    Context context;
    Activity activity;
    ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * These view fields are reassigned on each getView call, so they hold the views of the row
     * bound most recently, not of any given row. The listeners below capture position instead.
     */
    EditText categoryName;
    Button iconUp, iconLeft, iconRight, runCat;
    RelativeLayout categoryItemFull;
    String packUp;
    String packLeft;
    String packRight;
    FunctionsClass functionsClass;
    /**
     * One flag for the whole adapter, not per row: a long press on any row's run button changes
     * how Done and focus loss behave on every row.
     */
    boolean editMode = false;

    public CategoryListAdapter(Activity activity, Context context, ArrayList<NavDrawerItem> navDrawerItems) {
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
        // Reuses a recycled row when the list offers one. Everything below rebinds text,
        // backgrounds and listeners, so nothing from the row's previous position is left.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_category, null);
        }

        // A new FunctionsClass is built on each bind, and the field keeps the latest one, which
        // the listeners and onClick then use.
        functionsClass = new FunctionsClass(context);

        categoryItemFull = (RelativeLayout) convertView.findViewById(R.id.categoryItemFull);

        categoryName = (EditText) convertView.findViewById(R.id.categoryName);

        iconUp = (Button) convertView.findViewById(R.id.iconUp);
        iconUp.setOnClickListener(this);

        iconRight = (Button) convertView.findViewById(R.id.iconRight);
        iconRight.setOnClickListener(this);

        iconLeft = (Button) convertView.findViewById(R.id.iconLeft);
        iconLeft.setOnClickListener(this);

        runCat = (Button) convertView.findViewById(R.id.runCat);

        // getPackName must hold at least three entries, read in the fixed order up, left, right.
        // The same order is written back under those keys on a rename.
        packUp = navDrawerItems.get(position).getPackName()[0];
        packLeft = navDrawerItems.get(position).getPackName()[1];
        packRight = navDrawerItems.get(position).getPackName()[2];

        Drawable up;
        Drawable left;
        Drawable right;
        // A slot holding this app's own package name counts as empty and shows the pick_app
        // placeholder; any other package shows the icon that appIcon returns for it.
        if (packUp.equals(context.getPackageName())) {
            up = context.getDrawable(R.drawable.pick_app);
        } else {
            up = functionsClass.appIcon(packUp);
        }
        if (packLeft.equals(context.getPackageName())) {
            left = context.getDrawable(R.drawable.pick_app);
        } else {
            left = functionsClass.appIcon(packLeft);
        }
        if (packRight.equals(context.getPackageName())) {
            right = context.getDrawable(R.drawable.pick_app);
        } else {
            right = functionsClass.appIcon(packRight);
        }

        // A row named with the geeksempire string shows the layout's own empty text, and its
        // empty slots the pick_app placeholder, also on a recycled view.
        if (!navDrawerItems.get(position).getCategory().equals(context.getString(R.string.geeksempire))) {
            categoryName.setText(navDrawerItems.get(position).getCategory());
            iconUp.setBackground(up);
            iconLeft.setBackground(left);
            iconRight.setBackground(right);
        } else {
            categoryName.setText("");
            iconUp.setBackground(up);
            iconLeft.setBackground(left);
            iconRight.setBackground(right);
        }


        // Listeners are set anew on each bind, replacing those left on a recycled row, so each one
        // closes over the current position.
        categoryName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Outside edit mode, Done only hides the keyboard and writes the typed name into
                // the item and categoryPosforSave; nothing is written to files or preferences.
                if ((actionId == EditorInfo.IME_ACTION_DONE) && (editMode != true)) {

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

                    v.setText(v.getText().toString());

                    categoryPosforSave = v.getText().toString();
                    navDrawerItems.get(position).setCategory(categoryPosforSave);

                    System.out.println(categoryPosforSave);
                } else if ((actionId == EditorInfo.IME_ACTION_DONE) && (editMode == true)) {

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

                    // The old name is passed to removeCategoryLineFile before setCategory
                    // overwrites it; swapping these two steps would hand it the new name instead.
                    functionsClass.removeCategoryLineFile(navDrawerItems.get(position).getCategory());

                    v.setText(v.getText().toString());

                    categoryPosforSave = v.getText().toString();
                    navDrawerItems.get(position).setCategory(categoryPosforSave);

                    // The new name is appended to .CatInfo and gets its own SharedPreferences file
                    // named after it. For example, renaming Work to Games passes Work to
                    // removeCategoryLineFile, then writes Games to .CatInfo and to a preferences
                    // file called Games, which holds the name and the three slot packages.
                    functionsClass.saveFileAppendLine(".CatInfo", categoryPosforSave);

                    SharedPreferences sharedPrefEditCat = context.getSharedPreferences(categoryPosforSave, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefEditCat.edit();
                    editor.putString("category", categoryPosforSave);
                    editor.putString("up", navDrawerItems.get(position).getPackName()[0]);
                    editor.putString("left", navDrawerItems.get(position).getPackName()[1]);
                    editor.putString("right", navDrawerItems.get(position).getPackName()[2]);
                    editor.apply();

                    ((CategoryHandler) activity).reloadCategory();
                }

                // Returning false leaves the action unconsumed, so the editor's default handling
                // of Done still runs.
                return false;
            }
        });
        categoryName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Outside edit mode, losing focus copies the typed text into the item in memory
                // only. In edit mode Done saves it, and needs the old name still in the item.
                if (!hasFocus && editMode != true) {
                    navDrawerItems.get(position).setCategory(((EditText) v).getText().toString());
                    categoryPosforSave = navDrawerItems.get(position).getCategory();
                    System.out.println(categoryPosforSave);
                }
            }
        });
        categoryName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the name records this row's category before any click. Returning
                // false lets the touch go on to give focus and place the cursor.
                categoryPosforSave = navDrawerItems.get(position).getCategory();
                System.out.println(categoryPosforSave);

                // Green text marks a field touched in edit mode; dark text marks one touched
                // outside it.
                if (editMode == true) {
                    ((EditText) v).setTextColor(context.getResources().getColor(R.color.green));
                } else if (editMode == false) {
                    ((EditText) v).setTextColor(context.getResources().getColor(R.color.dark));
                }

                return false;
            }
        });
        iconUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The slot buttons record their row here on touch because the shared onClick has
                // no position of its own. Returning false lets the touch go on to become that
                // click.
                categoryPosforSave = navDrawerItems.get(position).getCategory();
                System.out.println(categoryPosforSave);
                return false;
            }
        });
        iconLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                categoryPosforSave = navDrawerItems.get(position).getCategory();
                System.out.println(categoryPosforSave);
                return false;
            }
        });
        iconRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                categoryPosforSave = navDrawerItems.get(position).getCategory();
                System.out.println(categoryPosforSave);
                return false;
            }
        });

        // Each long press toggles editMode, showing draw_option while it is on and draw_open while
        // it is off. Returning true consumes the press, so no click follows.
        runCat.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (editMode == false) {
                    v.setBackground(context.getDrawable(R.drawable.draw_option));
                    editMode = true;
                } else if (editMode == true) {
                    v.setBackground(context.getDrawable(R.drawable.draw_open));
                    editMode = false;
                }

                return true;
            }
        });
        runCat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The service is given both the category name and the list position.
                categoryPosforSave = navDrawerItems.get(position).getCategory();

                functionsClass.runUnlimitedCategoryService(categoryPosforSave, position);
            }
        });

        return convertView;
    }

    /**
     * The context menu opens only when the touched category is not the geeksempire name and has at
     * least 2 characters. This relies on a touch listener having set categoryPosforSave first; a
     * click with no touch before it, from a key or accessibility, gets the warning.
     */
    @Override
    public void onClick(View v) {
        // A touch on a slot comes before its click, so categoryPosforSave holds that row's
        // category. For example, a row named Ab opens the menu, while a row named A, or a null
        // value, shows cat_warning.
        System.out.println("Click " + categoryPosforSave);
        if (categoryPosforSave != null && !categoryPosforSave.equals(context.getString(R.string.geeksempire))
                && (categoryPosforSave.length() >= 2)) {
            functionsClass.openContextMenu(activity, v);
            // Records which of the up, left or right buttons opened the menu.
            viewId = v.getId();
        } else {
            Toast.makeText(context, context.getString(R.string.cat_warning), Toast.LENGTH_LONG).show();
        }
    }
}
