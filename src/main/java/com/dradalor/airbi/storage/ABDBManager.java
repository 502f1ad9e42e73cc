package com.dradalor.airbi.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.dradalor.airbi.descriptors.CaligooSsidDescriptor;
import com.dradalor.airbi.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton that fills the ssid table from the bundled json asset and answers whether an ssid is
 * known. The file version kept in the preferences decides whether the table is rebuilt.
 */
public class ABDBManager {

	private static ABDBManager instance = null;
	private Context context = null;
	
	private SSIDDataSource datasource = null;
	
	private String DB_PREFS_NAME 					= "AbPreferences";
	
	// the name under which the ssid file version number will be saved in the preferences
	private String PREFS_SSID_FILE_VERSION_NAME = "version";
	private String SSID_JSON_FILE_NAME 			= "ssid_list_dradalor.json"; 
	private String CALIGOO_NO_SSID_FILE_VERSION = "0";
	
	/**
	 * Private constructor 
	 * @param aContext
	 */
	private ABDBManager(Context aContext) {
		context = aContext;
	}
	
	/**
	 * The first caller's context is kept for the lifetime of the instance; later calls return the
	 * same instance and ignore their argument.
	 */
	public static ABDBManager getInstance(Context aContext) {
		if(instance == null) {
			instance = new ABDBManager(aContext);
		}
		return instance;
	}
	
	/**
	 * Called by the engine to initialize the database from the json file.
	 */
	public void init() {
		Logger.d(Logger.TAG, "ABNetworkDBManager() init", Logger.GENERAL_LOG);
		// The datasource also marks the instance as initialized, so the json is read at most once
		// per instance and a second init() does nothing.
		if(datasource == null) {
			datasource = new SSIDDataSource(context);
			initializeDBFromJson();
		}
			
	}
	
	
	/**
	 * Check if the ssid name passed is one of the known networks
	 * @param aSsid
	 */
	public boolean isDradalorWiFiNetwork(String aSsid) {
		try {
			// Before init() there is no datasource, and every ssid counts as unknown.
			if(datasource != null) {
				// The database is opened and closed around each lookup. Any exception, including
				// one from open(), gives false.
				datasource.open();
				boolean open = datasource.isDradalorWiFi(aSsid);
				datasource.close();
				return open;
			} 
			else
				return false;
		} catch(Exception e) {
			Logger.e(Logger.TAG, "ABNetworkDBManager isDradalorWiFiNetwork() Exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
			return false;
		}	
	}
	
	
	
	// reads the whole asset file into a string
	private static String assetJSONFile(String filename, Context context) throws IOException {
	    AssetManager manager = context.getResources().getAssets();
	    InputStream file = manager.open(filename);
	    // The bytes are decoded with the platform default charset.
	    byte[] formArray = new byte[file.available()];
	    file.read(formArray);
	    file.close();
	    return new String(formArray);
	}
	
	
	/*********************************************************** 
	 * Function that access the network ssid list available in the json file to populate the db.
	 */
	private void initializeDBFromJson() {
		try {
			
			Logger.d(Logger.TAG, "initializeDBFromJson()", Logger.DEBUG_LOG);
			Gson gson = new Gson();
			CaligooSsidDescriptor gsonResponse = gson.fromJson(assetJSONFile(SSID_JSON_FILE_NAME, context), CaligooSsidDescriptor.class);
			
			// The table is rebuilt only when the asset version is greater than the stored one, so
			// a changed list needs a higher version in the json file.
			if(isNewerSsidFileVersion(gsonResponse.getVersion())) {
				datasource.open();
				// Rows are deleted before the insert so the table holds only the new list.
				datasource.deleteAll();
				datasource.insertElementToDBFromJSon(gsonResponse.getArray(), gsonResponse.getWildcards());
				datasource.close();
				// we overwrite the older ssid file version with the new one
				saveSsidFileVersion(gsonResponse.getVersion());
			} 
			
		} 
		catch(Exception e) {
			// On any failure here, such as a missing asset or bad json, the stored version is not
			// updated.
			Logger.e(Logger.TAG, "initializeDBFromJson() Exception --> " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
		}
	}
	
	// compares two version values numerically when both are numbers, otherwise as text
	private static int compareVersions(String aFirst, String aSecond) {
		// Example: "9" against "10" gives -1 here, while a text comparison would rank "9" higher.
		// If either value is not a whole number, the untrimmed strings are compared as text.
		try {
			return Long.valueOf(aFirst.trim()).compareTo(Long.valueOf(aSecond.trim()));
		} catch (NumberFormatException e) {
			return aFirst.compareTo(aSecond);
		}
	}
	
	// method that is used to check if update the db or not
	private boolean isNewerSsidFileVersion(String aFileVersion) {
		
		String currentVersion = retrieveSsidFileVersion();
		
		// in case the version of the json file is higher than the one already present in the db then we update it
		if(compareVersions(currentVersion, aFileVersion) < 0) {
			Logger.d(Logger.TAG, "initializeDBFromJson() --> currentVersion(" + currentVersion + ") < fileVersion(" + aFileVersion + ") update db", Logger.DEBUG_LOG);
			return true;
		}
		
		Logger.d(Logger.TAG, "initializeDBFromJson() --> currentVersion(" + currentVersion + ") >= fileVersion(" + aFileVersion + ") don't update db", Logger.DEBUG_LOG);
		return false;
		
	}
	
	
	/**
	 * Saves the ssid file version in the preferences
	 * @param aFileVersion
	 */
	private void saveSsidFileVersion(String aFileVersion) {
		
		try {
			
			Logger.d(Logger.TAG, "saveSsidFileVersion(" + aFileVersion + ")", Logger.DEBUG_LOG);
			
			SharedPreferences aPreferences = context.getSharedPreferences(DB_PREFS_NAME, 0);
		    SharedPreferences.Editor editor = aPreferences.edit();
		    editor.putString(PREFS_SSID_FILE_VERSION_NAME, aFileVersion);
		    // commit() writes synchronously, so the version is saved before init() returns.
		    editor.commit();
			
		} catch (Exception e) {
			Logger.e(Logger.TAG, "saveSsidFileVersion() error: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
		}
	    
		
	    
	}
	
	
	/***************************************************************************************************
	 * 
	 * @return the saved ssid file version, or the "no version" value if none is saved
	 */
	private String retrieveSsidFileVersion() {
		
		try
		{
			Logger.d(Logger.TAG, "retrieveSsidFileVersion()", Logger.DEBUG_LOG);
			SharedPreferences pref = context.getSharedPreferences(DB_PREFS_NAME, 0);	
			String version = pref.getString(PREFS_SSID_FILE_VERSION_NAME, null);
			if(version != null) {
				return version;
			} else {
				return CALIGOO_NO_SSID_FILE_VERSION;
			}
		}
		catch(Exception e) {
			Logger.e(Logger.TAG, "retrieveSsidFileVersion() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
		}
		
		return CALIGOO_NO_SSID_FILE_VERSION;
	}
	
	
}
