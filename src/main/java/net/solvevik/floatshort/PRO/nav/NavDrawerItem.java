package net.solvevik.floatshort.PRO.nav;

import android.graphics.drawable.Drawable;

/**
 * One row of the app's lists: an action row, an app, a saved widget or a category.
 */
public class NavDrawerItem {

    String title;
    CharSequence desc;
    Drawable icon;
    int widgetID;
    String category;
    String[] packName;

    /** Action and recovery panel rows: the title names the row, desc shows it. */
    public NavDrawerItem(CharSequence title, Drawable icon) {
        this.title = title.toString();
        this.desc = title;
        this.icon = icon;
    }

    /** An app: desc is its name, title its package name. */
    public NavDrawerItem(String desc, String title, Drawable icon) {
        this.desc = desc;
        this.title = title;
        this.icon = icon;
    }

    /** A saved widget: its provider's name and icon, the launch drawable and its widget id. */
    public NavDrawerItem(String title, Drawable icon, Drawable iconOpen, int widgetID) {
        this.title = title;
        this.desc = title;
        this.icon = icon;
        this.widgetID = widgetID;
    }

    /** A category: its name and the packages of its up, left and right slots. */
    public NavDrawerItem(String category, String[] packName) {
        this.category = category;
        this.packName = packName;
    }

    public String getTitle() {
        return title;
    }

    public CharSequence getDesc() {
        return desc;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getWidgetID() {
        return widgetID;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String[] getPackName() {
        return packName;
    }
}
