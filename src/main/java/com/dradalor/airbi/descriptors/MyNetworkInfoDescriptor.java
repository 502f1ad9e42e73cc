package com.dradalor.airbi.descriptors;

/**
 * Descriptor class containing Caligoo Network Information
 * This descriptor class is used to map data retrieved from Caligoo Network using
 * HTTPS protocol.
 */
public class MyNetworkInfoDescriptor {
    /**
     * All four fields default to null, so any value absent from the mapped data reads as null.
     */
    private String nas_id = null;                   // Network Access Server Identifier
    private String vpn_ip = null;                   // Caligoo Network VPN IP
    private String ip_address = null;               // IP address
    private String mac_address = null;              // MAC address

    /**
     * Constructor with default parameters
     */
    public MyNetworkInfoDescriptor() {

    }

    /**
     * Constructor
     * @param nas_id Network Access Server Identifier
     * @param vpn_ip Caligoo Network VPN IP
     * @param ip_address IP address
     * @param mac_address MAC address
     */
    public MyNetworkInfoDescriptor(String nas_id, String vpn_ip, String ip_address, String mac_address) {
        // Values are stored as given, with no format check on the IP or MAC address strings.
        this.nas_id = nas_id;
        this.vpn_ip = vpn_ip;
        this.ip_address = ip_address;
        this.mac_address = mac_address;
    }

    /**
     * Gets Network Access Server Identifier
     * @return Network Access Server Identifier
     */
    public String getNas_id() {
        return nas_id;
    }

    /**
     * Sets Network Access Server Identifier
     * @param nas_id Network Access Server Identifier
     */
    public void setNas_id(String nas_id) {
        this.nas_id = nas_id;
    }

    /**
     * Gets Caligoo Network VPN IP
     * @return Caligoo Network VPN IP
     */
    public String getVpn_ip() {
        return vpn_ip;
    }

    /**
     * Sets Caligoo Network VPN IP
     * @param vpn_ip Caligoo Network VPN IP
     */
    public void setVpn_ip(String vpn_ip) {
        this.vpn_ip = vpn_ip;
    }

    /**
     * Gets IP address
     * @return IP address
     */
    public String getIp_address() {
        // May be null if never set.
        return ip_address;
    }

    /**
     * Sets IP address
     * @param ip_address IP address
     */
    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }

    /**
     * Gets MAC address
     * @return MAC address
     */
    public String getMac_address() {
        // May be null if never set.
        return mac_address;
    }

    /**
     * Sets MAC address
     * @param mac_address MAC address
     */
    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }
}
