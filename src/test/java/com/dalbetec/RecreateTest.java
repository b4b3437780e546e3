/*
 * Recreates the main activity mid-task and checks what survives. The first test looks for the same
 * app-state object, the pager's current page and the history. It also expects the results list
 * with six map markers and one map fragment, and an open filter dialog holding a choice not yet
 * applied. The second test does the same for the route page's typed places and for route results.
 * Each recreation goes through recreate(), which asserts a new activity instance sharing the old
 * taskFragment.
 */
package com.dalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;

import app.dialog.FilterDialog;
import app.pages.PagesResultsFragment;
import app.pages.RouteResultsFragment;
import app.search.route.RouteFragment;

@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class RecreateTest {

    private static MainActivity recreate() {
        // Reads App.activity, so an activity must already have been started.
        MainActivity before = App.activity;
        MainActivity after = App.recreate();
        assertNotSame(before, after);
        assertSame("the app state is kept", before.taskFragment, after.taskFragment);
        return after;
    }

    @Test
    public void resultsPageOrderHistoryAndAnOpenDialogComeBack() {
        App.preselect("fleet");
        MainActivity first = App.startAtHome();
        SearchTest.search(first, "Portland");
        App.awaitPage(first, PagesResultsFragment.class, 20000);
        // Waits for six result groups; the same count is checked again after recreation.
        App.await("the results", () -> ((PagesResultsFragment) App.page(first)).resultsAdapter.getGroupCount() == 6, 10000);
        App.click(App.find(first, R.id.pages_results_filter));
        FilterDialog open = App.awaitDialog(first, FilterDialog.class);
        // The option is checked directly without pressing apply, so the restored dialog must bring
        // back an unapplied choice.
        App.run(() -> open.filterAdapter.groups.get(3).options.get(0).checked = true);
        int item = App.main(() -> first.pager.getCurrentItem());
        // Copied, so the comparison later is made against a snapshot rather than the list the
        // activity keeps.
        ArrayList<Integer> history = new ArrayList<>(first.history);

        MainActivity activity = recreate();
        App.awaitPage(activity, PagesResultsFragment.class, 20000);
        assertEquals(item, App.main(() -> activity.pager.getCurrentItem()).intValue());
        assertEquals(history, App.main(() -> activity.history));
        PagesResultsFragment results = (PagesResultsFragment) App.main(() -> App.page(activity));
        assertEquals(6, App.main(results.resultsAdapter::getGroupCount).intValue());
        App.await("the markers again", () -> results.googleMap != null && results.googleMap.markers.size() == 6, 10000);
        // Exactly one child fragment, so restoring must not add a second map fragment.
        assertEquals("one map", 1, App.main(() -> results.getChildFragmentManager().getFragments().size()).intValue());
        FilterDialog dialog = App.awaitDialog(activity, FilterDialog.class);
        assertTrue("the unapplied choice", App.main(() -> dialog.filterAdapter.groups.get(3).options.get(0).checked));
    }

    @Test
    public void routeRowsAndRouteResultsComeBack() {
        App.preselect("fleet");
        App.startAtHome();
        ListView rows = RouteTest.openRoute(App.activity);
        App.click(App.find(App.activity, R.id.pages_route_add_destination));
        RouteTest.type(rows, 0, "Portland");
        RouteTest.type(rows, 1, "Salem");
        RouteTest.type(rows, 2, "Eugene");
        App.tap(App.main(() -> rows.getChildAt(0).findViewById(R.id.pages_route_location_id)));

        MainActivity activity = recreate();
        App.awaitPage(activity, RouteFragment.class, 20000);
        RouteFragment route = (RouteFragment) App.main(() -> App.page(activity));
        // The three places come back in the order they were typed.
        assertEquals(java.util.Arrays.asList("Portland", "Salem", "Eugene"), App.main(() -> route.routeAdapter.getLocations()));

        App.tap(App.find(activity, R.id.pages_route_route));
        App.skipAlertTime();
        App.awaitPage(activity, RouteResultsFragment.class, 20000);
        RouteResultsFragment results = (RouteResultsFragment) App.main(() -> App.page(activity));
        // Waits for more than one group, meaning route rows beyond the first have loaded.
        App.await("the route", () -> results.adapter.getGroupCount() > 1, 10000);
        int rowsShown = App.main(results.adapter::getGroupCount);

        MainActivity again = recreate();
        App.awaitPage(again, RouteResultsFragment.class, 20000);
        RouteResultsFragment restored = (RouteResultsFragment) App.main(() -> App.page(again));
        assertEquals(rowsShown, App.main(restored.adapter::getGroupCount).intValue());
        // The last item is the end of the route, titled with the final place.
        assertEquals("Eugene", App.main(() -> restored.adapter.items.get(restored.adapter.items.size() - 1).title));
    }
}
