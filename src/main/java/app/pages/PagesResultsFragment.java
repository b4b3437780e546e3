/*
 * Shows the sites found by a location search as an expandable list with a map of markers, and
 * hosts the menu, filter, error and loading dialogs that this page opens. Results reach it through
 * onSearchResult, which switches pages and hands the list to setSearchResults; that stages the
 * sites in SearchResultsAdapter between beginUpdate and endUpdate, refreshes the header and asks
 * updateMapBounds to refit the map. updateMapBounds acts only when boundsPending, layoutReady, a
 * GoogleMap from onMapReady and mapReady from the map-loaded callback all agree, so each of those
 * events calls it and whichever comes last does the work. The adapter's sites survive a
 * configuration change as a JSON string written in onSaveInstanceState and read back in onCreate.
 * The activity, favorites and image-loader listeners registered in onActivityCreated are removed
 * again in onDestroyView.
 */
package app.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.search.filter.SearchFilter;
import app.search.filter.Site;
import app.search.filter.LocationSearch;
import app.search.filter.SearchTask;
import app.dialog.FilterDialog;
import app.dialog.LoadingDialog;
import app.dialog.MenuDialog;
import app.favorites.FavoritesManager;
import app.fragments.BaseDialogFragment;
import app.fragments.PagedActivity;
import app.imagecache.ImageLoader;
import app.map.MapFragment;
import app.AppState;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalbetec.MainActivity;
import com.dalbetec.map.MapFrameLayout;
import com.dalbetec.view.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives search results as a SearchTask.Filter, refreshes filters and searchSession as a
 * MainActivity.ResumeListener, and gets its GoogleMap as an OnMapReadyCallback.
 */
public class PagesResultsFragment extends BaseDialogFragment implements SearchTask.Filter, MainActivity.ResumeListener, OnMapReadyCallback  {
    /**
     * Key under which this fragment registers with MainActivity as the search listener; it is also
     * passed to searchSession.start so a restarted search reports back here, and onDestroyView
     * removes the listener with the same key.
     */
    private static final int SEARCH_LISTENER_ID = 1;

    /**
     * Created with the fragment, so it outlives each view; the list view, the favorites manager
     * and the image loader all hold it as adapter or listener.
     */
    public final SearchResultsAdapter resultsAdapter = new SearchResultsAdapter();
    /**
     * Set by setSearchResults and consumed by the observer from onCreateView, so only the first
     * data change after a new result set collapses groups and jumps to the top; later refreshes
     * from favorites or images keep the scroll position.
     */
    public boolean scrollToTop = false;
    /**
     * Kept so onDestroyView can unregister exactly the observer instance that onCreateView
     * registered.
     */
    public DataSetObserver scrollObserver = null;

    /**
     * Bound to the activity's main looper in onCreate; while it is null, refreshes that would be
     * posted to it are skipped.
     */
    public Handler mainHandler = null;

    /**
     * Reloaded on each onResumed from the activity's taskFragment; the filter dialog edits it and
     * restarts the search through it.
     */
    public LocationSearch searchSession = null;
    /**
     * Filter groups from MainActivity.getFilters, refreshed on each onResumed and passed to the
     * filter dialog.
     */
    public SearchFilter[] filters = null;
    /**
     * Read by the adapter to decide whether a row shows the add-to-favorites button; null hides
     * that button on every row.
     */
    public FavoritesManager favoritesManager = null;
    /**
     * Supplies the map thumbnail for each group row; null makes every row show the placeholder
     * image.
     */
    public ImageLoader imageLoader = null;

    /**
     * Either created in onCreate or, after a configuration change, found again by its tag in the
     * child fragment manager.
     */
    public MapFragment mapFragment;
    /**
     * Set in onMapReady; markers and camera moves in updateMapBounds go through it.
     */
    public GoogleMap googleMap = null;
    /**
     * Becomes true only once the map reports it has finished loading, which is later than getting
     * the GoogleMap object itself.
     */
    public boolean mapReady = false;
    /**
     * Set by the first global layout of the view, after which the map container has a measured
     * width and height for the camera fit.
     */
    public boolean layoutReady = false;
    /**
     * Raised by new or restored results and cleared when updateMapBounds fits them, so each result
     * set is fitted once.
     */
    public boolean boundsPending = false;

    /**
     * Builds the dialog for an id: 0 is the menu, 1 the filter dialog, 2 an error alert reading
     * "error_string" from args, 3 the loading dialog tied to the task in "loading_search_id"; any
     * other id returns null.
     */
    @Override
    public Dialog createDialog(int id, Bundle args, Bundle savedState)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 0:
                MenuDialog mDialog = new MenuDialog(getActivity());
                mDialog.host = getDialogHost();
                dialog = mDialog;
                break;

