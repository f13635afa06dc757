/*
 * Stores network names in one SQLite table and answers whether a given name is stored. open() gets
 * a writable database from the helper, the insert, delete and query methods then use that handle,
 * and close() shuts it through the helper. So callers must call open before any other method and
 * close afterwards. Each method catches its own exceptions and logs them, so failures come back as
 * false or 0 rather than being thrown.
 */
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

public class SSIDDataSource extends Activity  {
	/**
	 * Set only by open(). Before that it is null, so any method below that runs first ends in its
	 * catch block.
	 */
	private SQLiteDatabase database;
	private SSIDDbOpenHelper dbHelper;
	
	public SSIDDataSource(Context context) {
	    dbHelper = new SSIDDbOpenHelper(context);
	  }
	  
	public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }
	  
	/**
	 * Closing the helper closes the database it handed out, so the field must not be used again
	 * until open() runs.
	 */
	public void close() {
	    dbHelper.close();
	  }

	public boolean insertElementToDb() {
		boolean retValue = false;
		
		try {
			// save some values
			ContentValues values = new ContentValues();
			values.put(SSIDDbOpenHelper.NAME_COL, "sirac");

			// insert the row on the table
			long insertId = database.insert(SSIDDbOpenHelper.TABLE_NAME, null,
					values);
			
			if (insertId != -1) {
				retValue = true;
				Logger.d("ab-engine", "New element record created: " + insertId, Logger.DEBUG_LOG);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("ab-engine", "insertElementToDb() Error !", Logger.DEBUG_LOG);
			retValue = false;
		}
		
		return (retValue);
	}

	/**
	 * Each string becomes its own row, in list order. The first insert that returns -1 ends the
	 * method with false, and rows already inserted stay because no transaction wraps the loop. An
	 * empty list inserts nothing and returns true. A null list fails in the iterator call and
	 * returns false.
	 */
	public boolean insertElementToDBFromJSon(ArrayList<String> objectsArray) {
		boolean retValue = false;

		try {
			Iterator<String> itr = objectsArray.iterator();
			int totalCount = 0;

			while (itr.hasNext()) {
				String ssidToAdd = itr.next();

				ContentValues values = new ContentValues();
				values.put(SSIDDbOpenHelper.NAME_COL, ssidToAdd);

				long insertId = database.insert(SSIDDbOpenHelper.TABLE_NAME,
						null, values);


				// SQLiteDatabase.insert reports failure as -1 rather than throwing.
				if (insertId == -1) {
					return false; // error inserting element, return
				}

				totalCount++;
			}

			Logger.d("ab-engine", "insertElementToDBFromJSon() totalCount: " + totalCount, Logger.DEBUG_LOG);
			retValue = true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("ab-engine", "insertElementToDBFromJSon() Error", Logger.DEBUG_LOG);
			retValue = false;
		}

		return (retValue);
	}

	/**
	 * A null where clause removes every row. A failure is only logged, so the caller cannot tell
	 * that old rows survived.
	 */
	public void deleteAll() {
		Logger.d("ab-engine", "SSIDDataSource deleteAll()", Logger.DEBUG_LOG);
		
		try {

			database.delete(SSIDDbOpenHelper.TABLE_NAME, null, null);
			
		} catch(Exception ex) {
			ex.printStackTrace();
			Logger.e("ab-engine", "insertElementToDBFromJSon() Error", Logger.DEBUG_LOG);
		}
		
	}

	/**
	 * The result is true when at least one row has exactly this name. Duplicate rows for a name
	 * give the same answer as a single row.
	 */
	public boolean isDradalorWiFi(String ssidName) {
		// the ssid is bound as a parameter, not concatenated into the query
		String sql = "SELECT COUNT(*) FROM " + SSIDDbOpenHelper.TABLE_NAME
				+ " WHERE " + SSIDDbOpenHelper.NAME_COL + " = ?";

		int retValue = -1;

		try {

			Cursor cursor = database.rawQuery(sql, new String[] { ssidName });
			// COUNT(*) always yields one row, so on an empty table this still succeeds and the
			// count reads 0.
			cursor.moveToFirst();
			retValue = cursor.getInt(0);
			cursor.close();

			Logger.d("ab-engine", "isDradalorWiFi ssid search = "+ ssidName+" -- count = " + retValue, Logger.DEBUG_LOG);
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("ab-engine", "insertElementToDBFromJSon() Error", Logger.DEBUG_LOG);
			return false;
		}

		return (retValue >= 1);
	}
	
	/**
	 * Returns 0 both on error and for an empty table, so the two cases look the same to the
	 * caller.
	 */
	public int numberOfElements() {
		String sql = "SELECT COUNT(*) FROM " + SSIDDbOpenHelper.TABLE_NAME;
		int retValue = 0;
		
		try {

			Cursor cursor = database.rawQuery(sql, null);
			cursor.moveToFirst();
			retValue = cursor.getInt(0);
			cursor.close();
			Logger.d("ab-engine", "SSIDDataSource numberOfElements() count: "+ retValue, Logger.DEBUG_LOG);
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("ab-engine", "insertElementToDBFromJSon() Error", Logger.DEBUG_LOG);
			return 0;
		}

		return (retValue);
	}
		
}
