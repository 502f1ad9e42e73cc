package com.dradalor.airbi.descriptors;

import java.util.ArrayList;

/**
 * Descriptor class of the known provider networks list (asset ssid_list_dradalor.json):
 * the list version, the SSID names and the wildcard SSID names ('%' matches any sequence of chars).
 */
public class CaligooSsidDescriptor {
    private String version = null;
    private ArrayList<String> array = null;
    private ArrayList<String> wildcards = null;

    public String getVersion() {
        return version;
    }

    public ArrayList<String> getArray() {
        return array;
    }

    public ArrayList<String> getWildcards() {
        return wildcards;
    }
}
