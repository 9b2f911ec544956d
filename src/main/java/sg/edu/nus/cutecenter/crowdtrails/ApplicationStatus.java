/*
 * Application subclass that other code reaches through getInstance, which casts any context's
 * application context. onCreate fills the static server URLs from the api_url string resource, so
 * they are null until the application has been created. The Volley queue and image loader are
 * built on first use and then reused, and the loader runs on that same queue. The location pair is
 * written by setLocation and read back by its getters. Token and user id are not cached here: each
 * call reads them again through a new SessionManager.
 */
package sg.edu.nus.cutecenter.crowdtrails;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import sg.edu.nus.cutecenter.crowdtrails.utils.SessionManager;

/**
 * The app's shared state: server addresses, the session, the last location fix, one Volley queue
 * and image loader, and the analytics trackers.
 */
public class ApplicationStatus extends Application {
    public static String url;
    public static String trailPhoto;
    public static String profile;
    public static boolean IS_USER_STUDY = false;
    public static int USER_STUDY_TRAIL_ID;

    private static Context context;

    public enum TrackerName { APP_TRACKER }

    /**
     * Holds one tracker for each enum constant, created on demand in getTracker.
     */
    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    // The last fix GPSService stored; 0,0 until the first one.
    private double latitude;
    private double longitude;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept static so getAppContext can return it without a Context argument; it is null before
        // onCreate runs.
        context = getApplicationContext();
        // The trailing slash lets paths such as "images/trail.png" be appended directly.
        url = getString(R.string.api_url) + "/";
        trailPhoto = url + "images/trail.png";
        profile = url + "images/profile.png";
    }

    public static ApplicationStatus getInstance(Context context) {
        return (ApplicationStatus) context.getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }

    public String getToken() {
        return new SessionManager(this).getToken();
    }

    /**
     * "0" when no one is logged in.
     */
    public String getSessionUserId() {
        return new SessionManager(this).getUserId();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public RequestQueue getRequestQueue() {
        // Created on the first call and reused after that, so every caller of this method shares
        // one queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // LruCache's default sizeOf counts entries, so this holds at most 20 bitmaps
                // whatever their byte size, evicting the least recently used first.
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    /**
     * Synchronized so that two threads asking for the same constant cannot both create a tracker.
     * Each tracker is named by the constant's name().
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
        }
        return trackers.get(trackerId);
    }
}
