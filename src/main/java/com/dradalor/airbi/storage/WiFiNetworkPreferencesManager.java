package com.dradalor.airbi.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over their own preferences file, separate from the "AbPreferences" file that
 * ABDBManager uses.
 */
public class WiFiNetworkPreferencesManager {

	// identifier used to store all the preference used by this class, used to get the correct preferences instance
	public static final String WIFINETWORKS_PREFERENCES = "com.dradalor.airbi.wifi.preferences";
	
	// key used to store the logout url in the shared preferences
	public static final String LAST_LOGOUT_URL = "logout_url";
	
	/***************************************************************************************************
	 * This method saves in the preferences file the last url of the current WiFi network that is used to logout
	 * You have to retrieve first the preferences file.
	 * To get the saved value later you have to use the key and the same preference file.
	 * @param ctx
	 * @param aLogoutUrl
	 */
	public static void storeLastLogoutUrl(Context ctx, String aLogoutUrl) {
		
		// Save info inside the preferences
		SharedPreferences pref = ctx.getSharedPreferences(WIFINETWORKS_PREFERENCES, 0);									// Get the preferences file
	    SharedPreferences.Editor editor = pref.edit();																	// Create an editor with the preferences
	    editor.putString(LAST_LOGOUT_URL, aLogoutUrl);																	// Insert the shared string
	    // commit() writes synchronously. Each call replaces the previous url, and a null url
	    // removes the key.
	    editor.commit();																								// Commit the changes
	}
	
	/***************************************************************************************************
	 * 
	 * @param ctx
	 * @return the stored logout url, or null if none is stored
	 */
	public static String getStoredLastLogoutUrl(Context ctx) {
		
		// Read info from the preferences
		SharedPreferences pref = ctx.getSharedPreferences(WIFINETWORKS_PREFERENCES, 0);									// Get the preferences file
	    // Returns null when no url has been stored or the stored url was cleared with null.
	    return pref.getString(LAST_LOGOUT_URL, null);																	// Read the shared string
	}
}
