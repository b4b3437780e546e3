/*
 * Runs model checks on an activity that is created but never started. The reorderable pager
 * adapter must swap slots only between beginUpdate and endUpdate and must carry its mapping
 * through saveState and restoreState. The activity's last-alert rule must hide an alert dismissed
 * after its last change. When the loader holds no dismissal time, that time is read from
 * preferences.
 */
package com.dalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Date;

import app.AppState;
import app.alert.AlertLoader;
import app.alert.AlertMessage;
import app.fragments.ReorderablePagerAdapter;

@RunWith(StandInRunner.class)
public class PagingRulesTest {

    /**
     * A fixed count of five and no fragments is enough to exercise the position mapping.
     */
    private static ReorderablePagerAdapter adapter(MainActivity activity) {
        return new ReorderablePagerAdapter(activity.getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 5;
            }

            @Override
            public androidx.fragment.app.Fragment getItem(int position) {
                return null;
            }
        };
    }

    @Test
    public void movesSwapSlotsAndTheMappingIsSavedAndRestored() {
        // buildActivity(...).get() creates the activity without running its lifecycle callbacks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        ReorderablePagerAdapter pages = adapter(activity);
        pages.beginUpdate();
        // Moves must sit between beginUpdate and endUpdate; the second test shows a move outside
        // them throws.
        pages.movePage(4, 1);
        pages.movePage(7, 0);
        pages.endUpdate();
        // Page 4 sits in slot 1 and page 1 took slot 4; other pages and unknown slots stay.
        assertEquals(4, pages.getPagePosition(1));
        assertEquals(1, pages.getPagePosition(4));
        assertEquals(0, pages.getPagePosition(9));
        ReorderablePagerAdapter restored = adapter(activity);
        // The saved state alone must rebuild the same mapping in a fresh adapter.
        restored.restoreState(pages.saveState(), null);
        assertEquals(4, restored.getPagePosition(1));
        assertEquals(1, restored.getPagePosition(4));
    }

    /**
     * Any RuntimeException satisfies this test, including a subclass thrown for another reason.
     */
    @Test(expected = RuntimeException.class)
    public void movesOutsideAnUpdateAreRefused() {
        adapter(Robolectric.buildActivity(MainActivity.class).get()).movePage(1, 2);
    }

    @Test
    public void anAlertClosedAfterItsLastChangeIsNotShown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.taskFragment = new AppState();
        AlertLoader loader = new AlertLoader(activity.getApplicationContext(), null);
        activity.taskFragment.alertLoader = loader;
        loader.alert = new AlertMessage();
        loader.alert.lastModified = new Date(1000000);
        // Changed at 1000000 ms and never dismissed, so the alert is returned.
        assertSame("never closed", loader.alert, activity.getLastAlert());
        // Dismissed at 2000000, after the change at 1000000, so it is hidden; the change at
        // 3000000 then comes after the dismissal and shows it again.
        loader.lastDismissed = new Date(2000000);
        assertNull("closed since", activity.getLastAlert());
        loader.alert.lastModified = new Date(3000000);
        assertSame("changed since it was closed", loader.alert, activity.getLastAlert());

        // The loader's own dismissal time is cleared before each preference case, so the time must
        // come from preferences.
        loader.lastDismissed = null;
        // A stored time later than the alert's last change hides it.
        activity.getSharedPreferences("AppPrefs", 0).edit().putString("pref_last_alert_dismissed", "2030-01-01 00:00:00").commit();
        assertNull("the closing time is read from preferences", activity.getLastAlert());
        loader.lastDismissed = null;
        // A value that cannot be parsed as a time leaves the alert shown, as if it had never been
        // dismissed.
        activity.getSharedPreferences("AppPrefs", 0).edit().putString("pref_last_alert_dismissed", "soon").commit();
        assertSame(loader.alert, activity.getLastAlert());
    }
}
