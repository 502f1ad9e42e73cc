package com.dradalor.airbi.descriptors;

/**
 * Descriptor class containing Candidate hotspot information and ranking
 */
public class CandidateNetworkDescriptor extends SSIDDescriptor {
    // Private fields
    private double rssi = -100;
    /**
     * token, tokenVerificationUrl, logoutUrl and deviceMacAddressVerification stay null until
     * their setters are called.
     */
    private String token = null;                    // User token for this SSID
    private String tokenVerificationUrl = null;
    /**
     * Stays 0 until a token timestamp is set.
     */
    private long tokenTimestamp = 0;
    private String logoutUrl = null;
    private String deviceMacAddressVerification = null;
    /**
     * -1 is the initial value, held until a gateway remote login response code is set.
     */
    private int gatewayRemoteLoginRespCode = -1;

    /**
     * Constructor with default parameters
     */
    public CandidateNetworkDescriptor() {
        // Empty SSID with the defaults: rssi -100, null token and URLs, timestamp 0, response code
        // -1.
        super("");
    }

    /**
     * Constructor
     * @param descriptor SSIDDescriptor
     * @param rssi RSSI values
     */
    public CandidateNetworkDescriptor(SSIDDescriptor descriptor, double rssi) {
        // Copies SSID, BSSID and type from the given descriptor, which must not be null; token
        // fields keep their defaults.
        super(descriptor.getSsid(), descriptor.getBssid(), descriptor.getType());
        this.rssi = rssi;
    }

    /**
     * Constructor
     * @param ssid WiFi Network Name
     */
    public CandidateNetworkDescriptor(String ssid) {
        // rssi stays at -100 with this constructor.
        super(ssid);
    }

    /**
     * Constructor
     * @param ssid WiFi Network Name
     * @param bssid WiFi Network BSSID
     * @param rssi RSSI values
     * @param type WiFi Network Type
     */
    public CandidateNetworkDescriptor(String ssid, String bssid, double rssi, String type) {
        super(ssid, bssid, type);
        this.rssi = rssi;
    }

    /**
     * Gets signal strength
     * @return RSSI values
     */
    public double getRssi() {
        return rssi;
    }

    /**
     * Sets signal strength
     * @param rssi Received signal strength
     */
    public void setRssi(double rssi) {
        this.rssi = rssi;
    }

    /**
     * Gets User token for this SSID
     * @return User token for this SSID
     */
    public String getToken() {
        return token;
    }

    /**
     * Sets User token for this SSID
     * @param token User token for this SSID
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Gets Caligoo token verification URL for this SSID
     * @return Caligoo token verification URL for this SSID
     */
    public String getTokenVerificationUrl() {
        return tokenVerificationUrl;
    }

    /**
     * Sets Caligoo token verification URL for this SSID
     * @param tokenVerificationUrl Caligoo token verification URL for this SSID
     */
    public void setTokenVerificationUrl(String tokenVerificationUrl) {
        this.tokenVerificationUrl = tokenVerificationUrl;
    }

    /**
     * Gets logout URL for this SSID
     * @return logout URL for this SSID
     */
    public String getLogoutUrl() {
        return logoutUrl;
    }

    /**
     * Sets logout URL for this SSID
     * @param logoutUrl logout URL for this SSID
     */
    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    /**
     * Gets device MAC address verification URL of the same hotspot
     * @return device MAC address verification URL of the same hotspot
     */
    public String getDeviceMacAddressVerification() {
        return deviceMacAddressVerification;
    }

    /**
     * Sets device MAC address verification URL of the same hotspot
     * @param deviceMacAddressVerification device MAC address verification URL of the same hotspot
     */
    public void setDeviceMacAddressVerification(String deviceMacAddressVerification) {
        this.deviceMacAddressVerification = deviceMacAddressVerification;
    }

    /**
     * Returns -1 until setGatewayRemoteLoginRespCode is called.
     */
    public int getGatewayRemoteLoginRespCode() {
        return gatewayRemoteLoginRespCode;
    }

    public void setGatewayRemoteLoginRespCode(int gatewayRemoteLoginRespCode) {
        this.gatewayRemoteLoginRespCode = gatewayRemoteLoginRespCode;
    }

    /**
     * Gets the timestamp associated to the user token
     *
     * @return The timestamp associated to the user token
     */
    public long getTokenTimestamp() {
        return tokenTimestamp;
    }

    /**
     * Represents the timestamp associated to the user token
     *
     * @param tokenTimestamp The timestamp associated to the user token
     */
    public void setTokenTimestamp(long tokenTimestamp) {
        this.tokenTimestamp = tokenTimestamp;
    }

}
