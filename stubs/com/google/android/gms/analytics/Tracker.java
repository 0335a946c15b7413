/*
 * Stand-in for Google Analytics' Tracker: each hit is logged through android.util.Log with the
 * screen name set before it, instead of being sent to a server.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String trackingId;
    private final boolean dryRun;
    private String screenName;

    Tracker(String trackingId, boolean dryRun) {
        this.trackingId = trackingId;
        this.dryRun = dryRun;
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void setSessionTimeout(long seconds) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new TreeMap<>(hit);
        params.put("screen", screenName);
        Log.i("Analytics", trackingId + (dryRun ? " (dry run) " : " ") + params);
    }
}
