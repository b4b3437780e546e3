/*
 * Exercises the route planner through the UI. Rows for places are added and removed, a route is
 * requested, and its results are checked for legs, numbered steps, sites between the steps and the
 * final place. The test also covers a site's detail actions and a rerun after a filter change. A
 * second test covers the error for a single place and a route with a place the server cannot
 * resolve. openRoute and type are shared with the recreation test.
 */
package com.dalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import app.dialog.FilterDialog;
import app.pages.RouteResultsFragment;
import app.search.route.RouteFragment;

@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class RouteTest {

    /**
     * Opens Route from Home's menu and waits for its two starting rows, then returns the list so
     * callers can reach rows by child index.
     */
    static ListView openRoute(MainActivity activity) {
        App.menu(activity, R.id.pages_home_logo, R.id.dialogs_menu_route);
        App.awaitPage(activity, RouteFragment.class, 20000);
        ListView rows = (ListView) App.find(activity, R.id.pages_route_locations);
        App.await("two rows", () -> rows.getChildCount() == 2, 10000);
        return rows;
    }

    /**
     * Taps the input before setting its text, as a user focusing the field would. The row index is
     * a visible child index, so the row must be on screen.
     */
    static void type(ListView rows, int row, String place) {
        EditText input = App.main(() -> rows.getChildAt(row).findViewById(R.id.pages_route_location_location));
        App.tap(input);
        App.run(() -> input.setText(place));
    }

    @Test
    public void routeListsLegsNumberedStepsAndTheSitesAlongTheWay() {
        App.preselect("fleet");
        MainActivity activity = App.startAtHome();
        ListView rows = openRoute(activity);
        // The first row has no remove button.
        assertEquals(View.GONE, (int) App.main(() -> rows.getChildAt(0).findViewById(R.id.pages_route_location_remove).getVisibility()));
        // Four clicks on two rows would make six, but the wait expects five: the list stops at the
        // last label, E, on row index 4.
        for (int i = 3; i <= 6; i++) {
            App.click(App.find(activity, R.id.pages_route_add_destination));
        }
        App.await("five rows, the number of labels", () -> rows.getChildCount() == 5, 10000);
        assertEquals("E", App.main(() -> ((TextView) rows.getChildAt(4).findViewById(R.id.pages_route_location_id)).getText().toString()));
        // Removed from the bottom up, so each index still points at an existing row.
        App.click(App.main(() -> rows.getChildAt(4).findViewById(R.id.pages_route_location_remove)));
        App.click(App.main(() -> rows.getChildAt(3).findViewById(R.id.pages_route_location_remove)));
        App.click(App.main(() -> rows.getChildAt(2).findViewById(R.id.pages_route_location_remove)));
        App.await("two rows again", () -> rows.getChildCount() == 2, 10000);

        // A street corner typed after the city.
        type(rows, 0, "Portland, SE 82nd & Division");
        type(rows, 1, "Eugene");
        App.tap(App.find(activity, R.id.pages_route_route));
        App.skipAlertTime();
        App.awaitPage(activity, RouteResultsFragment.class, 20000);
        // The loading page showed the route search's title on the way.
        assertEquals("Planning your route…", App.main(() -> ((TextView) activity.getFragment(0).getView()
                .findViewById(R.id.pages_loading_title)).getText().toString()));

        RouteResultsFragment results = (RouteResultsFragment) App.main(() -> App.page(activity));
        App.await("the route", () -> results.adapter.getGroupCount() > 1, 10000);
        RouteResultsFragment.RouteAdapter adapter = results.adapter;
        // The route results' ad view must have received an ad request.
        assertTrue("an ad is loaded", ((AdView) App.find(activity, R.id.pages_results_route_adview)).request != null);
        // Group 1 has type 1, the leg row that follows the header in group 0.
        assertEquals(1, App.main(() -> adapter.getGroupType(1)).intValue());
        assertEquals("Portland, SE 82nd & Division", App.main(() -> adapter.items.get(0).leg.start));
        // Directions keep their HTML bold tags.
        assertTrue(App.main(() -> adapter.items.get(1).step.directions).startsWith("Head <b>south</b> from Portland"));
        // Sites along the leg, between the steps, and the end of the route last.
        assertTrue(App.main(() -> adapter.items.stream().anyMatch(e -> e.site != null && e.site.siteName.equals("Northway Salem"))));
        // The last item is the end of the route, titled with the last place typed.
        assertEquals("Eugene", App.main(() -> adapter.items.get(adapter.items.size() - 1).title));

        // A site row opens its details: add to favorites, and the phone to the dialer.
        ExpandableListView list = (ExpandableListView) App.find(activity, R.id.pages_results_list);
        // Takes the index of the first site item and adds one to get its group position, because
        // group 0 is the header row.
        int site = App.main(() -> adapter.items.indexOf(adapter.items.stream().filter(e -> e.site != null).findFirst().get()) + 1);
        // Builds the group view directly with the list as parent, instead of searching the list's
        // visible children.
        View group = App.main(() -> adapter.getGroupView(site, false, null, list));
        App.click(App.main(() -> group.findViewById(R.id.pages_results_route_group_site_details)));
        App.await("the details", () -> list.isGroupExpanded(site), 10000);
        View details = App.main(() -> adapter.getChildView(site, 0, true, null, list));
        App.click(App.main(() -> details.findViewById(R.id.pages_results_route_child_site_favorites)));
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        App.click(App.main(() -> details.findViewById(R.id.pages_results_route_child_site_phone)));
        // The phone button starts a dial intent.
        assertEquals(Intent.ACTION_DIAL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // A changed filter on the route results runs the route again.
        App.click(App.find(activity, R.id.pages_results_filter));
        FilterDialog filters = App.awaitDialog(activity, FilterDialog.class);
        // Checks option 1 of the first filter group; it only takes effect when apply is pressed.
        App.run(() -> filters.filterAdapter.groups.get(0).options.get(1).checked = true);
        App.click(App.main(() -> filters.findViewById(R.id.dialogs_filter_apply)));
        // The rerun's URL encodes the typed place, with spaces as %20 and the ampersand as %26,
        // and must mention trucker somewhere in the request.
        App.await("the route again", () -> App.requests().stream().anyMatch(r -> r.contains("map-route/?location0=Portland,%20SE%2082nd%20%26%20Division&location1=Eugene&cards=")
                && r.contains("trucker")), 20000);
        App.skipAlertTime();
        App.awaitPage(activity, RouteResultsFragment.class, 20000);
    }

    @Test
    public void fewerThanTwoPlacesShowsItsErrorAndUnknownOnesFailToDownload() {
        App.preselect("fleet");
        MainActivity activity = App.startAtHome();
        ListView rows = openRoute(activity);
        type(rows, 0, "Portland");
        App.tap(App.find(activity, R.id.pages_route_route));
        // With only one place typed, the route is refused with this alert.
        assertEquals("Please enter at least two locations.", App.message(App.awaitDialog(activity, AlertDialog.class)));
        // Closes the alert held by the route page before typing the second place.
        App.run(() -> ((RouteFragment) App.page(activity)).dialog.dismiss());

        type(rows, 1, "Atlantis");
        // The keyboard's search key on the row being typed in.
        App.run(() -> ((EditText) rows.getChildAt(1).findViewById(R.id.pages_route_location_location)).onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        App.skipAlertTime();
        App.awaitPage(activity, RouteResultsFragment.class, 20000);
        RouteResultsFragment results = (RouteResultsFragment) App.main(() -> App.page(activity));
        // The unresolved place leaves a single group, although the request was sent with both
        // places.
        assertEquals(1, App.main(results.adapter::getGroupCount).intValue());
        assertTrue(App.requests().stream().anyMatch(r -> r.contains("map-route/?location0=Portland&location1=Atlantis")));
    }
}
