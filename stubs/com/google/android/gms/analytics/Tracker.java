// Stand-in for the analytics SDK's Tracker (not served): holds the hit parameters; its dispatcher keeps
// the hits it is given (and logs them) instead of sending them.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public interface Clock {
        long currentTimeMillis();
    }

    public static class Logger {
        public final List<String> invalidHits = new ArrayList<>();

        public void reportInvalidHit(Map<String, String> params, String reason) {
            Log.w("Analytics", reason + " " + params);
            invalidHits.add(reason);
        }
    }

    public static class Dispatcher {
        public final List<HitRequest> hits = new ArrayList<>();

        public void dispatch(HitRequest hit) {
            Log.i("Analytics", "hit " + hit.params);
            hits.add(hit);
        }
    }

    public final Map<String, String> params = new HashMap<>();
    public final Map<String, String> pendingParams = new HashMap<>();
    private final GoogleAnalytics analytics;
    private final Logger logger = new Logger();
    private final Dispatcher dispatcher = new Dispatcher();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        params.put("&tid", trackingId);
        params.put("&a", "0");
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public Clock getClock() {
        return System::currentTimeMillis;
    }

    public GoogleAnalytics getAnalytics() {
        return analytics;
    }

    public Logger getLogger() {
        return logger;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    /** Hit parameters are the keys that start with "&"; others are the tracker's own settings. */
    public static String getParamKey(Map.Entry<String, String> entry) {
        String key = entry.getKey();
        return key != null && key.startsWith("&") && key.length() > 1 ? key.substring(1) : null;
    }

    public static void copyParams(Map<String, String> from, Map<String, String> to) {
        for (Map.Entry<String, String> entry : from.entrySet()) {
            String key = getParamKey(entry);
            if (key != null) {
                to.put(key, entry.getValue());
            }
        }
    }
}
