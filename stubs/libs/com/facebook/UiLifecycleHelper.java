// Stand-in for the Facebook SDK's com.facebook.UiLifecycleHelper: makes the active session on create and
// lets the activity's callback listen to it while the activity is resumed.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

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
}
