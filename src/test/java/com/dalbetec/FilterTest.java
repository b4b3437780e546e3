/*
 * Drives the filter dialog from Home and from the results page. The first test checks the group
 * names, the group checkbox and Reset. It then checks that Apply stores each ticked card as a
 * filterKey preference and that the search request carries the chosen cards. It also checks that
 * changing cards from the results page runs the search again. The second test checks that the fuel
 * options come from the server and are kept in preferences.
 */
package com.dalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.dialog.FilterDialog;
import app.pages.PagesResultsFragment;
import app.search.filter.SearchFilter;

@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FilterTest {

    /**
     * Opens the dialog from the given page button and waits until the list shows at least its four
     * group rows.
     */
    private static ExpandableListView open(MainActivity activity, int button) {
        App.click(App.find(activity, button));
        FilterDialog dialog = App.awaitDialog(activity, FilterDialog.class);
        ExpandableListView list = App.main(() -> dialog.findViewById(R.id.dialogs_filter_list));
        App.await("the groups", () -> list.getChildCount() >= 4, 10000);
        return list;
    }

    /**
     * Clicking a group row expands it; more than four visible texts means its children are now
     * shown.
     */
    private static void expand(ExpandableListView list, String group) {
        App.click(App.row(list, group));
        App.await(group + " open", () -> App.texts(list).size() > 4, 10000);
    }

    @Test
    public void choicesPersistNarrowTheSearchAndApplyOnResultsSearchesAgain() throws Exception {
        MainActivity activity = App.startAtHome();
        ExpandableListView list = open(activity, R.id.pages_home_filter);
        assertEquals(Arrays.asList("Cards", "Show", "Fuels", "Services"), App.main(() -> App.texts(list)));

        expand(list, "Cards");
        App.click(App.row(list, "Trucker Card"));
        App.await("the tick", () -> ((CheckBox) App.row(list, "Trucker Card").findViewById(R.id.dialogs_filter_child_check)).isChecked(), 5000);
        // Taken from the current page, whose dialog is the open filter dialog, so the adapter's
        // checked state can be read directly.
        FilterDialog dialog = (FilterDialog) App.main(() -> ((app.fragments.BaseDialogFragment) App.page(activity)).dialog);
        // The group box: partly checked ticks nothing, nothing checked ticks all.
        App.click(App.main(() -> App.row(list, "Cards").findViewById(R.id.dialogs_filter_group_check)));
        App.await("cards cleared", () -> dialog.filterAdapter.groups.get(0).options.stream().noneMatch(o -> o.checked), 5000);
        App.click(App.main(() -> App.row(list, "Cards").findViewById(R.id.dialogs_filter_group_check)));
        App.await("cards all", () -> dialog.filterAdapter.groups.get(0).options.stream().allMatch(o -> o.checked), 5000);
        // Reset goes back to the defaults: the fleet card and all sites.
        App.click(dialog.findViewById(R.id.dialogs_filter_reset));
        App.await("the defaults", () -> dialog.filterAdapter.groups.get(0).options.get(0).checked
                && !dialog.filterAdapter.groups.get(0).options.get(1).checked && dialog.filterAdapter.groups.get(1).options.get(0).checked, 5000);
        // After Reset, Trucker Card is unticked again, so this click ticks it and Apply stores
        // both fleet and trucker.
        App.click(App.row(list, "Trucker Card"));
        App.click(dialog.findViewById(R.id.dialogs_filter_apply));

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("filtersharedprefs", 0);
        assertTrue(prefs.getBoolean("filterKeyfleet", false) && prefs.getBoolean("filterKeytrucker", false));

        App.click(App.find(activity, R.id.filter_cardlock));
        App.run(() -> ((EditText) App.find(activity, R.id.pages_home_location)).setText("Portland"));
        App.click(App.find(activity, R.id.pages_home_go));
        App.awaitPage(activity, PagesResultsFragment.class, 20000);
        PagesResultsFragment results = (PagesResultsFragment) App.main(() -> App.page(activity));
        List<String> searches = App.requests().stream().filter(r -> r.contains("/search/")).collect(Collectors.toList());
        String query = searches.get(searches.size() - 1);
        // The order of the cards in the query is not fixed, so either order is accepted.
        assertTrue(query, query.contains("showOnly=all&classic=true")
                && (query.contains("cards=fleet,trucker") || query.contains("cards=trucker,fleet")));
        // Card-lock sites that take either card.
        App.await("five sites", () -> results.resultsAdapter.getGroupCount() == 5, 10000);

        // Reopened from the results page, clicking Trucker Card unticks it and leaves fleet alone;
        // Apply then searches again, and the five sites drop to three.
        ExpandableListView again = open(activity, R.id.pages_results_filter);
        expand(again, "Cards");
        App.click(App.row(again, "Trucker Card"));
        App.click(App.main(() -> ((app.fragments.BaseDialogFragment) App.page(activity)).dialog.findViewById(R.id.dialogs_filter_apply)));
        App.await("the search again", () -> results.resultsAdapter.getGroupCount() == 3, 20000);
    }

    @Test
    public void fuelAndServiceOptionsComeFromTheServerAndStay() {
        MainActivity activity = App.startAtHome();
        // Index 2 of the loaded filters is the fuel filter; its four options, and the name of the
        // fourth, are what the server answered.
        SearchFilter fuel = App.main(activity::getFilters)[2];
        assertEquals("fuel", fuel.key);
        assertEquals(4, fuel.getOptionCount());
        assertEquals("Biodiesel", fuel.getOption(3).displayName);
        // The fuel options are also written to AppPrefs, as the biodiesel entry in the stored text
        // shows.
        String kept = RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0).getString("pref_search_filter_fuel_options", "");
        assertTrue(kept, kept.contains("biodiesel"));
        // The card filter at index 0 still lists the fleet card first.
        assertEquals("Fleet Card", App.main(activity::getFilters)[0].getOption(0).displayName);
    }
}
