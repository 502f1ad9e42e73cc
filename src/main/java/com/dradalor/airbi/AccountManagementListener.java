/*
 * Declares callbacks for account operations: successful creation, retrieval and update each
 * deliver a UserAccount, and failures arrive through onAccountError with an integer code.
 */
package com.dradalor.airbi;

import com.dradalor.airbi.descriptors.UserAccount;

/**
 * Listener interface for account management operations
 */
public interface AccountManagementListener {
    // Constants
    public static int ON_ACCOUNT_CREATION_ERROR = 500;
    /**
     * Interface fields are implicitly static and final, so these codes cannot be reassigned.
     */
    public static int ON_ACCOUNT_RETRIEVE_ERROR = 501;
    public static int ON_ACCOUNT_UPDATE_ERROR = 502;
    public static int ON_ACCOUNT_CHECK_AND_CREATE_ERROR = 503;
    public static int ON_ACCOUNT_SMS_PENDING_ERROR = 504;
    public static int ON_ACCOUNT_SMS_VALIDATION_ERROR = 505;

    public void onAccountCreated(UserAccount account);
    public void onAccountRetrieved(UserAccount account);
    public void onAccountUpdated(UserAccount account);
    public void onAccountError(int error, String errorMessage);
    public void onAccountSmsPendingCreated();
}
