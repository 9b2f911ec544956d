// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics. Nothing is sent
// anywhere: hits and activity starts only go to the log.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        // This only logs; the library uses the call for automatic screen-view reports.
        Log.d("GAv4", "activity start: " + activity.getClass().getName());
    }
}
