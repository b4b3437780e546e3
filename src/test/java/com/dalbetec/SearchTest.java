package com.dalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import android.app.AlertDialog;

import app.dialog.LoadingDialog;
import app.pages.PagesResultsFragment;
import app.search.filter.Site;
import pages.home.HomeFragment;

@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SearchTest {

    /**
     * Types the place through App.run before clicking Go, so Go is pressed only after the field
     * holds the place.
     */
    static void search(MainActivity activity, String place) {
        App.run(() -> ((EditText) App.find(activity, R.id.pages_home_location)).setText(place));
        App.click(App.find(activity, R.id.pages_home_go));
    }

    @Test
    public void typedPlaceListsTheSitesAndFitsTheMap() {
        // A card must be chosen before the activity starts. Without one, the search stops at the
        // "select a card" alert, as the second test shows.
        App.preselect("fleet");
        MainActivity activity = App.startAtHome();
        search(activity, "Portland");
        App.awaitPage(activity, PagesResultsFragment.class, 20000);
        // The loading dialog must have been shown during the search, not just the results at the
        // end.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog));
        PagesResultsFragment results = (PagesResultsFragment) App.main(() -> App.page(activity));
        App.await("the map bounds", () -> results.googleMap != null && results.googleMap.cameraBounds != null, 20000);

        // Six sites take the fleet card, nearest first.
        assertEquals(6, (int) App.main(results.resultsAdapter::getGroupCount));
        Site first = (Site) App.main(() -> results.resultsAdapter.getGroup(0));
        assertEquals("Valley Gas Downtown", first.siteName);
        assertEquals("6 sites found", App.main(() -> ((TextView) App.find(activity, R.id.pages_results_main_list_header_title)).getText().toString()));
        // There is one marker per site, so the six list groups give six markers.
        assertEquals(6, results.googleMap.markers.size());
        assertNotNull("an ad is loaded", ((AdView) App.find(activity, R.id.pages_results_main_adview)).request);
        LatLngBounds bounds = results.googleMap.cameraBounds;
        // Every marker must lie inside the bounds, edges included, on both axes, which proves the
        // camera fits all six sites.
        for (MarkerOptions marker : results.googleMap.markers) {
            assertTrue(marker.getPosition().latitude >= bounds.southwest.latitude && marker.getPosition().latitude <= bounds.northeast.latitude);
            assertTrue(marker.getPosition().longitude >= bounds.southwest.longitude && marker.getPosition().longitude <= bounds.northeast.longitude);
        }

        ExpandableListView list = (ExpandableListView) App.find(activity, R.id.pages_results_list);
        // findViewById returns the first group row, which is the nearest site, Valley Gas
        // Downtown, shown as 0.3 mi.
        View row = App.main(() -> list.findViewById(R.id.pages_results_main_group));
        assertEquals("0.3 mi", App.main(() -> ((TextView) row.findViewById(R.id.pages_results_main_group_distance)).getText().toString()));
        assertEquals(View.VISIBLE, (int) App.main(() -> row.findViewById(R.id.iv_cardlock).getVisibility()));
        App.click(App.main(() -> row.findViewById(R.id.pages_results_main_group_map)));
        // The map button's intent is read back from the application shadow, and only its URL
        // prefix is checked.
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(maps.getDataString().startsWith("http://maps.google.com/maps?"));

        App.click(App.main(() -> row.findViewById(R.id.pages_results_main_group_details)));
        // The details button expands group 0, so this waits for the expansion before reading the
        // child.
        App.await("the details", () -> list.isGroupExpanded(0), 10000);
        // Builds a fresh child view for group 0, child 0, with no view to reuse, rather than
        // reading the one on screen.
        View details = App.main(() -> results.resultsAdapter.getChildView(0, 0, true, null, list));
        assertEquals("Gasoline", App.main(() -> ((TextView) details.findViewById(R.id.pages_results_main_child_fuels)).getText().toString()));
        App.click(App.main(() -> details.findViewById(R.id.pages_results_main_child_phone)));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(503) 555-0102", dial.getDataString());
    }

    @Test
    public void emptyPlaceAsksForALocationAndNoCardAsksForACard() {
        // No card is preselected here, so the first search gives the card alert even though a
        // place is typed.
        MainActivity activity = App.startAtHome();
        search(activity, "Portland");
        assertEquals("Please select a card in the filters.", App.message(App.awaitDialog(activity, AlertDialog.class)));
        // Turns on the first card option through the search manager directly, skipping the filter
        // dialog.
        App.run(() -> ((HomeFragment) App.page(activity)).searchManager.setFilterEnabled(
                ((HomeFragment) App.page(activity)).searchManager.cardFilter.getOption(0), true));
        // With a card now chosen, the empty place is what fails. The error dialog is awaited
        // because it may not be up yet, and only its "Please enter" start is matched.
        search(activity, "");
        App.await("the error", () -> ((HomeFragment) App.page(activity)).dialog instanceof AlertDialog
                && App.message(((HomeFragment) App.page(activity)).dialog).startsWith("Please enter"), 10000);
    }
}
