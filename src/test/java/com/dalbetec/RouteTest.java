package com.dalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;

import app.pages.RouteResultsFragment;
import app.pages.loading.LoadingPageFragment;
import app.search.route.RouteFragment;

@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class RouteTest {

    static ListView openRoute(MainActivity activity) {
        App.menu(activity, R.id.pages_home_logo, R.id.dialogs_menu_route);
        App.awaitPage(activity, RouteFragment.class, 20000);
        ListView rows = (ListView) App.find(activity, R.id.pages_route_locations);
        App.await("two rows", () -> rows.getChildCount() == 2, 10000);
        return rows;
    }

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
        assertEquals(View.GONE, (int) App.main(() -> rows.getChildAt(0).findViewById(R.id.pages_route_location_remove).getVisibility()));
        for (int i = 3; i <= 6; i++) {
            App.click(App.find(activity, R.id.pages_route_add_destination));
        }
        App.await("five rows, the number of labels", () -> rows.getChildCount() == 5, 10000);
        assertEquals("E", App.main(() -> ((TextView) rows.getChildAt(4).findViewById(R.id.pages_route_location_id)).getText().toString()));
        App.click(App.main(() -> rows.getChildAt(4).findViewById(R.id.pages_route_location_remove)));
        App.click(App.main(() -> rows.getChildAt(3).findViewById(R.id.pages_route_location_remove)));
        App.click(App.main(() -> rows.getChildAt(2).findViewById(R.id.pages_route_location_remove)));
        App.await("two rows again", () -> rows.getChildCount() == 2, 10000);

        type(rows, 0, "Portland");
        type(rows, 1, "Eugene");
        App.tap(App.find(activity, R.id.pages_route_route));
        App.awaitPage(activity, LoadingPageFragment.class, 20000);
        assertEquals("Planning your route…", App.main(() -> ((TextView) App.find(activity, R.id.pages_loading_title)).getText().toString()));
        App.skipAlertTime();
        App.awaitPage(activity, RouteResultsFragment.class, 20000);

        RouteResultsFragment results = (RouteResultsFragment) App.main(() -> App.page(activity));
        App.await("the route", () -> results.adapter.getGroupCount() > 1, 10000);
        RouteResultsFragment.RouteAdapter adapter = results.adapter;
        assertTrue("an ad is loaded", ((AdView) App.find(activity, R.id.pages_results_route_adview)).request != null);
        assertEquals(1, App.main(() -> adapter.getGroupType(1)).intValue());
        assertEquals("Portland", App.main(() -> adapter.items.get(0).leg.start));
        assertTrue(App.main(() -> adapter.items.get(1).step.directions).startsWith("Head <b>south</b> from Portland"));
        // Sites along the leg, between the steps, and the end of the route last.
        assertTrue(App.main(() -> adapter.items.stream().anyMatch(e -> e.site != null && e.site.siteName.equals("Northway Salem"))));
        assertEquals("Eugene", App.main(() -> adapter.items.get(adapter.items.size() - 1).title));
    }

    @Test
    public void fewerThanTwoPlacesShowsItsErrorAndUnknownOnesFailToDownload() {
        App.preselect("fleet");
        MainActivity activity = App.startAtHome();
        ListView rows = openRoute(activity);
        type(rows, 0, "Portland");
        App.tap(App.find(activity, R.id.pages_route_route));
        assertEquals("Please enter at least two locations.", App.message(App.awaitDialog(activity, AlertDialog.class)));
        App.run(() -> ((RouteFragment) App.page(activity)).dialog.dismiss());

        type(rows, 1, "Atlantis");
        App.tap(App.find(activity, R.id.pages_route_route));
        App.awaitPage(activity, LoadingPageFragment.class, 20000);
        App.skipAlertTime();
        App.awaitPage(activity, RouteResultsFragment.class, 20000);
        RouteResultsFragment results = (RouteResultsFragment) App.main(() -> App.page(activity));
        assertEquals(1, App.main(results.adapter::getGroupCount).intValue());
    }
}
