/*
 * Builds the app's long-lived services once, in onCreate, from the application context, and keeps
 * them through activity restarts. The filter loader, given this fragment as its listener, reports
 * through filtersLoaded. That method moves to the main thread and only then makes both searches,
 * which share one dispatcher, filter array, image loader and favorites. The activity, attached as
 * LoadCompleteListener, gets notifyResume once the searches exist and the fragment is resumed,
 * whichever of the two happens last. It receives search results through handleSearchResult. The
 * listener is set and read under this fragment's lock.
 */
package app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import app.alert.AlertLoader;
import app.favorites.FavoritesManager;
import app.imagecache.ImageLoader;
import app.search.filter.LocationSearch;
import app.search.filter.RequestDispatcher;
import app.search.filter.RouteSearch;
import app.search.filter.SearchFilter;
import app.search.filter.SearchFilterLoader;

/**
 * Headless fragment, retained across configuration changes, that owns the loaders, the favorites,
 * the image cache, the dispatcher and the two searches, and reports their progress to the attached
 * activity.
 */
public class AppState extends Fragment implements AlertLoader.AlertListener,
        RequestDispatcher.DispatchListener, SearchFilterLoader.FilterLoadListener {

    /**
     * Implemented by the host activity; onAttach picks it up only when the context implements it,
     * otherwise the fragment runs with no listener.
     */
    public interface LoadCompleteListener {
        void notifyPause();
        void notifyResume();
        boolean onTaskResult(int taskId, Object result);
    }

    public interface AlertsCallback {
        void onAlertsUpdated();
    }

    public AlertLoader alertLoader = null;
    public SearchFilterLoader filterLoader = null;
    public FavoritesManager favorites = null;
    public ImageLoader imageLoader = null;
    public RequestDispatcher dispatcher = null;
    public LocationSearch locationSearch = null;
    public RouteSearch routeSearch = null;
    public AlertsCallback alertsCallback = null;
    /**
     * Null between onDetach and the next onAttach, so callers go through getListener and check for
     * null.
     */
    public LoadCompleteListener listener = null;
    public Handler handler = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        synchronized (this) {
            listener = context instanceof LoadCompleteListener ? (LoadCompleteListener) context : null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        synchronized (this) {
            listener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the loaders and searches, across configuration changes
        // instead of rebuilding them for each new activity.
        setRetainInstance(true);

        // The application context outlives any one activity, which matters because these objects
        // live as long as the retained fragment.
        Context context = requireContext().getApplicationContext();
        // Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
        handler = new Handler(context.getMainLooper());
        synchronized (this) {
            // The alert fetch reports on its own thread; the activity hears of it on the main one.
            alertsCallback = new AlertsCallback() {
                @Override
                public void onAlertsUpdated() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoadCompleteListener l = getListener();
                            if (l != null) {
                                l.notifyPause();
                            }
                        }
                    });
                }
            };
        }
        favorites = new FavoritesManager(context);
        imageLoader = new ImageLoader(context);
        // The dispatcher, alert loader and filter loader get this fragment as their listener, so
        // their callbacks land in this class's methods.
        dispatcher = new RequestDispatcher(this);
        alertLoader = new AlertLoader(context, this);
        filterLoader = new SearchFilterLoader(context, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LoadCompleteListener l = getListener();
        // After a restart the searches may already exist, and the newly attached activity is told
        // at once; otherwise filtersLoaded tells it later.
        if (l != null && locationSearch != null && routeSearch != null) {
            l.notifyResume();
        }
    }

    public synchronized LoadCompleteListener getListener() {
        return listener;
    }

    /**
     * Called on the filter loader's thread once the filter options are in; the searches are made
     * on the main thread.
     */
    public void filtersLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = filterLoader.context;
                SearchFilter[] filters = filterLoader.getFilters();
                synchronized (AppState.this) {
                    // The second argument is 0 for the location search and 1 for the route search.
                    locationSearch = new LocationSearch(context, 0, dispatcher, filters, imageLoader, favorites);
                    routeSearch = new RouteSearch(context, 1, dispatcher, filters, imageLoader, favorites);
                }
                LoadCompleteListener l = getListener();
                // If the fragment is not resumed yet, onResume sends this notice instead.
                if (l != null && isResumed()) {
                    l.notifyResume();
                }
            }
        });
    }

    /** Hands a finished search to the activity; false while none is attached. */
    public boolean handleSearchResult(int resultCode, Object result) {
        LoadCompleteListener l = getListener();
        // Short-circuits to false when no activity is attached, dropping the result; otherwise it
        // returns the activity's own answer.
        return l != null && l.onTaskResult(resultCode, result);
    }
}
