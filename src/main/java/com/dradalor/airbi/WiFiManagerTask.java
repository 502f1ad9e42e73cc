/*
 * Runs on a timer to keep the device logged in to a provider hotspot. Each run reads the current
 * Wi-Fi connection. If no user account exists yet, it creates one from a pending unique code;
 * otherwise it decides from the SSID and saved state whether a captive-portal login is needed. A
 * login fetches a redirect, turns the Location query plus the account's username and password into
 * a JSON request, posts it to the login service, and maps the returned numeric code to an outcome.
 * Three SharedPreferences values (last logged username, last check time, last login SSID) throttle
 * checks to one per 30 seconds per SSID, and every outcome is broadcast as an intent and cached
 * for requestStatusUpdate. setContext must be called before the first run, because run reads
 * mContext straight away.
 */
package com.dradalor.airbi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.Gson;
import com.dradalor.airbi.descriptors.CaligooWiFiStatusDescriptor;
import com.dradalor.airbi.descriptors.UserAccount;
import com.dradalor.airbi.login.DradalorLoginRequestDescriptor;
import com.dradalor.airbi.login.DradalorLoginResponseDescriptor;
import com.dradalor.airbi.login.LoginResultDescriptor;
import com.dradalor.airbi.rest.RESTRequest;
import com.dradalor.airbi.rest.RESTRequestExecutor;
import com.dradalor.airbi.rest.RESTResponse;
import com.dradalor.airbi.rest.util.ConnectivityResponse;
import com.dradalor.airbi.rest.util.DradalorConnectitivyChecker;
import com.dradalor.airbi.storage.ABDBManager;
import com.dradalor.airbi.storage.WiFiNetworkPreferencesManager;
import com.dradalor.airbi.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

/**
 * The flags below live on the instance. The one-time network callback registration and the
 * re-entry guard therefore only hold across runs of the same scheduled object, not across new
 * instances.
 */
public class WiFiManagerTask extends TimerTask {
	/**
	 * Keys in the ABEngine.PREFS_NAME preferences. The timestamp key holds the time of the last
	 * connectivity check or successful login in milliseconds. When it is absent, reads fall back
	 * to -1, which the code treats as "no previous check on a hotspot".
	 */
	private static String kLastLoggedUsernameKey = "last_logged_username";
	private static String kLastLoginTimestamp = "last_login_timestamp";
	private static String klastLoginSSID = "last_login_ssid";
	/** Wifi Scan state intent */
	static final String NEW_STATE = "com.dradalor.airbi.NEW_STATE";
	/** Wifi current status extra key for scan state intent */
	static String CURRENT_WIFI_STATUS_EXTRA = "wifi_status";
	/** Mobile current status extra key for scan state intent */
	static String CURRENT_MOBILE_STATUS_EXTRA = "mobile_status";
	/** Current SSID extra key for scan state intent */
	static String CURRENT_SSID_EXTRA = "ssid";
	/** Current Connected Network Type Private or provider */
	static String PRIVATE_NETWORK = "private_network";
	/** WiFi is enabled and "authenticated" state */
	public static final String WIFI_ENABLED_AUTHENTICATED = "wifi_enabled_authenticated";
	/** WiFi is enabled and "connected" state, non authenticated */
	public static final String WIFI_ENABLED_CONNECTED = "wifi_enabled_connected";
	/** WiFi is enabled and "disconnected" state */
	public static final String WIFI_ENABLED_DISCONNECTED = "wifi_enabled_disconnected";
	/** WiFi is disabled state */
	public static final String WIFI_DISABLED = "wifi_disabled";
	/** WiFi is enabled and authenticating state */
	public static final String WIFI_ENABLED_AUTHENTICATING = "wifi_enabled_authenticating";
	/** WiFi unknown state */
	public static final String WIFI_UNKNOWN = "wifi_unknown";
	/**
	 * Set through setContext and used for system services, preferences and broadcasts on every
	 * path, so it must be non-null before run.
	 */
	private Context mContext = null;
	private WifiManager wifiManager = null;
	/**
	 * Re-entry guard for performTask. On API 23 and above, performTask can be entered both from
	 * the timer thread and from the network callback.
	 */
	private boolean isRunning = false;
	private WifiInfo wifiInfo = null;
	/**
	 * Last broadcast state, kept so requestStatusUpdate can resend it. It stays null until the
	 * first broadcast.
	 */
	private CaligooWiFiStatusDescriptor caligooWiFiStatusDescriptor = null;
	/**
	 * Becomes true only after bindProcessToNetwork succeeds in the Wi-Fi callback. Together with
	 * hasRegisteredNetworkCallback, it stops later runs from registering another callback.
	 */
	private boolean hasSetWiFiPriority = false;
	private boolean hasRegisteredNetworkCallback = false;
	private static final String TAG = "WiFiManagerTask";

	/**
	 * The service URL is polled for an HTTP 302 whose Location query carries the login parameters.
	 * The second URL receives the JSON login POST. The third URL is stored and used for logout
	 * whenever the login response gives no logout address.
	 */
	private static final String DRADALOR_SERVICE_URL = "http://redirect.hotspot.example/caligoo.redirect.php";
	private static final String DRADALOR_LOGIN_REQUEST = "https://login.hotspot.example/SmartLoginService/";
	private static final String DEFAULT_LOGOUT_URL = "http://logout.hotspot.example";
			
