/*
 * Common base for API requests. The constructor fills the client type, a millisecond timestamp and
 * the API key, and the class carries the MAC and extra parameters under their Gson names.
 */
package it.evroza.xpay.Models.WebApi.Requests;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.util.HashMap;

public abstract class ApiBaseRequest {
    private static final String TAG = "XpaySDK";

    @SerializedName("clientType")
    private String clientType;

    /**
     * timeStamp and alias are the only fields here marked for the MAC. MacConfig scans them as
     * superclass fields when a direct subclass lacks MacParameterBaseExclusion.
     */
    @SerializedName("timeStamp")
    @MacParameter(priority = 100000)
    private String timeStamp;

    @SerializedName("mac")
    private String mac;

    @SerializedName("apiKey")
    @MacParameter(priority = 1)
    private String alias;

    @SerializedName("parametriAggiuntivi")
    private HashMap<String, String> extraKeys;

    protected ApiBaseRequest(String alias) {
        this.clientType = "73c666ab-4146-3bdb-bad6-4f555fafd5fc";
        this.timeStamp = String.valueOf(System.currentTimeMillis());
        this.alias = alias;
        this.extraKeys = new HashMap<>();
    }

    public String getMac() {
        return mac;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getAlias() {
        return alias;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public HashMap<String, String> getExtraKeys() {
        return extraKeys;
    }

    /**
     * Uses HashMap put, so a repeated key replaces its earlier value.
     */
    public void addExtraKey(String key, String value){
        extraKeys.put(key, value);
    }
}
