package com.dradalor.airbi.descriptors;

/**
 * Descriptor class containing Caligoo SMS account validation information to submit
 * on SMS account validation process.
 */
public class SMSAccountValidationDescriptor {
    // Private fields
    private String verification_code = null;                    // Verification code sent on SMS
    /**
     * verification_code defaults to null, while unique_code and app_name default to empty strings.
     */
    private String unique_code = "";                            // Unique code used for user registration
    private String app_name = "";                               // Application name used for user registration

    /**
     * Constructor with default parameters
     */
    public SMSAccountValidationDescriptor() {
    }

    /**
     * Constructor
     *
     * @param verification_code Verification code sent on SMS
     * @param unique_code User unique code
     * @param app_name Application name
     */
    public SMSAccountValidationDescriptor(String verification_code, String unique_code, String app_name) {
        // The verification code comes first, before the unique code and app name.
        this.verification_code = verification_code;
        this.unique_code = unique_code;
        this.app_name = app_name;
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
     * @param unique_code User unique code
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
     * Gets verification_code
     * @return Verification_code
     */
    public String getVerification_code() {
        // Null until set by the constructor or the setter.
        return verification_code;
    }

    /**
     * Sets verification_code
     *
     * @param verification_code Verification code
     */
    public void setVerification_code(String verification_code) {
        this.verification_code = verification_code;
    }

}
