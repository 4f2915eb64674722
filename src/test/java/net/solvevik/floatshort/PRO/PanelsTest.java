/*
 * Robolectric tests of the two panels in the app list (ListGrid): the action panel opened by the
 * "pref" menu item and the recovery panel opened by "recov". Both panels fill the same list view
 * and overlay view, so the tests read rows from `acttionElementsList` and close the panel by
 * clicking `fullActionButton`. The static panel flags live in PublicVariable, so setUp clears them
 * before building the activity.
 */
package net.solvevik.floatshort.PRO;

import static net.solvevik.floatshort.PRO.HostApps.app;
import static net.solvevik.floatshort.PRO.HostApps.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    ListGrid listGrid;
    ListView rows;

    @Before
    public void setUp() {
        // Clears both static panel flags before building, so each test starts with both panels
        // marked closed.
        PublicVariable.actionCenter = false;
        PublicVariable.recoveryCenter = false;
        listGrid = Robolectric.buildActivity(ListGrid.class).setup().get();
        rows = listGrid.findViewById(R.id.acttionElementsList);
    }

    @Test
    public void actionPanelRowsOpenTheirScreensAndATapClosesIt() {
        shadowOf(listGrid).clickMenuItem(R.id.pref);
        View panel = listGrid.findViewById(R.id.fullActionButton);
        assertEquals(View.VISIBLE, panel.getVisibility());

        Class<?>[] screens = {WidgetHandler.class, BookmarkHandler.class, CategoryHandler.class, AutomationHandler.class, SettingGUI.class};
        assertEquals(screens.length, rows.getAdapter().getCount());
        for (int row = 0; row < screens.length; row++) {
            // Each row is built fresh by the adapter without being attached to the list, so the
            // click works only through listeners set in getView.
            rows.getAdapter().getView(row, null, rows).performClick();
            assertEquals(screens[row].getName(), shadowOf(listGrid).getNextStartedActivity().getComponent().getClassName());
        }

        panel.performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Closing the panel must also clear the static flag that marks the action panel open.
        assertFalse(PublicVariable.actionCenter);
    }

    @Test
    public void recoveryPanelFloatsRecordedShortcutsAndStartsRecoveries() {
        install("com.example.mail", "Mail");
        // Records Mail twice, once with each number.
        new FunctionsClass(app()).saveUnlimitedShortcutsService("com.example.mail", 1);
        new FunctionsClass(app()).saveUnlimitedShortcutsService("com.example.mail", 2);
        shadowOf(listGrid).clickMenuItem(R.id.recov);

        // The first recovery row floats the recorded app, and only one service start follows even
        // though Mail was recorded twice.
        rows.getAdapter().getView(0, null, rows).performClick();
        assertEquals("com.example.mail", shadowOf(app()).getNextStartedService().getStringExtra("pack"));
        assertNull(shadowOf(app()).getNextStartedService());

        Class<?>[] recoveries = {RecoveryWidgets.class, RecoveryBookmarks.class, RecoveryCategory.class};
        for (int row = 0; row < recoveries.length; row++) {
            // Rows 1 to 3 sit after the shortcut row and open the widget, bookmark and category
            // recovery screens in that order.
            rows.getAdapter().getView(row + 1, null, rows).performClick();
            assertEquals(recoveries[row].getName(), shadowOf(listGrid).getNextStartedActivity().getComponent().getClassName());
        }

        listGrid.findViewById(R.id.fullActionButton).performClick();
        assertFalse(PublicVariable.recoveryCenter);
    }
}
