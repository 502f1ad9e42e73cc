package it.evroza.xpay.Models.WebApi.Config;

/** A name and value that join the MAC. */
public class MacPair {

    /**
     * The key is the parameter's JSON name. The value may be null when the field allows it.
     */
    private String key;
    private String value;

    public MacPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
