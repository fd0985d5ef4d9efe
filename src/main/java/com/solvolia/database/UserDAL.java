/*
 * Fills a User object from the first row of the User table joined to its servers, or with
 * defaults, and sets the registered user id.
 */
package com.solvolia.database;

import android.database.Cursor;

import com.solvolia.core.User;
import com.solvolia.utils.Utilities;

public class UserDAL {
	public void GetUser( User user ) {
		// The LEFT JOIN keeps the row when no file server matches and leaves that URL null. The
		// inner sync-server join drops the row instead, so the defaults apply.
		Cursor cur = DAL.instance().rawQuery("SELECT UserID, SubscriptionEndsDate, LastServerSyncDtm, UserGuid, s1.ServerUrl, s2.ServerUrl, MaxPriorityToLog " +
				"FROM [User] LEFT JOIN Server AS s1 ON FileServerID=s1.ServerID JOIN Server AS s2 ON SyncServerID=s2.ServerID", null);
		if(cur.moveToFirst()) {
			user.UserID = cur.getInt(0);
			user.SubscriptionEndsDate = Utilities.ParseDate(cur.getString(1));
			user.LastServerSyncDtm = cur.getString(2);
			user.UserGuid = cur.getString(3);
			user.FileServiceUrl = cur.getString(4);
			user.SyncServiceUrl = cur.getString(5);
			user.MaxPriorityToLog = cur.getInt(6);

		} else {
			// UserGuid is left as the caller set it.
			user.UserID = 0;
			user.SubscriptionEndsDate = Utilities.Now();
			user.LastServerSyncDtm = "1900-01-01";
			user.FileServiceUrl = "http://fileservice.example";
			user.SyncServiceUrl = "http://syncservice.example";
			user.MaxPriorityToLog = -1;
		}
		cur.close();
	}



	// Stores the user id of the registered user
	public void RegisterUser(int userID) {
		// There is no WHERE clause, so every User row gets this id.
		DAL.instance().ExecSql("#UPDATE [User] SET UserID=" + userID, true);
	}
}
