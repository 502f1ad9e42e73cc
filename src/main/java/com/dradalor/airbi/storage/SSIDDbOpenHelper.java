/*
 * Creates and versions one SQLite table of SSID names, each with a wildcard flag that defaults to
 * 0 for exact names. SQLiteOpenHelper calls onCreate when the database file is first opened, and
 * onUpgrade when the stored version is below DATABASE_VERSION.
 */
package com.dradalor.airbi.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradalor.airbi.util.Logger;

public class SSIDDbOpenHelper extends SQLiteOpenHelper {


	public static final String TABLE_NAME 		 = "ssid";
	public static final String NAME_COL 		 = "name";
	public static final String WILDCARD_BOOL_COL = "wildcard";
	
	private static final String DATABASE_NAME 	 = "ssid.db";
	/**
	 * Raising this number makes existing installs run onUpgrade, which rebuilds the table.
	 */
	private static final int DATABASE_VERSION 	 = 2;

	
	private static final String DATABASE_TABLE_CREATE =
	        "CREATE TABLE "+ TABLE_NAME + " (" + 
	       		NAME_COL + " VARCHAR(50), " +
	       		WILDCARD_BOOL_COL + " INTEGER DEFAULT 0" + 
	        ");";
	
	
	public SSIDDbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Logger.d(Logger.TAG, "SSIDOpenHelper Constructor !", Logger.DEBUG_LOG);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.d(Logger.TAG, "SSIDOpenHelper onCreate " + DATABASE_TABLE_CREATE + " !", Logger.DEBUG_LOG);
		db.execSQL(DATABASE_TABLE_CREATE);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.d(Logger.TAG, "LogOpenHelper onUpgrade !", Logger.DEBUG_LOG);
		// Dropping first lets the same CREATE statement run without a table-exists error; every
		// stored row is discarded.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL(DATABASE_TABLE_CREATE);
	}
}
