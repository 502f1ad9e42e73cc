package com.dradalor.airbi.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dradalor.airbi.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps the ssid table. Call open() before any query or insert and close() afterwards, because
 * every method uses the database set by open().
 */
public class SSIDDataSource extends Activity {


	private SSIDDbOpenHelper dbHelper;
	private SQLiteDatabase database;
	

  	public SSIDDataSource(Context context) {
    	dbHelper = new SSIDDbOpenHelper(context);
  	}

  	public void open() throws SQLException {
	  database = dbHelper.getWritableDatabase();
  	}

  	public void close() {
	  // Closing the helper closes the database returned by open(), so open() is needed again
	  // before the next call.
	  dbHelper.close();
  	}
  	
  	/**
     * insert a fixed element into the database
     */
  	public boolean insertElementToDb() {
  		try {
	    	long insertId = -1;
			ContentValues values = new ContentValues();
			values.put(SSIDDbOpenHelper.NAME_COL, "sirac");
			insertId = database.insert(SSIDDbOpenHelper.TABLE_NAME, null, values);
			
			if(insertId != -1) {
				Logger.d(Logger.TAG, "New element record created: " + insertId, Logger.DEBUG_LOG);
				return true;
			} else {
				
				return false;
			}
			
			
		}
		catch(Exception e) {
			Logger.e(Logger.TAG, "insertElementToDb() exception: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
			return false;
		}
  	}
  	
  	
  	
  	/****************************************************************
  	 * 
  	 * @param aElementToInsertArray the ssid names to insert
  	 * @param aWildcardSsidNetworks the wildcard ssid names to insert
  	 * @return true if all the elements were inserted
  	 */
  	public boolean insertElementToDBFromJSon(ArrayList<String> aElementToInsertArray, ArrayList<String> aWildcardSsidNetworks) {
  		// Plain names keep the wildcard default of 0, and wildcard names get 1. A null list throws
  		// and is reported as false. Empty lists insert nothing and return true. The method stops
  		// at the first failed insert and keeps the rows inserted before it.
  		try {
  	
  			String currentInsertElement = null;
  			ContentValues values = null;
  			int totalCount = 0;
  			
  			// insert the general elements in table
  			for (Iterator<String> it = aElementToInsertArray.iterator(); it.hasNext();) {
  				currentInsertElement = it.next();
  				values = new ContentValues();
  				values.put(SSIDDbOpenHelper.NAME_COL, currentInsertElement);
  				
  				long insertId = -1;
  				insertId = database.insert(SSIDDbOpenHelper.TABLE_NAME, null, values);
  				
  				// insert returns -1 on failure instead of throwing.
  				if(insertId == -1)
  					return false;
  				totalCount++;
  				
  			}
  			
  			
  			// insert the wildcard elements of the table
  			for (Iterator<String> it = aWildcardSsidNetworks.iterator(); it.hasNext();) {
  				currentInsertElement = it.next();
  				values = new ContentValues();
  				values.put(SSIDDbOpenHelper.NAME_COL, currentInsertElement);
  				values.put(SSIDDbOpenHelper.WILDCARD_BOOL_COL, 1);
  				
  				long insertId = -1;
  				insertId = database.insert(SSIDDbOpenHelper.TABLE_NAME, null, values);
  				
  				if(insertId == -1)
  					return false;
  				totalCount++;
  				
  			}
  			
			
  			// all the elements have been inserted
  			Logger.d(Logger.TAG, "insertElementToDBFromJSon() totalCount: " + totalCount, Logger.DEBUG_LOG);
			return true;
			
		}
		catch(Exception e) {
			Logger.e(Logger.TAG, "insertElementToDBFromJSon() exception: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
			return false;
		}
  	}
  	
  	
  	
  	
	/**
	 * Delete all the elements inside the database
	 */
	public void deleteAll() {
		Logger.d(Logger.TAG, "SSIDDataSource deleteAll()", Logger.DEBUG_LOG);
		try {
			database.delete(SSIDDbOpenHelper.TABLE_NAME, null, null); 
		} catch(Exception e) {
			Logger.e(Logger.TAG, "deleteAll() exception: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
		}
	}
	
	
  	/**
  	 * 
  	* Check if the ssid passed in input is one of the known open networks  
  	* return true if it is otherwise false  
  	**/
	public boolean isDradalorWiFi(String aCurrentSsidName) {
		try {
			
			// first retrieve the number of records present in db
			String query = "SELECT COUNT(*) FROM " + SSIDDbOpenHelper.TABLE_NAME + 
					" WHERE " + SSIDDbOpenHelper.NAME_COL + " = ? AND " + SSIDDbOpenHelper.WILDCARD_BOOL_COL + " = 0";
			
			Cursor cursor = database.rawQuery(query, new String[] { aCurrentSsidName });
			cursor.moveToFirst();
			int elementNum = cursor.getInt(0);
			cursor.close();
			
			if(elementNum >= 1) {
				Logger.d(Logger.TAG, "isDradalorWiFi: find (" + aCurrentSsidName + ") in normal allowed ssid", Logger.DEBUG_LOG);
				return true;
			}
			
			
			// in case we don't find the direct match between ssid names we check on the wildcard ones
			cursor = database.rawQuery("SELECT * FROM " + SSIDDbOpenHelper.TABLE_NAME + " WHERE " + SSIDDbOpenHelper.WILDCARD_BOOL_COL + " = 1", null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				// Column 0 is the name, the first column in the create statement.
				String wildcardElement = cursor.getString(0);
				// the % wildcard char stands for any sequence of chars, so it is replaced
				// with the regular expression "(.*)" before the case insensitive match
				wildcardElement = wildcardElement.replace("%", "(.*)");
				Pattern p = Pattern.compile(wildcardElement, Pattern.CASE_INSENSITIVE);
    			Matcher m = p.matcher(aCurrentSsidName);

    			if(m.find()) {
    				Logger.d(Logger.TAG, "isDradalorWiFi: found match between (" + aCurrentSsidName + ") and wildcard (" + wildcardElement + ")", Logger.DEBUG_LOG);
    				return true;
    			} else {
       				cursor.moveToNext();
    			}
			}
			cursor.close();
			
			return false;
		}
		catch(Exception e) {
			Logger.e(Logger.TAG, "isDradalorWiFi: exception: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
			return false;
    	}

	}
	
	
	
	/**
	 * 
	 * @return Returns the number of element present inside the DB
	 */
	public int numberOfElements() {
		
		try {
			
			int elementNum = 0;
			
			// first retrieve the number of records present in db
			String query = "SELECT COUNT(*) FROM " + SSIDDbOpenHelper.TABLE_NAME;
			// Counts plain and wildcard rows together. An error returns 0, the same as an empty
			// table.
			Cursor cursor = database.rawQuery(query, null);
			cursor.moveToFirst();
			elementNum = cursor.getInt(0);
			cursor.close();
			
			Logger.d(Logger.TAG, "SSIDDataSource numberOfElements() count: " + elementNum, Logger.DEBUG_LOG);
			return elementNum;
			
    	} catch(Exception e) {
			Logger.e(Logger.TAG, "numberOfElements() exception: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
		}
		return 0;
	}
	
}
