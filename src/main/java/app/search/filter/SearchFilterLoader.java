/*
 * Builds the search filter list from resources, then loads every filter's options once on a
 * background thread. Filters keyed `card` or `cardfilter` load from bundled resources. Other
 * filters compare a stored last-update time with the server's `last_modified`, download options
 * when they are newer or the check fails, and cache them as JSON in shared preferences. If no
 * download succeeds, the cached JSON is used, and failing that the bundled resources. `getFilters`
 * returns null until the pass completes. The thread then notifies the listener and shuts itself
 * down.
 */
package app.search.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.dalbetec.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import app.AppState;

public class SearchFilterLoader {
    public interface FilterLoadListener {
    };

    /**
     * Formats and parses the stored last-update preference in UTC. Server times are parsed with
     * `SearchFilter.dateFormat` in its own zone, so the two `Date` values compare as instants.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public final Context context;
    public final FilterLoadListener listener;
    /**
     * Entries are null for keys without a name resource.
     */
    public final SearchFilter[] filters;

    public final FilterUpdateThread updateThread = new FilterUpdateThread();

    /**
     * True until the update thread finishes its one pass; read and written under this object's
     * monitor.
     */
    public boolean loading = true;

    /**
     * Returns null while loading, so callers cannot see options that are still being replaced.
     */
    public SearchFilter[] getFilters() {
        SearchFilter[] filters = null;

        synchronized(this) {
            if(!loading) {
                filters = this.filters;
            }
        }

        return filters;
    }

    public class FilterUpdateThread extends Thread {
        public final Object lock = new Object();
        public boolean quit = false;
        /**
         * Set by the constructor to start the single update pass.
         */
        public boolean updateRequested = false;

        public FilterUpdateThread() {
            super();
            setName(FilterUpdateThread.class.getName());
            setPriority(NORM_PRIORITY);
        }

        /**
         * Sets `quit` and wakes the thread so the next pass of `run` exits.
         */
        public void quit() {
            synchronized (lock) {
                quit = true;

                lock.notifyAll();
            }

            return;
        }

