package com.dradalor.airbi.descriptors;

import java.util.HashMap;

/**
 * Descriptor class containing Caligoo account information to be submitted
 * on Caligoo account creation request.
 * This descriptor is used on line services during account creation.
 */
public class CreateAccountRequestDescriptor {
    // Private fields
    private String unique_code = "";                                    // Unique code used for user registration
    /**
     * unique_code and app_name default to empty strings, but additional_info defaults to null, so
     * callers must check it.
     */
    private String app_name = "";                                       // Application name used for user registration
    private HashMap<String, String> additional_info = null;             // Additional account information

    /**
     * Constructor with default parameters
     */
    public CreateAccountRequestDescriptor() {
    }

    /**
     * Constructor
     *
     * @param unique_code User unique code
     * @param app_name Application name
     * @param additional_info Additional account information
     */
    public CreateAccountRequestDescriptor(String unique_code, String app_name, HashMap<String, String> additional_info) {
        this.unique_code = unique_code;
        this.app_name = app_name;
        // The map is stored by reference, so later changes by the caller show up here.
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
     * Gets additional account information
     * @return Additional account information in key-value pairs
     */
    public HashMap<String, String> getAdditional_info() {
        // Returns the stored map itself, which may be null; editing it changes this request.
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
