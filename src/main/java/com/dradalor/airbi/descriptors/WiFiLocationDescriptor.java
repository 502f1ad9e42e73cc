package com.dradalor.airbi.descriptors;

/**
 * Descriptor class containing a hotspot location of the provider network
 */
public class WiFiLocationDescriptor {
    private double lat;
    private double lng;
    private String name = null;
    private String address = null;

    public WiFiLocationDescriptor(double lat, double lng, String name, String address) {
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.address = address;
    }
}