            case 1:
                FilterDialog fDialog = new FilterDialog(getActivity());
                fDialog.filterGroups = filters;
                fDialog.filters = searchSession;
                fDialog.listener = new FilterDialog.OnApplyListener() {
                    @Override
                    public void onApply() {
                        // The search restarts only when a session exists and its retain flag is
                        // set; otherwise applying the filters starts nothing from here.
                        if (searchSession != null && searchSession.retain)
                        {
                            // Do a search.
                            searchSession.setUseLastLocation(true);
                            // onStart opens the loading dialog with the task id so it can find the
                            // task again, and onError replaces it with the error dialog; the
                            // listener id makes the finished search come back through
                            // onSearchResult.
                            searchSession.start(searchSession.cardLockEnabled, new SearchTask.Callback() {
                                @Override
                                public void onStart() {
                                    Bundle args = new Bundle();
                                    // If the session has been cleared by the time onStart runs, -1
                                    // is stored and the loading dialog later asks getTaskById for
                                    // task -1.
                                    args.putInt("loading_search_id", searchSession != null ? searchSession.taskId : -1);
                                    showDialogWithArgs(3, args);
                                }
                                @Override
                                public void onError(String error)
                                {
                                    Bundle args = new Bundle();
                                    args.putString("error_string", error);
                                    showDialogWithArgs(2, args);
                                }
                            }, SEARCH_LISTENER_ID);
                        }
                    }
                };
                // Only the filter and loading dialogs restore saved state; the menu and error
                // dialogs are rebuilt from their arguments alone.
                if (savedState != null)
                    fDialog.onRestoreInstanceState(savedState);
                dialog = fDialog;
                break;

            case 2:
                // Error dialog.
                String errorString = "";
                // Missing args or a missing "error_string" leave the message as the empty string,
                // so the alert still opens with its title.
                if (args != null)
                {
                    String arg = args.getString("error_string");
                    if (arg != null)
                        errorString = arg;
                }

                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
                errorBuilder.setTitle(com.dalbetec.R.string.search_error_title);
                errorBuilder.setMessage(errorString);
                errorBuilder.setPositiveButton(android.R.string.ok, null);
                dialog = errorBuilder.create();
                break;


            case 3:
                // Loading dialog.
                FragmentActivity context = getActivity();
                LoadingDialog lDialog = new LoadingDialog(context);

                // Only a MainActivity can look tasks up by id; under any other activity the dialog
                // gets neither an activity nor a search.
                if (context instanceof MainActivity)
                {
                    lDialog.activity = (MainActivity)context;
                    if (args != null)
                    {
                        // Args present but without the key fall back to -1, the same id used when
                        // no session existed in onStart.
                        lDialog.setSearch(((MainActivity) context).getTaskById(args.getInt("loading_search_id", -1)));
                    }
                    else
                    {
                        lDialog.setSearch(null);
                    }
                }
                else
                {
                    lDialog.activity = null;
                    lDialog.setSearch(null);
                }

                if (savedState != null)
                    lDialog.onRestoreInstanceState(savedState);

