package com.dradalor.airbi;

/**
 * Listener interface for HTTPS unlock operation
 */
public interface HttpsUnlockListener {
    /**
     * Each request ends with one of these values, passed to onHttpsUnlockRequestCompleted.
     */
    public enum HttpsUnlockStatus {SUCCESS, CONNECTION_ERROR, UNAUTHORIZED, TOO_MANY_REQUESTS, BAD_REQUEST, METHOD_NOT_ALLOWED};

    public void onHttpsUnlockRequestCompleted(HttpsUnlockStatus status);
}