	/**
	 * Result codes the login service can return in its JSON "code" field. Each one is mapped
	 * one-to-one by the switch in dradalorLoginProcedure.
	 */
	private static final short UNKNOWN_ERROR = 300;
	private static final short INVALID_QUERYSTRING = 301;
	private static final short EMPTY_CREDENTIALS = 302;
	private static final short ALREADY_LOGGED_OUT = 303;
	private static final short PROCEDURE_ERROR = 304;
	private static final short LOCATION_DENYED = 305;
	private static final short ACCESS_FAILURE = 306;
	private static final short ACCOUNT_NOT_ACTIVE = 307;
	private static final short ZERO_TIME = 308;
	private static final short UNAUTHORIZED = 309;
	
	/**
	 * Only 50 and 100 count as a successful login, both in startWiFiLoginProcedure and in
	 * checkConnectivityAndLoginIfRequired. So 70 (already connected) is still handled as a failure
	 * and retried.
	 */
	private static final short AUT_LOGIN_SUCCESS = 50;
	private static final short LOGIN_FAILURE = 60;
	private static final short ALREADY_CONNECTED = 70;
	private static final short LOGIN_SUCCESS = 100;
	
	/**
	 * Of the local codes, GENERIC_OR_TIMED_OUT is the one returned for a missing account, a
	 * missing or unparsable response, or any exception along the login path.
	 */
	private static final short INTERFACE_NOT_FOUND = 519;
	private static final short ERROR_SETTING_PROFILE = 520;
	private static final short INTERFACE_CONNECTION_ERROR = 521;
	private static final short NO_CONNECTION = 522;
	private static final short WRONG_WIFI_NETWORK = 523;
	private static final short WRONG_WIFI_NETWORK_NO_CONNECTION = 524;
	private static final short UNABLE_TO_REDIRECT = 525; 
	private static final short HTTP_CONNECTION_FAILED = 526;
	private static final short LOCATION_NOT_FOUND = 527;
	private static final short LOCATION_CORRUPTED = 528; 
	private static final short GENERIC_OR_TIMED_OUT = 529;
	
	private static final short CONTACTING_WEB_SERVICE = 5211;
	private static final short ILLEGAL_CREDENTIALS = 5210;
	private static final short GW_AUTHENTICATION_TIMED_OUT = 511;
	private static final short GW_AUTHENTICATION_FAILED = 512;
	
	/**
	 * Minimum gap between two checks on the same hotspot SSID, in whole seconds. It is compared in
	 * isConnectivityRefreshNeeded.
	 */
	private static final long TIME_ELAPSED_SECONDS_THRESHOLD = 30;
	/**
	 * Reset to 3 at the start of every login procedure, so any change made to it elsewhere lasts
	 * only until the next login.
	 */
	private int attemptLimit = 3;

	@Override
	public void run() {

		// The WifiManager is fetched fresh on every run from the application context. It can be
		// null, in which case performTask does nothing.
		wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// API 23 is the level where bindProcessToNetwork exists. Newer devices first pin the
		// process to Wi-Fi, so portal requests do not leave over mobile data.
		if (Build.VERSION.SDK_INT >= 23) {
			setWiFiOverMobileAndPerformTask();
		} else {
			performTask();
		}
	}

	/**
	 * Runs one check cycle. On a run without an account, only account creation happens; the
	 * connectivity and login logic waits for the next run after the account has been created.
	 */
	private void performTask() {
		if (isRunning) {
			return;
		}
		
		// Set before any work and cleared at the end, so a second caller arriving meanwhile
		// returns immediately instead of starting a parallel login.
		isRunning = true;
		Logger.d(TAG,"WiFiManagerTask --> run()", Logger.DEBUG_LOG);
		if (wifiManager!=null) {		
			wifiInfo = wifiManager.getConnectionInfo();

			if (wifiInfo!=null) {
				//For the first round created the account if necessary
				if (ABEngine.getInstance(mContext).getUserAccount()==null) {
					checkForAccountCreation();
				}else {
					connectivityManagerCheck();
				}

			}
		}

		isRunning = false;
	}

	Context getContext() {
		return mContext;
	}
	
