/*
 * Checks the search model without the UI. It covers a location search's validity, errors, joined
 * filter choices and request URL, and a route's two-place rule and numbered location parameters.
 * It also covers tolerant parsing of sites and alerts, favorites merged by uid and persisted, and
 * when a cached map image is stale. The last two tests cover where filter options come from and
 * how a parsed route becomes adapter rows. filters() builds card, cardfilter and fuel in that
 * order, so tests address them by index.
 */
package com.dalbetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import app.alert.AlertMessage;
import app.favorites.FavoritesManager;
import app.imagecache.ImageLoader;
import app.pages.RouteResultsFragment;
import app.search.filter.LocationSearch;
import app.search.filter.RequestDispatcher;
import app.search.filter.Route;
import app.search.filter.RouteSearch;
import app.search.filter.SearchFilter;
import app.search.filter.SearchFilterLoader;
import app.search.filter.Site;

@RunWith(StandInRunner.class)
public class SearchRulesTest {
    /**
     * Robolectric's application context; preferences written through it persist for the rest of
     * the test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Loads the filter's options from the context before it is used.
     */
    private SearchFilter filter(String key, int name, boolean exclusive) {
        SearchFilter filter = new SearchFilter(key, name, exclusive);
        filter.loadOptions(context);
        return filter;
    }

    private SearchFilter[] filters() {
        return new SearchFilter[] {filter("card", R.string.search_filter_card_name, false),
                filter("cardfilter", R.string.search_filter_cardfilter_name, true),
                filter("fuel", R.string.search_filter_fuel_name, false)};
    }

    private LocationSearch search(SearchFilter[] filters) {
        // The tests here only check validity and build URIs from this search.
        return new LocationSearch(context, 0, new RequestDispatcher(null), filters, new ImageLoader(context), new FavoritesManager(context));
    }

    @Test
    public void aSearchNeedsACardAndJoinsTheChoicesItSends() throws Exception {
        SearchFilter[] filters = filters();
        LocationSearch search = search(filters);
        search.setLocationText("Salem");
        // A location alone is not enough: with no card chosen, the error points at the card
        // filter.
        assertFalse(search.isValid());
        assertEquals("Please select a card in the filters.", search.getError());

        // Options 2 and 0 of card and option 1 of fuel. The joined card value is sorted before
        // comparing, so its order is not checked.
        search.setFilterEnabled(filters[0].getOption(2), true);
        search.setFilterEnabled(filters[0].getOption(0), true);
        search.setFilterEnabled(filters[2].getOption(1), true);
        assertTrue(search.isValid());
        assertEquals(Arrays.asList("fleet", "national"), Arrays.asList(search.joinSelected("card").split(",")).stream().sorted().toList());
        // An exclusive filter with nothing chosen sends its default.
        assertEquals("all", search.joinSelected("cardfilter"));
        assertEquals("gasoline", search.joinSelected("fuel"));
        // A key with no filter in this search joins to an empty string.
        assertEquals("", search.joinSelected("services"));
        // Choosing an option also records it in the filter preferences under filterKey followed by
        // the option id.
        assertTrue(context.getSharedPreferences("filtersharedprefs", 0).getBoolean("filterKeynational", false));

        search.setLocationText("Ashland Blvd, OR");
        search.cardLockEnabled = true;
        String uri = search.buildUri().toASCIIString();
        // Only the start and end of the URI are checked, so the cards value in between is not
        // fixed here; spaces become %20 while the comma stays.
        assertTrue(uri, uri.startsWith("http://fuelsites.example/api/YOUR_API_KEY/search/?location=Ashland%20Blvd,%20OR&cards="));
        assertTrue(uri, uri.endsWith("&results=10&pageno=1&showOnly=all&fuels=gasoline&classic=true"));

        // With no text, the coordinates are sent with six decimals each: 45.5 becomes 45.500000.
        search.setLocationText(null);
        search.coords[0] = 45.5;
        search.coords[1] = -122.6;
        search.cardLockEnabled = false;
        assertTrue(search.isValid());
        assertTrue(search.buildUri().toASCIIString().contains("?location=45.500000,-122.600000&"));
        // An empty string, unlike null, makes the search invalid again even with coordinates set.
        search.setLocationText("");
        assertFalse(search.isValid());
        assertEquals("Please enter a location.", search.getError());
    }

