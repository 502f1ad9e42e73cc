package com.dradalor.airbi.descriptors;

/**
 * Descriptor class containing a WiFi network identity
 */
public class SSIDDescriptor {
    private String ssid = null;
    private String bssid = null;
    private String type = null;

    public SSIDDescriptor(String ssid) {
        this.ssid = ssid;
    }

    public SSIDDescriptor(String ssid, String bssid, String type) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.type = type;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getType() {
        return type;
    }
}
