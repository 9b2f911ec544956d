// Stand-in for the Facebook SDK's com.facebook.AppEventsLogger: the activation event only goes to the log.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        // In this stub it only writes a debug line; the Facebook SDK records an app activation
        // event.
        Log.d("AppEventsLogger", "activateApp " + context.getPackageName());
    }
}
