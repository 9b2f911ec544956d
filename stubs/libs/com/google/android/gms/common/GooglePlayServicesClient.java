// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesClient and its callbacks.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * The library's interface also declares isConnected and isConnecting.
 */
public interface GooglePlayServicesClient {
    void connect();

    void disconnect();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
