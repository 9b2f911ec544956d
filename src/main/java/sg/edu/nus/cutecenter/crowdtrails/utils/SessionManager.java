/*
 * Keeps the login token and user id in a private SharedPreferences file. A session counts as
 * present when a token is stored, and the login screen is opened when there is no session or on
 * log-out.
 */
package sg.edu.nus.cutecenter.crowdtrails.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import sg.edu.nus.cutecenter.crowdtrails.Activity.LoginActivity;

/**
 * Keeps the session (token and user id from user/login) in its own SharedPreferences file.
 */
public class SessionManager {
    private static final String PREF_NAME = "CrowdTrailsSession";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "userId";

    private final Context context;
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app. Every instance built on the same file name
        // reads the same values.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(String token, String userId) {
        // commit writes synchronously, so an isLoggedIn call made right afterwards already sees
        // the token.
        pref.edit().putString(KEY_TOKEN, token).putString(KEY_USER_ID, userId).commit();
    }

    public boolean isLoggedIn() {
        // Only the token is checked. A stored user id without a token still counts as logged out.
        return getToken() != null;
    }

    /**
     * Opens the login screen when no one is logged in.
     */
    public void checkLogin() {
        if (!isLoggedIn()) {
            openLogin();
        }
    }

    public void logoutUser() {
        // Clearing removes both keys before the login screen opens.
        pref.edit().clear().commit();
        openLogin();
    }

    private void openLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application context,
        // start the screen. FLAG_ACTIVITY_CLEAR_TOP drops activities that sit above an existing
        // login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Null when logged out.
     */
    public String getToken() {
        return pref.getString(KEY_TOKEN, null);
    }

    /**
     * "0" when logged out.
     */
    public String getUserId() {
        return pref.getString(KEY_USER_ID, "0");
    }
}