	void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * Creates the account synchronously from the pending unique code and additional info. On
	 * success, it stores the account, clears both pending values and saves the credentials, so
	 * later runs skip this step. A null result or any exception leaves the pending values in
	 * place, so the next run tries again.
	 */
	private void checkForAccountCreation() {
		try {
			if (ABEngine.getInstance(mContext).getUserAccount()==null) {
				Logger.w("ab-engine","WiFiManagerTask ---> Account NOT AVAILABLE !", Logger.GENERAL_LOG);
				
				if (ABEngine.getInstance(mContext).getPendingUniqueCode()!=null) {
					Logger.d("ab-engine","WiFiManagerTask ---> Creating account for Pending Unique Code: "+ABEngine.getInstance(mContext).getPendingUniqueCode(), Logger.GENERAL_LOG);

					String uniqueCode = ABEngine.getInstance(mContext).getPendingUniqueCode();
					HashMap<String,String> addInfo = ABEngine.getInstance(mContext).getPendingAdditionalInfo();
					UserAccount usrAccount = ABEngine.getInstance(mContext).checkAndCreateNewUserAccountSync(uniqueCode,addInfo);
					if (usrAccount!=null) {
						ABEngine.getInstance(mContext).setUserAccount(usrAccount);
						ABEngine.getInstance(mContext).setPendingUniqueCode(null);
						ABEngine.getInstance(mContext).setPendingAdditionalInfo(null);
						ABEngine.getInstance(mContext).saveUserCredential(usrAccount.getUsername(),usrAccount.getPassword(),usrAccount.getUnique_code());
						Logger.d("ab-engine","WiFiManagerTask ---> Account Correctly Created and Saved !", Logger.GENERAL_LOG);
					}
				} else {
					Logger.e("ab-engine","WiFiManagerTask ---> Pending Unique Code NOT AVAILABLE !", Logger.GENERAL_LOG);
				}
			} 
		} catch (Exception e) {
			Logger.w("ab-engine","WiFiManagerTask -> checkForAccountCreation: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
		}
	}
	
	
	/**
	 * Classifies the current connection and broadcasts it. Each of the following gets a single
	 * broadcast here, with no login: a DISCONNECTED supplicant state or null info is reported as
	 * disabled, an unusable SSID as unknown, and a network that is not a provider network as
	 * connected with the private flag set.
	 */
	private void connectivityManagerCheck() {
		Logger.d("ab-engine", "WiFiManagerTask connectivityManagerCheck()", Logger.DEBUG_LOG);
		if (wifiInfo != null) {
			if (!wifiInfo.getSupplicantState().equals(SupplicantState.DISCONNECTED)) {
				String ssid = wifiInfo.getSSID();
				if (ssid != null) {
					// Only the part before the first comma is kept, so an SSID string with a comma
					// such as "A,B" is reduced to "A".
					String[] tokens = ssid.split(",");
					ssid = tokens[0];
					if (ssid!=null && ssid.length()>0 && 
							//Not interested in
							(!ssid.equals("<unknown ssid>") && !ssid.equals("0x")) 
						) {
						//Cut quotes
						ssid = ssid.replace("\"", "");
						//Is it a known provider WiFi Network?						
						if (ABDBManager.getInstance(mContext).isDradalorWiFiNetwork(ssid)) {
							//Not Connect to a Private Network							
							if (retrieveLastLoginTimestamp() != -1l) {
								// With a saved timestamp on the same SSID, the check runs only
								// after the 30-second threshold, and the timestamp is stored first
								// so retries are throttled too. A different SSID clears the saved
								// values and checks at once, as does having no saved timestamp.
								if (!isDradalorSSIDChanged(ssid)) {
									if (isConnectivityRefreshNeeded()) {
										storeLastConnectivityCheckTimestamp(System.currentTimeMillis());
										checkConnectivityAndLoginIfRequired(ssid);
									}
								} else {
									//Clear the saved timestamp and SSID
									resetSavedTimestampAndSSID();											
									checkConnectivityAndLoginIfRequired(ssid);
								}
							} else {
								//No previous check stored
								checkConnectivityAndLoginIfRequired(ssid);
							}								
						} else {
							//Connected to a PrivateNetwork ---> keep wifi scan active							
							Logger.d("ab-engine","WiFiManagerTask connectivityManagerCheck device is connected to a private network --> don't stop wifiScan", Logger.DEBUG_LOG);
							// Leaving for a private network clears the saved timestamp and SSID,
							// so the next return to any hotspot is checked immediately.
							broadcastConnectivityStateIntent(new CaligooWiFiStatusDescriptor(WIFI_ENABLED_CONNECTED,"", 
									ssid,true));
							//Clear the saved timestamp and SSID
							resetSavedTimestampAndSSID();
						}
					} else {
						//SSID is empty or unknown
						Logger.d("ab-engine","WiFiManagerTask connectivityManagerCheck SSID is null", Logger.DEBUG_LOG);
						broadcastConnectivityStateIntent(new CaligooWiFiStatusDescriptor(WIFI_UNKNOWN,"", 
								ssid,false));
					}
				}
			} else {
				//Wifi is disabled
				Logger.d(TAG,"WiFiManagerTask connectivityManagerCheck WiFi is disabled", Logger.DEBUG_LOG);
				broadcastConnectivityStateIntent(new CaligooWiFiStatusDescriptor(WIFI_DISABLED,"",
						"", false));
			}
		} else {
			//Wifi is disabled
			Logger.d(TAG,"WiFiManagerTask connectivityManagerCheck WiFi is disabled", Logger.DEBUG_LOG);
			broadcastConnectivityStateIntent(new CaligooWiFiStatusDescriptor(WIFI_DISABLED,"",
					"", false));
		}
	}

	/**
	 * Decides between logging in and reporting the device as online. A changed or missing username
	 * forces a login without asking the connectivity checker. Otherwise the checker's answer is
	 * used; when it has no REST response, the method returns with no broadcast and leaves the
	 * decision to a later run.
	 */
	private void checkConnectivityAndLoginIfRequired(final String ssid) {
		boolean startLogin = false;
		if (isUsernameChanged()) {
			//Always login
			startLogin = true;
			Logger.i("ab-engine","WiFiManagerTask connectivityManagerCheck user change -> force start login ["+ssid+"]", Logger.GENERAL_LOG);
		} else {
			Logger.d("ab-engine","WiFiManagerTask checkConnectivityAndLoginIfRequired user doesn't change -> connectivity check ["+ssid+"]", Logger.DEBUG_LOG);
			// Sent over the network the process is bound to, when a binding was made in the
			// callback.
			ConnectivityResponse connRes = DradalorConnectitivyChecker.isConnectivityAvailable();
			if (connRes.getRestResponse() != null) {
				if (!connRes.isConnectivityAvailable()) {
					startLogin = true;
				} else {
					if (connRes.getRestResponse() != null) {
						Logger.d("ab-engine","WiFiManagerTask checkConnectivityAndLoginIfRequired device already connected to "+ssid+" !", Logger.DEBUG_LOG);
					} else {
						//Exception
						Logger.e("ab-engine","Connectivity check has thrown an exception",Logger.DEBUG_LOG);
					}
				}
			} else {
				//response null: do nothing, retry on next run
				return;
			}
		}

		if (startLogin) {
			// Authenticating is broadcast before the login starts, because the login can take
			// several seconds. That time covers up to three attempts with a 2-second pause after
			// each failure, and each attempt makes up to three redirect requests.
			broadcastConnectivityStateIntent(new CaligooWiFiStatusDescriptor(WIFI_ENABLED_AUTHENTICATING,"", 
					ssid,false));						
			Logger.i("ab-engine","WiFiManagerTask Loqin Required -> start login with uniqueCode "+
					ABEngine.getInstance(mContext).getUserAccount().getUnique_code()+"on SSID ["+ssid+"]", Logger.GENERAL_LOG);
			int loginResult = startWiFiLoginProcedure(ssid);
			// On failure nothing is saved. If the run came through the timestamp path, the stored
			// check time still makes the next attempt wait 30 seconds; with no saved timestamp,
			// the next run tries again at once.
			if (loginResult != LOGIN_SUCCESS && loginResult != AUT_LOGIN_SUCCESS) {
				broadcastConnectivityStateIntent(new CaligooWiFiStatusDescriptor(WIFI_ENABLED_CONNECTED,"", 
						ssid,false));
				return;
			}
			// The username, time and SSID recorded here are what let later runs skip the login.
			// They keep doing so until the user changes, the SSID changes, or 30 seconds pass.
			storeLastLoggedUsername(ABEngine.getInstance(mContext).
					getUserAccount().getUsername());
			storeLastConnectivityCheckTimestamp(System.currentTimeMillis());
			storeLastLoginSSID(ssid);
			broadcastConnectivityStateIntent(new CaligooWiFiStatusDescriptor(WIFI_ENABLED_AUTHENTICATED,"", 
					ssid,false));							

		} else {
			Logger.i("ab-engine","WiFiManagerTask Already Online on ["+ssid+"] with uniqueCode "+
					ABEngine.getInstance(mContext).getUserAccount().getUnique_code(), Logger.GENERAL_LOG);
			//Set SSID already connected
			if (retrieveLastLoginTimestamp() == -1l) {
				storeLastConnectivityCheckTimestamp(System.currentTimeMillis());
				storeLastLoginSSID(ssid);
			}
			broadcastConnectivityStateIntent(new CaligooWiFiStatusDescriptor(WIFI_ENABLED_AUTHENTICATED,"", ssid,false));
		}
	}
	
	
	/**
	 * Broadcast last state of the wireless network connectivity.
	 * 
	 * @param wifiState The state of the connectivity to broadcast
	 */
	private void broadcastConnectivityStateIntent(CaligooWiFiStatusDescriptor wifiState) {
		Logger.d("ab-engine","WiFiManagerTask broadcastConnectivityStateIntent wifiState: "+wifiState.getCurrentWiFiStatus(), Logger.DEBUG_LOG);
		this.caligooWiFiStatusDescriptor = wifiState;
		String pkgName = mContext.getApplicationContext().getPackageName();		
		Intent intent = new Intent(pkgName+"<"+NEW_STATE+">");
		Bundle bundle = new Bundle();
		bundle.putString(CURRENT_WIFI_STATUS_EXTRA, wifiState.getCurrentWiFiStatus());
		if (wifiState.getCurrentWiFiStatus().equals(WIFI_ENABLED_AUTHENTICATED)) {
			if (wifiState.getCurrentSSID()!=null) {				
				bundle.putString(CURRENT_SSID_EXTRA, wifiState.getCurrentSSID());
			}
		}
		if (wifiState.getCurrentWiFiStatus().equals(WIFI_ENABLED_CONNECTED)) {
			bundle.putBoolean(PRIVATE_NETWORK, wifiState.isPrivateWiFiNetwork());
		}
		bundle.putString(CURRENT_MOBILE_STATUS_EXTRA, null);
		intent.putExtras(bundle);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Compares the last username stored after a successful login with the saved credential, not
	 * the in-memory account. Either value being missing counts as a change, so the first login
	 * after install is always forced.
	 */
	private boolean isUsernameChanged() {
		SharedPreferences preferences = mContext.getSharedPreferences(ABEngine.PREFS_NAME, Context.MODE_PRIVATE);
		String savedUserName = preferences.getString(kLastLoggedUsernameKey, null);
		UserAccount usrAccount = ABEngine.getInstance(mContext).retrieveSavedUserCredential();
		boolean changed = false;
		if (usrAccount == null || savedUserName == null || !usrAccount.getUsername().equals(savedUserName)) {
			changed = true;
		}
		return changed;
	}
	
	private void storeLastLoggedUsername(String username) {
		Logger.d("ab-engine", "WiFiManagerTask storeLastLoggedUsername()", Logger.DEBUG_LOG);		
		SharedPreferences.Editor editor = mContext.getSharedPreferences(ABEngine.PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(kLastLoggedUsernameKey, username);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so later reads in the same run already see the new value.
		editor.apply();
	}
	
	private void storeLastConnectivityCheckTimestamp(Long timestamp) {
		Logger.d("ab-engine", "WiFiManagerTask storeLastConnectivityCheckTimestamp()", Logger.DEBUG_LOG);		
		SharedPreferences.Editor editor = mContext.getSharedPreferences(ABEngine.PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putLong(kLastLoginTimestamp, timestamp);
		editor.apply();
	}

	private void storeLastLoginSSID(String ssid) {
		Logger.d("ab-engine", "WiFiManagerTask storeLastLoginSSID() -> "+ssid, Logger.DEBUG_LOG);		
		SharedPreferences.Editor editor = mContext.getSharedPreferences(ABEngine.PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(klastLoginSSID, ssid);
		editor.apply();
	}
	
	
	/**
	 * Returns -1 when nothing is saved, which callers compare against to tell "never checked" from
	 * a real time.
	 */
	private Long retrieveLastLoginTimestamp() {
		SharedPreferences preferences = mContext.getSharedPreferences(ABEngine.PREFS_NAME, Context.MODE_PRIVATE);
		Long timestamp = preferences.getLong(kLastLoginTimestamp, -1);
		Logger.d("ab-engine", "WiFiManagerTask retrieveLastLoginTimestamp() ->"+timestamp, Logger.DEBUG_LOG);
		return timestamp;
	}
	
	private String retrieveLastLoginSSID() {
		SharedPreferences preferences = mContext.getSharedPreferences(ABEngine.PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to an empty string, so with no saved SSID any real SSID counts as changed.
		String ssid = preferences.getString(klastLoginSSID, "");
		Logger.d("ab-engine", "WiFiManagerTask retrieveLastLoginSSID() -> "+ssid, Logger.DEBUG_LOG);
		return ssid;
	}

	private boolean isDradalorSSIDChanged(String ssid) {
		boolean changed = false;
		if (!ssid.equals(retrieveLastLoginSSID())) {
			changed = true;
		}
		Logger.d("ab-engine", "WiFiManagerTask isDradalorSSIDChanged() -> "+changed, Logger.DEBUG_LOG);
		return changed;
	}
	
	/**
	 * Removes both keys in separate edits. After this, retrieveLastLoginTimestamp returns -1 and
	 * retrieveLastLoginSSID returns an empty string.
	 */
	private void resetSavedTimestampAndSSID() {
		Logger.d("ab-engine", "WiFiManagerTask resetSavedTimestampAndSSID()", Logger.DEBUG_LOG);		
		SharedPreferences sp = mContext.getSharedPreferences(ABEngine.PREFS_NAME, Context.MODE_PRIVATE);
		sp.edit().remove(kLastLoginTimestamp).apply();
		sp.edit().remove(klastLoginSSID).apply();
	}

	/**
	 * Integer division drops the milliseconds. For example, with the last check at 1,000,000 ms, a
	 * run at 1,031,500 gives 31 > 30 and refreshes, while a run at 1,030,999 gives 30 and does
	 * not.
	 */
	private boolean isConnectivityRefreshNeeded() {
		return (((System.currentTimeMillis() - 
				retrieveLastLoginTimestamp()) / 1000) > TIME_ELAPSED_SECONDS_THRESHOLD) ? true : false;
	}

	/**
	 * Resends the cached state without checking anything. Before the first broadcast it does
	 * nothing.
	 */
	void requestStatusUpdate() {
		if (caligooWiFiStatusDescriptor!=null) {
			broadcastConnectivityStateIntent(caligooWiFiStatusDescriptor);
		}
	}
	
	/**
	 * Runs up to attemptLimit login attempts and returns 100 or 50 as soon as one succeeds.
	 * Otherwise it returns the last attempt's code, or 60 when no result was produced or the sleep
	 * is interrupted. The 2-second pause also follows the final failed attempt, before the loop
	 * ends.
	 */
	private int startWiFiLoginProcedure(String ssid) {
		LoginResultDescriptor result = null;
		this.attemptLimit = 3;
		
		try {
			for (int i=0; i< attemptLimit; i++) {
				Logger.d("ab-engine", "WiFiManagerTask: Login Procedure Attempt: " + (i + 1), Logger.GENERAL_LOG);
				Logger.d("ab-engine", "WiFiManagerTask: SSID: " + ssid, Logger.GENERAL_LOG);

				Logger.d("ab-engine", "WiFiManagerTask: Network Correctly Associated !", Logger.GENERAL_LOG);

				// login procedure
				result = loginProcedure();

				if (result == null) {
					Logger.e("ab-engine", "WiFiManagerTask: LOGIN RESULT OBJ == NULL!", Logger.DEBUG_LOG);
				} else {
					Logger.d("ab-engine", "WiFiManagerTask: LOGIN RESULT "+result.getCode(), Logger.DEBUG_LOG);
				}

				if (result != null && (result.getCode() == LOGIN_SUCCESS || result.getCode() == AUT_LOGIN_SUCCESS)) {
					return result.getCode();
				} else {
					// if unsuccessful, wait and repeat
					Thread.sleep(2000);
				}
			}

			int retCode = (result != null)? result.getCode(): LOGIN_FAILURE;

			Logger.e("ab-engine", "WiFiManagerTask: login procedure error: " + retCode, Logger.GENERAL_LOG);
			return retCode;

		} catch (Exception e) {
			Logger.e("ab-engine", "WiFiManagerTask: login procedure exception ! "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
		} 

		return LOGIN_FAILURE;
	}

	/**
	 * Prefers a 302 from the redirect service as the source of login parameters. With no 302, the
	 * connectivity checker decides: reachable means 50 without any login request, and unreachable
	 * means the checker's own response is parsed for a Location header instead.
	 */
	private LoginResultDescriptor loginProcedure() {
		try {
			Logger.d("ab-engine", "WiFiManagerTask ---> loginProcedure()", Logger.GENERAL_LOG);			
			//Make sure the account has been created before proceeding
			if (ABEngine.getInstance(mContext).getUserAccount()==null) {
				Logger.w("ab-engine","WiFiManagerTask ---> Account NOT AVAILABLE !", Logger.GENERAL_LOG);				
				return new LoginResultDescriptor(GENERIC_OR_TIMED_OUT,"ACCOUNT_NOT_AVAILABLE");
			}
			//Preliminary connectivity check
			
			RESTResponse response = getGlServiceRedirectInfo();
			if (response == null) {
				ConnectivityResponse connRes = DradalorConnectitivyChecker.isConnectivityAvailable();
				if (connRes.isConnectivityAvailable()) {					
					Logger.i("ab-engine","WiFiManagerTask ---> Connectivity Available ! Login not required !", Logger.GENERAL_LOG);
					return new LoginResultDescriptor(AUT_LOGIN_SUCCESS,"DradalorWifiLoginThread LOGIN SUCCESS !");
				} else {
					Logger.i("ab-engine","WiFiManagerTask ---> ConnectivityChecker: connectivity not Available ! Start Login!", Logger.GENERAL_LOG);
					//Start Login Procedure
					return startWiFiLogin(connRes.getRestResponse());
				}
			} else {
				Logger.i("ab-engine","WiFiManagerTask ---> ServiceChecker: connectivity not Available ! Start Login!", Logger.GENERAL_LOG);
				return startWiFiLogin(response);				
			}
		} catch (Exception e) {
			Logger.e("ab-engine", "WiFiManagerTask loginProcedure() exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
			return new LoginResultDescriptor(GENERIC_OR_TIMED_OUT,"GENERIC_OR_TIMED_OUT");
		}		
	}
	
	/**
	 * Requests the redirect service, retrying up to three times.
	 * 
	 * @return the redirect (HTTP 302) response, or null if none was received
	 */
	private RESTResponse getGlServiceRedirectInfo() {
		int retry = 0;
		RESTRequest request;
		RESTResponse response;
		// Three back-to-back tries with no delay. The finally block counts a try even when it
		// throws, and a reply that is not a 302 counts as a failed try.
		while (retry<3) {
			try {
				request = new RESTRequest(DRADALOR_SERVICE_URL);
		    	request.isMethodGET(true);
		    	response = RESTRequestExecutor.completeExecute(request);
		    	if (response!=null && response.getRespCode()==302) {
		    		return response;
		    	}
			}catch (Exception e) {				
				Logger.e("ab-engine","WiFiManagerTask --> getGlServiceRedirectInfo() Exception["+retry+"]", Logger.GENERAL_LOG);				
			}finally{
				 retry++;
			}
		}			
	return null;
	}
	
	
	/**
	 * A null descriptor comes back when the response is null, has no Location header, or fails to
	 * parse. Each of these becomes GENERIC_OR_TIMED_OUT.
	 */
	private LoginResultDescriptor startWiFiLogin(RESTResponse restResponse) {
		// retrieve Json data for Dradalor Login Request
		DradalorLoginRequestDescriptor dradalorLoginRequestDescriptor = retrieveLocationInfoFromRedirectResponse(restResponse);
		if (dradalorLoginRequestDescriptor != null) {
			return dradalorLoginProcedure(dradalorLoginRequestDescriptor);
		} else {
			return new LoginResultDescriptor(GENERIC_OR_TIMED_OUT,"GENERIC_OR_TIMED_OUT");			
		}
	}

	/**
	 * Posts the request as JSON under a parameter with an empty name, then reads the JSON reply.
	 * The logout URL is stored before the code is examined, so even failure replies replace it
	 * with the server's value or the default.
	 */
	private LoginResultDescriptor dradalorLoginProcedure(DradalorLoginRequestDescriptor requestDescriptor) {
		try {
			String loginRequestJson = new Gson().toJson(requestDescriptor);
			RESTRequest request = new RESTRequest(DRADALOR_LOGIN_REQUEST);
			request.isMethodPOST(true);  		
			request.addParameter("", loginRequestJson);  		
			RESTResponse restResponse = RESTRequestExecutor.completeExecute(request);		
			if(restResponse!=null){   
				if (restResponse!=null && restResponse.getBody()!=null) {
					DradalorLoginResponseDescriptor responseDescriptor = new Gson().fromJson(restResponse.getBody(), DradalorLoginResponseDescriptor.class);      						
					if (responseDescriptor!=null) {
						//Store Logout URL
						if (responseDescriptor.getLogoutURL()!=null && responseDescriptor.getLogoutURL().length()>0) {
							WiFiNetworkPreferencesManager.storeLastLogoutUrl(mContext,responseDescriptor.getLogoutURL());
						} else {
							WiFiNetworkPreferencesManager.storeLastLogoutUrl(mContext,DEFAULT_LOGOUT_URL);
						}
						// A non-numeric or missing code throws here and ends in the catch block as
						// GENERIC_OR_TIMED_OUT.
						int resultCode = Integer.parseInt(responseDescriptor.getCode());
						
						switch (resultCode) {
						case UNKNOWN_ERROR:
							Logger.d("ab-engine", "WiFiManagerTask ---> Login: unknown error.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(UNKNOWN_ERROR,"DradalorWifiLoginThread UNKNOWN_ERROR resCode="+UNKNOWN_ERROR);
						case INVALID_QUERYSTRING:
							Logger.d("ab-engine", "WiFiManagerTask ---> Login: invalid querystring.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(INVALID_QUERYSTRING,"DradalorWifiLoginThread INVALID_QUERYSTRING resCode="+INVALID_QUERYSTRING);
						case EMPTY_CREDENTIALS:
							Logger.e("ab-engine", "WiFiManagerTask ---> Login: empty credentials, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(EMPTY_CREDENTIALS,"DradalorWifiLoginThread EMPTY_CREDENTIALS resCode="+EMPTY_CREDENTIALS);
						case ALREADY_LOGGED_OUT:
							Logger.e("ab-engine", "WiFiManagerTask ---> Login: already logged out.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(ALREADY_LOGGED_OUT,"DradalorWifiLoginThread ALREADY_LOGGED_OUT resCode="+ALREADY_LOGGED_OUT);
						case PROCEDURE_ERROR:
							Logger.e("ab-engine", "WiFiManagerTask ---> Login: already logged out.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(PROCEDURE_ERROR,"DradalorWifiLoginThread PROCEDURE_ERROR resCode="+PROCEDURE_ERROR);
						case LOCATION_DENYED:
							Logger.e("ab-engine", "WiFiManagerTask ---> Login: location denyed, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(LOCATION_DENYED,"DradalorWifiLoginThread LOCATION_DENYED resCode="+LOCATION_DENYED);
						case ACCESS_FAILURE:
							Logger.e("ab-engine", "WiFiManagerTask ---> Login: access failure, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(ACCESS_FAILURE,"DradalorWifiLoginThread ACCESS_FAILURE resCode="+ACCESS_FAILURE);
						case ACCOUNT_NOT_ACTIVE:
							Logger.e("ab-engine", "WiFiManagerTask ---> Login: account not active, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(ACCOUNT_NOT_ACTIVE,"DradalorWifiLoginThread ACCOUNT_NOT_ACTIVE resCode="+ACCOUNT_NOT_ACTIVE);
						case ZERO_TIME:
							Logger.e("ab-engine", "WiFiManagerTask ---> Login: zero time, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(ZERO_TIME,"DradalorWifiLoginThread ZERO_TIME resCode="+ZERO_TIME);
						case UNAUTHORIZED:
							Logger.e("ab-engine", "WiFiManagerTask ---> Login: unauthorize, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(UNAUTHORIZED,"DradalorWifiLoginThread UNAUTHORIZED resCode="+UNAUTHORIZED);
						case LOGIN_FAILURE:
							Logger.e("ab-engine", "WiFiManagerTask ---> Login AUT: access failure, exit. resCode = 60", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(LOGIN_FAILURE,"DradalorWifiLoginThread ACCESS_FAILURE resCode="+LOGIN_FAILURE);
						case ALREADY_CONNECTED:
							Logger.e("ab-engine", "WiFiManagerTask ---> Login: already connected, exit.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(ALREADY_CONNECTED,"DradalorWifiLoginThread ALREADY_CONNECTED resCode="+ALREADY_CONNECTED);
						case LOGIN_SUCCESS:
							Logger.i("ab-engine", "WiFiManagerTask ---> Login: success.", Logger.GENERAL_LOG);
							return new LoginResultDescriptor(LOGIN_SUCCESS,"DradalorWifiLoginThread LOGIN SUCCESS !");
						case AUT_LOGIN_SUCCESS:
							Logger.i("ab-engine", "WiFiManagerTask ---> Login AUT: success.", Logger.GENERAL_LOG);
							// Send the info here only when the push module is not present
							try {
								// The background info send happens only when the push engine class
								// cannot be loaded. When that class is present, nothing is sent
								// from here.
								Class.forName("com.dradalor.push.ABPushEngine");								
							} catch (ClassNotFoundException e) {
								ABEngine.getInstance(mContext).sendInfoInBackground(
										ABEngine.getInstance(mContext).getUserAccount());						
							}
							return new LoginResultDescriptor(AUT_LOGIN_SUCCESS,"DradalorWifiLoginThread LOGIN SUCCESS !");
						default:
							Logger.e("ab-engine", "WiFiManagerTask ---> Login: login failed (code " + resultCode + "), exit.", Logger.GENERAL_LOG);
							// Unknown codes are offset by 10000 to keep them apart from the known
							// ones, so 404 becomes 10404. The short cast wraps values above 22767
							// into negatives; for example, 30000 gives -25536.
							return new LoginResultDescriptor((short)(10000+resultCode),"GENERIC_LOGIN_ERROR resCode: "+resultCode);
						}
					
					} else {
						//Invalid response
						return new LoginResultDescriptor(GENERIC_OR_TIMED_OUT,"GENERIC_OR_TIMED_OUT");
					}
				} else {
					return new LoginResultDescriptor(GENERIC_OR_TIMED_OUT,"GENERIC_OR_TIMED_OUT");
				}
			} else {
				return new LoginResultDescriptor(GENERIC_OR_TIMED_OUT,"GENERIC_OR_TIMED_OUT");						
			}
		} catch (Exception e) {
			Logger.e("ab-engine", "WiFiManagerTask dradalorLoginProcedure() exception: "+e.getLocalizedMessage(), Logger.GENERAL_LOG);
			return new LoginResultDescriptor(GENERIC_OR_TIMED_OUT,"GENERIC_OR_TIMED_OUT");			
		}						
	}

	
	/**
	 * Builds the login request from the redirect's Location header. The header name is matched
	 * case-insensitively, and if several keys match, the last one wins and its first value is
	 * used. Any failure, including a null account or a missing header list, returns null.
	 */
	private DradalorLoginRequestDescriptor retrieveLocationInfoFromRedirectResponse(RESTResponse myResponse) {
		DradalorLoginRequestDescriptor loginRequestDescriptor = null;
		if (myResponse == null) {
			return loginRequestDescriptor;
		}

		try {
			Map<String, List<String>> headers = myResponse.getHeaderFields();
			Set<String> headerFields = headers.keySet();
			Iterator<String> hdrKeyIterator = headerFields.iterator();
			String headerValue = null;
			while (hdrKeyIterator.hasNext()) {
				String hdrKey = hdrKeyIterator.next();
				if (hdrKey != null && hdrKey.toUpperCase(Locale.ROOT).equals("LOCATION")) {
					headerValue = headers.get(hdrKey).get(0);
				}
			}


			if (headerValue != null) {
				// The query starts after the first '?'. Without one, indexOf gives -1 and the
				// whole header value is parsed.
				String dataRedirect = headerValue.substring(headerValue.indexOf("?") + 1,headerValue.length());
				//Parse
				String[] pairs = dataRedirect.split("&");
				HashMap<String, String> paramsMap = new HashMap<String, String>();
				for (String pair : pairs) {
					if (pair.contains("=")) {
						// Only pairs that split into exactly two parts are kept, and values are
						// not URL-decoded. For "a=1&b=2=3&c=&d", only a=1 survives: "b=2=3" has
						// three parts, "c=" loses its empty tail, and "d" has no '='.
						String[] keyValue = pair.split("=");
						if (keyValue.length == 2) {
							paramsMap.put(keyValue[0],keyValue[1]);
						}
					}
				}
				
				Gson gson = new Gson();
				// Round-tripping through JSON fills only the descriptor fields whose names match
				// query keys; any other keys are ignored.
				String redirectDataJson = gson.toJson(paramsMap);
				loginRequestDescriptor = new Gson().fromJson(redirectDataJson, DradalorLoginRequestDescriptor.class);
				
				//Add username and password							
				UserAccount usrAccount = ABEngine.getInstance(mContext).getUserAccount();				
				loginRequestDescriptor.setUsername(usrAccount.getUsername()); 
				loginRequestDescriptor.setPassword(usrAccount.getPassword());
			}
		} catch (Exception e) {
			Logger.e("ab-engine", "WiFiManagerTask retrieveLocationInfoFromRedirectResponse() exception: "+e.getLocalizedMessage(), Logger.DEBUG_LOG);
			return null;
		} 
		return loginRequestDescriptor; 
	}
	

	/**
	 * Runs on its own thread, so callers return immediately and the broadcast comes from that
	 * thread. It uses the stored logout URL or the default, and reports disconnected with a null
	 * SSID only when the reply body is non-empty. Otherwise it logs, and a null body ends up in
	 * the catch.
	 */
	void logoutProcedure() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String logoutUrl = WiFiNetworkPreferencesManager.getStoredLastLogoutUrl(mContext);
			    	if (logoutUrl == null) {
			    		logoutUrl = DEFAULT_LOGOUT_URL;
			    	}
	
			   		RESTResponse response = RESTRequestExecutor.completeExecute(new RESTRequest(logoutUrl));
			   		if (response!=null && response.getBody().length()>0) {
			   			broadcastConnectivityStateIntent(new CaligooWiFiStatusDescriptor(WIFI_ENABLED_DISCONNECTED,"",null,false));
			   		} else {
			   			Logger.e("ab-engine","WiFiManagerTask logoutProcedure() -> response null", Logger.GENERAL_LOG);							
			   		}
				}catch (Exception e) {
					Logger.d("ab-engine","WiFiManagerTask logoutProcedure() -> exception", Logger.GENERAL_LOG);			   				   		
				}

			}
		}).start();

	}

	/**
	 * The first run with Wi-Fi enabled registers a Wi-Fi transport callback instead of checking
	 * directly, and performTask then runs from onAvailable. Because the callback stays registered,
	 * each Wi-Fi network that becomes available triggers another bind and check. If registration
	 * throws, the check runs now and the next run tries to register again.
	 */
	private void setWiFiOverMobileAndPerformTask() {
		if (!this.hasSetWiFiPriority && !this.hasRegisteredNetworkCallback &&
				this.wifiManager != null && this.wifiManager.isWifiEnabled()) {

			final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();

			requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			try {
				connectivityManager.registerNetworkCallback(
						requestBuilder.build(),
						new ConnectivityManager.NetworkCallback() {

							@Override
							public void onAvailable(Network network) {
								Logger.i(WiFiManagerTask.TAG, "WiFi over Mobile requested because of system Android API#: " + Build.VERSION.SDK_INT, Logger.GENERAL_LOG);
								try {
									// Sends all sockets of the process over this Wi-Fi network. A
									// failed bind still runs the check, but leaves
									// hasSetWiFiPriority false.
									connectivityManager.bindProcessToNetwork(network);
									hasSetWiFiPriority = true;
									performTask();
								} catch (Exception e) {
									String message = e.getLocalizedMessage();
									Logger.e(TAG, "Cannot bind process to WiFi network", Logger.GENERAL_LOG);
									performTask();
								}
							}
						});
				hasRegisteredNetworkCallback = true;
			} catch (Exception e) {
				String message = e.getLocalizedMessage();
				Logger.e(TAG, "Cannot register network callback", Logger.GENERAL_LOG);
				performTask();
			}
		} else {
			performTask();
		}
	}
}