                dialog = lDialog;
                break;
        }

        return dialog;
    }

    /**
     * Synchronized on the fragment, the same monitor onSearchResult holds while setting dismissId;
     * also sets the header from whatever results the adapter already holds, such as ones restored
     * in onCreate.
     */
    @Override
    public synchronized void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity a = getActivity();
        if (a instanceof MainActivity)
        {
            ((MainActivity)a).putListener(SEARCH_LISTENER_ID, this);
            ((MainActivity)a).addResumeListener(this);
            favoritesManager = ((MainActivity)a).getFavorites();

            AppState taskFragment = ((MainActivity)a).taskFragment;
            // The image loader comes from the activity's taskFragment; with no taskFragment the
            // adapter shows placeholder images only.
            imageLoader = taskFragment != null ? taskFragment.imageLoader : null;

            if (favoritesManager != null) {
                favoritesManager.addListener(resultsAdapter);
            }

            if (imageLoader != null) {
                imageLoader.addListener(resultsAdapter);
            }
        }

        View v = getView();
        if (v != null) {
            TextView mainListHeaderTitle = (TextView)v.findViewById(com.dalbetec.R.id.pages_results_main_list_header_title);
            if (mainListHeaderTitle != null) {
                // With count 0 the title uses the plain gradient and the map header and divider
                // are made invisible; with, say, 7 results the title shows 7 over the arrow
                // gradient and both views are visible.
                int count = resultsAdapter.getGroupCount();
                mainListHeaderTitle.setText(getActivity().getString(com.dalbetec.R.string.pages_results_main_title, count));
                mainListHeaderTitle.setBackgroundResource(count == 0 ? com.dalbetec.R.drawable.gradiant_bottom : com.dalbetec.R.drawable.gradiant_bottom_arrow);
            }

            View mapHeader = v.findViewById(com.dalbetec.R.id.pages_results_main_list_header_map);
            if (mapHeader != null) {
                mapHeader.setVisibility(resultsAdapter.getGroupCount() > 0 ? View.VISIBLE : View.INVISIBLE);
            }

            View divider = v.findViewById(com.dalbetec.R.id.pages_results_main_list_header_divider);
            if (divider != null) {
                divider.setVisibility(resultsAdapter.getGroupCount() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
            AdView mAdView = (AdView) v.findViewById(com.dalbetec.R.id.pages_results_main_adview);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }


    /**
     * Places one marker per site and moves the camera to a box around them all; it is a no-op
     * until every readiness flag holds and at least one site exists, so it is safe to call from
     * every event that could be the last one needed.
     */
    public final void updateMapBounds()
    {
        // An empty result set leaves boundsPending raised, so old markers stay until a non-empty
        // set arrives.
        if (boundsPending && layoutReady && googleMap != null && mapReady && resultsAdapter.getGroupCount() > 0) {
            boundsPending = false;

            // Remove the old markers.
            // Clearing first keeps markers from a previous result set from staying on the map.
            googleMap.clear();

            // Latitude limits start at the infinities so the first site sets both; longitude uses
            // NaN as a "no site yet" marker because longitudes wrap and need their own widening
            // rule below.
            double south = Double.POSITIVE_INFINITY;
            double north = Double.NEGATIVE_INFINITY;
            double west = Double.NaN;
            double east = Double.NaN;

            BitmapDescriptor pinDesc = BitmapDescriptorFactory.fromResource(com.dalbetec.R.drawable.map_pin);

            // Each group is one site, so the loop covers every marker.
            for (int i = 0; i < resultsAdapter.getGroupCount(); i++) {
                Site site = (Site) resultsAdapter.getGroup(i);

                LatLng point = new LatLng(site.lat, site.lng);

                // Add a marker for the site.
                // Anchor fractions place the pin image's tip, not its center, on the site's
                // coordinate.
                googleMap.addMarker(new MarkerOptions().position(new LatLng(site.lat, site.lng))
                        .title(site.siteName).icon(pinDesc).anchor(0.4186F, 0.86046F));

                south = Math.min(south, point.latitude);
                north = Math.max(north, point.latitude);
                double lng = point.longitude;

                // The first site opens a zero-width range; later sites pass the in-range test
                // either as a plain interval when west <= east, or, when the range wraps the
                // antimeridian with west > east, by being east of west or west of east, e.g.
                // west=170, east=-178 holds 179.
                if (Double.isNaN(west))
                {
                    west = lng;
                    east = lng;
                }
                else if (west <= east ? west <= lng && lng <= east : west <= lng || lng <= east)
                {
                    // Inside the bounds.
                }
                else
                {
                    // Widen toward whichever side needs the shorter eastward arc, mod 360, so a
                    // set crossing the antimeridian stays narrow. With west=170 and east=175, a
                    // point at -178 is (170+178+360)%360=348 degrees west of the west edge but
                    // (-178-175+360)%360=7 degrees east of the east edge, so east becomes -178 and
                    // the bounds wrap.
                    if ((west - lng + 360) % 360 < (lng - east + 360) % 360)
                        west = lng;
                    else
                        east = lng;
                }
            }

            // The container's measured size is passed with the bounds, which is why layoutReady
            // must be true before a fit is attempted.
            View v = getView().findViewById(com.dalbetec.R.id.map_fragment_container);

            // Padding is set only for the camera move and reset right after, so the fit leaves 40
            // pixels at the left, right and bottom and 80 at the top, while the map has no padding
            // otherwise.
            googleMap.setPadding(40, 80, 40, 40);

            // A west edge greater than the east edge here describes a box across the antimeridian,
            // as produced by the widening step above.
            LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
            int width = v.getWidth();
            int height = v.getHeight();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 0));

            googleMap.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * A null list is treated as an empty one; both flags are raised before the swap so the
     * data-set observer and updateMapBounds see them.
     */
    public void setSearchResults(List<Site> results) {
        // Update results.
        scrollToTop = true;
        boundsPending = true;

        // Enqueue the new results.
        resultsAdapter.beginUpdate();
        // clearPending always marks the update changed, so endUpdate swaps and notifies even when
        // the new list is empty or equal to the old one.
        resultsAdapter.clearPending();
        if (results != null) {
            for (Site r : results) {
                resultsAdapter.addPending(r);
            }
        }

        // Swap the pending results in.
        resultsAdapter.endUpdate();

        Handler uiHandler = mainHandler;
        if (uiHandler != null) {
            // The count is captured at swap time for the title text, while the visibility checks
            // reread the adapter when the runnable runs on the main thread.
            final int count = resultsAdapter.getGroupCount();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    View v = getView();
                    if (v != null) {
                        TextView mainListHeaderTitle = (TextView)v.findViewById(com.dalbetec.R.id.pages_results_main_list_header_title);
                        if (mainListHeaderTitle != null) {
                            mainListHeaderTitle.setText(getActivity().getString(com.dalbetec.R.string.pages_results_main_title, count));
                            mainListHeaderTitle.setBackgroundResource(count == 0 ? com.dalbetec.R.drawable.gradiant_bottom : com.dalbetec.R.drawable.gradiant_bottom_arrow);
                        }

                        View mapHeader = v.findViewById(com.dalbetec.R.id.pages_results_main_list_header_map);
                        if (mapHeader != null) {
                            mapHeader.setVisibility(resultsAdapter.getGroupCount() > 0 ? View.VISIBLE : View.INVISIBLE);
                        }

                        View divider = v.findViewById(com.dalbetec.R.id.pages_results_main_list_header_divider);
                        if (divider != null) {
                            divider.setVisibility(resultsAdapter.getGroupCount() > 0 ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                }
            });
        }

        // Finally, update the map's bounding box.
        updateMapBounds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity a = getActivity();
        // The handler uses the activity's main looper, so posted header updates and adapter
        // refreshes run on the UI thread from any caller.
        mainHandler = new Handler(a.getMainLooper());

        if (savedInstanceState != null)
        {
            // Load saved instance state.
            Bundle adapter = savedInstanceState.getBundle("mainresultsfragment_search_results");

            boolean notify;
            // Locked on the adapter, the same monitor as its synchronized getters and the one
            // onSaveInstanceState uses while saving.
            synchronized (resultsAdapter)
            {
                notify = false;
                if (adapter != null)
                {
                    // Load saved results.
                    String resultsSerial = adapter.getString("searchresultsadapter_search_results");

                    List<Site> results = null;
                    try
                    {
                        // On a parse failure results stays null, and the loop below then throws;
                        // saved data must be a JSONArray written by onSaveInstanceState.
                        results = Site.fromJsonArray(new JSONArray(resultsSerial));
                    }
                    catch (Exception ex)
                    {
                    }

                    // Restored sites go straight into groups, bypassing the pending list, so no
                    // beginUpdate is needed here.
                    resultsAdapter.groups.clear();
                    for (Site r : results)
                        resultsAdapter.groups.add(r);

                    notify = true;
                }
            }
            // Notification happens after the adapter monitor is released, so observers never run
            // while it is held.
            if (notify)
                resultsAdapter.notifyDataSetChanged();

            // Marks the restored sites for markers once the map and layout become ready.
            boundsPending = true;
        }

        // After a configuration change the child fragment manager has brought the map back.
        if (mapFragment == null && savedInstanceState != null) {
            // The tag matches the one used when the map fragment is first added below.
            mapFragment = (MapFragment) getChildFragmentManager().findFragmentByTag("map_fragment");
            if (mapFragment != null)
                mapFragment.getMapAsync(this);
        }

        // Created only once per fragment instance; the transaction puts it in the container looked
        // up in onCreateView.
        if (mapFragment == null) {
            GoogleMapOptions mapOptions = new GoogleMapOptions();
            mapOptions.mapType(1);
            // Zoom buttons are turned off; the camera is positioned by updateMapBounds instead.
            mapOptions.zoomControlsEnabled(false);

            // Add the map fragment.
            mapFragment = new MapFragment();
            Bundle args = new Bundle();
            args.putParcelable("map_options", mapOptions);
            mapFragment.setArguments(args);

            // The map goes into the map_fragment_container view, which onCreateView places either
            // in the main layout or in the list header.
            getChildFragmentManager().beginTransaction()
                    .add(com.dalbetec.R.id.map_fragment_container, mapFragment, "map_fragment").commit();

            // Ask for the map; the callback is queued until the map exists, then onMapReady is
            // called back with it.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflated with no parent, so the root's layout parameters come from the host that adds
        // it.
        View mainView = inflater.inflate(com.dalbetec.R.layout.pages_results_main, null);

        AnimatedExpandableListView listView = (AnimatedExpandableListView)mainView.findViewById(com.dalbetec.R.id.pages_results_list);

        MapFrameLayout mapFrameLayout = (MapFrameLayout)mainView.findViewById(com.dalbetec.R.id.map_fragment_container);
        // When the main layout has no map container, the map is placed in a list header view
        // instead and its layout is registered in the list's mapLayouts.
        if (mapFrameLayout == null) {
            View headerView = inflater.inflate(com.dalbetec.R.layout.pages_results_main_list_header, listView, false);
            mapFrameLayout = (MapFrameLayout)headerView.findViewById(com.dalbetec.R.id.map_fragment_container);
            listView.addHeaderView(headerView);

            if (mapFrameLayout != null) {
                listView.mapLayouts.add(mapFrameLayout);
            }
        }

        // Registered on every view creation and removed in onDestroyView, so each view has exactly
        // one scroll observer on the long-lived adapter.
        resultsAdapter.registerDataSetObserver(scrollObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                if (scrollToTop) {
                    scrollToTop = false;

                    int count = resultsAdapter.getGroupCount();
                    for (int i = 0; i < count; i++)
                    {
                        // Collapsing every group makes a new result set start closed, using the
                        // count after the swap.
                        listView.collapseGroup(i);
                    }
                    // Position 0 is the first row of the list, which is the map header when the
                    // map lives in the list.
                    listView.setSelection(0);
                }
            }
        });
        listView.setAdapter(resultsAdapter);

        // The filter button opens dialog 1, whose apply listener restarts the search with the
        // edited filters.
        mainView.findViewById(com.dalbetec.R.id.pages_results_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(1);
            }
        });

        mainView.findViewById(com.dalbetec.R.id.pages_results_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(0);
            }
        });

        mainView.findViewById(com.dalbetec.R.id.pages_results_favorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the host to another page without a target callback.
                getDialogHost().selectPage(5, true, false, null);
            }
        });

        // The listener stays registered and fires on every layout pass; after the first,
        // updateMapBounds returns at once unless a fit is still pending.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutReady = true;
                updateMapBounds();
            }
        });

        return mainView;
    }

    /**
     * The search task's results arrive here. dismissId 3 closes the loading dialog.
     * The results are delivered to whatever fragment page 4 resolves to, which need not be this
     * instance.
     */
    @Override
    public boolean onSearchResult(final Object result) {
        synchronized (this)
        {
            this.dismissId = 3;
        }

        // Switch pages, then hand the results to the fragment found there.
        getDialogHost().selectPage(4, true, false, new PagedActivity.TargetCallback() {

            @Override
            public void onTargetReached(Fragment fragment) {
                if (fragment != null && fragment instanceof PagesResultsFragment)
                {
                    List<Site> results = null;
                    try {
                        // The cast checks only that the result is a List; a result of another type
                        // is caught and leaves results null, which setSearchResults treats as an
                        // empty set.
                        results = (List<Site>) result;
                    }
                    catch (Exception ex)
                    {
                    }

                    ((PagesResultsFragment)fragment).setSearchResults(results);
                }
            }

        });

        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored at once, but mapReady waits for the loaded callback so the camera fit
        // runs on a fully loaded map.
        this.googleMap = googleMap;
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapReady = true;
                updateMapBounds();
            }
        });
    }

    @Override
    public void onResumed() {
        // Runs on each resume of the activity, so a session or filter set replaced while paused is
        // picked up before the filter dialog next opens.
        Activity activity = getActivity();
        if (activity != null && activity instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity)activity;
            filters = mainActivity.getFilters();
            searchSession = mainActivity.taskFragment != null ? mainActivity.taskFragment.locationSearch : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Holds the adapter monitor while reading groups, matching the lock onCreate takes when
        // writing them back.
        super.onSaveInstanceState(savedInstanceState);

        Bundle adapter = null;
        synchronized (resultsAdapter)
        {
            adapter = new Bundle();

            // Save search results.
            List<Site> results = resultsAdapter.getGroups();
            JSONArray a = new JSONArray();
            for (Site r : results)
            {
                // Null sites and sites whose toJson returns null are skipped, so the restored list
                // can be shorter than the saved one.
                if (r == null)
                    continue;

                // Serialize to a JSON.
                JSONObject json = r.toJson();
                if (json != null)
                    a.put(json);
            }

            adapter.putString("searchresultsadapter_search_results", a.toString());
        }

        savedInstanceState.putBundle("mainresultsfragment_search_results", adapter);
    }

    @Override
    public void markSelected() {
        // Sends the page title to the dialog host each time this page becomes the selected one.
        super.markSelected();
        sendDialogMessage("Search Results");
    };

    @Override
    public void onDestroyView() {
        // The activity listeners are removed with the same key and instance used to register them
        // in onActivityCreated.
        FragmentActivity a = getActivity();
        if (a != null && a instanceof MainActivity)
        {
            ((MainActivity)a).removeListener(SEARCH_LISTENER_ID);
            ((MainActivity)a).removeResumeListener(this);
        }

        // Listeners are removed after super.onDestroyView(); the adapter stays registered with the favorites
        // and image managers until then.
        super.onDestroyView();

        // Until these calls the adapter can still receive favorite and image updates; onUpdate and
        // onFavoritesChanged post them to the main looper.
        if (favoritesManager != null)
            favoritesManager.removeListener(resultsAdapter);

        if (imageLoader != null)
            imageLoader.removeListener(resultsAdapter);
        // The adapter outlives this view, so the observer holding its list goes with the view.
        resultsAdapter.unregisterDataSetObserver(scrollObserver);
    };

    /**
     * Back navigation is fully delegated to the host; its result is returned unchanged.
     */
    @Override
    public boolean handleBack() {
        return getDialogHost().goBack(true, true);
    }




    /**
     * Keeps two lists: groups is what the list shows, pendingGroups is staged by setSearchResults;
     * lock guards the update state while the adapter's own monitor guards groups, and endUpdate
     * takes lock before the monitor.
     */
    public class SearchResultsAdapter extends AnimatedExpandableListView.GroupedListAdapter implements FavoritesManager.FavoritesListener, ImageLoader.UpdateListener
    {
        /**
         * Read by the synchronized getters and rewritten only under this adapter's monitor in
         * endUpdate and in onCreate.
         */
        public ArrayList<Site> groups = new ArrayList<>();

        /**
         * Filled between beginUpdate and endUpdate and copied into groups only when the update has
         * changed something.
         */
        public ArrayList<Site> pendingGroups = new ArrayList<>();
        /**
         * Guards updating, changed and pendingGroups; it is separate from the adapter monitor that
         * the list getters use.
         */
        public Object lock = new Object();
        /**
         * True between beginUpdate and endUpdate; staging methods throw when it is false.
         */
        public boolean updating = false;
        /**
         * Records whether the current update staged anything, which decides if endUpdate swaps and
         * notifies.
         */
        public boolean changed = false;

        /**
         * A call while an update is already open returns without resetting changed, so staged work
         * is not lost.
         */
        public void beginUpdate()
        {
            synchronized (lock)
            {
                // Nested calls simply join the open update rather than starting another.
                if (updating)
                    return;

                updating = true;
                changed = false;
            }
        }

        /**
         * Does nothing when no update is open; an unchanged update keeps the old groups and sends
         * no notification.
         */
        public void endUpdate()
        {
            boolean changed = false;
            synchronized (lock)
            {
                if (!updating)
                    return;

                updating = false;
                changed = this.changed;
                // The copy runs under the adapter monitor so the synchronized getters never see a
                // half-copied list.
                if (changed)
                {
                    synchronized (this)
                    {
                        groups.clear();
                        for (Site r : pendingGroups)
                            groups.add(r);
                    }
                }
            }
            // Notification is sent after both locks are released, on the calling thread.
            if (changed)
                notifyDataSetChanged();
        }

        /**
         * Outside an update this throws; inside, it empties the staging list and marks the update
         * changed even if it was already empty.
         */
        public void clearPending()
        {
            synchronized (lock)
            {
                if (!updating)
                    throw new RuntimeException("Cannot update SearchResultsAdapter unless beginUpdate() is called");

                changed = true;
                pendingGroups.clear();
            }
        }

        /**
         * Outside an update this throws; nulls are ignored and duplicates, compared by equals, are
         * staged once, so [A, B, A] stages [A, B].
         */
        public void addPending(Site result)
        {
            synchronized (lock)
            {
                if (!updating)
                    throw new RuntimeException("Cannot update SearchResultsAdapter unless beginUpdate() is called");

                // changed is raised only when a site is actually staged.
                if (result != null && !pendingGroups.contains(result)) {
                    pendingGroups.add(result);
                    changed = true;
                }
            }
        }


        /**
         * Returns the live groups list itself, so callers should hold the adapter monitor while
         * iterating, as onSaveInstanceState does.
         */
        public List<Site> getGroups()
        {
            return groups;
        }

        /**
         * Child rows hold their own clickable views, so the row itself is not selectable.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Ids are positions, which change whenever a new result set is swapped in.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Fills the single detail row of a group from the same Site the group shows, reusing
         * convertView when one is given.
         */
        @Override
        public View getRealChildView(final int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(com.dalbetec.R.layout.pages_results_main_child, null);
            }

            // getChild ignores childPosition and returns the group's Site, matching one child per
            // group.
            final Site siteChild = (Site)getChild(groupPosition, childPosition);

            // Update some fields.
            // Offers.
            View childSpecialOffer = convertView.findViewById(com.dalbetec.R.id.pages_results_main_child_special_offer);
            View childSpecialOfferDivider = convertView.findViewById(com.dalbetec.R.id.pages_results_main_child_special_offer_divider);

            // The offer block shows only when the site enables it and the offer text is non-empty;
            // both branches set visibility because rows are reused.
            if (siteChild.showSiteOffer && !TextUtils.isEmpty(siteChild.siteOffer)) {

                // Show and fill the special offer information.
                TextView childSpecialOfferText = (TextView)convertView.findViewById(com.dalbetec.R.id.pages_results_main_child_special_offer_text);

                childSpecialOffer.setVisibility(View.VISIBLE);
                childSpecialOfferDivider.setVisibility(View.VISIBLE);

                childSpecialOfferText.setText(siteChild.siteOffer);
            }
            else {
                // Hide special offers as they should not be seen.
                childSpecialOffer.setVisibility(View.GONE);
                childSpecialOfferDivider.setVisibility(View.GONE);
            }

            TextView services = (TextView)convertView.findViewById(com.dalbetec.R.id.pages_results_main_child_services);
            services.setText(siteChild.services);

            TextView fuels = (TextView)convertView.findViewById(com.dalbetec.R.id.pages_results_main_child_fuels);
            fuels.setText(siteChild.fuels);

            TextView truckAccess = (TextView)convertView.findViewById(com.dalbetec.R.id.pages_results_main_child_truckaccess);
            truckAccess.setText(siteChild.truckAccess);

            TextView nearHwy = (TextView)convertView.findViewById(com.dalbetec.R.id.pages_results_main_child_nearhwy);
            nearHwy.setText(siteChild.interstate);

            TextView cardTypes = (TextView)convertView.findViewById(com.dalbetec.R.id.pages_results_main_child_cards);
            List<String> types = siteChild.cardsAccepted;
            String typesString = "";
            // Cards are joined with ", " and the trailing separator is cut, e.g. ["A", "B"] gives
            // "A, B, " then "A, B"; a null or empty list shows the empty string.
            if (types != null) {

                for(String row: types){
                    typesString = typesString + row + ", ";
                }

                // Drop the trailing separator.
                if (typesString.length() > 2) {
                    typesString = typesString.substring(0, typesString.length() - 2);
                }
            }

            cardTypes.setText(typesString);

            // Show/hide phone number.
            View childPhoneLayout = convertView.findViewById(com.dalbetec.R.id.pages_results_main_child_phone);
            TextView childPhone = (TextView)convertView.findViewById(com.dalbetec.R.id.pages_results_main_child_phone_number);

            // Rows without a displayable phone hide the whole phone block, so a reused row never
            // keeps an old number.
            final String phone = siteChild.getDisplayPhone();
            if (!TextUtils.isEmpty(phone)) {
                childPhoneLayout.setVisibility(View.VISIBLE);
                childPhone.setText(phone);
                childPhoneLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // ACTION_DIAL opens the dialer with the number filled in; any failure
                            // to start it is ignored.
                            Intent telIntent = new Intent(Intent.ACTION_DIAL);
                            telIntent.setData(Uri.parse("tel:" + phone.trim()));
                            telIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(telIntent);
                        }
                        catch (Exception ex)
                        {}
                    }
                });

            }
            else
            {
                childPhoneLayout.setVisibility(View.GONE);
            }

            // Hide the favorites button if this is already a favorite or favorites are unavailable.
            View childFavorites = convertView.findViewById(com.dalbetec.R.id.pages_results_main_child_favorites);

            // Counts as a favorite when favorites are unavailable too, so the add button is hidden
            // in both cases.
            boolean favorite = (favoritesManager == null || favoritesManager.contains(siteChild));
            if (!favorite) {
                childFavorites.setVisibility(View.VISIBLE);

                childFavorites.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FavoritesManager fm = favoritesManager;
                        if (fm != null) {
                            // The manager is reread at click time, so a click after it became null
                            // does nothing.
                            fm.addOrUpdate(siteChild);

                            // Refreshing rebuilds this row, which then hides the add button
                            // because the site is now a favorite.
                            notifyDataSetChanged();

                            Toast toast = Toast.makeText(getActivity(), com.dalbetec.R.string.dialogs_add_favorite_message, Toast.LENGTH_LONG);
                            // The toast is centred and lowered 200 pixels, with half its current
                            // horizontal offset.
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, toast.getXOffset() / 2, 200);
                            toast.show();
                        }
                    }
                });
            }
            else
            {
                childFavorites.setVisibility(View.GONE);
            }

            return convertView;

        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Each site has exactly one detail row.
            return 1;
        }

        @Override
        public synchronized Object getChild(int groupPosition, int childPosition) {
            // Synchronized on the adapter, the same monitor guarding groups in endUpdate and
            // onCreate.
            return groups.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are positions; with one child per group this is always 0.
            return childPosition;
        }



        @Override
        public synchronized Object getGroup(final int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public synchronized int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are positions, consistent with hasStableIds returning false.
            return groupPosition;
        }

        @Override
        public int getGroupType(int groupPosition) {
            // Both layouts report one type, so the list may hand back either layout as
            // convertView; getGroupView checks the view id itself.
            return 0;
        }

        @Override
        public int getGroupTypeCount() {
            return 1;
        }

        /**
         * Builds a group row from one of two layouts chosen by the expanded state; expandedInt is
         * 1 only when convertView already has the matching layout's id, e.g. an expanded request
         * given a collapsed row re-inflates.
         */
        @Override
        public View getGroupView(final int groupPosition,
                final boolean isExpanded, View convertView, ViewGroup parent)
        {
            // Reuse the view only if it matches the expanded state.
            int expandedInt = isExpanded ? convertView == null || convertView.getId() != com.dalbetec.R.id.pages_results_main_group_expanded ? 0 : 1 : convertView == null || convertView.getId() != com.dalbetec.R.id.pages_results_main_group ? 0 : 1;
            // Inflating whenever the ids disagree keeps every findViewById below pointing at a
            // view from the right layout.
            if (convertView  == null ||  expandedInt == 0)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(isExpanded ? com.dalbetec.R.layout.pages_results_main_group_expanded : com.dalbetec.R.layout.pages_results_main_group, null);
            }

            final Site s = (Site)getGroup(groupPosition);

            // Set the map.
            ImageView mapImageView = (ImageView)convertView.findViewById(com.dalbetec.R.id.pages_results_main_group_map);

            ImageLoader loader = imageLoader;

            // Until the loader returns a bitmap the row shows the no_image placeholder; the
            // adapter is a loader listener, and onUpdate refreshes rows once images change.
            Bitmap bitmap = loader != null ? loader.load(s) : null;
            if (bitmap == null)
                mapImageView.setImageResource(com.dalbetec.R.drawable.no_image);
            else
                mapImageView.setImageBitmap(bitmap);

            mapImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // Tapping the thumbnail opens a maps URL built from the site's address;
                        // failure to start an activity is ignored.
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                        mapIntent.setData(Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?sddr=%s&daddr=%s",
                                s.formatAddress(false), s.formatAddress(false))));
                        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(mapIntent);
                    }
                    catch (Exception ex)
                    {}
                }

            });

            // Set the text.
            TextView name = (TextView)convertView.findViewById(com.dalbetec.R.id.pages_results_main_group_name);
            // The site name falls back to the company name when empty, and Html.fromHtml turns any
            // markup or entities into plain text.
            name.setText(Html.fromHtml(!TextUtils.isEmpty(s.siteName)? s.siteName : s.companyName).toString());

            TextView address = (TextView)convertView.findViewById(com.dalbetec.R.id.pages_results_main_group_address);
            address.setText(s.formatAddress(true));

            TextView distance = (TextView)convertView.findViewById(com.dalbetec.R.id.pages_results_main_group_distance);
            // The distance value is formatted by the distance string resource.
            distance.setText(getActivity().getString(com.dalbetec.R.string.pages_results_main_group_distance, s.distance));

            ImageView cardLock = (ImageView)convertView.findViewById(com.dalbetec.R.id.iv_cardlock);

            // The card-lock icon shows only when the services text contains "Cardless Payment";
            // both branches set visibility because rows are reused.
            if (s.services.contains("Cardless Payment")) {
                cardLock.setVisibility(View.VISIBLE);
            } else{
                cardLock.setVisibility(View.GONE);
            }


            // Set up the details click listener.
            convertView.findViewById(com.dalbetec.R.id.pages_results_main_group_details).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list view is read at click time; if it is null the tap does nothing.
                    AnimatedExpandableListView list = SearchResultsAdapter.this.listView;
                    if (list != null) {
                        if (list.isGroupExpanded(groupPosition))
                        {
                            SearchResultsAdapter.this.listView.collapseGroupWithAnimation(groupPosition);
                        }
                        else
                        {
                            SearchResultsAdapter.this.listView.expandGroupWithAnimation(groupPosition);
                        }
                    }
                }
            });


            // Offers.
            View groupSpecialOffer = convertView.findViewById(com.dalbetec.R.id.pages_results_main_group_special_offer);
            View groupSpecialOfferShadow = convertView.findViewById(com.dalbetec.R.id.pages_results_main_group_special_offer_shadow);
            // An offer tap only expands the group, never collapses it, unlike the details button
            // above.
            if (s.showSiteOffer && !TextUtils.isEmpty(s.siteOffer))
            {
                // Show and fill the special offer information.
                groupSpecialOffer.setVisibility(View.VISIBLE);
                groupSpecialOfferShadow.setVisibility(View.VISIBLE);

                groupSpecialOffer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Expand the group.
                        AnimatedExpandableListView list = SearchResultsAdapter.this.listView;
                        if (list != null) {
                            if (!list.isGroupExpanded(groupPosition))
                                SearchResultsAdapter.this.listView.expandGroupWithAnimation(groupPosition);
                        }
                    }
                });
            }
            else
            {
                // Hide special offers as they should not be seen.
                groupSpecialOffer.setVisibility(View.GONE);
                groupSpecialOfferShadow.setVisibility(View.GONE);
            }

            // Divider
            if (!isExpanded) {
                // The divider exists only in the collapsed layout and is hidden on the last group
                // so the list does not end with a line.
                View divider = convertView.findViewById(com.dalbetec.R.id.pages_results_main_group_divider);
                if (groupPosition != getGroupCount() - 1)
                    divider.setVisibility(View.VISIBLE);
                else
                    divider.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Image and favorites callbacks may come from any thread, so the refresh is posted to the
         * main looper. Before onCreate has created the handler it is dropped.
         */
        @Override
        public void onUpdate() {
            Handler uiHandler = mainHandler;
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }

                });
            }
        }

        /**
         * Posted to the main looper like onUpdate, so a favorite change rebuilds each row and
         * shows or hides its favorites button.
         */
        @Override
        public void onFavoritesChanged() {
            Handler uiHandler = mainHandler;
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Runs on the main thread, after the handler posted the refresh, whatever
                        // thread reported the change.
                        notifyDataSetChanged();
                    }

                });
            }
        }
    }
}
