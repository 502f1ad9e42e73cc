package com.dradalor.airbi;

/**
 * Listener interface for Caligoo Platform connectivity check
 */
public interface CaligooConnectivityCheckListener {
    public void onConnectivityAvailable(String ssid);
    public void onConnectivityNotAvailable(String ssid);
    /**
     * A failed check reports a message instead of an SSID.
     */
    public void onConnectivityCheckError(String error);
}
