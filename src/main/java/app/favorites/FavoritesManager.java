/*
 * Keeps an in-memory list of favorite sites, matched by uid, mirrored as a JSON array under the
 * pref_favorites key of the AppPrefs shared preferences. The constructor loads that array once.
 * addOrUpdate and updateAll change the list under the instance lock and then call save. save posts
 * a runnable to the main-thread handler, which writes the whole list back and then tells each
 * registered listener. The list, the listener list and every lookup share the instance monitor, so
 * changes from any thread are serialized with the main-thread write.
 */
package app.favorites;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import app.search.filter.Site;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesManager {

    public final Context context;
    /**
     * Favorites in insertion order; a site's position here is the index that indexOf returns and
     * getItem accepts. Guarded by this instance's monitor.
     */
    public final ArrayList<Site> items = new ArrayList<>();
    /**
     * Registered listeners without duplicates, guarded by the same monitor as items.
     */
    public final ArrayList<FavoritesListener> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so every save runs on the main thread, in the order the saves were
     * posted.
     */
    public final Handler handler;

    public FavoritesManager(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        synchronized (this) {
            // The same mode and key that save writes with. An absent key yields the empty string,
            // which leaves the list empty.
            String json = this.context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS).getString("pref_favorites", "");
            items.clear();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONArray array = new JSONArray(json);
                    // Each element is parsed by Site's JSONObject constructor. If an element
                    // fails, the catch ends the loop and keeps the sites already added: a failure
                    // at element 2 of 4 keeps elements 0 and 1.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        items.add(new Site(obj));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Appends a new Site built from the argument when its uid is not present yet; otherwise it
     * refreshes the stored entry. A null site does nothing and skips save.
     */
    public void addOrUpdate(Site site) {
        synchronized (this) {
            if (site != null) {
                int index = indexOf(site);
                if (index == -1) {
                    // The list holds its own Site object, not the caller's instance.
                    items.add(new Site(site));
                } else {
                    Site cached = items.get(index);
                    if (cached == null) {
                        items.set(index, new Site(site));
                    } else {
                        // Updates the stored object in place, so code holding it from getItem
                        // keeps the same instance.
                        cached.copyFrom(site);
                    }
                }
                save();
            }
        }
    }

    /** Updates only sites that are already favorites; saves if any was found. */
    public void updateAll(List<Site> sites) {
        if (sites == null) {
            return;
        }

        // Set only when at least one site matched. A batch of only unknown sites causes no write
        // and no listener call.
        boolean update = false;
        for (Site site : sites) {
            if (site == null) {
                continue;
            }
            // The lock is taken per site, not around the whole loop, so other threads may change
            // the list between items.
            synchronized (this) {
                int index = indexOf(site);
                if (index != -1) {
                    Site cached = items.get(index);
                    if (cached == null) {
                        items.set(index, new Site(site));
                    } else {
                        cached.copyFrom(site);
                    }
                    update = true;
                }
            }
        }
        if (update) {
            save();
        }
    }

    /**
     * Linear scan that compares uids with TextUtils.equals, so two null uids match. Null slots are
     * skipped, a null site yields -1, and the first match wins.
     */
    public final synchronized int indexOf(Site site) {
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            Site data = items.get(i);
            if (data != null) {
                if (site != null) {
                    if (TextUtils.equals(data.uid, site.uid)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Bounds-checked: returns null for an index outside 0..size-1 instead of throwing.
     */
    public synchronized Site getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    public synchronized boolean contains(final Site site) {
        return indexOf(site) != -1;
    }

    /** Writes the favorites on the main thread, then notifies a snapshot of the listeners. */
    public final void save() {
        // Each call posts its own runnable, so two calls in a row write twice and notify twice, in
        // order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<FavoritesListener> listeners = new ArrayList<>();
                // Serialization runs under the monitor that guards items, so the JSON reflects one
                // consistent state of the list.
                synchronized (FavoritesManager.this) {
                    try {
                        SharedPreferences.Editor e = context.getSharedPreferences("AppPrefs", Context.MODE_MULTI_PROCESS).edit();
                        JSONArray array = new JSONArray();
                        for (Site data : items) {
                            array.put(data.toJson());
                        }
                        e.putString("pref_favorites", array.toString());
                        // commit writes synchronously on the main thread. Any exception in this
                        // block is swallowed, and the listeners are still notified.
                        e.commit();
                    } catch (Exception e) {
                    }
                    // The listeners are copied inside the lock so callbacks run outside it and can
                    // add or remove listeners without disturbing this loop.
                    for (FavoritesListener listener : FavoritesManager.this.listeners) {
                        listeners.add(listener);
                    }
                }
                for (FavoritesListener listener : listeners) {
                    if (listener != null) {
                        listener.onFavoritesChanged();
                    }
                }
            }
        });
    }

    /**
     * Ignores null and already registered listeners, so each listener is called at most once per
     * save.
     */
    public synchronized void addListener(FavoritesListener listener) {
        if (listener != null) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    public synchronized void removeListener(FavoritesListener listener) {
        if (listener != null) {
            if (this.listeners.contains(listener)) {
                this.listeners.remove(listener);
            }
        }
    }

    /**
     * Called on the main thread after each save, whether or not the write succeeded.
     */
    public interface FavoritesListener {
        void onFavoritesChanged();
    }

}
