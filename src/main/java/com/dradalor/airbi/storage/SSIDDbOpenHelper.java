/*
 * Creates and versions the SQLite file that holds a one-column table of names. SSIDDataSource
 * takes its table and column names from here and gets its database through this helper. onCreate
 * builds the table the first time the file is opened. onUpgrade drops and rebuilds the table,
 * discarding every stored row.
 */
package com.dradalor.airbi.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradalor.airbi.util.Logger;

public class SSIDDbOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME="ssid.db";
	/**
	 * Raising this makes existing databases run onUpgrade on their next open.
	 */
	private static final int DATABASE_VERSION=1;
	
	public static final String TABLE_NAME="ssid";
	public static final String NAME_COL="name";

	/**
	 * The column has no key or unique constraint, so the same name can be stored more than once.
	 */
	private static final String DATABASE_TABLE_CREATE="CREATE TABLE " + TABLE_NAME + " (" +NAME_COL+" VARCHAR(50));";

	public SSIDDbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Logger.d("ab-engine", "SSIDOpenHelper Constructor !", Logger.DEBUG_LOG);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.d("ab-engine", "SSIDOpenHelper onCreate !", Logger.DEBUG_LOG);
		db.execSQL(DATABASE_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.d("ab-engine", "LogOpenHelper onUpgrade !", Logger.DEBUG_LOG);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL(DATABASE_TABLE_CREATE);
	}

}
