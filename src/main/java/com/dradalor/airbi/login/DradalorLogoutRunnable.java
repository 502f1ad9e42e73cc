package com.dradalor.airbi.login;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dradalor.airbi.descriptors.CandidateNetworkDescriptor;
import com.dradalor.airbi.rest.RESTRequest;
import com.dradalor.airbi.rest.RESTRequestExecutor;
import com.dradalor.airbi.rest.RESTResponse;
import com.dradalor.airbi.storage.WiFiNetworkPreferencesManager;
import com.dradalor.airbi.util.Logger;

/**
 * This class represents the logout procedure.
 *
 */
public class DradalorLogoutRunnable implements Runnable {

	private static final String LOGTAG = "ab-engine";

	/**
	 * Default Logout URL used when it was not been possible to get Logout URL from the Login Response Message.
	 */
	public final static String DEFAULT_LOGOUT_URL = "http://logout.hotspot-provider.example";
	
	/**
	 * Android Context of the callee
	 */
	private Context mContext = null;
	
	/**
	 * This descriptor contains information about the connected network. 
	 */
	private CandidateNetworkDescriptor connectedNetwork = null;
	private LogoutListener listener = null;
	private int attemptLimit = 1;
	private WifiManager wm = null;
	
	/**
	 * Constructor of class DradalorLogoutRunnable.
	 * @param connectedNetwork CandidateNetworkDescriptor Object containing info about the connected network
	 * @param context Android Context of the callee
	 * @param attemptLimit Maximum num of attempts to perform Procedure.
	 * @param listener LogoutListener interface implementation to get procedure result.
	 */
	public DradalorLogoutRunnable(CandidateNetworkDescriptor connectedNetwork, Context context,
								   int attemptLimit, LogoutListener listener){
		mContext = context;
		this.connectedNetwork = connectedNetwork;
		this.listener = listener;
		this.attemptLimit = attemptLimit;
		// WifiManager is fetched once here, so the context must be non-null at construction.
		wm = (WifiManager)  context.getSystemService(Context.WIFI_SERVICE);
	}
	
	@Override
	public void run() {
		Logger.d(LOGTAG, "DradalorLogoutRunnable ---> run()", Logger.GENERAL_LOG);
		
		try{
			// Logout from the connected network
			String lastLogoutUrl = WiFiNetworkPreferencesManager.getStoredLastLogoutUrl(mContext);
			
			// The URL comes from the last login response; the default is used if none was ever
			// stored.
			if(lastLogoutUrl == null){
				lastLogoutUrl = DradalorLogoutRunnable.DEFAULT_LOGOUT_URL;
			}
			
			RESTResponse r = RESTRequestExecutor.completeExecute(new RESTRequest(lastLogoutUrl));
			
			// Success requires a non-empty body. A null body throws and goes to the catch, which
			// reports an error.
			if( (r!= null) && (r.getBody().length() > 0)){
				if(listener != null){
					listener.onLogoutSuccess();
				}
				// Whatever the logout outcome, the listener is notified first and the WiFi is then
				// disconnected.
				disconnectFromWiFi();
			} else {
				Logger.e(LOGTAG, "DradalorLogoutRunnable ---> logout response null !", Logger.GENERAL_LOG);
				
				if(listener != null){
					listener.onLogoutError();
				}
				disconnectFromWiFi();
			}
		}catch(Exception ex){
			Logger.d(LOGTAG, "DradalorLogoutRunnable ---> run()", Logger.GENERAL_LOG);
			
			if(listener != null){
				listener.onLogoutError();
			}
			disconnectFromWiFi();
		}
	}

	/**
	 * This method disconnect user from the connected WiFi network.
	 */
	private void disconnectFromWiFi(){
		// Disconnect failures are only logged, so run() never propagates an exception from here.
		try{
			Logger.d(LOGTAG, "DradalorLogoutRunnable disconnectFromWiFi()", Logger.DEBUG_LOG);
			wm.disconnect();
		}catch(Exception ex){
			Logger.e(LOGTAG, "DradalorLogoutRunnable disconnectFromWiFi() exception: " + ex.getLocalizedMessage(), Logger.GENERAL_LOG);
		}
	}
	
	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public CandidateNetworkDescriptor getConnectedNetwork() {
		return connectedNetwork;
	}

	public void setConnectedNetwork(CandidateNetworkDescriptor connectedNetwork) {
		this.connectedNetwork = connectedNetwork;
	}

	public LogoutListener getListener() {
		return listener;
	}

	public void setListener(LogoutListener listener) {
		this.listener = listener;
	}

	public int getAttemptLimit() {
		return attemptLimit;
	}

	public void setAttemptLimit(int attemptLimit) {
		this.attemptLimit = attemptLimit;
	}
}
