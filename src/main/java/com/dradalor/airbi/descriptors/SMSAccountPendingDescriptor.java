package com.dradalor.airbi.descriptors;

import java.util.HashMap;

/**
 * Descriptor class containing Caligoo account information to submit on SMS account pending
 * operation. This descriptor is used on SMS account creation process.
 */
public class SMSAccountPendingDescriptor {
    // Private fields
    private String android_app_base_url = null;                         // Base URL used for application pending
    /**
     * android_app_base_url and additional_info default to null, while unique_code and app_name
     * default to empty strings.
     */
    private String unique_code = "";                                    // Unique code used for user registration
    private String app_name = "";                                       // Application name used for user registration
    private HashMap<String, String> additional_info = null;             // Additional account information


    /**
     * Constructor with default parameters
     */
    public SMSAccountPendingDescriptor() {
    }

    /**
     * Constructor
     *
     * @param android_app_base_url Base URL used for application pending
     * @param unique_code User unique code
     * @param app_name Application name
     * @param additional_info Additional account information
     */
    public SMSAccountPendingDescriptor(String android_app_base_url, String unique_code, String app_name, HashMap<String, String> additional_info) {
        // The map is stored by reference, not copied, so later changes by the caller show up here.
        this.android_app_base_url = android_app_base_url;
        this.unique_code = unique_code;
        this.app_name = app_name;
        this.additional_info = additional_info;
    }

    /**
     * Gets user unique_code
     * @return User unique_code
     */
    public String getUnique_code() {
        return unique_code;
    }

    /**
     * Sets user unique_code
     *
     * @param unique_code Unique user code
     */
    public void setUnique_code(String unique_code) {
        this.unique_code = unique_code;
    }

    /**
     * Gets application name
     * @return Application name
     */
    public String getApp_name() {
        return app_name;
    }

    /**
     * Sets application name
     *
     * @param app_name Application name
     */
    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    /**
     * Gets application base URL
     * @return Application base URL
     */
    public String getAndroid_app_base_url() {
        // Null unless set by the four-argument constructor or the setter.
        return android_app_base_url;
    }

    /**
     * Sets android base URL
     *
     * @param android_app_base_url Android base URL
     */
    public void setAndroid_app_base_url(String android_app_base_url) {
        this.android_app_base_url = android_app_base_url;
    }

    /**
     * Gets additional account information
     * @return Additional account information in key-value pairs
     */
    public HashMap<String, String> getAdditional_info() {
        // Returns the stored map itself, or null if none was set.
        return additional_info;
    }

    /**
     * Sets additional account information
     *
     * @param additional_info Additional account information with key-value pairs
     */
    public void setAdditional_info(HashMap<String, String> additional_info) {
        this.additional_info = additional_info;
    }
}
