/*
 * Asks the map-route service for a route through the user's locations and the fuel sites along it,
 * filtered by the selected cards, fuels and services. execute runs in one pass: it builds the
 * query, does a blocking HTTP GET on the calling thread, and parses a success response into a
 * Route. Sites from every step are flattened into one list for the image loader and favorites, and
 * finish is posted to the main-looper handler with the Route or null. isValid requires two
 * non-empty locations, which buildUri numbers from zero.
 */
package app.search.filter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dalbetec.R;

import app.favorites.FavoritesManager;
import app.imagecache.ImageLoader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * A route-based search
 */
public class RouteSearch extends FilterSupport {
    public final Handler handler;

    /**
     * May hold empty entries from setLocation padding; isValid and buildUri skip them.
     */
    public final ArrayList<String> locations = new ArrayList<String>();
    public final Context context;
    public final FavoritesManager favorites;
    public final ImageLoader imageLoader;

    public RouteSearch(Context context, int id, RequestDispatcher scheduler, SearchFilter[] filters,
            ImageLoader imageLoader, FavoritesManager favorites) {
        super(context, id, scheduler, filters);
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        this.imageLoader = imageLoader;
        this.favorites = favorites;
    }

    public RouteSearch(RouteSearch other) {
        super(other);
        this.context = other.context;
        this.handler = new Handler(other.handler.getLooper());
        this.imageLoader = other.imageLoader;
        this.favorites = other.favorites;
        // The location strings are copied into this object's own list, so editing a clone's
        // locations leaves the source untouched.
        this.locations.clear();
        for (int i = 0, s = other.locations.size();i < s;++i) {
            this.locations.add(other.locations.get(i));
        }
    }

    @Override
    public Object clone() {
        return new RouteSearch(this);
    }

    @Override
    public String getTitle() {
        return this.context.getString(R.string.search_route_title);
    }

    @Override
    public String getError() {
        String error = super.getError();
        if (!TextUtils.isEmpty(error)) return error;

        return this.context.getString(R.string.search_error_need_locations);
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) return false;

        // Counts non-empty entries and returns at the second; for example ["Boston", "", "Albany"]
        // is valid while ["Boston", ""] is not.
        int valid = 0;
        for (String location : this.locations) {
            if (TextUtils.isEmpty(location)) continue;
            ++valid;
            if (valid > 1) return true;
        }
        return valid >= 2;
    }

    @Override
    public void reset() {
        // Don't need to do anything special here
    }

    @Override
    public Context getHostContext() {
        return this.context;
    }

    @Override
    public void execute() {
        Log.d("FuelLocator", "Executing map route search");
        URI request = null;
        try {
            // A URISyntaxException leaves request null, and the task finishes with a null route.
            request = buildUri();
        } catch (URISyntaxException e) { }
        Route route = null;
        if (request != null) {
            Log.d("FuelLocator", "Map route with URI [" + request.toASCIIString() + "]");
            HttpClient client = new DefaultHttpClient() ;
            HttpGet get = new HttpGet(request);
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            JSONObject json = null;
            String responseText = null;
            try {
                // Blocks until the response arrives; BasicResponseHandler throws for a status of
                // 300 or above, leaving responseText null.
                responseText = client.execute(get, responseHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (responseText != null) {
                try {
                    json = new JSONObject(responseText);
                } catch (Exception e) { }
            }
            if (json != null) {
                boolean success = false;
                try {
                    // Anything but a numeric success of 1 leaves route null.
                    success = json.getInt("success") == 1;
                } catch (Exception e) { }
                if (success) {
                    // Get the route data
                    JSONObject data = null;
                    try {
                        data = json.getJSONObject("data");
                    } catch (Exception e) { }
                    if (data != null) route = new Route(data);
                }
            }
        }
        // Update the image cache with the sites from the route
        ArrayList<Site> sites = null;
        // Flattens every step's sites into one list, skipping null legs, steps and sites; a failed
        // request passes null rather than an empty list.
        if (route != null) {
            sites = new ArrayList<Site>();
            for (Route.Leg leg : route.legs) {
                if (leg == null) continue;
                for (Route.Step step : leg.steps) {
                    if (step == null) continue;
                    for (Site site : step.sites) {
                        if (site == null) continue;
                        sites.add(site);
                    }
                }
            }
        }
        this.imageLoader.refresh(sites);
        this.favorites.updateAll(sites);

        final Route result = route;
        // finish runs on the handler's looper, not on the thread that did the download.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("FuelLocator", (result != null ? "Map route search complete" : "Map route search complete, download failed"));
                finish(result);
            }
        });
    }

    /**
     * Sets the location at index, adding empty ones before it as needed.
     */
    public void setLocation(int index, String location) {
        while (this.locations.size() <= index) this.locations.add("");
        // index must be non-negative: with a negative one the padding loop does not run and set
        // throws IndexOutOfBoundsException.
        this.locations.set(index, location);
    }

    public String getLocation(int index) {
        // Out-of-range indexes, negative ones included, read as "", the same value setLocation
        // pads with.
        return (index >= 0 && index < this.locations.size()) ? this.locations.get(index) : "";
    }

    public final URI buildUri() throws URISyntaxException {
        String query = "";
        int num_loc = 0;
        for (String location : this.locations) {
            if (TextUtils.isEmpty(location)) continue;
            // Numbering counts only non-empty entries, so ["Boston", "", "Albany"] gives
            // location0=Boston&location1=Albany with no gap; "&" goes before each parameter after
            // the first.
            if (num_loc != 0) query = query + "&";
            query += "location" + num_loc + "=" + Uri.encode(location, ",");
            num_loc++;
        }

        String cards = joinSelected("card");
        String fuels = joinSelected("fuel");
        String services = joinSelected("services");
        // Filters are added only when non-empty; there is no showOnly, results or classic
        // parameter as in the location search.
        if (!TextUtils.isEmpty(cards)) {
            query = query + "&cards=" + Uri.encode(cards, ",");
        }
        if (!TextUtils.isEmpty(fuels)) {
            query = query + "&fuels=" + Uri.encode(fuels, ",");
        }
        if (!TextUtils.isEmpty(services)) {
            query = query + "&services=" + Uri.encode(services, ",");
        }

        return new URI("http://fuelsites.example/api/YOUR_API_KEY/map-route/?" + query);
    }
}
