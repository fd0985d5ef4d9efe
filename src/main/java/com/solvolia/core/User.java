/*
 * Loads the user record from the local database, including the file and sync server URLs, and
 * answers subscription questions from the loaded end date. The two update methods write the end
 * date straight to the database and leave SubscriptionEndsDate on this object unchanged, so a
 * fresh User is needed to see the new date.
 */
package com.solvolia.core;

import android.content.Context;
import android.database.Cursor;

import com.solvolia.database.DAL;
import com.solvolia.utils.Utilities;

import java.util.Date;

public class User {
	public int UserID;
	public Date SubscriptionEndsDate;
	@SuppressWarnings("unused")
	public String LastServerSyncDtm;
	@SuppressWarnings("unused")
	public String UserGuid;
	
	public String FileServiceUrl;
	public String SyncServiceUrl;
	@SuppressWarnings("unused")
	public int MaxPriorityToLog;

	public User() 
	{
		DAL searcher = DAL.instance();
		
		// Only the first row is read. A missing file server gives a null FileServiceUrl through
		// the LEFT JOIN. The inner JOIN on the sync server drops a user row that has no matching
		// server, which sends construction to the defaults below.
		Cursor cur = searcher.rawQuery("SELECT UserID, SubscriptionEndsDate, LastServerSyncDtm, UserGuid, s1.ServerUrl AS FileServiceUrl, s2.ServerUrl AS SyncServiceUrl, MaxPriorityToLog FROM [User] LEFT JOIN Server AS s1 ON FileServerID=s1.ServerID JOIN Server AS s2 ON SyncServerID=s2.ServerID", null);
		if(cur.moveToFirst())
		{
			UserID = cur.getInt(cur.getColumnIndex("UserID"));
			SubscriptionEndsDate = Utilities.ParseDate(cur.getString(cur.getColumnIndex("SubscriptionEndsDate")));
			LastServerSyncDtm = cur.getString(cur.getColumnIndex("LastServerSyncDtm"));
 			UserGuid = cur.getString(cur.getColumnIndex("UserGuid"));
 			FileServiceUrl = cur.getString(cur.getColumnIndex("FileServiceUrl"));
 			SyncServiceUrl = cur.getString(cur.getColumnIndex("SyncServiceUrl"));
 			MaxPriorityToLog = cur.getInt(cur.getColumnIndex("MaxPriorityToLog"));
		}
		else // no user row yet: fall back to defaults
		{
			UserID = 0;
			SubscriptionEndsDate = Utilities.Now();
			LastServerSyncDtm = "1900-01-01";
			FileServiceUrl = "http://files.example";
			SyncServiceUrl = "http://sync.example";
 			MaxPriorityToLog = -1;
		}
		
		cur.close();
	}

	public int DaysUntilSubscriptionExpires() {
		// Integer division truncates toward zero, so 36 hours left gives 1 and an end 12 hours
		// past gives 0, not -1.
		return (int)((SubscriptionEndsDate.getTime() - (new Date().getTime()))/86400000L);
	}

	public void SetSubscriptionExpirationDate(String endDate, android.content.Context ctx) {
		DAL searcher = DAL.instance();
		String safeEndDate = endDate == null ? null : endDate.replace("'", "''");
		String sql = String.format("UPDATE User SET SubscriptionEndsDate='%s' WHERE UserID=%d", safeEndDate, UserID);
		searcher.ExecSql(sql);
	}

	public boolean SubscriptionIsActive() {
		return SubscriptionEndsDate.after(new Date());
	}

	public void extendSubscription(int days)
	{
		//** this will not effect real, online subscription
		DAL searcher = DAL.instance();
		// With no WHERE clause this shifts every user row, using SQLite date arithmetic on the
		// stored value.
		String sql = String.format("UPDATE User SET SubscriptionEndsDate = datetime(SubscriptionEndsDate, '+%d days');", days);
		searcher.ExecSql(sql, true);
	}
}
