/*
 * Singleton engine that runs a periodic Wi-Fi management task for one user account and wraps REST
 * calls for accounts, SMS validation, QR-code login, QoS, an HTTPS unlock request and connectivity
 * checks. init() must succeed first, because it fills the static ABConfig whose app name and token
 * the account and location URLs are built from. Starting the service picks an account, schedules a
 * WiFiManagerTask on a Timer and registers a receiver that turns the task's NEW_STATE broadcasts
 * into CaligooWiFiStatusDescriptor updates for WiFiServiceStatusListeners. Account methods run in
 * AsyncTasks and answer through AccountManagementListener, while location, login and QoS helpers
 * block the calling thread and return directly.
 */
package com.dradalor.airbi;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.dradalor.airbi.descriptors.CaligooWiFiStatusDescriptor;
import com.dradalor.airbi.descriptors.CreateAccountRequestDescriptor;
import com.dradalor.airbi.descriptors.MyNetworkInfoDescriptor;
import com.dradalor.airbi.descriptors.NotificationDescriptor;
import com.dradalor.airbi.descriptors.QoSRequestDescriptor;
import com.dradalor.airbi.descriptors.QoSResponseDescriptor;
import com.dradalor.airbi.descriptors.SMSAccountPendingDescriptor;
import com.dradalor.airbi.descriptors.SMSAccountValidationDescriptor;
import com.dradalor.airbi.descriptors.UserAccount;
import com.dradalor.airbi.descriptors.WiFiLocationDescriptor;
import com.dradalor.airbi.descriptors.updateUserAccountDescriptor;
import com.dradalor.airbi.login.DradalorLoginRequestDescriptor;
import com.dradalor.airbi.login.DradalorLoginResponseDescriptor;
import com.dradalor.airbi.login.LoginResultDescriptor;
import com.dradalor.airbi.rest.RESTRequest;
import com.dradalor.airbi.rest.RESTRequestExecutor;
import com.dradalor.airbi.rest.RESTResponse;
import com.dradalor.airbi.rest.util.ConnectivityResponse;
import com.dradalor.airbi.rest.util.DradalorConnectitivyChecker;
import com.dradalor.airbi.storage.ABDBManager;
import com.dradalor.airbi.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABEngine {

    public static final String TAG = "ab-engine";
    public static final String SDK_VERSION = "2.3.5";
    /**
     * requestQosChange accepts only these three exact, case-sensitive strings. A value such as
     * "Low" or "HIGH" does not match, and any unmatched non-null level returns null without
     * sending a request.
     */
    public static final String QOS_LEVEL_LOW = "low";
    public static final String QOS_LEVEL_MEDIUM = "medium";
    public static final String QOS_LEVEL_HIGH = "high";
    /**
     * Name of the SharedPreferences file that holds the saved username, password and unique_code
     * together with the pending PhoneUniqueCode. deleteSavedUserCredential wipes this whole file,
     * while the device ID lives in a separate INTERNAL_PREF file and is not touched.
     */
    static String PREFS_NAME = "AbPreferences";

    /**
     * init() returns one of these two codes. Only AB_ENGINE_INIT_CODE_OK means ABConfig was
     * created and given its app name and token.
     */
    public static final int AB_ENGINE_INIT_CODE_OK = 0;
    public static final int AB_ENGINE_INIT_CODE_ERROR_CONFIGURATION_FILE = 1;

    /**
     * Static and assigned only inside init(), and only when the configuration check passes. Until
     * then it is null, so every method that builds a URL or reads the app name from it needs a
     * successful init() call first.
     */
    private static ABConfig airBiConfig;

    /**
     * Created lazily by getInstance. The Context handed to that first call is the one the engine
     * keeps for all its preference, system-service and receiver work.
     */
    private static ABEngine instance;
    private Context context = null;
    /**
     * Set by checkAndCreateNewAccount and cleared when the chained retrieve or create reports
     * back. While it is true, a failed retrieve falls through to createNewUserAccount, and create
     * failures report code 503 instead of 500.
     */
    private boolean isCheckAndCreateMethodCalled = false;
    /**
     * Set to true only when startABWiFiService finds that the saved unique code differs from the
     * one passed in. Nothing in this class sets it back to false.
     */
    private boolean isNotificationUserRefreshNeeded = false;
    /**
     * Account the running service works with. It comes from saved preferences, from the
     * UserAccount start overload, or from setUserAccount, and is null after a detected account
     * change.
     */
    private UserAccount userAccount = null;
    /**
     * Pending code and info recorded by the unique-code start overload. They are exposed only
     * through the getters and setters near the end of the class.
     */
    private String pendingUniqueCode;
    private HashMap<String, String> pendingAdditionalInfo;
    /**
     * One-shot hand-off from checkAndCreateNewAccount to retrieveUserAccountWithAdditionalInfo.
     * The retrieve method reads it and then nulls it, so the info is available only to the chain
     * that was started right after it was set.
     */
    private HashMap<String, String> additionalInfo = null;
    /**
     * Created on the first addWiFiServiceStatusListener call. It stays null until then, which is
     * why the remove and notify methods return early on null.
     */
    private CopyOnWriteArrayList<WiFiServiceStatusListener> wiFiServiceStatusListenerArrayList;


    /**
     * Set to true only after a pending SMS account is created with status 201, and set back to
     * false after a successful code validation. It is held in memory only, unlike the phone unique
     * code, which is saved to preferences.
     */
    private boolean waitingSMSVerification = false;

    /**
     * Lock shared by the start and stop paths so that registering and unregistering the status
     * receiver never interleave.
     */
    private Object wiFiServiceGeneralReceiverSemaphore = new Object();

    /**
     * Non-null exactly while the receiver is registered. The register and unregister methods test
     * it to avoid registering twice or unregistering a receiver that was never registered.
     */
    private WiFiServiceGeneralReceiver wifiServiceGeneralReceiver = null;

    /**
     * The Timer and the task are replaced together on every start. A non-null wiFiManagerTask is
     * what isEngineRunning reports, and it is also what stops a second start from scheduling
     * another task.
     */
    private Timer wifiManagerTimer = null;
    private WiFiManagerTask wiFiManagerTask = null;

    /**
     * Exposed only through the protected getter below. disableAutomaticNetworkScan is the only
     * writer, and it only ever sets the flag to true.
     */
    private boolean disableNetworkScan = false;


    /**
     * Private, so instances come only from getInstance. The stored Context serves preferences,
     * system services and receiver registration for the whole lifetime of the engine.
     */
    private ABEngine(Context context) {
        Logger.d(TAG, "ABEngine Created !", Logger.GENERAL_LOG);
        this.context = context;
    }

    /**
     * Builds the engine on the first call only. Context arguments passed on later calls are
     * ignored, and the instance keeps the Context from that first call.
     */
    public static ABEngine getInstance(Context context) {

        if (instance == null)
            instance = new ABEngine(context);

        return instance;

    }

    /**
     * One-way switch: nothing in this class sets disableNetworkScan back to false, so once it is
     * called the flag stays on for the rest of the engine's life.
     */
    public void disableAutomaticNetworkScan() {
        Logger.d(TAG, "disableAutomaticNetworkScan()", Logger.DEBUG_LOG);
        disableNetworkScan = true;
    }

    protected boolean getDisableNetworkScan() {
        return disableNetworkScan;
    }

    /**
     * The NotificationDescriptor argument is never used. This overload only delegates to the
     * two-argument version and prints any exception that escapes from it.
     */
    public void startABWiFiService(String unique_code, HashMap<String, String> additional_info, NotificationDescriptor notificationDescriptor) {
        try {
            startABWiFiService(unique_code, additional_info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the service for a caller-supplied unique code. It reconciles the code with the saved
     * credentials, records the code and info as pending values, schedules the task and registers
     * the status receiver. Every failure is caught and printed, so callers learn the outcome only
     * through isEngineRunning() or their listeners.
     */
    public void startABWiFiService(String unique_code, HashMap<String, String> additional_info) {

        try {

            // Two things must hold: no task may exist and the configuration must be complete. The
            // else branch logs the same "Already Active" warning in both failing cases, so an
            // incomplete configuration also leaves the engine stopped under that message.
            if (wiFiManagerTask == null && checkConfigurationStatus(context)) {

                Logger.i(TAG, "WiFiManagerTask started", Logger.GENERAL_LOG);

                UserAccount retrievedUserAccount = ABEngine.getInstance(context).retrieveSavedUserCredential();

                // The comparison ignores case. For example, saved "ABC" with passed "abc" keeps
                // the saved account, while passed "XYZ" deletes the saved keys. A null unique_code
                // never matches through equalsIgnoreCase, so it is also treated as an account
                // change whenever credentials are saved.
                if (retrievedUserAccount != null && !retrievedUserAccount.getUnique_code().equalsIgnoreCase(unique_code)) {

                    Logger.d(TAG, "Detected user account change", Logger.GENERAL_LOG);

                    // Removes only the username, password and unique_code keys, so the pending
                    // PhoneUniqueCode survives an account change.
                    deleteSavedUserAccount();

                    // With userAccount null, getUserAccount() returns null for the new code until
                    // setUserAccount supplies an account.
                    userAccount = null;

                    isNotificationUserRefreshNeeded = true;

                } else {

                    userAccount = retrievedUserAccount;

                }


                // Recorded even when the saved account was kept, so the pending getters always
                // reflect the latest start call that passed the checks above.
                this.pendingUniqueCode = unique_code;
                this.pendingAdditionalInfo = additional_info;

                // A fresh Timer is created on each start because stopABConnectivityService cancels
                // the previous one, and a cancelled java.util.Timer cannot schedule again.
                wifiManagerTimer = new Timer();
                wiFiManagerTask = new WiFiManagerTask();
                wiFiManagerTask.setContext(context);
                // The first run comes after 2000 ms. Later runs follow every 5000 ms with fixed
                // delay, so a slow run pushes the next one back instead of bunching runs up.
                wifiManagerTimer.schedule(wiFiManagerTask, 2000, 5000);

                // Registration happens after scheduling and under the shared lock, matching the
                // unregister step in stopABConnectivityService.
                synchronized (wiFiServiceGeneralReceiverSemaphore) {
                    registerWiFiServiceGeneralReceiver();
                }

            } else {
                Logger.w(TAG, "WiFiManagerTask Already Active", Logger.GENERAL_LOG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startABWiFiService(UserAccount user_account, NotificationDescriptor notificationDescriptor) {
        try {
            startABWiFiService(user_account);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the unique-code overload, this one skips the configuration check, never reads or
     * deletes saved credentials, and leaves the pending code and info untouched. It simply adopts
     * the given account and uses the same 2 s / 5 s schedule.
     */
    public void startABWiFiService(UserAccount user_account) {

        try {

            if (wiFiManagerTask == null) {

                this.userAccount = user_account;

                wifiManagerTimer = new Timer();
                wiFiManagerTask = new WiFiManagerTask();
                wiFiManagerTask.setContext(context);
                wifiManagerTimer.schedule(wiFiManagerTask, 2000, 5000);

                synchronized (wiFiServiceGeneralReceiverSemaphore) {
                    registerWiFiServiceGeneralReceiver();
                }
            } else {
                Logger.w(TAG, "WiFiManagerTask Already Active", Logger.GENERAL_LOG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When logout is true and a task exists, the task's logoutProcedure runs on the calling thread
     * before anything is cancelled. With no running task the logout flag has no effect.
     */
    public void stopABConnectivityService(boolean logout) {

        try {

            if (wiFiManagerTask != null) {

                if (logout) {

                    wiFiManagerTask.logoutProcedure();
                }
            }

            // Reached only if logoutProcedure returns normally. An exception from it jumps to the
            // catch, skips this stop, and leaves the timer and receiver running.
            stopABConnectivityService();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels the Timer, then the task, and clears wiFiManagerTask so isEngineRunning() turns
     * false and a later start can schedule again. It then unregisters the receiver under the same
     * lock used for registering. Calling it while stopped does nothing.
     */
    public void stopABConnectivityService() {

        try {

            if (wiFiManagerTask != null) {
                wifiManagerTimer.cancel();
                wiFiManagerTask.cancel();
                wiFiManagerTask = null;

                synchronized (wiFiServiceGeneralReceiverSemaphore) {
                    unregisterWiFiServiceGeneralReceiver();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The Context parameter is ignored; the call forwards straight to the no-argument version.
     */
    public void requestStatusUpdate(Context context) {
        requestStatusUpdate();
    }

    /**
     * Does nothing, without any error, when the service is not running.
     */
    public void requestStatusUpdate() {

        if (wiFiManagerTask != null) {
            wiFiManagerTask.requestStatusUpdate();
        }

    }

    public boolean isEngineRunning() {
        return wiFiManagerTask != null;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public boolean isNotificationUserRefreshNeeded() {
        return isNotificationUserRefreshNeeded;
    }

    /**
     * Delegates to ABConfigUtilities. Both init() and the unique-code start overload refuse to
     * proceed when this returns false.
     */
    private boolean checkConfigurationStatus(Context context) {

        Logger.d(TAG, "ABEngine --> checkConfigurationStatus()", Logger.GENERAL_LOG);

        ABConfigUtilities util = ABConfigUtilities.getInstance(context);

        return util.isConfigurationCompleted();

    }

    /**
     * Any SIM state other than ABSENT counts as available, so unknown, locked or not-ready SIM
     * states also return true.
     */
    public boolean isTelephonyFeatureAvailable(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return manager != null && manager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * Returns null when there is no TelephonyManager or the SIM is absent. getSubscriberId is not
     * wrapped in a try, so any exception it throws reaches the caller.
     */
    public String getSimSubscriberId(Context context) {

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {

            String simSubscriberId = manager.getSubscriberId();
            return simSubscriberId != null ? simSubscriberId : null;
        } else {
            return null;
        }
    }

    /**
     * Synchronous retrieve-or-create. It first GETs the account by unique code and parses it
     * together with its additional_info. If that yields no account for any reason, it POSTs a
     * registration built from unique_code, the app name and additional_info. It returns the found
     * or created account, or null when both steps fail.
     */
    public UserAccount checkAndCreateNewUserAccountSync(String unique_code, HashMap<String, String> additional_info) {

        // This local variable shadows the field of the same name, so a retrieved or created
        // account is only returned and never stored on the engine.
        UserAccount userAccount = null;

        try {

            RESTRequest request = new RESTRequest(airBiConfig.getUserAccountUrl(unique_code));

            request.isMethodGET(true);

            RESTResponse response = RESTRequestExecutor.completeExecute(request);

            // Any non-null body is parsed, whatever its status code. A body without
            // additional_info, username, password or unique_code throws, the catch below logs it,
            // and the creation path runs instead.
            if (response != null && response.getBody() != null) {

                Logger.d(TAG, "Retrieve User Account With AddInfo Response Code: " + response.getRespCode(), Logger.DEBUG_LOG);

                String body = response.getBody();

                JSONObject jsonBody;

                jsonBody = new JSONObject(body);

                JSONArray jsonAdditionalInfoArray = jsonBody.getJSONArray("additional_info");

                HashMap<String, String> retrievedAdditionalInfo = new HashMap<>();

                int aiArray;
                // Later entries overwrite earlier ones that share an info_name. For example,
                // entries a=1 and then a=2 leave a=2 in the map. An empty array gives an empty
                // map.
                for (aiArray = 0; aiArray < jsonAdditionalInfoArray.length(); aiArray++) {
                    JSONObject cInfo = jsonAdditionalInfoArray.getJSONObject(aiArray);
                    String infoName = cInfo.getString("info_name");
                    String infoValue = cInfo.getString("info_value");

                    retrievedAdditionalInfo.put(infoName, infoValue);
                }

                userAccount = new UserAccount(jsonBody.getString("username"), jsonBody.getString("password"), "test-airbi", jsonBody.getString("unique_code"), retrievedAdditionalInfo);

                Logger.d(TAG, "checkAndCreateNewUserAccountSync() ---> Account Retrieved !", Logger.DEBUG_LOG);

            }

        } catch (Exception e) {
            Logger.e(TAG, "checkAndCreateNewUserAccountSync() --> Error retrieving account: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }

        // Creation runs only when the retrieve step produced no account, whether the response was
        // null or the parsing failed.
        if (userAccount == null) {

            try {

                Logger.d(TAG, "checkAndCreateNewUserAccountSync() --> User with id " + unique_code + " not found ! ", Logger.GENERAL_LOG);

                CreateAccountRequestDescriptor createAccountRequestDescriptor = new CreateAccountRequestDescriptor(unique_code, airBiConfig.getAppName(), additional_info);

                Gson gson = new Gson();

                String postParameters = gson.toJson(createAccountRequestDescriptor);

                RESTRequest request2 = new RESTRequest(airBiConfig.getUserRegistrationUrl());

                request2.isMethodPOST(true);
                // The JSON is attached as a parameter with an empty name, the same way the other
                // JSON POST and PUT calls in this class pass their payload.
                request2.addParameter("", postParameters);

                RESTResponse response = RESTRequestExecutor.completeExecute(request2);


                // A non-null body is the only test of success. The created account uses the
                // four-argument constructor and so carries none of the additional_info the
                // retrieve path parses.
                if (response != null && response.getBody() != null) {

                    String body = response.getBody();

                    JSONObject obj = new JSONObject(body);

                    UserAccount newAccount = new UserAccount(obj.getString("username"), obj.getString("password"), "test-airbi", obj.getString("unique_code"));

                    Logger.d(TAG, "checkAndCreateNewUserAccountSync() ---> Account Created !", Logger.DEBUG_LOG);

                    return newAccount;

                } else {

                    Logger.e(TAG, "checkAndCreateNewUserAccountSync() --> Error creating account", Logger.GENERAL_LOG);

                    return null;

                }

            } catch (Exception e) {
                // After this catch, control falls through to the final return, which yields the
                // still-null userAccount.
                Logger.e(TAG, "checkAndCreateNewUserAccountSync() --> Error creating account: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
            }
        }

        return userAccount;

    }

    /**
     * Posts a pending SMS account for phoneNumber in the background. On success it remembers the
     * number as the phone unique code, so validateSmsAccount(code, listener) can finish the flow
     * later. The listener hears onAccountSmsPendingCreated or an error with code 504.
     */
    public void createPendingUserAccountWithPhoneNumber(final String app_base_url, final String phoneNumber, final HashMap<String, String> additional_info, final AccountManagementListener listener) {

        Logger.d(TAG, "createPendingUserAccountWithPhoneNumber()", Logger.GENERAL_LOG);

        new AsyncTask<Void, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                SMSAccountPendingDescriptor smsAccountPendingDescriptor = new SMSAccountPendingDescriptor(app_base_url, phoneNumber, airBiConfig.getAppName(), additional_info);

                try {

                    Gson gson = new Gson();

                    String postParameters = gson.toJson(smsAccountPendingDescriptor);

                    RESTRequest request = new RESTRequest(airBiConfig.getUSER_SMS_REGISTRATION_SMS());

                    request.isMethodPOST(true);
                    request.addParameter("", postParameters);

                    RESTResponse response = RESTRequestExecutor.completeExecute(request);


                    // Only status 201 with a body counts as success. The flag and the saved phone
                    // number change only on that path, so a failed request leaves any earlier
                    // pending state exactly as it was.
                    if (response != null && response.getBody() != null && response.getRespCode() == 201) {

                        waitingSMSVerification = true;
                        // The phone number itself becomes the PhoneUniqueCode preference that the
                        // code-only validation overload reads back.
                        savePhoneUniqueCode(phoneNumber);
                        Logger.d(TAG, "createPendingUserAccountWithPhoneNumber() ---> Create Request Response Code: " + response.getRespCode(), Logger.DEBUG_LOG);
                        Logger.d(TAG, "createPendingUserAccountWithPhoneNumber() ---> Create Request Response Body: " + response.getBody(), Logger.DEBUG_LOG);

                        return true;

                    } else {

                        Logger.e(TAG, "createPendingUserAccountWithPhoneNumber() --> Error Null Response", Logger.GENERAL_LOG);

                        return false;
                    }

                } catch (Exception e) {
                    Logger.e(TAG, "createPendingUserAccountWithPhoneNumber() --> createNewUserAccount() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);

                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean response) {

                // doInBackground always returns a non-null Boolean, so unboxing here is fine. As
                // with every onPostExecute in this class, the listener is called on the main
                // thread.
                if (response == true) {

                    listener.onAccountSmsPendingCreated();
                } else {
                    listener.onAccountError(504, " method createPendingUserAccountWithPhoneNumber() error");
                }

            }

        }.execute(null, null, null);
    }

    /**
     * Validates an SMS account from a validation URL and an explicit unique code. Malformed URLs
     * are rejected with code 505 on the calling thread before any background work starts.
     */
    public void validateSmsAccount(String validationUrl, final String unique_code, final AccountManagementListener listener) {

        // The validation code is the value after "=" in the validation url
        String[] extras = validationUrl.split("=");
        // split drops trailing empty strings. So "…?code=1234" gives two parts and the code
        // "1234", "a=b=c" gives three parts and is rejected, and "x=" gives one part and is
        // rejected.
        if (extras.length != 2) {
            listener.onAccountError(505, "invalid validation_url !");
            return;
        }

        final String code = extras[1];
        if (code == null || code.length() <= 0) {
            listener.onAccountError(505, "invalid validation_url !");
            return;
        }

        // Unlike the overload below, this one neither checks nor clears waitingSMSVerification,
        // and it uses the caller's unique_code rather than the saved phone code.
        new AsyncTask<Void, Object, UserAccount>() {
            @Override
            protected UserAccount doInBackground(Void... voids) {

                try {

                    SMSAccountValidationDescriptor smsAccountValidationDescriptor = new SMSAccountValidationDescriptor(code, unique_code, airBiConfig.getAppName());

                    Gson gson = new Gson();

                    String postParameters = gson.toJson(smsAccountValidationDescriptor);

                    RESTRequest request = new RESTRequest(airBiConfig.getUSER_SMS_REGISTRATION_SMS());
                    request.isMethodPUT(true);
                    request.addParameter("", postParameters);
                    RESTResponse response = RESTRequestExecutor.completeExecute(request);
                    // Success is judged only by a non-null body. A body that lacks additional_info
                    // or any account key throws, ends in the catch, and reaches the listener as
                    // error 505.
                    if (response != null && response.getBody() != null) {
                        Logger.d(TAG, "validateSmsAccount old --->  Request Response Code: " + response.getRespCode(), Logger.DEBUG_LOG);

                        String body = response.getBody();

                        JSONObject jsonBody = new JSONObject(body);

                        JSONArray jsonAdditionalInfoArray = jsonBody.getJSONArray("additional_info");

                        HashMap<String, String> retrievedAdditionalInfo = new HashMap<>();

                        int aiArray;
                        for (aiArray = 0; aiArray < jsonAdditionalInfoArray.length(); aiArray++) {
                            JSONObject cInfo = jsonAdditionalInfoArray.getJSONObject(aiArray);
                            String infoName = cInfo.getString("info_name");
                            String infoValue = cInfo.getString("info_value");

                            retrievedAdditionalInfo.put(infoName, infoValue);
                        }

                        UserAccount userAccount = new UserAccount(jsonBody.getString("username"), jsonBody.getString("password"), "test-airbi", jsonBody.getString("unique_code"), retrievedAdditionalInfo);

                        return userAccount;
                    } else {
                        Logger.e(TAG, "validateSmsAccount() --> Error Null Response", Logger.GENERAL_LOG);
                        return null;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "validateSmsAccount() --> exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UserAccount userAccount) {
                if (userAccount != null) {
                    listener.onAccountCreated(userAccount);
                } else {
                    listener.onAccountError(505, "Validation error !");
                }
            }
        }.execute(null, null, null);

    }

    /**
     * Validates a numeric SMS code against the phone number saved by
     * createPendingUserAccountWithPhoneNumber. It needs that earlier call to have succeeded in the
     * same engine instance, because the waiting flag is not persisted.
     */
    public void validateSmsAccount(final String validationCode, final AccountManagementListener listener) {

        Logger.d(TAG, "waiting sms bool: " + waitingSMSVerification, Logger.DEBUG_LOG);

        // The null check runs before matches, which avoids a NullPointerException. The regex
        // allows ASCII digits only, so "1234" passes while "12a4", " 1234" or "" are rejected with
        // 505 on the calling thread.
        if (validationCode == null || validationCode.length() <= 0 || !validationCode.matches("[0-9]+")) {
            listener.onAccountError(505, "Invalid validation code !");
            return;
        }

        new AsyncTask<Void, Object, UserAccount>() {
            @Override
            protected UserAccount doInBackground(Void... voids) {

                try {
                    // The saved code is read inside the background task. The request is sent only
                    // when both the in-memory waiting flag and the saved phone code are present.
                    String unique_code = retrieveSavedPhoneUniqueCode();
                    if (waitingSMSVerification == true && unique_code != null) {

                        SMSAccountValidationDescriptor smsAccountValidationDescriptor = new SMSAccountValidationDescriptor(validationCode, unique_code, airBiConfig.getAppName());
                        Gson gson = new Gson();
                        String postParameters = gson.toJson(smsAccountValidationDescriptor);
                        RESTRequest request = new RESTRequest(airBiConfig.getUSER_SMS_REGISTRATION_SMS());
                        request.isMethodPUT(true);
                        request.addParameter("", postParameters);
                        RESTResponse response = RESTRequestExecutor.completeExecute(request);
                        if (response != null && response.getBody() != null) {
                            Logger.d(TAG, "validateSmsAccount() --->  Request Response Code: " + response.getRespCode(), Logger.DEBUG_LOG);
                            String body = response.getBody();
                            JSONObject jsonBody = new JSONObject(body);
                            JSONArray jsonAdditionalInfoArray = jsonBody.getJSONArray("additional_info");
                            HashMap<String, String> retrievedAdditionalInfo = new HashMap<>();
                            int aiArray;
                            for (aiArray = 0; aiArray < jsonAdditionalInfoArray.length(); aiArray++) {
                                JSONObject cInfo = jsonAdditionalInfoArray.getJSONObject(aiArray);
                                String infoName = cInfo.getString("info_name");
                                String infoValue = cInfo.getString("info_value");
                                retrievedAdditionalInfo.put(infoName, infoValue);
                            }
                            // The flag is cleared only after the additional_info array parsed. An
                            // exception before this point leaves it true, so the same pending
                            // number can be validated again.
                            waitingSMSVerification = false;
                            UserAccount userAccount = new UserAccount(jsonBody.getString("username"), jsonBody.getString("password"), "test-airbi", jsonBody.getString("unique_code"), retrievedAdditionalInfo);
                            return userAccount;

                        } else {

                            Logger.e(TAG, "validateSmsAccount() --> Error Null Response", Logger.GENERAL_LOG);
                            return null;
                        }
                    } else {
                        Logger.e(TAG, "validateSmsAccount() --> The pending phone number is nil, validation code is not valid or the validation process has been interrupted", Logger.GENERAL_LOG);
                        return null;

                    }
                } catch (Exception e) {

                    Logger.e(TAG, "validateSmsAccount() --> exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
                    return null;
                }



            }

            @Override
            protected void onPostExecute(UserAccount userAccount) {
                if (userAccount != null) {

                    listener.onAccountCreated(userAccount);

                } else {
                    listener.onAccountError(505, "Validation error !");
                }
            }
        }.execute(null, null, null);

    }


    /**
     * Posts a new account for unique_code in the background and reports onAccountCreated, or an
     * error whose code depends on isCheckAndCreateMethodCalled. When reached through
     * checkAndCreateNewAccount, the flag is cleared on every outcome of this call.
     */
    public void createNewUserAccount(final String unique_code, final HashMap<String, String> additional_info, final AccountManagementListener listener) {

        Logger.d(TAG, "createNewUserAccount()", Logger.GENERAL_LOG);

        new AsyncTask<Void, Object, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                CreateAccountRequestDescriptor createAccountRequestDescriptor = new CreateAccountRequestDescriptor(unique_code, airBiConfig.getAppName(), additional_info);

                try {

                    Gson gson = new Gson();

                    String postParameters = gson.toJson(createAccountRequestDescriptor);

                    RESTRequest request = new RESTRequest(airBiConfig.getUserRegistrationUrl());

                    request.isMethodPOST(true);
                    request.addParameter("", postParameters);

                    RESTResponse response = RESTRequestExecutor.completeExecute(request);


                    // Any non-null body is returned for parsing. An error body without username,
                    // password and unique_code therefore ends in the JSON-error branch, not in the
                    // "Error" branch.
                    if (response != null && response.getBody() != null) {

                        Logger.d(TAG, "createNewUserAccount ---> Create Request Response Code: " + response.getRespCode(), Logger.DEBUG_LOG);

                        return response.getBody();

                    } else {

                        Logger.e(TAG, "createNewUserAccount() --> Error Null Response", Logger.GENERAL_LOG);

                        return "Error";
                    }

                } catch (Exception e) {
                    Logger.e(TAG, "createNewUserAccount() --> createNewUserAccount() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);

                }

                // Reached only after an exception. The literal "Error" is the failure marker that
                // onPostExecute compares against, so a response body equal to that text is also
                // treated as failure.
                return "Error";
            }

            @Override
            protected void onPostExecute(String response) {
                if (!response.equals("Error")) {

                    JSONObject jsonBody;

                    try {

                        jsonBody = new JSONObject(response);

                        // The created account comes from the four-argument constructor, without
                        // any additional info from the response.
                        UserAccount userAccount = new UserAccount(jsonBody.getString("username"), jsonBody.getString("password"), "test-airbi", jsonBody.getString("unique_code"));

                        // Both branches report the same callback; the branch exists only to clear
                        // the check-and-create flag before reporting.
                        if (isCheckAndCreateMethodCalled) {
                            isCheckAndCreateMethodCalled = false;
                            listener.onAccountCreated(userAccount);
                        } else {
                            listener.onAccountCreated(userAccount);
                        }

                    } catch (JSONException e) {
                        // Error code 503 marks failures inside the checkAndCreateNewAccount chain,
                        // and 500 marks direct calls. The flag is cleared here as well, so the
                        // next call starts clean.
                        Logger.e(TAG, "Exception " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
                        if (isCheckAndCreateMethodCalled) {
                            isCheckAndCreateMethodCalled = false;
                            listener.onAccountError(503, "checkAndCreateAccount() method JSon error");
                        } else {
                            listener.onAccountError(500, "createNewUserAccount() method JSon error");
                        }
                    }

                } else {
                    if (isCheckAndCreateMethodCalled) {
                        isCheckAndCreateMethodCalled = false;
                        listener.onAccountError(503, "checkAndCreateAccount() method error");
                    } else {
                        listener.onAccountError(500, "createNewUserAccount() method error");
                    }
                }

            }

        }.execute(null, null, null);
    }

    /**
     * PUTs the account's additional info to its update URL in the background. It reports
     * onAccountUpdated with the server's view of the account, or error 502 for both request and
     * parse failures.
     */
    public void updateUserAccount(final UserAccount updatedUserAccount, final AccountManagementListener listener) {
        Logger.d(TAG, "updateUserAccount()", Logger.GENERAL_LOG);

        new AsyncTask<Void, Object, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                try {

                    List<HashMap<String, String>> additionalInfoToSend = new ArrayList<>();

                    // Each map entry becomes a two-key object. For example, {city: Rome} is sent
                    // as [{info_name: city, info_value: Rome}]. A null additional-info map throws
                    // here, which becomes "Error" and then 502.
                    for (Map.Entry<String, String> entry : updatedUserAccount.getAdditional_info().entrySet()) {
                        HashMap<String, String> temp = new HashMap<>();
                        temp.put("info_name", entry.getKey());
                        temp.put("info_value", entry.getValue());
                        additionalInfoToSend.add(temp);
                    }

                    updateUserAccountDescriptor updateUserAccountDescriptor = new updateUserAccountDescriptor(updatedUserAccount.getUnique_code(), airBiConfig.getAppName(), additionalInfoToSend);

                    Gson gson = new Gson();

                    String postParameters = gson.toJson(updateUserAccountDescriptor);

                    RESTRequest request = new RESTRequest(airBiConfig.getUpdateUserAccountUrl(updatedUserAccount.getUnique_code()));
                    request.isMethodPUT(true);
                    request.addParameter("", postParameters);
                    RESTResponse response = RESTRequestExecutor.completeExecute(request);
                    if (response != null && response.getBody() != null) {
                        Logger.d(TAG, "updateUserAccount ---> Update Request Response Code: " + response.getRespCode(), Logger.DEBUG_LOG);
                        return response.getBody();
                    } else {
                        Logger.e(TAG, "updateUserAccount() --> Error Null Response", Logger.GENERAL_LOG);
                        return "Error";
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "updateUserAccount() --> exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
                    return "Error";
                }
            }

            @Override
            protected void onPostExecute(String response) {
                if (!response.equals("Error")) {

                    JSONObject jsonBody;

                    try {
                        jsonBody = new JSONObject(response);
                        JSONArray jsonAdditionalInfoArray = jsonBody.getJSONArray("additional_info");
                        HashMap<String, String> retrievedAdditionalInfo = new HashMap<>();
                        int aiArray;
                        for (aiArray = 0; aiArray < jsonAdditionalInfoArray.length(); aiArray++) {
                            JSONObject cInfo = jsonAdditionalInfoArray.getJSONObject(aiArray);
                            String infoName = cInfo.getString("info_name");
                            String infoValue = cInfo.getString("info_value");
                            retrievedAdditionalInfo.put(infoName, infoValue);
                        }
                        // This four-argument call builds the account from username, the literal,
                        // unique_code and the parsed info. No password is taken from the response,
                        // unlike the retrieve paths.
                        final UserAccount userAccount = new UserAccount(jsonBody.getString("username"), "test-airbi", jsonBody.getString("unique_code"), retrievedAdditionalInfo);
                        listener.onAccountUpdated(userAccount);
                    } catch (Exception e) {
                        Logger.e(TAG, "Exception " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
                        listener.onAccountError(502, "updateUserAccount() method JSon error");
                    }

                } else {
                    listener.onAccountError(502, "updateUserAccount() method error");
                }

            }

        }.execute(null, null, null);
    }

    /**
     * GETs the account for unique_code in the background and reports onAccountRetrieved. On
     * failure inside a checkAndCreateNewAccount chain it hands off to createNewUserAccount;
     * otherwise it reports error 501.
     */
    public void retrieveUserAccountWithAdditionalInfo(final String unique_code, final AccountManagementListener listener) {
        Logger.d(TAG, "retrieveUserAccountWithAdditionalInfo()", Logger.GENERAL_LOG);

        // The hand-off info is captured and cleared on the calling thread before the task starts,
        // so a later checkAndCreateNewAccount cannot swap the info this chain will use.
        final HashMap<String, String> additional_info = this.additionalInfo;

        this.additionalInfo = null;

        new AsyncTask<Void, Object, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                try {

                    RESTRequest request = new RESTRequest(airBiConfig.getUserAccountUrl(unique_code));

                    request.isMethodGET(true);

                    RESTResponse response = RESTRequestExecutor.completeExecute(request);

                    if (response != null && response.getBody() != null) {

                        Logger.d(TAG, "Retrieve User Account With AddInfo Response Code: " + response.getRespCode(), Logger.DEBUG_LOG);

                        return response.getBody();

                    } else {

                        Logger.e(TAG, "retrieveUserAccountWithAdditionalInfo() --> Error Null Response", Logger.GENERAL_LOG);

                        return "Error";

                    }

                } catch (Exception e) {

                    Logger.e(TAG, "retrieveUserAccountWithAdditionalInfo() --> Exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);

                    return "Error";

                }

            }

            @Override
            protected void onPostExecute(String response) {

                // "Error" appears only for a null response, a missing body or an exception. A
                // server error that still returns a body goes to parsing, ends as the 501 JSON
                // error, and never triggers creation.
                if (!response.equals("Error")) {

                    JSONObject jsonBody;

                    try {

                        jsonBody = new JSONObject(response);

                        JSONArray jsonAdditionalInfoArray = jsonBody.getJSONArray("additional_info");

                        HashMap<String, String> retrievedAdditionalInfo = new HashMap<>();

                        int aiArray;
                        for (aiArray = 0; aiArray < jsonAdditionalInfoArray.length(); aiArray++) {
                            JSONObject cInfo = jsonAdditionalInfoArray.getJSONObject(aiArray);
                            String infoName = cInfo.getString("info_name");
                            String infoValue = cInfo.getString("info_value");

                            retrievedAdditionalInfo.put(infoName, infoValue);
                        }

                        UserAccount userAccount = new UserAccount(jsonBody.getString("username"), jsonBody.getString("password"), "test-airbi", jsonBody.getString("unique_code"), retrievedAdditionalInfo);
                        // Both branches report the same callback; the check only clears the chain
                        // flag first.
                        if (isCheckAndCreateMethodCalled) {
                            isCheckAndCreateMethodCalled = false;
                            listener.onAccountRetrieved(userAccount);
                        } else {
                            listener.onAccountRetrieved(userAccount);
                        }

                    } catch (Exception e) {
                        // This path reports 501 without clearing isCheckAndCreateMethodCalled, so
                        // the flag stays true after a parse failure.
                        Logger.e(TAG, "Exception " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
                        listener.onAccountError(501, "retrieveUserAccountWithAdditionalInfo() method JSon error");

                    }

                } else {
                    if (isCheckAndCreateMethodCalled) {
                        // The flag is left true on purpose, so createNewUserAccount reports with
                        // 503 codes and then clears it.
                        createNewUserAccount(unique_code, additional_info, listener);
                    } else {
                        listener.onAccountError(501, "retrieveUserAccountWithAdditionalInfo() method error");
                    }
                }

            }

        }.execute(null, null, null);
    }


    /**
     * A null or empty unique_code returns without starting anything, and the listener is never
     * called. Otherwise the info is stashed and the retrieve-then-create chain starts.
     */
    public void checkAndCreateNewAccount(String unique_code, HashMap<String, String> additional_info, AccountManagementListener listener) {

        Logger.d(TAG, "checkAndCreateNewAccount()", Logger.DEBUG_LOG);

        if (unique_code != null && unique_code.length() > 0) {
            isCheckAndCreateMethodCalled = true;
            additionalInfo = additional_info;
            retrieveUserAccountWithAdditionalInfo(unique_code, listener);

        }

    }

    /**
     * The three values are written under fixed keys that retrieveSavedUserCredential and
     * deleteSavedUserAccount also use.
     */
    public boolean saveUserCredential(String username, String password, String unique_code) {
        try {
            Logger.d(TAG, "saveUserCredential()", Logger.GENERAL_LOG);

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("username", username);
            editor.putString("password", password);
            editor.putString("unique_code", unique_code);

            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            // So true means the edit was queued; it does not confirm that the disk write
            // succeeded.
            editor.apply();
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "saveUserCredential() exception --> " + e.getMessage(), Logger.GENERAL_LOG);
        }
        return false;
    }

    public UserAccount retrieveSavedUserCredential() {
        try {
            Logger.d(TAG, "retrieveSavedUserCredential()", Logger.DEBUG_LOG);

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            //Using default values in case there are no saved credential is not possible!
            String username = settings.getString("username", null);
            String password = settings.getString("password", null);
            String unique_code = settings.getString("unique_code", null);

            // All three keys must be present. A partially saved set, such as after a failed
            // earlier write, is treated as no saved account.
            if (username == null || password == null || unique_code == null) {
                Logger.d(TAG, "retrieveSavedUserCredential() - account empty", Logger.DEBUG_LOG);
                return null;
            } else {
                // Saved credentials carry no additional info, so the account is built with null
                // for that map.
                UserAccount userAccount = new UserAccount(username, password, "test-airbi", unique_code, null);
                Logger.d(TAG, "retrieveSavedUserCredential() - account retrieved", Logger.DEBUG_LOG);
                return userAccount;

            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "retrieveSavedUserCredential() exception --> " + e.getMessage(), Logger.GENERAL_LOG);
        }
        return null;

    }

    /**
     * Removes only the three credential keys, so PhoneUniqueCode survives. Failures are swallowed
     * without logging.
     */
    private void deleteSavedUserAccount() {
        try {
            Logger.d(TAG, "deleteSavedUserAccount()", Logger.DEBUG_LOG);

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("username");
            editor.remove("password");
            editor.remove("unique_code");

            editor.apply();

        } catch (Exception e) {
            e.getLocalizedMessage();
        }

    }

    /**
     * Clears every key in the AbPreferences file, including the pending PhoneUniqueCode, in
     * contrast to deleteSavedUserAccount.
     */
    public boolean deleteSavedUserCredential() {
        try {

            SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, 0);
            pref.edit().clear().apply();
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "deleteSavedUserCredential() exception --> " + e.getMessage(), Logger.GENERAL_LOG);
        }
        return false;

    }

    /**
     * Stored under its own key so that the credential-only delete keeps it, while the full clear
     * removes it.
     */
    private boolean savePhoneUniqueCode(String unique_code) {
        try {
            Logger.d(TAG, "savePhoneUniqueCode()", Logger.DEBUG_LOG);

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("PhoneUniqueCode", unique_code);

            editor.apply();
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "savePhoneUniqueCode() exception --> " + e.getMessage(), Logger.GENERAL_LOG);
        }
        return false;
    }

    /**
     * Returns null when nothing is saved or reading fails. validateSmsAccount(code, listener)
     * treats null as "no pending phone number".
     */
    private String retrieveSavedPhoneUniqueCode() {
        try {
            Logger.d(TAG, "retrieveSavedPhoneUniqueCode()", Logger.DEBUG_LOG);

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            String unique_code = settings.getString("PhoneUniqueCode", null);

            if (unique_code == null) {
                Logger.d(TAG, "retrieveSavedPhoneUniqueCode() - uniqueCode empty", Logger.DEBUG_LOG);
                return null;
            } else {
                Logger.d(TAG, "retrieveSavedPhoneUniqueCode() - uniqueCode retrieved", Logger.DEBUG_LOG);
                return unique_code;

            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "retrieveSavedPhoneUniqueCode() exception --> " + e.getMessage(), Logger.GENERAL_LOG);
        }
        return null;

    }

    /**
     * Synchronous fetch of the location list for the configured app. It returns one
     * WiFiLocationDescriptor per array entry, or null on any failure.
     */
    public ArrayList<WiFiLocationDescriptor> getLocationList() {

        try {
            ArrayList<WiFiLocationDescriptor> locationDescriptorsList = new ArrayList<>();
            String urlString = airBiConfig.getLocationListUrl();

            urlString = String.format(urlString);

            RESTRequest request = new RESTRequest(urlString);
            request.isMethodGET(true);
            RESTResponse response = RESTRequestExecutor.completeExecute(request);
            // The body must be a JSON array. A non-array body, or any entry missing lat, lng, name
            // or address, throws, and the catch returns null rather than a partial list. An empty
            // array gives an empty list.
            if (response != null && response.getBody() != null) {
                Logger.d(TAG, "Get Location With App Name Response Code: " + response.getRespCode(), Logger.DEBUG_LOG);

                String body = response.getBody();
                JSONArray jsonString = new JSONArray(body);
                for (int i = 0; i < jsonString.length(); i++) {
                    JSONObject jo_inside = jsonString.getJSONObject(i);
                    double lat = jo_inside.getDouble("lat");
                    double lng = jo_inside.getDouble("lng");
                    String name = jo_inside.getString("name");
                    String address = jo_inside.getString("address");

                    WiFiLocationDescriptor wiFiLocationDescriptor = new WiFiLocationDescriptor(lat, lng, name, address);
                    locationDescriptorsList.add(wiFiLocationDescriptor);
                }
                return locationDescriptorsList;
            }
        } catch (Exception e) {

            Logger.e(TAG, "getLocationList() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);

        }
        // Returned both for a missing body and for any exception, so callers cannot tell those two
        // cases apart.
        return null;
    }

    /**
     * Logs a PC in from a scanned QR string using the saved credentials. It returns the server's
     * mapped result, or the 529 GENERIC_OR_TIMED_OUT descriptor when input, credentials, parsing
     * or the request fail.
     */
    public LoginResultDescriptor startPcLoginFromQrCode(String qrCodeString) {

        UserAccount user = retrieveSavedUserCredential();

        // A null or empty QR string, or no saved credentials, goes straight to the 529 fallback at
        // the end, without any request.
        if (qrCodeString != null && qrCodeString.length() > 0 && user != null) {

            try {

                DradalorLoginRequestDescriptor pcLoginDescriptor = retrieveLocationInfoFromQrCode(qrCodeString);

                // Defensive check: retrieveLocationInfoFromQrCode returns null only for an empty
                // string, which the guard above already rules out.
                if(pcLoginDescriptor == null){
                    LoginResultDescriptor loginResultDescriptor = new LoginResultDescriptor(529, "GENERIC_OR_TIMED_OUT");
                    return loginResultDescriptor;
                }

                LoginResultDescriptor loginResultDescriptor = pcDradalorLoginProcedure(user, pcLoginDescriptor);

                return loginResultDescriptor;

            } catch (Exception e) {

                Logger.e(TAG, "startPcLoginFromQrCode() Exception --> " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
            }

        }

        LoginResultDescriptor loginResultDescriptor = new LoginResultDescriptor(529, "GENERIC_OR_TIMED_OUT");
        return loginResultDescriptor;
    }

    /**
     * Fills the parsed QR descriptor with the saved username and password, POSTs it as JSON and
     * maps the numeric code in the response to a LoginResultDescriptor.
     */
    private LoginResultDescriptor pcDradalorLoginProcedure(UserAccount user, DradalorLoginRequestDescriptor pcLoginDescriptor) {

        try {

            LoginResultDescriptor result;

            // These setters mutate the descriptor passed in, so the caller's object carries the
            // credentials afterwards.
            pcLoginDescriptor.setUsername(user.getUsername());
            pcLoginDescriptor.setPassword(user.getPassword());

            Gson gson = new Gson();
            String loginDescriptorString = gson.toJson(pcLoginDescriptor);

            RESTRequest request = new RESTRequest(airBiConfig.getPcDradalorLoginUrl());

            request.isMethodPOST(true);
            request.addParameter("", loginDescriptorString);

            RESTResponse response = RESTRequestExecutor.completeExecute(request);

            if (response != null && response.getBody() != null) {

                // A null descriptor, or a code field that parseInt cannot read, ends in the 529
                // fallback after the try.
                DradalorLoginResponseDescriptor responseDescriptor = gson.fromJson(response.getBody(), DradalorLoginResponseDescriptor.class);

                if (responseDescriptor != null) {

                    // The code arrives as a string. "50" becomes 50, while null or a non-numeric
                    // text throws NumberFormatException into the catch below.
                    int resCode = Integer.parseInt(responseDescriptor.getCode());

                    // Each listed code is passed through unchanged with its own message text. 50
                    // and 100 both log success, and every other listed code logs an error.
                    switch (resCode) {


                        case 50:

                            Logger.d(TAG, "DradalorLoginPcProcedure ---> Login AUT: success.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(50, "DradalorWifiLoginThread LOGIN SUCCESS !");
                            return result;

                        case 60:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login AUT: login failure, exit. resCode = " + resCode, Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(60, "DradalorWifiLoginThread LOGIN_FAILURE resCode=" + resCode);
                            return result;

                        case 70:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: already connected, exit.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(70, "DradalorWifiLoginThread ALREADY_CONNECTED resCode=" + resCode);
                            return result;

                        case 100:

                            Logger.d(TAG, "DradalorLoginPcProcedure ---> Login: success.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(100, "DradalorWifiLoginThread LOGIN SUCCESS !");
                            return result;

                        case 301:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: invalid querystring.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(301, "DradalorWifiLoginThread INVALID_QUERYSTRING resCode=" + resCode);
                            return result;

                        case 302:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: empty credentials, exit.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(302, "DradalorWifiLoginThread EMPTY_CREDENTIALS resCode=" + resCode);
                            return result;

                        case 303:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: already logged out.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(303, "DradalorWifiLoginThread ALREADY_LOGGED_OUT resCode=" + resCode);
                            return result;

                        case 304:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: already logged out.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(304, "DradalorWifiLoginThread PROCEDURE_ERROR resCode=" + resCode);
                            return result;

                        case 305:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: location denyed, exit.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(305, "DradalorWifiLoginThread LOCATION_DENYED resCode=" + resCode);
                            return result;

                        case 306:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: access failure, exit.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(306, "DradalorWifiLoginThread ACCESS_FAILURE resCode=" + resCode);
                            return result;

                        case 307:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: account not active, exit.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(307, "DradalorWifiLoginThread ACCOUNT_NOT_ACTIVE resCode=" + resCode);
                            return result;

                        case 308:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: zero time, exit.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(308, "DradalorWifiLoginThread ZERO_TIME resCode=" + resCode);
                            return result;

                        case 309:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: unauthorize, exit.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(309, "DradalorWifiLoginThread UNAUTHORIZED resCode=" + resCode);
                            return result;

                        case 300:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: unknown error.", Logger.GENERAL_LOG);
                            result = new LoginResultDescriptor(300, "DradalorWifiLoginThread UNKNOWN_ERROR resCode=" + resCode);
                            return result;

                        default:

                            Logger.e(TAG, "DradalorLoginPcProcedure ---> Login: login failed (code " + resCode + "), exit.", Logger.GENERAL_LOG);
                            // Unlisted codes are offset by 10000 and then narrowed to short. For
                            // example, 12 gives 10012, but 30000 gives 40000, which wraps to
                            // -25536 because it exceeds the short maximum of 32767.
                            result = new LoginResultDescriptor((short) (10000 + resCode), "GENERIC_LOGIN_ERROR resCode: " + resCode);
                            return result;
                    }
                }
            }


        } catch (Exception e) {

            Logger.e(TAG, "PcLoginFromQrCode() Exception --> " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }

        // Shared fallback for a null body, a null descriptor or any exception in the steps above.
        LoginResultDescriptor loginResultDescriptor = new LoginResultDescriptor(529, "GENERIC_OR_TIMED_OUT");
        return loginResultDescriptor;

    }

    /**
     * Turns a QR query string into a login request descriptor. It splits on "&" and "=", drops
     * some keys, renames others to the names the descriptor expects, and lets Gson bind the result
     * by field name.
     */
    private DradalorLoginRequestDescriptor retrieveLocationInfoFromQrCode(String qrCodeString) {

        if (qrCodeString != null && qrCodeString.length() > 0) {

            String queryParamsString = qrCodeString;

            String[] params = queryParamsString.split("&");

            Map<String, String> map = new HashMap<>();

            for (String param : params) {

                if (param.contains("=")) {
                    String[] pair = param.split("=");

                    // Only pairs with exactly one "=" are kept. "x=a=b" splits into three parts
                    // and is dropped, and "x=" splits into one part because split removes trailing
                    // empty strings.
                    if (pair.length == 2) {
                        map.put(pair[0], pair[1]);
                    }
                }
            }


            // These four keys are discarded before binding, so they never reach the descriptor.
            map.remove("RLF");
            map.remove("mp");
            map.remove("OS");
            map.remove("lang");

            map.put("nasid", map.get("UI"));
            map.remove("UI");
            map.put("nasip", map.get("UIP"));
            map.remove("UIP");
            map.put("clientip", map.get("RN"));
            map.remove("RN");
            map.put("mac", map.get("MA"));
            map.remove("MA");

            // ltm is renamed only when present. In the example it becomes lt=30, and without ltm
            // no lt key is added.
            if (map.containsKey("ltm")) {
                map.put("lt", map.get("ltm"));
                map.remove("ltm");
            }

            // Serialising the map and parsing it back lets Gson match keys to descriptor fields by
            // name. Keys without a matching field are ignored during binding.
            String body = new Gson().toJson(map);

            Gson gson = new Gson();
            DradalorLoginRequestDescriptor loginRequestDescriptor = gson.fromJson(body, DradalorLoginRequestDescriptor.class);
            if (loginRequestDescriptor != null) {
                return loginRequestDescriptor;
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Synchronous request for a new QoS level for the saved user. It returns the parsed
     * QoSResponseDescriptor, or null for an unknown level, a missing body or any exception.
     */
    public QoSResponseDescriptor requestQosChange(String newQoSLevel) {

        // This check runs before the try, so a null newQoSLevel throws NullPointerException to the
        // caller instead of returning null.
        if (newQoSLevel.equals(QOS_LEVEL_LOW) || newQoSLevel.equals(QOS_LEVEL_MEDIUM) || newQoSLevel.equals(QOS_LEVEL_HIGH)) {
            try {
                QoSResponseDescriptor qoSResponseDescriptor;

                Gson gson = new Gson();

                RESTRequest request = new RESTRequest(airBiConfig.getQosManageUrl());

                request.isMethodPOST(true);
                // The body carries the saved username, the level and the configured token. With no
                // saved credentials, getUsername throws, and the catch returns null. This call
                // uses setBody, not the empty-named parameter used by the account calls.
                request.setBody(gson.toJson(new QoSRequestDescriptor(retrieveSavedUserCredential().getUsername(), newQoSLevel, airBiConfig.getToken())));

                RESTResponse response = RESTRequestExecutor.completeExecute(request);

                if (response != null && response.getBody() != null) {
                    qoSResponseDescriptor = gson.fromJson(response.getBody(), QoSResponseDescriptor.class);
                    return qoSResponseDescriptor;
                } else {
                    Logger.e(TAG, "requestQosChange() Null Response !", Logger.GENERAL_LOG);
                    return null;
                }

            } catch (Exception e) {
                Logger.e(TAG, "requestQosChange() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
                return null;
            }

        } else {
            Logger.e(TAG, "requestQosChange() Invalid QoS Level Request !", Logger.GENERAL_LOG);
            return null;
        }
    }

    /**
     * Same request shape as requestQosChange but sent to the reset URL. It has no level check and
     * needs saved credentials in the same way.
     */
    public QoSResponseDescriptor resetQos() {

        try {
            Logger.d(TAG, "requestQosChange ---> Reset QoS Level", Logger.DEBUG_LOG);
            QoSResponseDescriptor qoSResponseDescriptor;

            Gson gson = new Gson();

            RESTRequest request = new RESTRequest(airBiConfig.getQoSResetUrl());

            request.isMethodPOST(true);
            // The level is null here. The reset endpoint receives only the username and the token.
            request.setBody(gson.toJson(new QoSRequestDescriptor(retrieveSavedUserCredential().getUsername(), null, airBiConfig.getToken())));

            RESTResponse response = RESTRequestExecutor.completeExecute(request);

            if (response != null && response.getBody() != null) {
                Logger.d(TAG, "resetQos ---> Response Code: " + response.getRespCode(), Logger.DEBUG_LOG);
                qoSResponseDescriptor = gson.fromJson(response.getBody(), QoSResponseDescriptor.class);
                return qoSResponseDescriptor;
            } else {
                Logger.e(TAG, "resetQos() Null Response !", Logger.GENERAL_LOG);
                return null;
            }

        } catch (Exception e) {
            Logger.e(TAG, "resetQos() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
            return null;
        }

    }

    /**
     * Must succeed before any method that reads airBiConfig. With an incomplete configuration it
     * returns the error code and leaves the database and ABConfig untouched.
     */
    public int init() {

        Logger.d(TAG, "ABEngine --> init()", Logger.GENERAL_LOG);

        if (checkConfigurationStatus(context)) {

            // The database is initialised before ABConfig is filled. Calling init() again reuses
            // the same ABConfig singleton and simply overwrites its app name and token.
            ABDBManager.getInstance(context).init();

            airBiConfig = ABConfig.getInstance();
            airBiConfig.setAppName(ABConfigUtilities.getInstance(context).getAppName());
            airBiConfig.setToken(ABConfigUtilities.getInstance(context).getToken());

            return AB_ENGINE_INIT_CODE_OK;

        } else {
            Logger.e(TAG, "Cannot open configuration file", Logger.GENERAL_LOG);
            return AB_ENGINE_INIT_CODE_ERROR_CONFIGURATION_FILE;
        }

    }

    /**
     * Returns the current SSID without its surrounding quotes, or null when it is missing, empty
     * or unreadable. For example, "\"Home\"" becomes Home, and an SSID made only of quotes gives
     * null. Platform placeholder values such as <unknown ssid> are returned unchanged.
     */
    public String getCurrentWiFiNetworkSsid(Context context) {
        try {

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            WifiInfo wifiInfo;

            wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().length() > 0) {
                // Quotes are stripped before the emptiness test, so a value of just two quote
                // characters counts as empty.
                if (wifiInfo.getSSID().replace("\"", "").length() > 0) {
                    return wifiInfo.getSSID().replace("\"", "");
                }
            }


        } catch (Exception e) {
            Logger.d(TAG, "getCurrentWiFiNetworkSsid() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }

        return null;
    }

    /**
     * True only when Wi-Fi is enabled, a quoted or plain non-empty SSID is reported, and
     * ABDBManager lists that SSID. Any exception gives false.
     */
    public boolean isDeviceAssociatedToEnableWiFiNetwork(Context context) {
        try {

            String currentSSID;

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            WifiInfo wifiInfo;

            wifiInfo = wifiManager.getConnectionInfo();

            if (wifiManager.isWifiEnabled() && wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().length() > 0) {
                if (wifiInfo.getSSID().replace("\"", "").length() > 0) {
                    currentSSID = wifiInfo.getSSID().replace("\"", "");
                } else {
                    return false;
                }
            } else {
                return false;
            }

            // The lookup uses the quote-stripped SSID, so stored names must be compared without
            // quotes.
            return ABDBManager.getInstance(context).isDradalorWiFiNetwork(currentSSID);

        } catch (Exception e) {
            Logger.e(TAG, "isDeviceAssociatedToEnableWiFiNetwork() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }

        return false;
    }

    /**
     * The device ID lives in the separate INTERNAL_PREF file, so neither credential delete method
     * touches it.
     */
    private void saveDeviceId(String deviceId) {
        Logger.d(TAG, "saveDeviceId()", Logger.DEBUG_LOG);

        try {
            SharedPreferences settings = context.getSharedPreferences("INTERNAL_PREF", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();

            editor.putString("DeviceId", deviceId);
            // commit() writes synchronously on the calling thread, unlike the apply() calls used
            // for the other preferences.
            editor.commit();
        } catch (Exception e) {
            Logger.e(TAG, "saveDeviceId() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }
    }

    private String getDeviceId() {
        Logger.d(TAG, "getDeviceId()", Logger.DEBUG_LOG);

        try {
            SharedPreferences settings = context.getSharedPreferences("INTERNAL_PREF", Context.MODE_PRIVATE);

            String deviceId = settings.getString("DeviceId", null);

            return deviceId;

        } catch (Exception e) {
            Logger.e(TAG, "getDeviceId() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }

        return null;
    }

    /**
     * Removes only the DeviceId key and leaves any other INTERNAL_PREF entries in place.
     */
    private void deleteSavedDeviceId() {
        Logger.d(TAG, "deleteSavedDeviceId()", Logger.DEBUG_LOG);

        try {
            SharedPreferences settings = context.getSharedPreferences("INTERNAL_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("DeviceId");

            editor.apply();
        } catch (Exception e) {
            Logger.e(TAG, "deleteSavedDeviceId() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }
    }

    public String getPendingUniqueCode() {
        return pendingUniqueCode;
    }

    public HashMap<String, String> getPendingAdditionalInfo() {
        return pendingAdditionalInfo;
    }

    public void setPendingUniqueCode(String pendingUniqueCode) {
        this.pendingUniqueCode = pendingUniqueCode;
    }

    public void setPendingAdditionalInfo(HashMap<String, String> pendingAdditionalInfo) {
        this.pendingAdditionalInfo = pendingAdditionalInfo;
    }

    /**
     * Replaces the in-memory account only; nothing is written to preferences.
     */
    public void setUserAccount(UserAccount userAccount) {
        this.userAccount = userAccount;
    }

    /**
     * Sends the HTTPS unlock request and reports through the listener. On Android M or later,
     * while associated with a Wi-Fi network that ABDBManager lists, the process is first bound to
     * Wi-Fi. In every other case the request goes out on the default network.
     */
    public void unlockHttpsTraffic(HttpsUnlockListener httpsUnlockListener) {

        Logger.d(TAG, "unlockHttpsTraffic starts", Logger.GENERAL_LOG);

        if (isDeviceAssociatedToEnableWiFiNetwork(context)) {

            // On M or later the request is started from the network callback, so it runs only once
            // Wi-Fi has been reported available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                setWiFiOverMobileAndPerformTask(httpsUnlockListener);

            } else {

                unlockHttpsTrafficProcedure(httpsUnlockListener, 0);

            }

        } else {
            unlockHttpsTrafficProcedure(httpsUnlockListener, 0);
        }

    }

    /**
     * Fetches the device's network info, POSTs it to the unlock URL, and maps the HTTP status to
     * an HttpsUnlockStatus. Every non-200 outcome starts a whole new attempt until retryCount
     * reaches 3.
     */
    private void unlockHttpsTrafficProcedure(final HttpsUnlockListener httpsUnlockListener, final int retryCount) {

        new AsyncTask<Void, Object, String>() {

            @Override
            protected String doInBackground(Void... params) {

                // getMyNetworkInfo tries up to four times on its own, so one attempt here can mean
                // up to four info requests plus one unlock request.
                MyNetworkInfoDescriptor networkInfo = getMyNetworkInfo(0);

                if (networkInfo != null) {

                    try {

                        int returnCode;

                        Gson gson = new Gson();

                        String postParameters = gson.toJson(networkInfo);

                        RESTRequest request = new RESTRequest(airBiConfig.getUnlockHttpsUrl());

                        request.isMethodPOST(true);
                        request.addParameter("", postParameters);

                        RESTResponse response = RESTRequestExecutor.completeExecute(request);

                        if (response != null && response.getBody() != null) {

                            Logger.d(TAG, "unlockHttpsTrafficProcedure: " + response.getRespCode(), Logger.DEBUG_LOG);

                            // The raw HTTP status is passed on as a string, so any code the server
                            // sends, such as 403, reaches onPostExecute unchanged.
                            returnCode = response.getRespCode();

                            return Integer.toString(returnCode);

                        } else {

                            Logger.e(TAG, "unlockHttpsTrafficProcedure --> Error Null Response", Logger.GENERAL_LOG);

                            returnCode = 500;

                            return Integer.toString(returnCode);

                        }

                    } catch (Exception e) {

                        Logger.e(TAG, "unlockHttpsTrafficProcedure --> Exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);

                        return Integer.toString(500);

                    }

                }

                // Code 0 means no network info could be fetched. It is retried like any failure
                // and finally reported as CONNECTION_ERROR.
                return Integer.toString(0);

            }

            @Override
            protected void onPostExecute(String response) {

                // doInBackground only ever returns Integer.toString values, so parsing here always
                // succeeds.
                int returnCode = Integer.parseInt(response);

                Logger.d(TAG, "unlockHttpsTraffic returnCode: " + returnCode, Logger.DEBUG_LOG);

                if (returnCode == 200) {

                    httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.SUCCESS);

                } else {

                    // Retries run with retryCount 1, 2 and 3, so there are at most four attempts.
                    // The final status is reported only when the attempt with retryCount 3 also
                    // fails.
                    if (retryCount < 3) {

                        unlockHttpsTrafficProcedure(httpsUnlockListener, retryCount + 1);

                    } else {

                        // Only 400, 404, 405, 500 and 0 are mapped after the last retry. Any other
                        // final status, such as 403 or 502, calls no listener method at all.
                        if (returnCode == 400) {

                            httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.BAD_REQUEST);

                        } else if (returnCode == 404) {

                            httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.UNAUTHORIZED);

                        } else if (returnCode == 405) {

                            httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.METHOD_NOT_ALLOWED);

                        } else if (returnCode == 500) {

                            httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.CONNECTION_ERROR);

                        } else if (returnCode == 0) {

                            httpsUnlockListener.onHttpsUnlockRequestCompleted(HttpsUnlockListener.HttpsUnlockStatus.CONNECTION_ERROR);

                        }

                    }

                }

            }

        }.execute(null, null, null);

    }

    /**
     * Waits for a Wi-Fi network to become available, binds the whole process to it and then starts
     * the unlock procedure. If Wi-Fi is off, or the callback never fires, the listener is never
     * called.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setWiFiOverMobileAndPerformTask(final HttpsUnlockListener httpsUnlockListener) {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null && wifiManager.isWifiEnabled()) {

            final ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                try {

                    // The callback asks for any network with Wi-Fi transport, so onAvailable
                    // receives the first such network the system reports.
                    connectMgr.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {

                            Logger.i(TAG, "WiFi over Mobile requested because of system Android API#: " + Build.VERSION.SDK_INT, Logger.GENERAL_LOG);

                            try {

                                // Unregistering before binding makes the callback one-shot, so
                                // later Wi-Fi changes do not start more unlock attempts.
                                connectMgr.unregisterNetworkCallback(this);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // After this call, all new sockets of the app use this Wi-Fi
                                    // network. Nothing in this class undoes the binding.
                                    connectMgr.bindProcessToNetwork(network);

                                    unlockHttpsTrafficProcedure(httpsUnlockListener, 0);
                                }

                            } catch (Exception e) {
                                e.getLocalizedMessage();
                                Logger.e(TAG, "Cannot bind process to WiFi network", Logger.GENERAL_LOG);
                            }

                        }
                    });

                } catch (Exception e) {
                    e.getLocalizedMessage();
                    Logger.e(TAG, "Cannot register network callback", Logger.GENERAL_LOG);
                }

            }

        }

    }

    /**
     * Synchronous GET of the device's network info, parsed with Gson. It retries immediately, with
     * no delay, after a missing body or an exception, for at most four requests, and returns null
     * once retryCount 3 also fails.
     */
    private MyNetworkInfoDescriptor getMyNetworkInfo(final int retryCount) {

        MyNetworkInfoDescriptor myNetworkInfoDescriptor;

        Gson gson = new Gson();

        try {
            Logger.d(TAG, "getMyNetworkInfo", Logger.DEBUG_LOG);

            RESTRequest request = new RESTRequest(airBiConfig.getMyNetworkInfoUrl());

            request.isMethodGET(true);

            RESTResponse response = RESTRequestExecutor.completeExecute(request);

            if (response != null && response.getBody() != null) {
                Logger.d(TAG, "getMyNetworkInfo ---> Response Code: " + response.getRespCode(), Logger.DEBUG_LOG);
                myNetworkInfoDescriptor = gson.fromJson(response.getBody(), MyNetworkInfoDescriptor.class);
                return myNetworkInfoDescriptor;
            } else {
                Logger.e(TAG, "getMyNetworkInfo() Null Response !", Logger.GENERAL_LOG);
                // Recursion with retryCount 0, 1, 2 and 3 gives four tries in total, each one made
                // straight after the previous failure.
                if (retryCount < 3) {

                    return getMyNetworkInfo(retryCount + 1);

                } else {
                    return null;
                }

            }

        } catch (Exception e) {
            Logger.e(TAG, "getMyNetworkInfo() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);

            if (retryCount < 3) {

                return getMyNetworkInfo(retryCount + 1);

            } else {
                return null;
            }

        }

    }

    /**
     * Adds a listener once, comparing with equals. Adding the same listener twice keeps a single
     * entry, and a null listener is stored but skipped when notifying.
     */
    public void addWiFiServiceStatusListener(WiFiServiceStatusListener wiFiServiceStatusListener) {
        try {

            if (wiFiServiceStatusListenerArrayList == null) {
                wiFiServiceStatusListenerArrayList = new CopyOnWriteArrayList<>();
            }

            // The contains-then-add pair runs under the list's monitor, so concurrent adds of the
            // same listener cannot both succeed. The lazy creation above happens before that lock
            // is taken.
            synchronized (wiFiServiceStatusListenerArrayList) {
                if (!wiFiServiceStatusListenerArrayList.contains(wiFiServiceStatusListener)) {

                    Logger.d(TAG, "addWiFiServiceStatusListener() adding " + wiFiServiceStatusListener, Logger.DEBUG_LOG);

                    wiFiServiceStatusListenerArrayList.add(wiFiServiceStatusListener);


                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "addWiFiServiceStatusListener Exception " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }
    }

    public void removeWiFiServiceStatusListener(WiFiServiceStatusListener wiFiServiceStatusListener) {
        try {
            if (wiFiServiceStatusListenerArrayList == null)
                return;

            synchronized (wiFiServiceStatusListenerArrayList) {
                if (wiFiServiceStatusListenerArrayList != null && wiFiServiceStatusListenerArrayList.contains(wiFiServiceStatusListener)) {

                    wiFiServiceStatusListenerArrayList.remove(wiFiServiceStatusListener);

                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "removeWiFiServiceStatusListener Exception " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }
    }

    /**
     * Calls onServiceStarted on every non-null listener registered so far. Nothing happens when no
     * listener was ever added.
     */
    private void notifyRegisteredListenerOnStart() {
        try {
            if (wiFiServiceStatusListenerArrayList == null)
                return;

            synchronized (wiFiServiceStatusListenerArrayList) {
                if (wiFiServiceStatusListenerArrayList != null && wiFiServiceStatusListenerArrayList.size() > 0) {
                    // CopyOnWriteArrayList iterates over a snapshot, so a listener that removes
                    // itself during its callback does not disturb the loop.
                    for (WiFiServiceStatusListener wiFiServiceStatusListener : wiFiServiceStatusListenerArrayList) {
                        if (wiFiServiceStatusListener != null) {
                            wiFiServiceStatusListener.onServiceStarted();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "notifyRegisteredListenerOnStart Exception " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }
    }

    private void notifyRegisteredListenerOnStop() {

        try {
            if (wiFiServiceStatusListenerArrayList == null)
                return;

            synchronized (wiFiServiceStatusListenerArrayList) {
                if (wiFiServiceStatusListenerArrayList != null && wiFiServiceStatusListenerArrayList.size() > 0) {
                    for (WiFiServiceStatusListener wiFiServiceStatusListener : wiFiServiceStatusListenerArrayList) {
                        if (wiFiServiceStatusListener != null) {
                            Logger.d(TAG, "notifyRegisteredListenerOnStop() to " + wiFiServiceStatusListener, Logger.DEBUG_LOG);
                            wiFiServiceStatusListener.onServiceStopped();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "notifyRegisteredListenerOnStop Exception " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }

    }

    /**
     * Called by the status receiver for each NEW_STATE broadcast. If one listener throws, the
     * catch ends the loop, and listeners after it miss that update.
     */
    protected void notifyRegisteredListenerOnWiFiStatusChanged(CaligooWiFiStatusDescriptor currentWiFiStatusDescriptor) {
        try {
            if (wiFiServiceStatusListenerArrayList == null)
                return;

            synchronized (wiFiServiceStatusListenerArrayList) {
                if (wiFiServiceStatusListenerArrayList != null && wiFiServiceStatusListenerArrayList.size() > 0) {
                    for (WiFiServiceStatusListener wiFiServiceStatusListener : wiFiServiceStatusListenerArrayList) {
                        if (wiFiServiceStatusListener != null) {
                            wiFiServiceStatusListener.onWiFiStatusChanged(currentWiFiStatusDescriptor);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "notifyRegisteredListenerOnWiFiStatusChanged Exception " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }
    }

    /**
     * Registers the status receiver once, on the engine's Context, for an action prefixed with
     * this app's package name, so only broadcasts built with the same prefix reach it.
     */
    private void registerWiFiServiceGeneralReceiver() {

        Logger.d(TAG, "registerWiFiServiceGeneralReceiver()", Logger.GENERAL_LOG);

        try {

            if (context != null && wifiServiceGeneralReceiver == null) {

                wifiServiceGeneralReceiver = new WiFiServiceGeneralReceiver();

                IntentFilter filter = new IntentFilter();

                // The task and the receiver must build this action string the same way; onReceive
                // checks it again against the same format.
                filter.addAction(context.getApplicationContext().getPackageName() + "<com.dradalor.airbi.NEW_STATE>");

                context.registerReceiver(wifiServiceGeneralReceiver, filter);

                Logger.d(TAG, "registerWiFiServiceGeneralReceiver()-> GenericReceiver registration completed !", Logger.DEBUG_LOG);

            }

        } catch (Exception e) {
            Logger.e(TAG, "registerWiFiServiceGeneralReceiver() Exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }

    }

    /**
     * Unregisters and clears the field so that a later start can register a fresh receiver.
     * Nothing happens if no receiver is registered.
     */
    private void unregisterWiFiServiceGeneralReceiver() {

        Logger.d(TAG, "unregisterWiFiServiceGeneralReceiver()", Logger.GENERAL_LOG);

        try {
            if (context != null && wifiServiceGeneralReceiver != null) {

                context.unregisterReceiver(wifiServiceGeneralReceiver);

                wifiServiceGeneralReceiver = null;

                Logger.d(TAG, "unregisterWiFiServiceGeneralReceiver()-> GenericReceiver un-registration completed !", Logger.DEBUG_LOG);

            }

        } catch (Exception e) {
            Logger.e(TAG, "unregisterWiFiServiceGeneralReceiver() Exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }

    }

    /**
     * In the background, reads ANDROID_ID into ABConfig and then registers the account's username
     * with the notification endpoint. The outcome is only logged; no callback reaches the caller.
     */
    void sendInfoInBackground(final UserAccount userAccount) {

        Logger.d(TAG, "ABEngine --> backgroundInfo()", Logger.DEBUG_LOG);

        new AsyncTask<Void, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {

                try {

                    //Getting device ID
                    String androidId = Settings.Secure.getString(ABEngine.this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    //Storing device id
                    airBiConfig.setDeviceId(androidId);


                    // The device ID is stored before this check, so a null account still refreshes
                    // ABConfig's device ID; it then returns false without sending a request.
                    if (userAccount == null) {
                        return false;
                    }

                    //Sending user and info

                    boolean result = sendInfoToBackend(userAccount);

                    return result;



                } catch (Exception e) {

                    Logger.e(TAG, "backgroundInfo() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);

                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean response) {

                if (response) {

                    Logger.d(TAG, "ABEngine --> backgroundInfo() -> onPostExecute(): info sent ", Logger.DEBUG_LOG);

                } else {

                    Logger.d(TAG, "ABEngine --> backgroundInfo() -> onPostExecute(): error", Logger.DEBUG_LOG);

                }

            }

        }.execute(null, null, null);


    }

    /**
     * POSTs the username, the lower-cased app name, the platform and the device UUIDs as JSON,
     * with the lower-cased app name as the Authorization header. Only status 200 with a body
     * counts as success.
     */
    private boolean sendInfoToBackend(UserAccount mUserAccount) {

        try {
            String appName = airBiConfig.getAppName();

            // The body nests the UUIDs under uuid. For example: {username, application: "myapp",
            // device_token: "", platform: "ANDROID", uuid: {advertising_uuid, vendor_uuid}}.
            HashMap<String, Object> userMap = new HashMap<>();
            userMap.put("username", mUserAccount.getUsername());
            userMap.put("application", appName.toLowerCase());
            userMap.put("device_token", "");
            userMap.put("platform", "ANDROID");

            HashMap<String, String> uuidMap = new HashMap<>();
            uuidMap.put("advertising_uuid", "00000000-0000-0000-0000-000000000000");
            uuidMap.put("vendor_uuid", airBiConfig.getDeviceId());
            userMap.put("uuid", uuidMap);

            Gson gson = new Gson();

            String postParameters = gson.toJson(userMap);
            RESTRequest request = new RESTRequest(airBiConfig.getUserNotificationRegistrationUrl());

            request.isMethodPOST(true);
            request.setBody(postParameters);
            request.addHTTPHeader("Authorization",appName.toLowerCase());

            RESTResponse response = RESTRequestExecutor.completeExecute(request);

          // Any other status, a missing body, or an exception such as a null app name before
          // init() gives false.
          if (response != null && response.getRespCode() == 200 && response.getBody() != null) {
              return true;

          } else return false;

        } catch (Exception e) {
            return false;

        }

    }


    public NotificationDescriptor getNotificationDescriptor() {
        return null;
    }


    /**
     * Produces a random UUID without hyphens, which is always 32 hex characters. For example,
     * 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
     */
    public String generateAnonymousUniqueCode() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Checks connectivity up to attempts+1 times, waiting timeoutBetweenAttempts milliseconds
     * between tries. The listener hears available, not available after the last try, or an error.
     */
    public void isConnectivityAvailable(int attempts, int timeoutBetweenAttempts, CaligooConnectivityCheckListener caligooConnectivityCheckListener) {

        int currentAttempt = 0;

        // attempts must be at least 1 and the delay at least 0. Bad values are reported
        // synchronously, and no check runs.
        if (attempts <= 0 || timeoutBetweenAttempts < 0) {

            caligooConnectivityCheckListener.onConnectivityCheckError("isConnectivityAvailable: Please insert positive values for attempts and delay");

        } else {

            connectivityCheck(currentAttempt, attempts, timeoutBetweenAttempts, caligooConnectivityCheckListener);
        }

    }

    /**
     * Runs one asynchronous check and decides in its callbacks whether to retry. Only a "not
     * available" result is retried, while errors and successes pass straight to the caller's
     * listener.
     */
    private void connectivityCheck(final int currentAttempt, final int attempts, final int timeoutBetweenAttempts, final CaligooConnectivityCheckListener caligooConnectivityCheckListener) {

        Logger.i(TAG, "Starting connectivity check...", Logger.GENERAL_LOG);

        new ConnectivityCheckerAsyncTask(new CaligooConnectivityCheckListener() {
            @Override
            public void onConnectivityAvailable(String connectivityStatus) {
                caligooConnectivityCheckListener.onConnectivityAvailable(connectivityStatus);
            }

            @Override
            public void onConnectivityNotAvailable(String connectivityStatus) {

                // Retries continue while currentAttempt is below attempts. With attempts=2, tries
                // 0, 1 and 2 run, and only the third "not available" result is reported.
                if (currentAttempt < attempts) {

                    if (timeoutBetweenAttempts > 0) {

                        // onConnectivityNotAvailable arrives from onPostExecute on the main
                        // thread, so this Handler posts the delayed retry to the main looper.
                        Handler handler = new Handler();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectivityCheck(currentAttempt + 1, attempts, timeoutBetweenAttempts, caligooConnectivityCheckListener);
                            }
                        }, timeoutBetweenAttempts);

                    } else {

                        connectivityCheck(currentAttempt + 1, attempts, timeoutBetweenAttempts, caligooConnectivityCheckListener);
                    }

                } else {
                    caligooConnectivityCheckListener.onConnectivityNotAvailable(connectivityStatus);
                }
            }

            // Errors are not retried. A timeout or generic failure in any attempt ends the
            // sequence at once.
            @Override
            public void onConnectivityCheckError(String errorMessage) {
                caligooConnectivityCheckListener.onConnectivityCheckError(errorMessage);
            }
        }).execute();
    }

    /**
     * Static nested class, so the task holds no reference to the engine, only to the listener it
     * was given.
     */
    private static class ConnectivityCheckerAsyncTask extends AsyncTask<Void, Object, ConnectivityResponse> {

        private CaligooConnectivityCheckListener caligooConnectivityCheckListener;

        ConnectivityCheckerAsyncTask(CaligooConnectivityCheckListener caligooConnectivityCheckListener) {
            this.caligooConnectivityCheckListener = caligooConnectivityCheckListener;
        }

        @Override
        protected ConnectivityResponse doInBackground(Void... voids) {

            try {

                // A thrown exception is logged, and the method returns null, which onPostExecute
                // reports as an error.
                ConnectivityResponse connectivityResponse = DradalorConnectitivyChecker.isConnectivityAvailable();
                return connectivityResponse;

            } catch (Exception e) {

                Logger.e(TAG, "connectivityCheck() -> exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);

            }

            return null;

        }

        @Override
        protected void onPostExecute(ConnectivityResponse connectivityResponse) {

            // A response without a RESTResponse is treated like a null response and reported as a
            // timeout or network error.
            if (connectivityResponse != null && connectivityResponse.getRestResponse() != null) {

                if (connectivityResponse.isConnectivityAvailable()) {

                    caligooConnectivityCheckListener.onConnectivityAvailable("isConnectivityAvailable: true");

                } else {

                    caligooConnectivityCheckListener.onConnectivityNotAvailable("isConnectivityAvailable: false");

                }
            } else {

                caligooConnectivityCheckListener.onConnectivityCheckError("isConnectivityAvailable: connection timeout or generic network error");

            }
        }

    }

    /**
     * Process-wide holder of URL templates, app name, token and device ID. Each getter fills the
     * %s slots in order on every call, so changes to the app name or token apply to URLs built
     * afterwards.
     */
    private static class ABConfig {

        private static ABConfig instance;
        /**
         * Host used only by the two QoS templates.
         */
        private String GATEWAY_BASE_URL = "gateway.example";
        private String APP_NAME = "";
        private String TOKEN = "";
        private String DEVICE_ID = "";

        private String QOS_MANAGE_URL = "https://%s/airbi/modify.php";
        private String QOS_RESET_URL = "https://%s/airbi/reset.php";
        /**
         * Base inserted as the first %s of every account, SMS, location and SSID template.
         */
        private String URL = "accounts.example/api/bi/core/v2";
        /**
         * Values are inserted as-is, without URL encoding, so a unique code or token containing &
         * or spaces changes the resulting query string.
         */
        private String USER_REGISTRATION_URL = "https://%s/user?app=%s&token=%s";
        private String USER_ACCOUNT_URL = "https://%s/user/%s?app=%s&token=%s";
        private String USER_ACCOUNT_UPDATE_URL = "https://%s/user/%s?app=%s&token=%s";
        private String USER_SMS_REGISTRATION_SMS = "https://%s/user/phonenumber?app=%s&token=%s";
        private String LOCATION_LIST_URL = "https://%s/location?app=%s&token=%s";
        private String UPDATE_SSID_LIST_URL = "https://%s/ssid?app=%s&token=%s";
        private String PC_DRADALOR_LOGIN_URL = "https://smartlogin.example/SmartLoginService/";
        private String MY_NETWORK_INFO_URL = "http://netinfo.example/index.php/api";
        private String UNLOCK_HTTPS_URL = "http://unlock.example/https_unlock/index.php/unlock";
        /**
         * Inserted as the only %s of the notification registration template.
         */
        private String PUSH_URL = "push.example/push";
        private String USER_NOTIFICATION_REGISTRATION_URL = "https://%s/devices/new";

        /**
         * Synchronized, so concurrent first calls still produce a single ABConfig.
         */
        public static synchronized ABConfig getInstance() {

            if (instance == null)
                instance = new ABConfig();

            return instance;
        }

        void setToken(String newToken) {
            TOKEN = newToken;
        }

        void setAppName(String newAppName) {
            APP_NAME = newAppName;
        }

        String getAppName() {
            return APP_NAME;
        }

        String getToken() {
            return TOKEN;
        }

        void setDeviceId(String newDeviceId) {
            DEVICE_ID = newDeviceId;
        }

        String getDeviceId() {
            return DEVICE_ID;
        }

        String getUserRegistrationUrl() {
            return String.format(USER_REGISTRATION_URL, URL, APP_NAME, TOKEN);
        }

        String getUSER_SMS_REGISTRATION_SMS() {
            return String.format(USER_SMS_REGISTRATION_SMS, URL, APP_NAME, TOKEN);
        }

        /**
         * The slots take the base, the unique code, APP_NAME and TOKEN in that order. For example,
         * code u1, app demo and token t end the URL with /user/u1?app=demo&token=t.
         */
        String getUserAccountUrl(String unique_code) {
            return String.format(USER_ACCOUNT_URL, URL, unique_code, APP_NAME, TOKEN);
        }

        String getUpdateUserAccountUrl(String unique_code) {
            return String.format(USER_ACCOUNT_UPDATE_URL, URL, unique_code, APP_NAME, TOKEN);
        }

        String getLocationListUrl() {
            return String.format(LOCATION_LIST_URL, URL, APP_NAME, TOKEN);
        }

        String getUpdateSsidListUrl() {
            return String.format(UPDATE_SSID_LIST_URL, URL, APP_NAME, TOKEN);
        }

        String getPcDradalorLoginUrl() {
            return PC_DRADALOR_LOGIN_URL;
        }

        /**
         * Only the gateway host is substituted here. App name and token go into the request body
         * instead.
         */
        String getQosManageUrl() {
            return String.format(QOS_MANAGE_URL, GATEWAY_BASE_URL);
        }

        String getQoSResetUrl() {
            return String.format(QOS_RESET_URL, GATEWAY_BASE_URL);
        }

        String getMyNetworkInfoUrl() {
            return MY_NETWORK_INFO_URL;
        }

        String getUnlockHttpsUrl() {
            return UNLOCK_HTTPS_URL;
        }

        String getUserNotificationRegistrationUrl() {
            return String.format(USER_NOTIFICATION_REGISTRATION_URL, PUSH_URL);
        }

    }

    /**
     * Inner class, so it can call the engine's notify method directly. It turns NEW_STATE
     * broadcasts from the Wi-Fi task into a CaligooWiFiStatusDescriptor for the registered
     * listeners.
     */
    private class WiFiServiceGeneralReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String packageName = context.getApplicationContext().getPackageName();

                // A null action makes equals throw, and the catch below logs it. Other actions are
                // ignored.
                if (intent != null && intent.getAction().equals(packageName + "<com.dradalor.airbi.NEW_STATE>")) {

                    Logger.d(TAG, "WiFiManagerTask.NEW_STATE", Logger.DEBUG_LOG);

                    Bundle mBundle = intent.getExtras();

                    // Broadcasts without extras are dropped, and no listener is notified for them.
                    if (mBundle != null) {

                        String current_wifi_status = mBundle.getString(WiFiManagerTask.CURRENT_WIFI_STATUS_EXTRA, null);
                        String current_mobile_status = mBundle.getString(WiFiManagerTask.CURRENT_MOBILE_STATUS_EXTRA, null);
                        String current_ssid = mBundle.getString(WiFiManagerTask.CURRENT_SSID_EXTRA, null);
                        // Missing status extras default to null, and a missing private-network
                        // flag defaults to false, before being wrapped in the descriptor.
                        boolean private_network = mBundle.getBoolean(WiFiManagerTask.PRIVATE_NETWORK, false);

                        CaligooWiFiStatusDescriptor currentWiFiStatusDescriptor = new CaligooWiFiStatusDescriptor(current_wifi_status, current_mobile_status, current_ssid, private_network);

                        notifyRegisteredListenerOnWiFiStatusChanged(currentWiFiStatusDescriptor);


                    }

                }
            } catch (Exception e) {
                Logger.e(TAG, "WiFiServiceGeneralReceiver exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
            }

        }
    }

}
