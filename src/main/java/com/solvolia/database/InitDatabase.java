package com.solvolia.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solvolia.core.PLog;

import java.security.InvalidParameterException;

public class InitDatabase {
	static final String TAG = "InitDatabase";

	public InitDatabase() {
	}

	public void onCreate(SQLiteDatabase db) {
		PLog.d(TAG, "OnCreate");
	}

	/**
	 * Runs each step from oldVersion+1 through newVersion in order inside one transaction. For
	 * example, 1 to 2 runs only case 2. A target with no case throws InvalidParameterException, and
	 * a failing statement throws its SQLException on: either rolls the upgrade back, so the
	 * version stays as it was.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	try {
    		db.beginTransaction();

    		// Upgrades need to be done from the starting version up to the new version.
    		int upgradeToVersion = oldVersion + 1;

    		while(upgradeToVersion <= newVersion) {
        		switch (upgradeToVersion) {
        			case 2:
        				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", "Show", "CreationDtm"));
                		db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", "Show", "IsFavorite"));
                		// The view is dropped and rebuilt so that it exposes the new CreationDtm
                		// and IsFavorite columns.
                		db.execSQL(String.format("DROP VIEW %s", "vwShow" ));

                		db.execSQL("CREATE VIEW vwShow AS SELECT " +
                				"ShowID AS _id," +
                				"ThumbnailMediaID," +
                				"Title," +
                				"CreationDtm," +
                				"SubscriberOnly," +
                				"IsClassic," +
                				"RecordAllEpisodesFlag," +
                				"COALESCE(IsFavorite,0) AS IsFavorite," +
                				"SyncWithServerFlag " +
                				"FROM Show");

                		// Seeds IsFavorite from HideShow: a HideShow of 0 gives 1, and any other
                		// value gives 0.
                		db.execSQL(String.format("UPDATE %s SET %s= CASE HideShow WHEN 0 THEN 1 ELSE 0 END", "Show", "IsFavorite"));
                		upgradeToVersion++;
            			break;

        			default:
        				throw new InvalidParameterException("Attempt to upgrade database to a version higher than allowed");
        		}
        	}

    		// The transaction commits only if it was marked successful before endTransaction.
    		db.setTransactionSuccessful();
    	} catch(SQLException ex) {
         	PLog.e(TAG, "OnUpgrade error: " + ex.getMessage());
         	throw ex;
        } finally {
    		db.endTransaction();
        }
	}
}
