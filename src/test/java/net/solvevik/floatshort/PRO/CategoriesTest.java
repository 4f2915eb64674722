/*
 * Robolectric tests of the category editor and the floating category windows. A row is named with
 * the IME done action, and its slots are filled by tapping them and picking an app from the
 * context menu. Names go to ".CatInfo", and slot packages go to preferences named after the
 * category. Floating windows save their place when dragged. With "mini" on, a window pushed to the
 * screen edge swaps to a mini window, and tapping the mini window brings the full one back. Rules
 * cover unnamed rows and the counter after closes.
 */
package net.solvevik.floatshort.PRO;

import static net.solvevik.floatshort.PRO.HostApps.app;
import static net.solvevik.floatshort.PRO.HostApps.installMailAndMaps;
import static net.solvevik.floatshort.PRO.HostApps.runNext;
import static net.solvevik.floatshort.PRO.HostApps.touch;
import static net.solvevik.floatshort.PRO.HostApps.windows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import net.solvevik.floatshort.PRO.nav.CategoryListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    FunctionsClass functionsClass;
    CategoryHandler handler;
    ListView list;

    @Before
    public void setUp() {
        functionsClass = installMailAndMaps();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The counter and the async executor are set before the screen is built, because building
        // it already loads the list.
        PublicVariable.shortcutsCounter = 0;
        handler = Robolectric.buildActivity(CategoryHandler.class).setup().get();
        list = handler.findViewById(R.id.categorylist);
    }

    /**
     * Idles so pending adapter updates reach the list, then returns the child view at that
     * position.
     */
    View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position);
    }

    void name(View row, String name) {
        EditText categoryName = row.findViewById(R.id.categoryName);
        categoryName.setText(name);
        // The done action commits the typed name.
        categoryName.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    String name(View row) {
        return ((EditText) row.findViewById(R.id.categoryName)).getText().toString();
    }

    /** A finger's tap: the touch listeners run before the click. */
    void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The RoboMenuItem id picks the app by index: the saved slots show that 1 is Maps and 0 is
     * Mail.
     */
    void choose(View row, int slot, int app) {
        tap(row.findViewById(slot));
        handler.onContextItemSelected(new RoboMenuItem(app));
    }

    @Test
    public void categoryIsNamedFilledRenamedAndFloated() {
        // A new list starts with one empty row.
        assertEquals(1, list.getAdapter().getCount());
        name(row(0), "Work");
        choose(row(0), R.id.iconUp, 1);
        choose(row(0), R.id.iconLeft, 0);

        assertArrayEquals(new String[]{"Work"}, functionsClass.readFileLine(".CatInfo"));
        SharedPreferences work = app().getSharedPreferences("Work", 0);
        assertEquals("com.example.maps", work.getString("up", null));
        assertEquals("com.example.mail", work.getString("left", null));
        // Saving the named row adds a fresh empty row below it. Naming the first row "Work" again
        // leaves that second row empty.
        assertEquals(2, list.getAdapter().getCount());
        name(row(0), "Work");
        assertEquals("", name(row(1)));

        View emptyRow = row(1);
        // A long click on the run button opens the name for editing. The focus changes around the
        // new text come before the done action. Renaming moves the slots: ".CatInfo" holds only
        // "Home", and Home's preferences keep Maps in up.
        row(0).findViewById(R.id.runCat).performLongClick();
        EditText typing = row(0).findViewById(R.id.categoryName);
        typing.requestFocus();
        typing.setText("Home");
        typing.clearFocus();
        name(row(0), "Home");
        // The empty row's view keeps its blank name through the rename.
        assertEquals("", name(emptyRow));
        assertArrayEquals(new String[]{"Home"}, functionsClass.readFileLine(".CatInfo"));
        assertEquals("com.example.maps", app().getSharedPreferences("Home", 0).getString("up", null));

        // A click on run floats the category and names it in the "categoryName" extra.
        row(0).findViewById(R.id.runCat).performClick();
        Intent floated = shadowOf(app()).getNextStartedService();
        assertEquals("Home", floated.getStringExtra("categoryName"));

        // The mini menu item turns on "mini" in the "CatMiniStatus" preferences.
        shadowOf(handler).clickMenuItem(R.id.mini);
        assertTrue(app().getSharedPreferences("CatMiniStatus", 0).getBoolean("mini", false));

        // RecoveryCategory floats Home again, as the one saved category.
        Robolectric.buildActivity(RecoveryCategory.class).setup();
        assertEquals("Home", shadowOf(app()).getNextStartedService().getStringExtra("categoryName"));
        // Binding row 1 into the recycled view of row 0 must clear the name, so an empty row never
        // shows an old one.
        assertEquals("", name(list.getAdapter().getView(1, row(0), list)));
    }

    /** Drags the window by its move button and answers the place it saved. */
    int drag(View window, int dx, String category) {
        // Presses, moves by dx and lifts on the move button. The saved X is read from the
        // preferences named by the category plus "0", the same 0 passed to
        // runUnlimitedCategoryService.
        touch(window.findViewById(R.id.move), MotionEvent.ACTION_DOWN, 100, 100);
        touch(window.findViewById(R.id.move), MotionEvent.ACTION_MOVE, 100 + dx, 100);
        touch(window.findViewById(R.id.move), MotionEvent.ACTION_UP, 100 + dx, 100);
        return app().getSharedPreferences(category + "0", 0).getInt("X", 0);
    }

    @Test
    public void floatingCategoryOpensAppsDragsAndSwapsToMiniAndBack() {
        // "mini" is on, Work has only its up slot filled and Play has none; both windows run on
        // one service as start ids 1 and 2.
        app().getSharedPreferences("CatMiniStatus", 0).edit().putBoolean("mini", true).commit();
        app().getSharedPreferences("Work", 0).edit().putString("category", "Work").putString("up", "com.example.maps").commit();
        app().getSharedPreferences("Play", 0).edit().putString("category", "Play").commit();
        functionsClass.runUnlimitedCategoryService("Work", 0);
        functionsClass.runUnlimitedCategoryService("Play", 0);
        runNext(runNext(Unlimited_Category.class, 1), 2);
        View window = windows().get(0);
        View other = windows().get(1);

        // The filled slot opens Maps; the empty right slot starts nothing.
        window.findViewById(R.id.iconUp).performClick();
        assertEquals("com.example.maps", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
        window.findViewById(R.id.iconRight).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Each window saves its own place: Work moves 50 from 32 to 82, and Play moves 20 from 45
        // to 65.
        assertEquals(32 + 50, drag(window, 50, "Work"));
        assertEquals(45 + 20, drag(other, 20, "Play"));
        int width = app().getResources().getDisplayMetrics().widthPixels;
        // Moving Work to the last pixel of the screen width removes its window. Play's window
        // keeps working, and its place grows by 10 to 75.
        touch(window.findViewById(R.id.move), MotionEvent.ACTION_DOWN, 100, 100);
        touch(window.findViewById(R.id.move), MotionEvent.ACTION_MOVE, width - 1, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, windows().size());
        assertEquals(45 + 20 + 10, drag(other, 10, "Play"));

        // The first item of Play's option menu closes it too.
        other.findViewById(R.id.option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().isEmpty());

        // Work, pushed to the edge, floats as the mini window with its name. Tapping the name
        // removes it, and the full window comes back under start id 2.
        assertEquals("Work", runNext(Unlimited_MiniCategory.class, 1).categoryNameView.getText().toString());
        windows().get(0).findViewById(R.id.categoryName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().isEmpty());
        runNext(Unlimited_Category.class, 2);
        assertEquals(1, windows().size());
    }

    @Test
    public void categoryRulesUnnamedRowRefusesAndMiniCloses() {
        // categoryPosforSave is static and outlives tests; clearing it leaves no row chosen for
        // saving.
        CategoryListAdapter.categoryPosforSave = null;
        // A plain click and a finger tap on a slot of the unnamed row both give the cat_warning
        // toast and save nothing.
        row(0).findViewById(R.id.iconUp).performClick();
        assertEquals(app().getString(R.string.cat_warning), ShadowToast.getTextOfLatestToast());
        tap(row(0).findViewById(R.id.iconUp));
        assertEquals(app().getString(R.string.cat_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(0, functionsClass.countLine(".CatInfo"));

        // runUnlimitedCategoryService raises the counter, and the mini window's close lowers it
        // back to 0.
        functionsClass.runUnlimitedCategoryService("Work", 0);
        app().startService(new Intent(app(), Unlimited_MiniCategory.class).putExtra("categoryName", "Work"));
        runNext(Unlimited_MiniCategory.class, 1);
        windows().get(0).findViewById(R.id.close).performClick();
        assertTrue(windows().isEmpty());
        assertEquals(0, PublicVariable.shortcutsCounter);
    }
}
