package com.dradalor.airbi.descriptors;

/**
 * Descriptor class containing WiFi information retrieved on Android device
 */
public class CaligooWiFiStatusDescriptor {
    /**
     * The string fields stay null until set, and the no-argument constructor sets none of them.
     */
    private String currentWiFiStatus = null;
    private String currentMobileStatus = null;
    private String currentSSID = null;
    /**
     * Package-private, unlike the other fields, so classes in this package can read or change it
     * without the setter.
     */
    boolean isPrivateWiFiNetwork = false;

    /**
     * Constructor with default parameters
     */
    public CaligooWiFiStatusDescriptor() {
    }

    /**
     * Constructor. Parameters values can be retrieved invoking related getter methods
     *
     * @param currentWiFiStatus Current WiFi connection state
     * @param currentMobileStatus Current Mobile connection state
     * @param currentSSID Current SSID
     * @param isPrivateWiFiNetwork True if WiFi connection is on a private network, otherwise false
     */
    public CaligooWiFiStatusDescriptor(String currentWiFiStatus, String currentMobileStatus, String currentSSID, boolean isPrivateWiFiNetwork) {
        // Values are stored as given; null is accepted for any of them.
        this.currentWiFiStatus = currentWiFiStatus;
        this.currentMobileStatus = currentMobileStatus;
        this.currentSSID = currentSSID;
        this.isPrivateWiFiNetwork = isPrivateWiFiNetwork;
    }

    /**
     * Gets WiFi connection status
     * @return WiFi connection status
     */
    public String getCurrentWiFiStatus() {
        return currentWiFiStatus;
    }

    /**
     * Sets WiFi connection status
     * @param currentWiFiStatus WiFi connection status to be set
     */
    public void setCurrentWiFiStatus(String currentWiFiStatus) {
        this.currentWiFiStatus = currentWiFiStatus;
    }

    /**
     * Gets Mobile connection status
     * @return  Mobile connection status
     */
    public String getCurrentMobileStatus() {
        return currentMobileStatus;
    }


    /**
     * Sets Mobile connection status
     * @param currentMobileStatus Mobile connection status to be set
     */
    public void setCurrentMobileStatus(String currentMobileStatus) {
        this.currentMobileStatus = currentMobileStatus;
    }

    /**
     * Gets WiFi SSID
     * @return WiFi SSID
     */
    public String getCurrentSSID() {
        return currentSSID;
    }

    /**
     * Sets WiFi SSID
     * @param currentSSID WiFi SSID to be set
     */
    public void setCurrentSSID(String currentSSID) {
        this.currentSSID = currentSSID;
    }

    /**
     * Returns true in case current WiFi connection is opened on a private WiFi network
     * (i.e. WPA, WPA2 or WEP), otherwise returns false
     *
     * @return True is Android is connected to a private NETWORK
     */
    public boolean isPrivateWiFiNetwork() {
        // Returns only what was last set, with false as the default.
        return isPrivateWiFiNetwork;
    }

    /**
     * Sets whether the connection is opened on a private NETWORK
     * @param isPrivateWiFiNetwork True in case of private WiFi network, otherwise false
     */
    public void setIsPrivateWiFiNetwork(boolean isPrivateWiFiNetwork) {
        this.isPrivateWiFiNetwork = isPrivateWiFiNetwork;
    }
}