    @Test
    public void aRouteNeedsTwoPlacesAndNumbersTheOnesGiven() throws Exception {
        SearchFilter[] filters = filters();
        RouteSearch route = new RouteSearch(context, 1, new RequestDispatcher(null), filters, new ImageLoader(context), new FavoritesManager(context));
        route.setFilterEnabled(filters[0].getOption(0), true);
        // Index 1 is never set, and getLocation returns an empty string for it.
        route.setLocation(0, "Portland");
        route.setLocation(2, "Salem");
        assertEquals("", route.getLocation(1));
        assertTrue(route.isValid());
        // The gap is closed in the URL: the places at indexes 0 and 2 become location0 and
        // location1.
        assertEquals("http://fuelsites.example/api/YOUR_API_KEY/map-route/?location0=Portland&location1=Salem&cards=fleet",
                route.buildUri().toASCIIString());
        // Clearing index 2 leaves one place, below the two a route needs.
        route.setLocation(2, "");
        assertFalse(route.isValid());
        assertEquals("Please enter at least two locations.", route.getError());
    }

    @Test
    public void siteAndAlertParsingKeepWhatIsThere() throws Exception {
        // lng holds a non-number and hostDetails is absent; the readable fields must still be
        // parsed.
        Site site = new Site(new JSONObject("{\"uid\":\"7\",\"lat\":\"44.5\",\"lng\":\"bad\",\"cardsAccepted\":[\"A\",\"B\"],"
                + "\"siteName\":\"X\",\"siteDetails\":{\"sitePhone\":\"N\",\"phone\":\"555\",\"siteOffer\":\"Free\",\"showSiteOffer\":\"Y\"}}"));
        assertEquals(44.5, site.lat, 0);
        // The unparseable lng becomes 0.
        assertEquals(0, site.lng, 0);
        assertEquals(Arrays.asList("A", "B"), site.cardsAccepted);
        // The display phone comes out as the phone field, 555.
        assertEquals("555", site.getDisplayPhone());
        // The string Y maps to true.
        assertTrue(site.showSiteOffer);
        // Without hostDetails, only the company name stays empty.
        assertEquals("", site.companyName);
        // Writing to JSON and parsing back must give the same JSON text.
        Site copy = new Site(site.toJson());
        assertEquals(site.toJson().toString(), copy.toJson().toString());
        Site bare = new Site(new JSONObject("{\"uid\":\"8\",\"siteName\":\"Y\"}"));
        assertEquals("Y", bare.siteName);
        // A site with no details gives an empty display phone.
        assertEquals("", bare.getDisplayPhone());

        AlertMessage alert = new AlertMessage();
        alert.fromJson(new JSONObject("{\"message\":\"Hi\",\"url\":null,\"last_modified\":\"2026-12-01 09:00:00\"}"));
        assertEquals("Hi", alert.message);
        // A JSON null url is stored as an empty string.
        assertEquals("", alert.url);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(alert.lastModified);
        // The 09:00 timestamp is parsed as New York time, five hours behind UTC in winter, which
        // gives hour 14 in UTC.
        assertEquals("New York time", 14, utc.get(Calendar.HOUR_OF_DAY));
        // An unparseable date leaves lastModified null, and with no message key the message is
        // reset to empty.
        alert.fromJson(new JSONObject("{\"last_modified\":\"December\"}"));
        assertEquals("", alert.message);
        assertNull(alert.lastModified);
    }

    @Test
    public void favoritesAreKeyedByUid() throws Exception {
        FavoritesManager favorites = new FavoritesManager(context);
        Site site = new Site(new JSONObject("{\"uid\":\"9\",\"siteName\":\"Old\"}"));
        favorites.addOrUpdate(site);
        Site kept = favorites.getItem(0);
        Site renamed = new Site(new JSONObject("{\"uid\":\"9\",\"siteName\":\"New\"}"));
        // A site with the same uid updates the stored one in place: the list keeps one item and
        // the earlier reference shows the new name.
        favorites.addOrUpdate(renamed);
        assertEquals(1, favorites.items.size());
        assertEquals("New", kept.siteName);
        // Only sites already stored are updated: uid 10 is not added, and the null entry is passed
        // over without error.
        favorites.updateAll(Arrays.asList(new Site(new JSONObject("{\"uid\":\"9\",\"siteName\":\"Newer\"}")),
                new Site(new JSONObject("{\"uid\":\"10\"}")), null));
        assertEquals(1, favorites.items.size());
        assertEquals("Newer", kept.siteName);
        // contains matches on uid alone.
        assertTrue(favorites.contains(new Site(new JSONObject("{\"uid\":\"9\"}"))));
        // Drains the main looper before a fresh manager reads storage, so work posted there has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Newer", new FavoritesManager(context).getItem(0).siteName);
    }

