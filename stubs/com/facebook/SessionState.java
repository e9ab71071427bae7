// Stand-in for the Facebook SDK 3 session states (a sign-in service, not rebuilt here).
package com.facebook;

/**
 * Lacks OPENING and OPENED_TOKEN_UPDATED.
 */
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
