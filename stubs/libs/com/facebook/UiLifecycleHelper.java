// Stand-in for the Facebook SDK's com.facebook.UiLifecycleHelper: makes the active session on create and
// lets the activity's callback listen to it while the activity is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    /**
     * savedInstanceState is ignored here, while the SDK restores a saved session from it.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session());
        }
    }

    public void onResume() {
        if (callback != null) {
            Session.getActiveSession().addCallback(callback);
        }
    }

    public void onPause() {
        if (callback != null) {
            Session.getActiveSession().removeCallback(callback);
        }
    }

    /** The stand-in starts no log-in or dialog activity for a result, so there is none to hand on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The stand-in keeps no pending call to save. */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** The callback stops listening, as on pause. */
    public void onDestroy() {
        onPause();
    }
}