    @Test
    public void anImageWithoutItsDateOrFileIsStale() throws Exception {
        ImageLoader loader = new ImageLoader(context);
        ImageLoader.ImageEntry entry = loader.new ImageEntry(null);
        // An entry built with a null argument has no url and is not stale.
        assertFalse("no url, nothing to fetch", loader.isStale(entry));
        entry.url = "http://fuelsites.example:8080/maps/1001.png";
        entry.hasImage = true;
        assertTrue("no date", loader.isStale(entry));
        // Dated about a hundred years ahead (86400000 ms × 365 × 100).
        entry.date = new java.util.Date(System.currentTimeMillis() + 86400000L * 365 * 100);
        assertFalse("newer than the server's copy", loader.isStale(entry));
        entry.id = "1001";
        // Saved with hasImage true, but no image file is ever written.
        loader.saveToDisk(entry);
        ImageLoader.ImageEntry read = loader.new ImageEntry(null);
        read.id = "1001";
        // Loading succeeds from the saved config, yet hasImage is cleared because the image file
        // is absent.
        assertTrue(loader.loadFromDisk(read, false));
        assertFalse("no image file: not available", read.hasImage);
    }

    @Test
    public void filterOptionsComeFromTheServerThenTheCacheThenTheResources() throws Exception {
        SearchFilterLoader fromServer = new SearchFilterLoader(context, null);
        // Waits up to 20 seconds for the loader's background thread; the assertions only hold once
        // it has finished.
        fromServer.updateThread.join(20000);
        // Index 2 is the fuel filter, which gets four options from the server.
        assertEquals(4, fromServer.getFilters()[2].getOptionCount());

        // Newer than the server's copy: the cache is read, not the server.
        context.getSharedPreferences("AppPrefs", 0).edit().putString("pref_search_filter_fuel_options",
                "[{\"id\":\"lpg\",\"display\":\"LPG\"}]").commit();
        SearchFilterLoader fromCache = new SearchFilterLoader(context, null);
        fromCache.updateThread.join(20000);
        assertEquals("LPG", fromCache.getFilters()[2].getOption(0).displayName);

        // Cached text that is not JSON falls through to the app resources, which give two options
        // with Diesel first.
        context.getSharedPreferences("AppPrefs", 0).edit().putString("pref_search_filter_fuel_options", "not json").commit();
        SearchFilterLoader fromResources = new SearchFilterLoader(context, null);
        fromResources.updateThread.join(20000);
        assertEquals(2, fromResources.getFilters()[2].getOptionCount());
        assertEquals("Diesel", fromResources.getFilters()[2].getOption(0).displayName);
    }

    @Test
    public void aRouteIsGroupedAsLegsNumberedStepsSitesAndItsEnd() throws Exception {
        // Two legs: the first has two steps, with two sites on the first step; the second has one
        // step with one site.
        Route route = new Route("{\"start\":\"A\",\"end\":\"C\",\"legs\":["
                + "{\"start\":\"A\",\"steps\":[{\"directions\":\"a1\",\"sites\":[{\"uid\":\"1\"},{\"uid\":\"2\"}]},{\"directions\":\"a2\"}]},"
                + "{\"start\":\"B\",\"steps\":[{\"directions\":\"b1\",\"sites\":[{\"uid\":\"3\"}]}]}]}");
        assertEquals(2, route.legs.size());
        assertEquals("2", route.legs.get(0).steps.get(0).sites.get(1).uid);
        // Writing to JSON, parsing and writing again must give the same value.
        assertEquals(route.toJson(), new Route(route.toJson()).toJson());

        // The adapter comes from a fragment that is never attached.
        RouteResultsFragment.RouteAdapter adapter = new RouteResultsFragment().adapter;
        adapter.loadResults(route);
        // The header row, then: leg A, step 1, two sites, step 2, leg B, step 3, a site, the end.
        assertEquals(10, adapter.getGroupCount());
        int[] types = new int[10];
        for (int i = 0; i < 10; i++) {
            types[i] = adapter.getGroupType(i);
        }
        // Group types: 0 header, 1 leg, 2 step, 3 site, 4 end.
        assertArrayEquals(new int[] {0, 1, 2, 3, 3, 2, 1, 2, 3, 4}, types);
        // Steps are numbered across the legs.
        assertEquals(2, adapter.items.get(6).order);
        assertEquals("C", adapter.items.get(8).title);
        // Group 3 is a site with one child row, and group 2 is a step with none.
        assertEquals(1, adapter.getRealChildrenCount(3));
        assertEquals(0, adapter.getRealChildrenCount(2));
    }
}
