package com.solvolia.database;

import android.database.Cursor;

import com.solvolia.core.PLog;
import com.solvolia.utils.Utilities;

import java.util.ArrayList;

public class SyncDAL {
	private static final String TAG = "SyncDAL";


	// Called after a successful sync. Clears the local log and marks all grouped
	// pending updates as synchronized to the server.
	public void ClientToServerSyncFinished() {
		// Only rows still at flag 2 are cleared. A row changed after grouping has been set back to
		// 1 and waits for the next batch.
		ArrayList<String> queries = new ArrayList<String>();
		queries.add("#DELETE FROM Log"); // The whole log may be cleared
		queries.add("#UPDATE Show SET SyncWithServerFlag = 0 WHERE SyncWithServerFlag=2");
		queries.add("#UPDATE Episode SET SyncWithServerFlag = 0 WHERE SyncWithServerFlag=2");
		DAL.instance().ExecSql( queries, true );
	}

	// Moves pending updates (flag 1) into the batch being sent (flag 2)
	private void groupPendingSyncs() {
		ArrayList<String> queries = new ArrayList<String>();
		queries.add("#UPDATE Show SET SyncWithServerFlag=2 WHERE SyncWithServerFlag=1");
		queries.add("#UPDATE Episode SET SyncWithServerFlag=2 WHERE SyncWithServerFlag=1");
		DAL.instance().ExecSql( queries, true );
	}

	// Builds the xml document of pending local updates and log entries.
	// The xml document built here is batch processed by the server.
	public String ClientToServerSyncXml() {
		String result = null;
		DAL dal = DAL.instance();
		Cursor cur = null;
		StringBuilder sb = new StringBuilder();


		try {
			String data;

			groupPendingSyncs();

			// Gather pending updates to shows
			cur = dal.rawQuery( "SELECT ShowID, RecordAllEpisodesFlag FROM Show WHERE SyncWithServerFlag=2", null );
			while(cur.moveToNext()) {
				sb.append(String.format("<sync table=\"Show\" crud=\"U\" id=\"%d\"><data name=\"RecordAllEpisodesFlag\" value=\"%d\"/></sync>",
						cur.getInt(0), cur.getInt(1)));
			}
			cur.close();

			// Gather pending status updates to episodes
			cur = dal.rawQuery( "SELECT EpisodeID, Status FROM Episode WHERE SyncWithServerFlag=2", null );
			while(cur.moveToNext()) {
				sb.append(String.format("<sync table=\"Episode\" crud=\"U\" id=\"%d\"><data name=\"Status\" value=\"%d\"/></sync>",
						cur.getInt(0), cur.getInt(1)));
			}
			cur.close();


			// This logs only the show and episode part, before log entries are added.
			if(sb.length() > 0) {
				PLog.v(TAG, "ClientToServerSync=" + sb.toString());
			}

			// Gather pending Log inserts (limit to 250)
			cur = dal.rawQuery("SELECT Timestamp, Priority, Tag, Message FROM Log ORDER BY Timestamp DESC LIMIT 250", null);
			while(cur.moveToNext()) {
				sb.append("<sync table=\"Log\" crud=\"I\" id=\"0\">");
				sb.append(String.format("<data name=\"Timestamp\" value=\"%s\"/>",
						cur.getString(0)));
				sb.append(String.format("<data name=\"Priority\" value=\"%d\"/>",
						cur.getInt(1)));
				sb.append(String.format("<data name=\"Tag\" value=\"%s\"/>",
						cur.getString(2)));
				data = Utilities.HtmlEncode(cur.getString(3));
				sb.append(String.format("<data name=\"Message\" value=\"%s\"/>",
						data));
				sb.append("</sync>");
			}
			cur.close();

			// Bracket batch contents in <dbsync> tags or return empty string if no changes
			result = sb.length() > 0 ? ("<dbsync>" + sb.toString() + "</dbsync>") : "";

		} catch (Exception e) {
			PLog.e(TAG, "ClientToServerSyncXml error: " + e.toString());
			if (cur!=null) cur.close();
		}

		return result;
	}
}
