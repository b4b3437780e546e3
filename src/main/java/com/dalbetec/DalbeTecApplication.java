/*
 * Holds the process-wide analytics Tracker, which MainActivity creates on first use.
 */
package com.dalbetec;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class DalbeTecApplication extends Application {
    public Tracker tracker = null;
}
