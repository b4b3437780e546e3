/*
 * Hosts the app's eight pages and connects them to a shared AppState fragment that holds the
 * location search, favorites, filter loader and alert loader. onCreate looks up AppState under a
 * fixed tag, or adds it if absent, and the accessor methods read from it, returning null until it
 * is set. Search results arrive through onTaskResult and are routed to the SearchTask.Filter
 * registered for that task id. Pause and resume events go to listener lists that are copied under
 * the activity's lock. onFragmentMessage turns a page message into an analytics screen-view hit
 * sent through the Tracker kept on DalbeTecApplication.
 */
package com.dalbetec;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.util.Keys;

import app.AppState;
import app.alert.AlertLoader;
import app.alert.AlertMessage;
import app.favorites.FavoritesManager;
import app.fragments.PagedActivity;
import app.about.AboutFragment;
import app.contact.ContactFragment;
import app.favorites2.FavoritesFragment;
import pages.home.HomeFragment;
import app.pages.loading.LoadingPageFragment;
import app.pages.PagesResultsFragment;
import app.pages.RouteResultsFragment;
import app.search.route.RouteFragment;
import app.search.filter.SearchFilter;
import app.search.filter.SearchTask;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitRequest;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.Promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends PagedActivity implements AppState.LoadCompleteListener {

    public interface PauseListener {
        void onPaused();
    }

    public interface ResumeListener {
        void onResumed();
    }

    /**
     * Set in onCreate and null before that, which every accessor below checks.
     */
    public AppState taskFragment = null;
    /**
     * Maps a task id to the filter that receives that task's result; writes and reads both happen
     * under the activity's lock.
     */
    public SparseArray<SearchTask.Filter> listeners = new SparseArray<SearchTask.Filter>();
    public ArrayList<ResumeListener> resumeListeners = new ArrayList<ResumeListener>();
    public ArrayList<PauseListener> pauseListeners = new ArrayList<PauseListener>();
    /**
     * Set true by notifyResume, so addResumeListener can call a listener that registers late right
     * away.
     */
    public boolean resumed = false;

    @Override
    public void onFragmentMessage(String message) {
        // Does nothing unless the application object is a DalbeTecApplication, which owns the
        // shared Tracker.
        Application application = getApplication();
        if (application instanceof DalbeTecApplication) {
            DalbeTecApplication dalbeTecApplication = (DalbeTecApplication)application;
            Tracker mTracker;
            // Locking on the application means concurrent first calls create only one Tracker;
            // later calls reuse it.
            synchronized (dalbeTecApplication) {
                if (dalbeTecApplication.tracker == null) {
                    dalbeTecApplication.tracker = GoogleAnalytics.getInstance(dalbeTecApplication).newTracker("UA-00000000-0");
                }
                mTracker = dalbeTecApplication.tracker;
            }
            // Stores the message as the screen name on the tracker itself, so it also applies to
            // later hits from this tracker.
            mTracker.set("&cd", message);

            // Builds a screen view hit with its (empty) ecommerce parameters
            Map<String, String> hitParams = new HashMap<>();
            Map<String, List<Product>> impressions = new HashMap<>();
            List<Promotion> promotions = new ArrayList<>();
            List<Product> productList = new ArrayList<>();
            hitParams.put("&t", "screenview");
            // Each loop below numbers its entries from 1 and adds the keys returned by toMap,
            // under that indexed prefix, into this copy.
            Map<String, String> copy = new HashMap<>(hitParams);
            int position = 1;

            for(Iterator<Promotion> promotionIterator = promotions.iterator(); promotionIterator.hasNext(); ++position)
            {
                Promotion promotion = promotionIterator.next();
                copy.putAll(promotion.toMap(Keys.withIndex("&promo", position)));
            }

            position = 1;

            for(Iterator<Product> productIterator = productList.iterator(); productIterator.hasNext(); ++position)
            {
                Product product = productIterator.next();
                copy.putAll(product.toMap(Keys.withIndex("&pr", position)));
            }

            position = 1;

            for(Iterator<Map.Entry<String, List<Product>>> entryIterator = impressions.entrySet().iterator(); entryIterator.hasNext(); ++position) {
                Map.Entry<String, List<Product>> entry = entryIterator.next();
                List<Product> products = entry.getValue();
                String listPrefix = Keys.withIndex("&il", position);
                int productPosition = 1;

                for(Iterator<Product> impressionIterator = products.iterator(); impressionIterator.hasNext(); ++productPosition) {
                    Product impression = impressionIterator.next();
                    copy.putAll(impression.toMap(listPrefix.concat(Keys.withIndex("pi", productPosition))));
                }

                // A list name is added only for a non-empty key.
                if(!TextUtils.isEmpty(entry.getKey())) {
                    String listName = entry.getKey();
                    copy.put(listPrefix.concat("nm"), listName);
                }
            }
            // The timestamp is taken before validation and dispatch, so the hit carries the time
            // this message was handled.
            final long timestampMillis = mTracker.getClock().currentTimeMillis();

            Objects.requireNonNull(mTracker.getAnalytics());
            boolean isDryRun = mTracker.getAnalytics().isDryRunEnabled();
            HashMap<String, String> generatedParams = new HashMap<>();
            // The tracker's stored params are copied first and this hit's params second, into one
            // map.
            Tracker.copyParams(mTracker.params, generatedParams);
            Tracker.copyParams(copy, generatedParams);

            // Secure transport unless explicitly disabled
            String useSecure = mTracker.params.get("useSecure");
            // False only when useSecure is "false", "no" or "0" in any letter case; null, "true",
            // "yes", "1" and any other text, such as "maybe", give true.
            boolean useSecureTransport = useSecure == null || "true".equalsIgnoreCase(useSecure) || "yes".equalsIgnoreCase(useSecure) ||
                    "1".equalsIgnoreCase(useSecure) ||
                    !"false".equalsIgnoreCase(useSecure) && !"no".equalsIgnoreCase(useSecure) &&
                            !"0".equalsIgnoreCase(useSecure);

            // Pending params fill only keys not already present, so they never override generated
            // values. The map is then cleared, so each pending value goes into one hit only.
            for (Map.Entry<String, String> param : mTracker.pendingParams.entrySet()) {
                String key = Tracker.getParamKey(param);
                if (key != null && !generatedParams.containsKey(key)) {
                    generatedParams.put(key, param.getValue());
                }
            }
            mTracker.pendingParams.clear();

            // A hit with no type or no tracking id is reported to the logger and dropped before
            // the counter changes or anything is dispatched.
            String hitType = generatedParams.get("t");
            if(TextUtils.isEmpty(hitType)) {
                mTracker.getLogger().reportInvalidHit(generatedParams, "Missing hit type parameter");
                return;
            }

            String trackingId = generatedParams.get("tid");
            if(TextUtils.isEmpty(trackingId)) {
                mTracker.getLogger().reportInvalidHit(generatedParams, "Missing tracking id parameter");
                return;
            }

            // Under the tracker's lock, each screen, page or app view bumps the "&a" counter
            // stored in params; for example, "5" becomes "6", and a result reaching
            // Integer.MAX_VALUE restarts at 1. The counter must already be set, because
            // requireNonNull throws on a missing value.
            synchronized (mTracker) {
                if ("screenview".equalsIgnoreCase(hitType)
                        || "pageview".equalsIgnoreCase(hitType)
                        || "appview".equalsIgnoreCase(hitType) || TextUtils.isEmpty(hitType)) {

                    // Screen hit counter, wraps back to 1
                    String hitCount = mTracker.params.get("&a");
                    Objects.requireNonNull(hitCount, "null reference");
                    int index = Integer.parseInt(hitCount) + 1;
                    if (index >= Integer.MAX_VALUE) {
                        index = 1;
                    }

                    mTracker.params.put("&a", Integer.toString(index));
                }
            }

            // Hands the built params, hit type, timestamp, dry-run flag, transport choice and
            // tracking id to the tracker's dispatcher.
            mTracker.getDispatcher().dispatch(new HitRequest(mTracker, generatedParams, false, hitType, timestampMillis, isDryRun, useSecureTransport, trackingId));
        }
    }

    /**
     * Returns the current alert unless it was dismissed after its last modification. Returns null
     * when AppState or its alert loader is missing, and also when the loader holds no alert.
     */
    public AlertMessage getLastAlert() {
        if (this.taskFragment != null) {
            AlertLoader alertLoader = this.taskFragment.alertLoader;
            if (alertLoader != null) {
                synchronized(alertLoader) {
                    boolean alertDismissed = false;
                    // The dismissal time is read from preferences once and cached on the loader;
                    // an empty or unparsable stored value leaves it null, which counts as never
                    // dismissed.
                    if (alertLoader.lastDismissed == null) {
                        String str = alertLoader.context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS).getString("pref_last_alert_dismissed", "");
                        if (!TextUtils.isEmpty(str)) {
                            try {
                                alertLoader.lastDismissed = AlertLoader.dateFormat.parse(str);
                            } catch (Exception e) {

                            }
                        }
                    }

                    if (alertLoader.lastDismissed != null && alertLoader.alert != null && alertLoader.alert.lastModified != null) {
                        // Only a dismissal strictly later than lastModified hides the alert, so an
                        // alert modified after its dismissal shows again; a missing lastModified
                        // never hides it.
                        alertDismissed = alertLoader.lastDismissed.after(alertLoader.alert.lastModified);
                    }

                    if (!alertDismissed) {
                        return alertLoader.alert;
                    }

                }
            }
        }

        return null;
    }



    /**
     * Returns null until onCreate has set AppState.
     */
    public FavoritesManager getFavorites() {
        return this.taskFragment != null ? this.taskFragment.favorites : null;
    }

    /**
     * Only the single location search held by AppState can match; any other id, or an absent
     * search, gives null.
     */
    public SearchTask getTaskById(int taskId) {
        if (this.taskFragment != null) {
            SearchTask searchTask = this.taskFragment.locationSearch;
            if (searchTask != null && (searchTask.taskId == taskId)) {
                return searchTask;
            }
        }

        return null;
    }

    public SearchFilter[] getFilters() {
        AppState taskFrag = this.taskFragment;
        return taskFrag != null && taskFrag.filterLoader != null ? taskFrag.filterLoader.getFilters() : null;
    }

    /**
     * Sets the refresh flag and wakes threads waiting on the fetch lock; a request made while a
     * load is running is dropped, not queued.
     */
    public void requestAlertRefresh() {
        AppState taskFrag = this.taskFragment;
        if (taskFrag != null && taskFrag.alertLoader != null) {
            synchronized(taskFrag.alertLoader.fetchThread.lock) {
                if (!taskFrag.alertLoader.fetchThread.loading) {
                    taskFrag.alertLoader.fetchThread.refreshRequested = true;
                    taskFrag.alertLoader.fetchThread.lock.notifyAll();
                }
            }
        }
    }

    /**
     * Reusing the AppState found by tag keeps a single instance when the activity is recreated,
     * instead of adding a second one. commit only schedules the add, but the field points to the
     * new fragment at once.
     */
    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = this.getSupportFragmentManager();
        this.taskFragment = (AppState)fm.findFragmentByTag("tag_task_fragment");
        if (this.taskFragment == null) {
            this.taskFragment = new AppState();
            fm.beginTransaction().add(this.taskFragment, "tag_task_fragment").commit();
        }

        // Starts the mobile ads SDK; the completion callback ignores the status it receives.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    /**
     * Duplicate listeners are ignored. If the activity has already resumed, the new listener is
     * called at once, after the lock is released, so the lock is not held while the listener runs.
     */
    public void addResumeListener(ResumeListener listener) {
        boolean isResumed;
        synchronized(this) {
            if (!this.resumeListeners.contains(listener)) {
                this.resumeListeners.add(listener);
            }

            isResumed = this.resumed;
        }

        if (isResumed) {
            listener.onResumed();
        }
    }

    /**
     * A second listener for the same task id replaces the first.
     */
    public synchronized void putListener(int taskId, SearchTask.Filter listener) {
        this.listeners.put(taskId, listener);
    }

    public synchronized void removeResumeListener(ResumeListener listener) {


            if (this.resumeListeners.contains(listener)) {
                this.resumeListeners.remove(listener);
            }


    }

    public synchronized void removeListener(int taskId) {
        this.listeners.remove(taskId);
    }

    /**
     * Copies the listeners under the lock and calls them after releasing it, so a callback that
     * adds or removes listeners does not disturb the iteration; null entries are skipped.
     */
    @Override
    public void notifyPause() {
        ArrayList<PauseListener> listeners = new ArrayList<>();
        synchronized(this) {
            Iterator<PauseListener> iterator = this.pauseListeners.iterator();

            while(iterator.hasNext()) {
                PauseListener listener = iterator.next();
                listeners.add(listener);
            }
        }

        Iterator<PauseListener> snapshotIterator = listeners.iterator();

        while(snapshotIterator.hasNext()) {
            PauseListener listener = snapshotIterator.next();
            if (listener != null) {
                listener.onPaused();
            }
        }
    }

    /**
     * Uses the same snapshot pattern as notifyPause. resumed is set inside the lock together with
     * the copy, so a listener added afterwards is called by addResumeListener instead.
     */
    @Override
    public void notifyResume() {
        ArrayList<ResumeListener> listeners = new ArrayList<>();
        synchronized(this) {
            Iterator<ResumeListener> iterator = this.resumeListeners.iterator();

            while(iterator.hasNext()) {
                ResumeListener listener = iterator.next();
                listeners.add(listener);
            }

            this.resumed = true;
        }

        Iterator<ResumeListener> snapshotIterator = listeners.iterator();

        while(snapshotIterator.hasNext()) {
            ResumeListener listener = snapshotIterator.next();
            if (listener != null) {
                listener.onResumed();
            }
        }

    }

    /**
     * Looks the listener up under the lock and calls it outside the lock. Returns false when no
     * listener is registered for taskId, otherwise whatever onSearchResult returns.
     */
    @Override
    public boolean onTaskResult(int taskId, Object result) {
        SearchTask.Filter listener;
        synchronized(this) {
            listener = listeners.get(taskId);
        }
        return listener != null && listener.onSearchResult(result);
    }

    @Override
    public int getLayoutId() {
        return R.layout.main;
    }

    /**
     * Index i is the page number; values outside 0 to 7 return null, and getPageCount must stay
     * equal to the number of cases.
     */
    @Override
    public Fragment createFragment(int i) {
        switch(i) {
            case 0:
                return new LoadingPageFragment();
            case 1:
                return new HomeFragment();
            case 2:
                return new AboutFragment();
            case 3:
                return new ContactFragment();
            case 4:
                return new PagesResultsFragment();
            case 5:
                return new FavoritesFragment();
            case 6:
                return new RouteFragment();
            case 7:
                return new RouteResultsFragment();
            default:
                return null;
        }
    }

    @Override
    public int getPageCount() {
        return 8;
    }
}
