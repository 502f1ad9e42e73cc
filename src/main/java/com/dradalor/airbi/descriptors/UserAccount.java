package com.dradalor.airbi.descriptors;

import java.util.HashMap;

/**
 * Descriptor class containing Caligoo account information
 * This descriptor class is used both to map Caligoo account data submitted
 * to Caligoo Network using HTTPS protocol and received from such Caligoo network.
 */
public class UserAccount {
    // Private fields
    private String username = null;                             // Caligoo username
    private String password = null;                             // Caligoo password
    private String accountOwner = null;                         // Caligoo accountOwner
    private String unique_code = null;                          // Unique code used for user registration
    /**
     * May be null: only the four-argument constructor with a password creates an empty map; the
     * others store what they are given.
     */
    private HashMap<String, String> additional_info = null;     // Additional account information

    /**
     * Constructor with default parameters
     */
    public UserAccount() {
    }

    /**
     * Constructor
     *
     * @param username Caligoo username
     * @param password Caligoo password
     * @param accountOwner Caligoo accountOwner
     * @param unique_code Unique user code
     */
    public UserAccount(String username, String password, String accountOwner, String unique_code) {
        this.username = username;
        this.password = password;
        this.accountOwner = accountOwner;
        this.unique_code = unique_code;
        // This constructor always starts with an empty map, so getAdditional_info returns non-null
        // here.
        additional_info = new HashMap<String, String>();
    }

    /**
     * Constructor
     *
     * @param username Caligoo username
     * @param password Caligoo password
     * @param accountOwner Caligoo accountOwner
     * @param unique_code Unique user code
     * @param additional_info Additional account information
     */
    public UserAccount(String username, String password, String accountOwner, String unique_code, HashMap<String, String> additional_info) {
        this.username = username;
        this.password = password;
        this.accountOwner = accountOwner;
        this.unique_code = unique_code;
        // The map is kept by reference, so later changes by the caller show up here.
        this.additional_info = additional_info;
    }

    /**
     * Constructor
     *
     * @param username Caligoo username
     * @param accountOwner Caligoo accountOwner
     * @param unique_code Unique user code
     * @param additional_info Additional account information
     */
    public UserAccount(String username, String accountOwner, String unique_code, HashMap<String, String> additional_info) {
        // password is left null by this constructor.
        this.username = username;
        this.accountOwner = accountOwner;
        this.unique_code = unique_code;
        this.additional_info = additional_info;
    }

    /**
     * Adds payload element to account information
     *
     * @param key Key identifying payload element
     * @param value Value associated to the key
     */
    public void addPayloadElement(String key, String value) {
        // Creates the map on first use, so this works after a constructor stored null. An existing
        // key has its value replaced.
        if (additional_info == null) additional_info = new HashMap<String, String>();
        additional_info.put(key, value);
    }

    /**
     * Removes payload element from account information
     *
     * @param key Key identifying payload element to be removed
     * @return Value associated to the key in case of existing payload element, otherwise null
     */
    public String removePayloadWithKey(String key) {
        // A null map is treated as empty: nothing is removed and null is returned.
        if (additional_info == null) return null;
        return additional_info.remove(key);
    }

    /**
     * Gets Caligoo username
     * @return Caligoo username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets Caligoo username
     *
     * @param username Caligoo username to be set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Gets Caligoo password
     * @return Caligoo password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets Caligoo password
     *
     * @param password Caligoo password to be set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets Caligoo accountOwner
     * @return Caligoo accountOwner
     */
    public String getAccountOwner() {
        return accountOwner;
    }

    /**
     * Sets Caligoo accountOwner
     *
     * @param accountOwner Caligoo accountOwner to be set
     */
    public void setAccountOwner(String accountOwner) {
        this.accountOwner = accountOwner;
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
     * Gets additional account information
     * @return Additional account information in key-value pairs
     */
    public HashMap<String, String> getAdditional_info() {
        // Returns the live map, which may be null; changes to it alter this account.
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
