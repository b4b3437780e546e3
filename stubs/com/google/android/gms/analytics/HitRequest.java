// Stand-in for the analytics SDK's hit record (not served).
package com.google.android.gms.analytics;

import java.util.Map;

public class HitRequest {
    public final Tracker tracker;
    public final Map<String, String> params;
    public final String hitType;
    public final long timestamp;
    public final boolean dryRun;
    public final boolean secure;
    public final String trackingId;

    public HitRequest(Tracker tracker, Map<String, String> params, boolean local, String hitType, long timestamp,
                      boolean dryRun, boolean secure, String trackingId) {
        this.tracker = tracker;
        this.params = params;
        this.hitType = hitType;
        this.timestamp = timestamp;
        this.dryRun = dryRun;
        this.secure = secure;
        this.trackingId = trackingId;
    }
}
