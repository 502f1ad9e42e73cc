/*
 * Declares callbacks for a status service starting, stopping and reporting WiFi changes as a
 * descriptor.
 */
package com.dradalor.airbi;

import com.dradalor.airbi.descriptors.CaligooWiFiStatusDescriptor;

/**
 * Listener interface for WiFiStatusService callbacks
 */
public interface WiFiServiceStatusListener {
    public void onServiceStarted();
    public void onServiceStopped();
    public void onWiFiStatusChanged(CaligooWiFiStatusDescriptor wiFiStatus);
}
