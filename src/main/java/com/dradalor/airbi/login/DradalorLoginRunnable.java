/*
 * Logs the device into a captive-portal WiFi network and turns the outcome into a
 * LoginResultDescriptor. loginProcedure first makes sure the engine holds a user account, creating
 * and saving one from a pending unique code if needed. It then probes a redirect service and falls
 * back to the connectivity checker. When a login is needed, the query parameters of the redirect's
 * Location header and the account's username and password fill a DradalorLoginRequestDescriptor,
 * which is posted as JSON to the login service. The returned logout URL is stored in preferences
 * for DradalorLogoutRunnable, and most failures, including exceptions, map to code 529.
 */
package com.dradalor.airbi.login;

import android.content.Context;

import com.google.gson.Gson;
import com.dradalor.airbi.ABEngine;
import com.dradalor.airbi.descriptors.UserAccount;
import com.dradalor.airbi.rest.RESTRequest;
import com.dradalor.airbi.rest.RESTRequestExecutor;
import com.dradalor.airbi.rest.RESTResponse;
import com.dradalor.airbi.rest.util.ConnectivityResponse;
import com.dradalor.airbi.rest.util.DradalorConnectitivyChecker;
import com.dradalor.airbi.storage.WiFiNetworkPreferencesManager;
import com.dradalor.airbi.util.Logger;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * This class is the Login module dedicated to the operator's WAN networks
 *
 */
public class DradalorLoginRunnable extends WiFiNetworkLogin implements Runnable {

	private static final String LOGTAG = "ab-engine";

	/**
	 * This String identifies service URL to pull login info from.
	 */
	private static final String DRADALOR_SERVICE_URL = "http://portal.hotspot-provider.example/redirect.php";

	/**
	 * This String identifies login URL of the login service.
	 */
	private static final String DRADALOR_LOGIN_REQUEST = "https://service.hotspot-provider.example/SmartLoginService/";

	/**
	 * Constructor of DradalorLoginRunnable class.
	 * When the procedure has finished it is needed to call listener's relative
	 * callback method to continue with an execution.
	 *
	 * @param connectedNetworkBSSID
	 *            - String containing BSSID of the connected network
	 * @param context
	 *            - Context of the caller activity.
	 * @param attemptLimit
	 *            - Maximum num of attempts allowed to perform procedure on a
	 *            local.
	 * @param listener
	 *            interface implementation to get procedure result.
	 */
	public DradalorLoginRunnable(String connectedNetworkBSSID, Context context, int attemptLimit, LoginListener listener){
		super(connectedNetworkBSSID, context, attemptLimit, listener);
	}

	/**
	 * Always reports the credentials as valid, so this check never stops the procedure.
	 */
	@Override
	protected boolean verifyUserCredential() {
		Logger.d(LOGTAG, "DradalorLoginRunnable ---> verifyUserCredential()", Logger.DEBUG_LOG);
		return true;
	}

