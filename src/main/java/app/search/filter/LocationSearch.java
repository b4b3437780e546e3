/*
 * Finds fuel sites near a typed address or the device's position as a multi-pass task. execute
 * picks a branch from gpsMode, useLastLocation, listening and timedOut, and a pass that only
 * gathers a location re-enqueues the task so a later pass can run the HTTP search. Location work
 * and finish calls run on the main-looper handler, and flags shared with the listener and
 * isRunning are guarded by the instance lock. A fix lands in coords, and buildUri turns it, or
 * locationText, plus the selected filters into the query. Parsed sites go to the image loader and
 * favorites, then to finish.
 */
package app.search.filter;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.dalbetec.R;

import app.favorites.FavoritesManager;
import app.imagecache.ImageLoader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A map-based location search
 *
 */
public class LocationSearch extends FilterSupport implements LocationListener {
    /**
     * Bound to the main looper; provider registration, the work triggered by location callbacks
     * and the finish calls are all posted through it, so they run one at a time on that thread.
     */
    public final Handler handler;

    public final Context context;
    public final FavoritesManager favorites;
    public final ImageLoader imageLoader;

    public String locationText = null;    // User-specified location (used instead of GPS coords if non-null)
    /**
     * Index 0 holds latitude and index 1 longitude, written only by updateCoords; the copy
     * constructor copies the two values into its own array, so a clone never shares this one.
     */
    public double[] coords = new double[2];
    /**
     * Set true by updateCoords once a fix is stored; nothing in this class sets it back to false,
     * and setUseLastLocation depends on it.
     */
    public boolean hasCoords = false;
    public boolean useLastLocation = false;
    /**
     * Raised by isRunning after 30 seconds of listening; execute reads and clears it under the
     * lock, so the timeout branch runs once per timeout.
     */
    public boolean timedOut = false;
    /**
     * True while the task still needs a location; reset sets it only when locationText is null,
     * and stopListening or the last-location path clear it so the next pass does the HTTP search.
     */
    public boolean gpsMode = false;
    /**
     * True while this object is registered for location updates; execute and its posted runnable
     * return early while it is set, and onLocationChanged ignores fixes once it is cleared.
     */
    public boolean listening = false;
    /**
     * Elapsed-realtime milliseconds at provider registration, compared by isRunning against the
     * 30-second limit.
     */
    public long searchStartTime = 0;

    public LocationSearch(Context context, int id, RequestDispatcher scheduler, SearchFilter[] filters,
            ImageLoader imageLoader, FavoritesManager favorites) {
        super(context, id, scheduler, filters);
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        this.imageLoader = imageLoader;
        this.favorites = favorites;
    }

    /**
     * Copies the search settings but not listening, timedOut or searchStartTime, so a clone starts
     * unregistered with no timeout pending; its new handler uses the source handler's looper.
     */
    public LocationSearch(LocationSearch other) {
        super(other);
        this.context = other.context;
        this.handler = new Handler(other.handler.getLooper());
        this.imageLoader = other.imageLoader;
        this.favorites = other.favorites;
        this.gpsMode = other.gpsMode;
        this.locationText = other.locationText;
        this.coords[0] = other.coords[0];
        this.coords[1] = other.coords[1];
        this.hasCoords = other.hasCoords;
        this.useLastLocation = other.useLastLocation;
        this.cardLockEnabled = other.cardLockEnabled;
    }

    @Override
    public Object clone() {
        return new LocationSearch(this);
    }

    @Override
    public String getTitle() {
        return this.context.getString(R.string.search_main_title);
    }

    @Override
    public String getError() {
        String error = super.getError();
        if (!TextUtils.isEmpty(error)) return error;

        return this.context.getString(R.string.search_error_enter_location);
    }

    @Override
    public boolean isValid() {
        // A null locationText means GPS mode and passes; an entered but empty text fails, so "" is
        // rejected while null is accepted.
        if (!super.isValid()) return false;
        if (this.locationText != null) {
            if (TextUtils.isEmpty(this.locationText)) return false;
        }
        return true;
    }

