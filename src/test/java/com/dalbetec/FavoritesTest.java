package com.dalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import app.favorites2.FavoritesFragment;
import app.pages.PagesResultsFragment;

@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FavoritesTest {

    /**
     * Searches from Home, then waits until the results page is shown and its adapter holds at
     * least one group, because the page can appear before its results.
     */
    private static PagesResultsFragment searchPortland(MainActivity activity) {
        SearchTest.search(activity, "Portland");
        App.awaitPage(activity, PagesResultsFragment.class, 20000);
        PagesResultsFragment results = (PagesResultsFragment) App.main(() -> App.page(activity));
        App.await("the results", () -> results.resultsAdapter.getGroupCount() > 0, 10000);
        return results;
    }

    @Test
    public void addFromAResultListRemoveAfterConfirmingKeepAcrossRuns() {
        App.preselect("fleet");
        MainActivity activity = App.startAtHome();
        PagesResultsFragment results = searchPortland(activity);
        ExpandableListView list = (ExpandableListView) App.find(activity, R.id.pages_results_list);
        // The child view is built straight from the adapter with no recycled view, so the test
        // need not expand a group on screen.
        View details = App.main(() -> results.resultsAdapter.getChildView(0, 0, true, null, list));
        App.click(App.main(() -> details.findViewById(R.id.pages_results_main_child_favorites)));
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        // A second build, after the add, shows the favorites button gone now that the site is a
        // favorite.
        View again = App.main(() -> results.resultsAdapter.getChildView(0, 0, true, null, list));
        assertEquals(View.GONE, (int) App.main(() -> again.findViewById(R.id.pages_results_main_child_favorites).getVisibility()));

        App.click(App.find(activity, R.id.pages_results_favorites));
        App.awaitPage(activity, FavoritesFragment.class, 20000);
        ExpandableListView favorites = (ExpandableListView) App.find(activity, R.id.pages_favorites_list);
        App.await("the favorite", () -> App.texts(favorites).contains("Valley Gas Downtown"), 10000);

        // A second start in the same test builds a new activity; the favorite must come back from
        // storage at index 0.
        MainActivity next = App.startAtHome();
        assertEquals("Valley Gas Downtown", App.main(() -> next.getFavorites().getItem(0).siteName));
        App.click(App.find(next, R.id.pages_home_favorites));
        App.awaitPage(next, FavoritesFragment.class, 20000);
        ExpandableListView kept = (ExpandableListView) App.find(next, R.id.pages_favorites_list);
        App.await("the kept favorite", () -> App.texts(kept).contains("Valley Gas Downtown"), 10000);
        App.click(App.main(() -> App.row(kept, "Valley Gas Downtown").findViewById(R.id.pages_favorites_group_remove)));
        AlertDialog confirm = App.awaitDialog(next, AlertDialog.class);
        assertEquals("Remove this site from your favorites?", App.message(confirm));
        App.click(App.main(() -> confirm.getButton(AlertDialog.BUTTON_POSITIVE)));
        App.await("the empty list", () -> App.texts(kept).contains("No favorites yet"), 10000);
        // Polled rather than read once, so the check passes as soon as the empty list reaches the
        // stored preference.
        App.await("the removal stored", () -> "[]".equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("AppPrefs", 0).getString("pref_favorites", "")), 10000);
    }

    @Test
    public void aSearchThatReturnsAFavoriteRefreshesIt() {
        App.preselect("fleet");
        // Seeds one stored favorite under an old name before the start, so the first assertion
        // proves it was loaded from storage.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0).edit().putString("pref_favorites",
                "[{\"uid\":\"1002\",\"siteName\":\"Old name\",\"siteDetails\":{\"services\":\"\"}}]").commit();
        MainActivity activity = App.startAtHome();
        assertEquals("Old name", App.main(() -> activity.getFavorites().getItem(0).siteName));
        searchPortland(activity);
        // The name at index 0 turns into the one the search returned, and the next line checks
        // that the change was also written back.
        App.await("the refreshed favorite", () -> "Valley Gas Downtown".equals(activity.getFavorites().getItem(0).siteName), 10000);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0).getString("pref_favorites", "").contains("Valley Gas Downtown"));
    }
}