	/**
	 * Ends in exactly one of three ways: a 529 failure, a direct success (50) when connectivity
	 * already works, or the result of startWiFiLogin.
	 */
	@Override
	protected LoginResultDescriptor loginProcedure() {
		try{
			Logger.d(LOGTAG, "DradalorLoginRunnable ---> loginProcedure()", Logger.GENERAL_LOG);

			UserAccount userAccount = ABEngine.getInstance(mContext).getUserAccount();

			if(userAccount == null){
				Logger.w(LOGTAG, "DradalorLoginRunnable ---> Account NOT AVAILABLE !", Logger.GENERAL_LOG);

				// Without an account or a pending code there are no credentials to log in with, so
				// the procedure fails with 529.
				if( ABEngine.getInstance(mContext).getPendingUniqueCode() == null ){
					Logger.e(LOGTAG, "DradalorLoginRunnable ---> Pending Unique Code NOT AVAILABLE !", Logger.GENERAL_LOG);
					return new LoginResultDescriptor(529, "GENERIC_OR_TIMED_OUT");
				}

				Logger.d(LOGTAG, "DradalorLoginRunnable ---> Creating account for Pending Unique Code: " +
						ABEngine.getInstance(mContext).getPendingUniqueCode(), Logger.GENERAL_LOG);

				String pendingUniqueCode = ABEngine.getInstance(mContext).getPendingUniqueCode();
				HashMap<String,String> additionalInfo = ABEngine.getInstance(mContext).getPendingAdditionalInfo();

				// Creates the account synchronously on this thread; a null result means creation
				// failed and ends the procedure with 529.
				userAccount = ABEngine.getInstance(mContext).checkAndCreateNewUserAccountSync(pendingUniqueCode, additionalInfo);

				if(userAccount == null){
					return new LoginResultDescriptor(529, "GENERIC_OR_TIMED_OUT");
				} else {
					// The pending code and info are cleared only after the account is set, so a
					// later run uses the stored account instead of creating another one.
					ABEngine.getInstance(mContext).setUserAccount(userAccount);
					ABEngine.getInstance(mContext).setPendingUniqueCode(null);
					ABEngine.getInstance(mContext).setPendingAdditionalInfo(null);

					ABEngine.getInstance(mContext).saveUserCredential(userAccount.getUsername(),
							userAccount.getPassword(),
							userAccount.getUnique_code());

					Logger.d(LOGTAG, "DradalorLoginRunnable ---> Account Correctly Created and Saved !", Logger.GENERAL_LOG);
				}

			}

			// This result is only logged; the decision below depends on the redirect probe and on
			// a second connectivity check.
			ConnectivityResponse dummyConnectivityResponse = DradalorConnectitivyChecker.isConnectivityAvailable();
			Logger.w(LOGTAG, "DradalorLoginRunnable ---> dummyConnectivityResponse: " + dummyConnectivityResponse.isConnectivityAvailable(), Logger.DEBUG_LOG);

			// Waits a random 0 to 1999 ms before probing the redirect service.
			Thread.sleep(new Random().nextInt(2000));

			// Firstly check if the service is reachable
			RESTResponse redirectResponse = getGlServiceRedirectInfo();
			// Null means none of the three probes returned a 302, so the connectivity checker
			// decides whether a login is needed.
			if(redirectResponse == null){
				// Second try: DradalorConnectitivyChecker
				ConnectivityResponse connectivityResponse = DradalorConnectitivyChecker.isConnectivityAvailable();
				// Working connectivity counts as an already completed login and returns success
				// code 50 without contacting the login service.
				if(connectivityResponse.isConnectivityAvailable()){
					Logger.i(LOGTAG, "DradalorLoginRunnable ---> Connectivity Available ! Login not required !", Logger.GENERAL_LOG);
					return new LoginResultDescriptor(50, "DradalorWifiLoginThread LOGIN SUCCESS !");
				} else {
					Logger.i(LOGTAG, "DradalorLoginRunnable ---> ConnectivityChecker: connectivity not Available ! Start Login!", Logger.GENERAL_LOG);
					// The checker's own REST response is used as the redirect, so its Location
					// header must carry the login parameters.
					redirectResponse = connectivityResponse.getRestResponse();
					return startWiFiLogin(redirectResponse);
				}
			} else {
				// A 302 from the service URL means the request was intercepted, so its Location
				// header is used for the login.
				Logger.i(LOGTAG, "DradalorLoginRunnable ---> ServiceChecker: connectivity not Available ! Start Login!", Logger.GENERAL_LOG);
				return startWiFiLogin(redirectResponse);
			}
		}catch(Exception e){
			Logger.e(LOGTAG, "DradalorLoginRunnable loginProcedure() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
			return new LoginResultDescriptor(529, "GENERIC_OR_TIMED_OUT");
		}
	}

	/**
	 * This method queries the redirect service up to 3 times.
	 * @return RESTResponse object if the service answers with a temporary redirect (302), null otherwise.
	 */
	private RESTResponse getGlServiceRedirectInfo(){
		// Makes at most three attempts. An exception, a null response or any status other than 302
		// moves on to the next attempt, and the first 302 is returned at once.
		for(int i = 0 ; i < 3 ; i++){
			try{
				RESTRequest r = new RESTRequest(DradalorLoginRunnable.DRADALOR_SERVICE_URL);
				r.isMethodGET(true);
				RESTResponse redirectPageResponse = RESTRequestExecutor.completeExecute(r);

				if( (redirectPageResponse != null) && (redirectPageResponse.getRespCode() == HttpURLConnection.HTTP_MOVED_TEMP) ){
					return redirectPageResponse;
				}
			} catch (Exception e) {
				Logger.e(LOGTAG, "DradalorLoginRunnable --> getGlServiceRedirectInfo() Exception[" + i + "]", Logger.GENERAL_LOG);
			}
		}
		return null;
	}

	/**
	 * This method starts login procedure against the WiFi network
	 * @param redirectPageResponse redirect response whose location holds the login parameters.
	 * @return LoginResultDescriptor object containing result code and result description of procedure.
	 */
	private LoginResultDescriptor startWiFiLogin(RESTResponse redirectPageResponse) {
		// A null descriptor means no Location header, no stored account or a parsing error, and
		// all of these give 529.
		DradalorLoginRequestDescriptor loginRequestDescriptor = retrieveLocationInfoFromRedirectResponse(redirectPageResponse);
		if(loginRequestDescriptor == null){
			return new LoginResultDescriptor(529, "GENERIC_OR_TIMED_OUT");
		} else {
			return dradalorLoginProcedure(loginRequestDescriptor);
		}
	}

	@Override
	public void run() {
		Logger.d(LOGTAG, "DradalorLoginRunnable ---> run()", Logger.GENERAL_LOG);
		// Delegates to the inherited procedure, which runs this class's overridden steps.
		startWiFiLogigProcedure();
	}

	/**
	 * Posts the request descriptor as JSON and maps the service's Code field to a result. The same
	 * Gson instance both serializes the request and parses the response.
	 */
	private LoginResultDescriptor dradalorLoginProcedure(DradalorLoginRequestDescriptor glLoginRequestDescriptor){

		try{
			Gson gson = new Gson();
			String json = gson.toJson(glLoginRequestDescriptor);

			RESTRequest loginRestRequest = new RESTRequest(DradalorLoginRunnable.DRADALOR_LOGIN_REQUEST);
			loginRestRequest.isMethodPOST(true);
			// The whole JSON document is added as a single parameter with an empty name.
			loginRestRequest.addParameter("", json);
			
			RESTResponse response = RESTRequestExecutor.completeExecute(loginRestRequest);
			
			// A missing response or body gives 529 before any parsing is attempted.
			if(response == null || response.getBody() == null){
				return new LoginResultDescriptor(529, "GENERIC_OR_TIMED_OUT");
			} else {
				DradalorLoginResponseDescriptor glLoginResponseDes = gson.fromJson(response.getBody(),
						DradalorLoginResponseDescriptor.class);

				if(glLoginResponseDes == null){
					return new LoginResultDescriptor(529, "GENERIC_OR_TIMED_OUT");
				} else {
					// The logout URL is stored before the code is checked, so it is kept even when
					// the code means failure or cannot be parsed. An empty or missing URL stores
					// DEFAULT_LOGOUT_URL instead.
					if(glLoginResponseDes.getLogoutURL() != null && glLoginResponseDes.getLogoutURL().length() > 0){
						WiFiNetworkPreferencesManager.storeLastLogoutUrl(mContext, glLoginResponseDes.getLogoutURL());
					} else {
						WiFiNetworkPreferencesManager.storeLastLogoutUrl(mContext, DradalorLogoutRunnable.DEFAULT_LOGOUT_URL);
					}
					// A null or non-numeric Code makes parseInt throw, and the catch below turns
					// that into 529.
					int resCode = Integer.parseInt(glLoginResponseDes.getCode());

					// Each known code is returned unchanged with its own message. Both 50 and 100
					// mean success, while 300 to 309, 60 and 70 are failures.
					switch (resCode) {
					case 300:
						Logger.d(LOGTAG, "DradalorLoginRunnable ---> Login: unknown error.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(300, "DradalorWifiLoginThread UNKNOWN_ERROR resCode=300");

					case 301:
						Logger.d(LOGTAG, "DradalorLoginRunnable ---> Login: invalid querystring.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(301, "DradalorWifiLoginThread INVALID_QUERYSTRING resCode=301");

					case 302:
						Logger.e(LOGTAG, "DradalorLoginRunnable ---> Login: empty credentials, exit.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(302, "DradalorWifiLoginThread EMPTY_CREDENTIALS resCode=302");

					case 303:
						Logger.e(LOGTAG, "DradalorLoginRunnable ---> Login: already logged out.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(303, "DradalorWifiLoginThread ALREADY_LOGGED_OUT resCode=303");

					case 304:
						Logger.e(LOGTAG, "DradalorLoginRunnable ---> Login: already logged out.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(304, "DradalorWifiLoginThread PROCEDURE_ERROR resCode=304");

					case 305:
						Logger.e(LOGTAG, "DradalorLoginRunnable ---> Login: location denyed, exit.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(305, "DradalorWifiLoginThread LOCATION_DENYED resCode=305");

					case 306:
						Logger.e(LOGTAG, "DradalorLoginRunnable ---> Login: access failure, exit.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(306, "DradalorWifiLoginThread ACCESS_FAILURE resCode=306");

					case 307:
						Logger.e(LOGTAG, "DradalorLoginRunnable ---> Login: account not active, exit.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(307, "DradalorWifiLoginThread ACCOUNT_NOT_ACTIVE resCode=307");

					case 308:
						Logger.e(LOGTAG, "DradalorLoginRunnable ---> Login: zero time, exit.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(308, "DradalorWifiLoginThread ZERO_TIME resCode=308");

					case 309:
						Logger.e(LOGTAG, "DradalorLoginRunnable ---> Login: unauthorize, exit.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(309, "DradalorWifiLoginThread UNAUTHORIZED resCode=309");

					case 50: // AUT
						Logger.d(LOGTAG, "DradalorLoginRunnable ---> Login AUT: success.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(50, "DradalorWifiLoginThread LOGIN SUCCESS !");

					case 60: // AUT
						Logger.e(LOGTAG, "DradalorLoginRunnable ---> Login AUT: access failure, exit. resCode = 60", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(60, "DradalorWifiLoginThread ACCESS_FAILURE resCode=60");

					case 70: // AUT
						Logger.e(LOGTAG, "DradalorLoginRunnable ---> Login: already connected, exit.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(70, "DradalorWifiLoginThread ALREADY_CONNECTED resCode=70");

					case 100: // AUT
						Logger.d(LOGTAG, "DradalorLoginRunnable ---> Login: success.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor(100, "DradalorWifiLoginThread LOGIN SUCCESS !");

					// An unknown code is offset by 10000 and cast to short, so a code of 12
					// becomes 10012.
					default: // Login failed.
						Logger.e(LOGTAG, "DradalorLoginRunnable ---> Login: login failed "+ "(code " + resCode + "), exit.", Logger.GENERAL_LOG);
						return new LoginResultDescriptor( (short) (10000 + resCode), "GENERIC_LOGIN_ERROR resCode: " + resCode);
					}
				}
			}

		}catch(Exception e){
			Logger.e(LOGTAG, "DradalorLoginRunnable dradalorLoginProcedure() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
			return new LoginResultDescriptor(529, "GENERIC_OR_TIMED_OUT");
		}
	}

	/**
	 * This method retrieves the redirect info parsing the location header of the redirect response
	 * @param redirectPageResponse RESTResponse object containig Headers and Status to get information from
	 * @return DradalorLoginRequestDescriptor Object populated with info got from the response
	 */
	private DradalorLoginRequestDescriptor retrieveLocationInfoFromRedirectResponse(RESTResponse redirectPageResponse){
		// Shared by both login paths in loginProcedure; a null redirect response yields no
		// descriptor.
		if(redirectPageResponse == null){
			return null;
		}

		try{
			// Header names are compared without regard to case, and null keys are skipped. If
			// several keys match, the last one scanned wins, and only the first value of that key
			// is used.
			Map<String, List<String>> headersList = redirectPageResponse.getHeaderFields();
			Iterator<String> headerKeyIter = headersList.keySet().iterator();
			String locationHeaderVal = null;

			while(headerKeyIter.hasNext()){
				String key = headerKeyIter.next();

				if(key != null && key.toUpperCase(Locale.ROOT).equals("LOCATION")){
					List<String> vals = headersList.get(key);
					locationHeaderVal = vals.get(0);
				}
			}

			if(locationHeaderVal == null){
				return null;
			} else {
				String s = locationHeaderVal.substring(locationHeaderVal.indexOf("?")+1, locationHeaderVal.length());
				String[] parameters = s.split("&");

				HashMap<String, String> params = new HashMap<String, String>();
				for(String singlePar : parameters){
					// Only exact name=value pairs are kept. "a=b=c" splits into three parts and
					// "a=" into one (split drops the trailing empty string), so both are dropped.
					// Values are used as they appear, without URL decoding.
					if(singlePar.contains("=")){
						String[] par = singlePar.split("=");
						if(par.length == 2){
							params.put(par[0], par[1]);
						}
					}
				}

				// Converting the map to JSON and back fills the descriptor fields whose names
				// match parameter names; Gson ignores parameters with no matching field.
				Gson gson = new Gson();
				String json = gson.toJson(params);
				DradalorLoginRequestDescriptor locDesc = gson.fromJson(json, DradalorLoginRequestDescriptor.class);

				// Setting user credentials got from previous activation;
				UserAccount ua = ABEngine.getInstance(mContext).getUserAccount();
				locDesc.setUsername(ua.getUsername());
				locDesc.setPassword(ua.getPassword());

				return locDesc;
			}

		}catch(Exception e){
			Logger.e(LOGTAG, "DradalorLoginRunnable retrieveLocationInfoFromRedirectResponse() exception: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
			return null;
		}
	}
}
