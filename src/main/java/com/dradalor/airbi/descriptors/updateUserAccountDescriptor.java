package com.dradalor.airbi.descriptors;

import java.util.HashMap;
import java.util.List;

/**
 * Descriptor class containing Caligoo account information
 * This descriptor class is used to map Caligoo account data submitted
 * from Caligoo Network using HTTPS protocol.
 */
public class updateUserAccountDescriptor {
    // Private fields
    private String unique_code = null;                                  // Unique code used for Caligoo user identification
    /**
     * All fields default to null here, not to empty strings as in the request descriptors.
     */
    private String app_name = null;                                     // Application name used for account information
    /**
     * Unlike the other descriptors, additional_info is a list of maps, and it is package-private,
     * so classes in this package can access it directly.
     */
    List<HashMap<String, String>> additional_info = null;               // Additional account information

    /**
     * Constructor with default parameters
     */
    public updateUserAccountDescriptor() {
    }

    /**
     * Constructor
     *
     * @param unique_code Unique user code
     * @param app_name Application code
     * @param additional_info Additional account information in key-value pairs
     */
    public updateUserAccountDescriptor(String unique_code, String app_name, List<HashMap<String, String>> additional_info) {
        this.unique_code = unique_code;
        this.app_name = app_name;
        // The list is stored by reference, not copied.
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
    public List<HashMap<String, String>> getAdditional_info() {
        // May be null; returns the stored list itself.
        return additional_info;
    }

    /**
     * Sets additional account information
     *
     * @param additional_info Additional account information with key-value pairs
     */
    public void setAdditional_info(List<HashMap<String, String>> additional_info) {
        this.additional_info = additional_info;
    }
}
