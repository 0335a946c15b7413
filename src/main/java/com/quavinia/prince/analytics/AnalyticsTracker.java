/*
 * Sends analytics events through the application's shared tracker: trackEvent passes its category,
 * action, label and value to sendEvent under the fixed screen name "events", which builds the hit
 * and sends it.
 */
package com.quavinia.prince.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quavinia.prince.MainApplication;

public class AnalyticsTracker {

    public static void trackEvent(String category, String action, String label, long value) {
        sendEvent("events", category, action, label, value);
    }

    private static void sendEvent(String screen, String category, String action, String label, long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);
        builder.setValue(value);
        Tracker tracker = MainApplication.getInstance().getTracker();
        // The screen name is set on the shared tracker itself, so it stays set for later hits sent
        // through it.
        tracker.setScreenName(screen);
        tracker.send(builder.build());
    }

}
