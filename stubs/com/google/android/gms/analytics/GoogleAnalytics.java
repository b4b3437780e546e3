// Stand-in for the analytics SDK's GoogleAnalytics (not served): one instance per process that makes
// trackers; nothing leaves the machine.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public boolean isDryRunEnabled() {
        // Always false here; the SDK returns what setDryRun set.
        return false;
    }
}
