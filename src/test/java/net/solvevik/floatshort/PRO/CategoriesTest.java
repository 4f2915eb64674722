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
        PublicVariable.shortcutsCounter = 0;
        handler = Robolectric.buildActivity(CategoryHandler.class).setup().get();
        list = handler.findViewById(R.id.categorylist);
    }

    View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position);
    }

    void name(View row, String name) {
        EditText categoryName = row.findViewById(R.id.categoryName);
        categoryName.setText(name);
        categoryName.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** A finger's tap: the touch listeners run before the click. */
    void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void choose(View row, int slot, int app) {
        tap(row.findViewById(slot));
        handler.onContextItemSelected(new RoboMenuItem(app));
    }

    @Test
    public void categoryIsNamedFilledRenamedAndFloated() {
        assertEquals(1, list.getAdapter().getCount());
        name(row(0), "Work");
        choose(row(0), R.id.iconUp, 1);
        choose(row(0), R.id.iconLeft, 0);

        assertArrayEquals(new String[]{"Work"}, functionsClass.readFileLine(".CatInfo"));
        SharedPreferences work = app().getSharedPreferences("Work", 0);
        assertEquals("com.example.maps", work.getString("up", null));
        assertEquals("com.example.mail", work.getString("left", null));
        assertEquals(2, list.getAdapter().getCount());

        row(0).findViewById(R.id.runCat).performLongClick();
        name(row(0), "Home");
        assertArrayEquals(new String[]{"Home"}, functionsClass.readFileLine(".CatInfo"));
        assertEquals("com.example.maps", app().getSharedPreferences("Home", 0).getString("up", null));

        row(0).findViewById(R.id.runCat).performClick();
        Intent floated = shadowOf(app()).getNextStartedService();
        assertEquals("Home", floated.getStringExtra("categoryName"));

        shadowOf(handler).clickMenuItem(R.id.mini);
        assertTrue(app().getSharedPreferences("CatMiniStatus", 0).getBoolean("mini", false));

        Robolectric.buildActivity(RecoveryCategory.class).setup();
        assertEquals("Home", shadowOf(app()).getNextStartedService().getStringExtra("categoryName"));
    }

    @Test
    public void floatingCategoryOpensAppsDragsAndSwapsToMiniAndBack() {
        app().getSharedPreferences("Work", 0).edit().putString("category", "Work").putString("up", "com.example.maps").commit();
        functionsClass.runUnlimitedCategoryService("Work", 0);
        runNext(Unlimited_Category.class, 1);
        View window = windows().get(0);

        window.findViewById(R.id.iconUp).performClick();
        assertEquals("com.example.maps", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
        window.findViewById(R.id.iconRight).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());

        View move = window.findViewById(R.id.move);
        touch(move, MotionEvent.ACTION_DOWN, 100, 100);
        touch(move, MotionEvent.ACTION_UP, 150, 100);
        assertEquals(32 + 50, app().getSharedPreferences("Work0", 0).getInt("X", 0));

        window.findViewById(R.id.option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().isEmpty());

        runNext(Unlimited_MiniCategory.class, 1);
        windows().get(0).findViewById(R.id.categoryName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().isEmpty());
        runNext(Unlimited_Category.class, 2);
        assertEquals(1, windows().size());
    }

    @Test
    public void categoryRulesUnnamedRowRefusesAndMiniCloses() {
        tap(row(0).findViewById(R.id.iconUp));
        assertEquals(app().getString(R.string.cat_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(0, functionsClass.countLine(".CatInfo"));

        functionsClass.runUnlimitedCategoryService("Work", 0);
        app().startService(new Intent(app(), Unlimited_MiniCategory.class).putExtra("categoryName", "Work"));
        runNext(Unlimited_MiniCategory.class, 1);
        windows().get(0).findViewById(R.id.close).performClick();
        assertTrue(windows().isEmpty());
        assertEquals(0, PublicVariable.shortcutsCounter);
    }
}
