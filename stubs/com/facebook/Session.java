// Stand-in for the Facebook SDK 3 Session (a sign-in service, not rebuilt here): opening a
// session for read signs the user in at once with a new access token and calls the callback;
// closing clears the token. Only the members that the app calls.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

    /** The key under which a saved session keeps its access token. */
    public static final String TOKEN_KEY = "com.facebook.Session.token";

    private static Session activeSession;
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private StatusCallback callback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        String token = bundle.getString(TOKEN_KEY);
        if (token == null) {
            return null;
        }
        Session session = new Session();
        session.accessToken = token;
        session.state = SessionState.CREATED_TOKEN_LOADED;
        session.callback = callback;
        return session;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public void openForRead(OpenRequest request) {
        if (request.callback != null) {
            callback = request.callback;
        }
        if (accessToken == null) {
            accessToken = UUID.randomUUID().toString();
        }
        state = SessionState.OPENED;
        if (callback != null) {
            callback.call(this, state, null);
        }
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        state = SessionState.CLOSED;
        if (callback != null) {
            callback.call(this, state, null);
        }
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