    @Override
    public void reset() {
        // GPS mode is chosen only when no address was typed; SearchTask.start calls reset before
        // enqueueing, so every start derives the mode again.
        this.gpsMode = (this.locationText == null);
        this.listening = false;
        this.timedOut = false;
    }

    @Override
    public Context getHostContext() {
        return this.context;
    }

    @Override
    public void execute() {
        // "execute" just grabs the current location settings and runs the search here.
        // Perform the search in another handler iteration so that locations can be
        // retrieved asynchronously if necessary.
        boolean gps = false;
        boolean timedOut = false;
        boolean hasLast = false;
        // Snapshot the flags under the lock so the branch taken matches concurrent isRunning and
        // listener updates; clearing timedOut here consumes the timeout.
        synchronized (this) {
            if (this.listening) return;
            gps = this.gpsMode;
            timedOut = this.timedOut;
            hasLast = this.useLastLocation;
            this.timedOut = false;
        }
        if (timedOut) {
            Log.d("FuelLocator","Error! Search timed out searching for location!");
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Unregister first so no late fix arrives after the task has given up;
                    // updateCoords with null then falls back to any last-known fix of an enabled
                    // provider.
                    stopListening(LocationSearch.this);
                    if (updateCoords(LocationSearch.this, null)) {
                        Log.d("FuelLocator","Got a valid GPS location despite the timeout");
                        // Search again since the GPS coordinates are already valid
                        scheduler.enqueue(LocationSearch.this, true);
                    } else {
                        finish(null);
                    }
                }
            });
        } else if (gps && !hasLast) {
            Log.d("FuelLocator","Running a search, looking for a location");
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Place location retrieval on the searcher's event dispatch thread
                    boolean success = false;
                    synchronized (LocationSearch.this) {
                        // Keeps a second posted runnable from registering again while the first
                        // registration is still waiting for a fix.
                        if (LocationSearch.this.listening) return;
                        setRunning(true);
                        LocationSearch.this.searchStartTime = SystemClock.elapsedRealtime();
                        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                        boolean network = false;
                        if (lm != null) {
                            Criteria criteria = new Criteria();
                            // Coarse accuracy lets getBestProvider return an enabled provider that
                            // only gives an approximate fix, such as the network one.
                            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                            final String provider = lm.getBestProvider(criteria, true);
                            if (!TextUtils.isEmpty(provider)) {
                                try {
                                    lm.requestLocationUpdates(provider, 0, 0, LocationSearch.this);
                                    LocationSearch.this.listening = true;
                                    success = true;
                                    network = true;
                                } catch (Exception e) { }
                            }
                            // Network is added unless it was itself the best provider and
                            // registered. Example: best provider gps registered, so network is
                            // added here and the GPS block below is skipped; if the best-provider
                            // registration threw, both blocks are tried.
                            if (!TextUtils.equals(LocationManager.NETWORK_PROVIDER, provider) || !network) {
                                try {
                                    if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, LocationSearch.this);
                                        LocationSearch.this.listening = true;
                                        success = true;
                                    }
                                } catch (Exception e) { }
                            }
                            // Same rule as for network: GPS is skipped only when it was the best
                            // provider and that registration succeeded.
                            if (!TextUtils.equals(LocationManager.GPS_PROVIDER, provider) || !network) {
                                try {
                                    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, LocationSearch.this);
                                        LocationSearch.this.listening = true;
                                        success = true;
                                    }
                                } catch (Exception e) { }
                            }
                        }
                    }
                    // No provider could be registered, so a last-known fix is the only way on; if
                    // one is found the task is marked stopped, gpsMode cleared, and it is
                    // re-enqueued to search with that fix.
                    if (!success) {
                        if (updateCoords(LocationSearch.this, null)) {
                            Log.d("FuelLocator","Something went wrong setting up the location request, but we've got valid GPS coordinates");
                            setRunning(false);
                            stopListening(LocationSearch.this);
                            success = true;
                        }
                    }
                    if (!success) {
                        Log.d("FuelLocator","Search complete (failed to retrieve location)");
                        Toast t = Toast.makeText(context, R.string.search_error_no_location, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, t.getXOffset() / 2, 275);
                        t.show();
                        finish(null);
                    } else {
                        // While listening, the re-enqueued pass returns at the listening check;
                        // once stopListening clears gpsMode, a later pass takes the search branch.
                        scheduler.enqueue(LocationSearch.this, true);
                    }
                }
            });
        } else {
            // GPS mode with useLastLocation, which setUseLastLocation allows only once hasCoords
            // is true, skips listening: clearing gpsMode and re-enqueueing makes the next pass
            // search with the stored coords.
            if (gps) {
                Log.d("FuelLocator","Using existing GPS location!");
                synchronized (this) {
                    setRunning(false);
                    this.listening = false;
                    this.gpsMode = false;
                }
                scheduler.enqueue(this, true);
            } else {
                Log.d("FuelLocator","Got a location, executing real search");
                URI request = null;
                try {
                    // A URISyntaxException leaves request null, which ends the same way as a
                    // failed download, with null results.
                    request = buildUri();
                } catch (URISyntaxException e) { }
                List<Site> sites = null;
                if (request != null) {
                    Log.d("FuelLocator", "Searching with URI [" + request.toASCIIString() + "]");
                    HttpClient client = new DefaultHttpClient() ;
                    HttpGet get = new HttpGet(request);
                    BasicResponseHandler responseHandler = new BasicResponseHandler();
                    JSONObject json = null;
                    String responseText = null;
                    try {
                        // Blocks on the calling thread; BasicResponseHandler returns the body as
                        // text and throws for a status of 300 or above, so any HTTP or network
                        // failure leaves responseText null.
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
                            // Only a numeric success of 1 counts; a missing or non-numeric field
                            // leaves success false and sites null.
                            success = json.getInt("success") == 1;
                        } catch (Exception e) { }
                        if (success) {
                            // Get the array of sites
                            JSONArray data = null;
                            try {
                                data = json.getJSONArray("data");
                            } catch (Exception e) { }
                            if (data != null) sites = Site.fromJsonArray(data);
                        }
                    }
                }
                // Update the image cache with these sites
                final List<Site> results = sites;
                // Runs on the calling thread, with sites possibly null, before finish is posted to
                // the handler.
                this.imageLoader.refresh(sites);
                this.favorites.updateAll(sites);

                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("FuelLocator",(results != null ? "Search complete" : "Search complete, download failed"));
                        finish(results);
                    }
                });
            }
        }
    }

    public void setLocationText(String locationText) {
        // retain becomes true whenever the text changes, for example null to "Boston", "Boston" to
        // null or "Boston" to "Austin"; setting the same text leaves retain as it was.
        String current = this.locationText;
        // Keep the results only while the entered location stays the same
        if ((current == null && locationText != null) || (current != null && locationText == null)
                || !TextUtils.equals(current, locationText)) {
            this.retain = true;
        }
        this.locationText = locationText;
    }

    /**
     * Called before any fix has been stored, this sets useLastLocation to false whatever is
     * passed.
     */
    public void setUseLastLocation(boolean useLast) {
        // Only actually use the last location if we have coords for one
        this.useLastLocation = useLast && this.hasCoords;
    }

    /**
     * A passed location, such as a fresh fix, is used as it is. Without one, the last-known fix of
     * an enabled provider is taken, scanning providers from last to first. Returns false only when
     * neither exists, leaving the coords untouched.
     */
    public static boolean updateCoords(LocationSearch search, Location location) {
        // With a fix passed in, the manager is never queried; with no fix and no manager, the
        // method reaches the null check below and returns false.
        LocationManager lm = (LocationManager)search.context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        if (lm != null && location == null) {
            List<String> providers = lm.getProviders(true);
            for (int i = providers.size() - 1;i >= 0; --i) {
                last = lm.getLastKnownLocation(providers.get(i));
                if (last != null) break;
            }
            if (last != null) {
                search.coords[0] = last.getLatitude();
                search.coords[1] = last.getLongitude();
                search.hasCoords = true;
                return true;
            }
        }
        if (location == null) return false;
        search.coords[0] = location.getLatitude();
        search.coords[1] = location.getLongitude();
        search.hasCoords = true;
        return true;
    }

    public static void stopListening(LocationSearch search) {
        // Clearing both flags sends the next execute to the search branch, and removeUpdates drops
        // every provider registration made with this listener in one call.
        synchronized (search) {
            LocationManager lm = (LocationManager)search.context.getSystemService(Context.LOCATION_SERVICE);
            search.listening = false;
            search.gpsMode = false;
            if (lm != null) {
                lm.removeUpdates(search);
            }
        }
    }

    @Override
    public boolean isRunning() {
        // Besides reporting state, this is where a GPS wait times out. Example: registered at
        // 100000 ms elapsed, a call at 130001 ms sets timedOut, clears listening and running, and
        // returns false, so the next execute takes the timeout branch, which calls stopListening.
        synchronized (this) {
            boolean running = super.isRunning();
            if (running && this.gpsMode && this.listening) {
                if (SystemClock.elapsedRealtime() > (searchStartTime + 30000L)) {
                    this.timedOut = true;
                    this.listening = false;
                    setRunning(false);
                    running = false;
                }
            }
            return running;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Posted to the handler so coords and flags change on the same thread as the registration
        // work; only the first fix while listening is used, and fixes from other providers find
        // listening already cleared.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                boolean updated = false;
                synchronized (LocationSearch.this) {
                    if (LocationSearch.this.listening) {
                        updated = true;
                        success = updateCoords(LocationSearch.this, location);
                        // No re-enqueue happens here; with gpsMode cleared by stopListening, the
                        // next execute pass builds the query from the new coords.
                        setRunning(false);
                        stopListening(LocationSearch.this);
                    }
                }
                if (updated) {
                    if (!success) {
                        Log.d("FuelLocator","Search complete (failed to retrieve location, but callback fired)");
                        finish(null);
                    } else {
                        Log.d("FuelLocator","Search complete, got a GPS location");
                    }
                }
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    public final URI buildUri() throws URISyntaxException {
        String cardFilter = joinSelected("cardfilter");
        String locationVal = this.locationText;
        // Switch to lat/lon mode automatically if no address was entered
        if (locationVal == null) {
            // Example: coords 40.7128 and -74.006 give "40.712800,-74.006000"; Locale.US keeps the
            // decimal separator a dot in every device locale.
            locationVal = String.format(Locale.US, "%f,%f", this.coords[0], this.coords[1]);
        }
        String cards = joinSelected("card");
        String fuels = joinSelected("fuel");
        String services = joinSelected("services");

        // The comma is left unencoded so comma-separated values reach the server as lists; other
        // reserved characters are percent-encoded.
        String query = "location=" + Uri.encode(locationVal, ",");
        if (!TextUtils.isEmpty(cards)) {
            query = query + "&cards=" + Uri.encode(cards, ",");
        }
        query = query + String.format(Locale.US, "&results=%d&pageno=1", 10);
        // Unlike cards, fuels and services, showOnly is appended on every call, even when
        // cardFilter is empty.
        query = query + "&showOnly=" + Uri.encode(cardFilter, ",");
        if (!TextUtils.isEmpty(fuels)) {
            query = query + "&fuels=" + Uri.encode(fuels, ",");
        }
        if (!TextUtils.isEmpty(services)) {
            query = query + "&services=" + Uri.encode(services, ",");
        }
        // start stores this flag before each run, and the copy constructor copies it, so a clone
        // keeps the same classic setting.
        if (cardLockEnabled) {
            query = query + "&classic=true";
        }

        // Each value is percent-encoded, so spaces, "&" and "=" in an address stay inside its
        // parameter.
        return new URI("http://fuelsites.example/api/YOUR_API_KEY/search/?" + query);
    }
}
