package com.dradalor.airbi.util;

import android.util.Log;

/**
 * Wrapper over android.util.Log that filters messages by log type.
 */
public class Logger {

	// the log tag, could be anything to easily filter
	public static String TAG 				= "ab-engine";
	
	// the general short events we want to track
	public static String GENERAL_LOG 		= "GENERAL_LOG";
	
	// the debug logs, shown only when debug logging is enabled
	public static String DEBUG_LOG 			= "DEBUG_LOG";
	
	
	/**
	 * This field is private and never changed in this class, so DEBUG_LOG messages are always
	 * dropped.
	 */
	private static boolean isDebugLogEnabled = false;
	
	
	public static void d(String s, String msg, String logType) {
		// GENERAL_LOG is always written, and DEBUG_LOG only when debug logging is enabled. Any
		// other type is dropped, and a null type throws.
		if(logType.equals(GENERAL_LOG))
			Log.d(s, msg);
		else if(logType.equals(DEBUG_LOG) && isDebugLogEnabled)
			Log.d(s, msg);
	}
	
	public static void v(String s, String msg, String logType) {
		if(logType.equals(GENERAL_LOG))
			Log.v(s, msg);
		else if(logType.equals(DEBUG_LOG) && isDebugLogEnabled)
			Log.v(s, msg);
		
		
	}
	
	public static void i(String s, String msg, String logType) {
		if(logType.equals(GENERAL_LOG))
			Log.i(s, msg);
		else if(logType.equals(DEBUG_LOG) && isDebugLogEnabled)
			Log.i(s, msg);
		
		
	}
	
	public static void w(String s, String msg, String logType) {
		if(logType.equals(GENERAL_LOG))
			Log.w(s, msg);
		else if(logType.equals(DEBUG_LOG) && isDebugLogEnabled)
			Log.w(s, msg);
		
		
	}
	
	public static void e(String s, String msg, String logType) {
		if(logType.equals(GENERAL_LOG))
			Log.e(s, msg);
		else if(logType.equals(DEBUG_LOG) && isDebugLogEnabled)
			Log.e(s, msg);
		
	}
}