        @Override
        public void run() {
            boolean shouldQuit;
            boolean shouldUpdate;

            while(true) {
                synchronized(lock) {
                    // The thread waits only when neither flag is set. Both flags are read and
                    // cleared together, so a request made before the thread reaches this point is
                    // not lost.
                    if((!updateRequested) && (!quit)) {
                        try {
                            lock.wait();
                        }
                        catch(InterruptedException e) {}
                    }

                    shouldQuit = quit;
                    shouldUpdate = updateRequested;
                    quit = false;
                    updateRequested = false;
                }

                if(shouldQuit) {
                    break;
                }

                if(shouldUpdate) {
                    for(SearchFilter filter : filters) {
                        boolean loadData = false;
                        boolean updated = false;

                        if(filter != null) {
                            // These two filters skip the network and the cache and always load
                            // from bundled resources.
                            if((TextUtils.equals(filter.key, "card")) || (TextUtils.equals(filter.key, "cardfilter"))) {
                                filter.loadOptions(context);
                            }
                            else {
                                //  Determine if we should update, based on last update time
                                //  * Default is forever ago, so the first time we run this, we try
                                Date lastUpdate = new Date(0);

                                try {
                                    SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS);

                                    // A missing preference gives an empty string, so `parse`
                                    // throws and `lastUpdate` stays at the epoch.
                                    lastUpdate.setTime(SearchFilterLoader.dateFormat.parse(prefs.getString(String.format(Locale.US, "pref_search_filter_%s_options_last_update", filter.key), "")).getTime());
                                }
                                catch(Exception e) {}

                                //  Check to see if the data has been updated remotely
                                int filterUrlPathResId = 0;

                                try {
                                    // Only filters with a URL-path string resource are checked
                                    // online. Without it, `updated` stays false and the filter
                                    // falls through to the cache.
                                    filterUrlPathResId = context.getResources().getIdentifier(String.format(Locale.US, "search_filter_%s_url_path", filter.key), "string", context.getPackageName());
                                }
                                catch(Exception e) {}

                                if(filterUrlPathResId != 0) {
                                    URI apiUri = null;

                                    try {
                                        // The multi-argument `URI` constructor quotes illegal
                                        // characters. The `get_lastmod=true` query asks only for
                                        // the modification time.
                                        apiUri = new URI("https", null, "api.fuelnetwork.example", -1, "/api/YOUR_API_KEY/" + context.getString(filterUrlPathResId) + "/", "get_lastmod=true", null);
                                    }
                                    catch(URISyntaxException e) {}

                                    if(apiUri != null) {
                                        Log.d("FuelLocator", "Check filter options last modified for path [" + context.getString(filterUrlPathResId) + "]");

                                        //  Get the last_modified value
                                        HttpClient httpClient = new DefaultHttpClient();
                                        HttpGet getMethod = new HttpGet(apiUri);
                                        BasicResponseHandler responseHandler = new BasicResponseHandler();
                                        String responseBody = "";

                                        try {
                                            responseBody = httpClient.execute(getMethod, responseHandler);
                                        }
                                        catch(Exception e) {
                                            e.printStackTrace();
                                            responseBody = "";
                                        }

                                        //  Compare to what we've got
                                        if(!TextUtils.isEmpty(responseBody)) {
                                            try {
                                                JSONObject data = new JSONObject(responseBody);

                                                // Options are downloaded only when the server time
                                                // is strictly after the stored time. For example,
                                                // equal times give false and no download, so the
                                                // filter uses the cache. A missing key or unparsable
                                                // date forces a download.
                                                loadData = SearchFilter.dateFormat.parse(data.getString("last_modified")).after(lastUpdate);
                                            }
                                            catch(Exception e) {
                                                loadData = true;
                                            }
                                        }
                                        else {
                                            // An empty or failed response forces a download
                                            // attempt rather than trusting the cache.
                                            loadData = true;
                                        }
                                    }
                                    else {
                                        loadData = true;
                                    }

                                    if(loadData) {
                                        apiUri = null;

                                        try {
                                            // Same path without the query, which requests the full
                                            // option list.
                                            apiUri = new URI("https", null, "api.fuelnetwork.example", -1, "/api/YOUR_API_KEY/" + context.getString(filterUrlPathResId) + "/", null, null);
                                        }
                                        catch(URISyntaxException e) {}

                                        if(apiUri != null) {
                                            Log.d("FuelLocator", "Downloading filter options for path [" + context.getString(filterUrlPathResId) + "]");

                                            //  Load the data from the network
                                            HttpClient httpClient = new DefaultHttpClient();
                                            HttpGet getMethod = new HttpGet(apiUri);
                                            BasicResponseHandler responseHandler = new BasicResponseHandler();
                                            String responseBody = "";

                                            try {
                                                responseBody = httpClient.execute(getMethod, responseHandler);
                                            }
                                            catch(Exception e) {
                                                responseBody = "";
                                                e.printStackTrace();
                                            }

                                            //  Hydrate and update
                                            boolean success = false;
                                            JSONArray dataOptions = null;
                                            JSONObject data = null;

                                            try {
                                                // An empty or non-JSON body throws here, so `data`
                                                // is null and nothing is updated.
                                                data = new JSONObject(responseBody);
                                            }
                                            catch(Exception e) {
                                                data = null;
                                            }

                                            if(data != null) {
                                                //  Get the response status (success)
                                                success = false;

                                                try {
                                                    // Only an integer `success` equal to 1 counts; any
                                                    // other value or a missing key means failure.
                                                    if(data.getInt("success") == 1) {
                                                        success = true;
                                                    }
                                                }
                                                catch(Exception e) {
                                                    success = false;
                                                }

                                                //  Get the response data (filter options)
                                                if(success) {
                                                    try {
                                                        dataOptions = data.getJSONArray("data");
                                                    }
                                                    catch(Exception e) {
                                                        dataOptions = null;
                                                    }
                                                }

                                                if(dataOptions != null) {
                                                    //  Get allocated options
                                                    filter.allocateOptions(dataOptions.length());
                                                    if(filter.getOptionCount() > 0) {
                                                        try {
                                                            //  Hydrate allocated options
                                                            for(int idx = 0; idx < dataOptions.length(); idx++) {
                                                                data = dataOptions.getJSONObject(idx);

                                                                filter.setOption(new SearchFilterOption(data, filter), idx);
                                                            }

                                                            //  Update the last-updated now-ish
                                                            lastUpdate.setTime(System.currentTimeMillis());

                                                            updated = true;
                                                        }
                                                        catch(Exception e) {}
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                //  If we got data then it is already in the filter option array and we need to store it
                                if(updated) {
                                    // Replaces the cached JSON and last-update time only after a
                                    // full successful download.
                                    SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS);
                                    SharedPreferences.Editor prefEditor = prefs.edit();

                                    String json = "";

                                    String key = String.format(Locale.US, "pref_search_filter_%s_options", filter.key);
                                    int optionCount = filter.getOptionCount();
                                    if(optionCount > 0) {
                                        JSONArray dataOptions = new JSONArray();
                                        JSONObject arrayElement = null;

                                        for(int idx = 0; idx < optionCount; idx++) {
                                            SearchFilterOption option = filter.getOption(idx);

                                            arrayElement = null;

                                            try {
                                                arrayElement = new JSONObject();

                                                // Only `id` and `display` are cached. Options read
                                                // back from the cache get the JSON constructor's
                                                // defaults: no icon and not default.
                                                arrayElement.put("id", ((option.id == null) ? "" : option.id));
                                                arrayElement.put("display", ((option.displayName == null) ? "" : option.displayName));
                                            }
                                            catch(Exception e) {
                                                // A failed element becomes null, and null is still
                                                // appended so positions match option indices.
                                                arrayElement = null;
                                            }

                                            dataOptions.put(arrayElement);
                                        }

                                        json = dataOptions.toString();
                                    }

                                    // With zero options an empty string is stored, which the cache
                                    // loader treats as no cache.
                                    prefEditor.putString(key, json);
                                    prefEditor.putString(String.format(Locale.US, "pref_search_filter_%s_options_last_update", filter.key), SearchFilterLoader.dateFormat.format(lastUpdate));

                                    //  Ensure immediate write
                                    prefEditor.commit();
                                }

                                //  If we still have nothing, load from the cache
                                if(!updated) {
                                    //  Try to load previous entry
                                    boolean cacheSuccess = false;

                                    // The cache is read whenever no download succeeded, including
                                    // when the server said nothing changed.
                                    String json = context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS).getString(String.format(Locale.US, "pref_search_filter_%s_options", filter.key), "");
                                    if(!TextUtils.isEmpty(json)) {
                                        JSONArray dataOptions = null;
                                        try {
                                            dataOptions = new JSONArray(json);
                                            filter.allocateOptions(dataOptions.length());

                                            // An empty array or any bad element leaves
                                            // `cacheSuccess` false, so the bundled resources are
                                            // loaded instead.
                                            if(filter.getOptionCount() > 0) {
                                                JSONObject data = null;

                                                for(int idx = 0; idx < dataOptions.length(); idx++) {
                                                    data = dataOptions.getJSONObject(idx);

                                                    filter.setOption(new SearchFilterOption(data, filter), idx);
                                                }

                                                cacheSuccess = true;
                                            }

                                        }
                                        catch(Exception e) {}
                                    }

                                    if(!cacheSuccess) {
                                        //  Failed load and update, so fall back to the bundled resources
                                        filter.loadOptions(context);
                                    }
                                }
                            }
                        }
                    }

                    // Cleared under the outer instance's monitor, matching `getFilters`, so
                    // options become visible only after every filter has been processed.
                    synchronized(SearchFilterLoader.this) {
                        loading = false;
                    }

                    // The listener must be an `AppState`; `filtersLoaded` runs on this worker
                    // thread.
                    if(listener != null) {
                        ((AppState)listener).filtersLoaded();
                    }

                    // Sets `quit`, so the next pass of the loop exits without waiting. The thread
                    // performs exactly one update.
                    quit();
                }
            }

            return;
        }

    }

    /**
     * Resolves each filter key to a `SearchFilter`, then starts the update thread and requests one
     * pass.
     */
    public SearchFilterLoader(Context context, FilterLoadListener listener) {
        this.context = context;
        this.listener = listener;

        SearchFilter[] filters = null;
        String[] filterKeys;
        Resources res;
        String pkg;

        res = context.getResources();

        //  Load the filter keys
        filterKeys = null;

        try {
            // If the key array cannot be loaded, `filterKeys` stays null and `filters` stays null.
            filterKeys = res.getStringArray(R.array.search_filters);
        }
        catch(Exception e) {}               //  likely ResourceNotFound, similar problems

        if(filterKeys != null) {
            filters = new SearchFilter[filterKeys.length];

            //  Load each of the filters
            for(int i=0; i<filterKeys.length; i++) {
                String key = filterKeys[i];
                int nameResId;
                boolean exclusive;

                //  Get the name info
                res = context.getResources();
                pkg = context.getPackageName();

                //  Determine string resource reference
                nameResId = 0;

                try {
                    // `getIdentifier` returns 0 when no name string exists, and that filter's slot
                    // becomes null.
                    nameResId = res.getIdentifier(String.format(Locale.US, "search_filter_%s_name", key), "string", pkg);
                }
                catch(Exception e) {}               //  likely ResourceNotFound, similar problems

                //  Determine if the filter is exclusive
                try {
                    // A missing bool resource throws, and the filter defaults to non-exclusive.
                    exclusive = res.getBoolean(res.getIdentifier(String.format(Locale.US, "search_filter_%s_isexclusive", key), "bool", pkg));
                }
                catch(Exception e) {
                    exclusive = false;
                }

                SearchFilter filter = (nameResId == 0) ? null : new SearchFilter(key, nameResId, exclusive);
                filters[i] = filter;
            }
        }

        //  Set the filters
        this.filters = filters;

        //  Begin loading the filter option info
        updateThread.start();
        // The request is set after `start()`. The thread skips waiting when the flag is already
        // set, so the order cannot lose the request.
        synchronized(updateThread.lock) {
            updateThread.updateRequested = true;
            updateThread.lock.notifyAll();
        }

        return;
    }
}
