// Stand-in for the Facebook SDK's com.facebook.Session: the active (never signed-in) session and the
// callbacks that listen to it. No network.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private final List<StatusCallback> callbacks = new ArrayList<>();
    /**
     * The state is fixed at CREATED in this stub; an SDK session moves to other states when it is
     * opened or closed.
     */
    private final SessionState state = SessionState.CREATED;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }
}
