/*
 * Synchronises the local database with a web service in both directions. SyncClientToServer
 * uploads XML built by SyncDAL and, on an "OK" reply, tells SyncDAL the upload is finished.
 * SyncServerToClient fetches XML of changes since the user's LastServerSyncDtm and parses it with
 * a pull parser. Each sync element passes through PreProcess, BuildAndExecuteSql and PostProcess,
 * which queue SQL and may also delete media files, rewrite incoming values or queue extra deletes.
 * Queued SQL runs every 100 statements and at the end, with the new timestamp written both to the
 * User table and to mUser; a User record reloads the user once parsing ends.
 */
package com.solvolia.service;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Xml;

import com.solvolia.core.Episode;
import com.solvolia.core.MediaFile;
import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.core.User;
import com.solvolia.core.WebService;
import com.solvolia.database.DAL;
import com.solvolia.database.SyncDAL;
import com.solvolia.utils.Utilities;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class DBSync {

	private static final String TAG = "DBSync";
	
	/**
	 * Set false at the start of SyncServerToClient. It is set true again when the received
	 * timestamp is longer than 23 characters or when parsing fails.
	 */
	public boolean SyncIsIncomplete = true;

	/**
	 * The context is not used; shared state comes from SharedContext.
	 */
	public DBSync(Context ctx) {
	}

	/**
	 * Deletes the episode's video file if the media row marks it on the phone, then queues
	 * deletion of the media row and the episode row. The media delete is queued first because its
	 * subquery looks up the episode row. Returns false for episode 0 or if the lookup throws. The
	 * queued statements run only when the caller executes the list.
	 */
	public boolean DeleteEpisodeAndMedia(int episodeID, ArrayList<String> queries) {
		boolean success = true;
		Cursor cur = null;

		if (episodeID != 0) {
			PLog.i (TAG, "Deleting files for episode #" + episodeID);
			try {
				// First process the media file...
                cur = DAL.instance().rawQuery("SELECT VideoMediaID FROM Episode WHERE EpisodeID=" + episodeID);
				if (cur.moveToNext()) {
					MediaFile media = new MediaFile(cur.getInt(0), MediaFile.MEDIA_TYPE_VIDEO);
					if (media.IsOnPhone) {
						media.DeleteFile();
					}
				}

				// Now queue media/episode record for deletion
				queries.add("#DELETE FROM Media WHERE MediaID IN (SELECT VideoMediaID AS MediaID FROM Episode WHERE EpisodeID=" + episodeID + ")");
				queries.add("DELETE FROM Episode WHERE EpisodeID=" + episodeID);
			}
			catch (Exception ex) {
				PLog.e (TAG, "DeleteEpisodeAndMedia: Error: " + ex.toString());
				success = false;
			}
			finally {
				if (cur != null)
					cur.close();
			}
		}
		else {
			PLog.e (TAG, "Attempt to delete episode #0");
			success = false;
		}

		return success;
	}

	/**
	 * Nothing is sent when SyncDAL produces empty XML or the user ID is 0.
	 * ClientToServerSyncFinished is called only on an exact "OK" reply; any other reply leaves the
	 * client records as they were.
	 */
	public void SyncClientToServer()
	{
		SyncDAL dal = new SyncDAL();
		String syncXml = dal.ClientToServerSyncXml();

		if (!TextUtils.isEmpty(syncXml)) {
			PLog.vv(TAG, "SyncClientToServer: " + syncXml);
			User user = SharedContext.GetInstance().GetUser();
			if (user.UserID!=0) {
				WebService ws = new WebService(mSharedContext);
				String result = ws.ClientToServerSync(user.UserID, syncXml);
				if (result.equals("OK")) {
					// Server successfully updated, adjust client records
					dal.ClientToServerSyncFinished();
				} else {
					PLog.w(TAG, "ClientToServerSync failed");
				}
			}
			else {
				PLog.w (TAG, "User is not registered");
			}
		} else {
			PLog.i (TAG, "No client-to-server sync needed");
		}
	}

	/**
	 * Returns true only when the whole document is parsed and the final batch is executed. Returns
	 * false when the server sends nothing.
	 */
	public boolean SyncServerToClient() {
		boolean success = false;
		
		if (mUser==null)
			mUser = SharedContext.GetInstance().GetUser();

		SyncIsIncomplete = false;
		String syncXml = ServerToClientSync();

		// See if there is anything to process
		if (!TextUtils.isEmpty(syncXml)) {
			// Only the first 1000 characters are logged, to keep long payloads out of the log.
			PLog.v(TAG, String.format("ServerToClient sync: XML length=%d; value='%s'", syncXml.length(), syncXml.substring(0, syncXml.length() < 1000 ? syncXml.length() : 1000)));
			XmlPullParser parser = Xml.newPullParser();

			// Variables to maintain state during parsing sync xml
			String timestamp = "";
			String tableName = null;
			String crud = null;
			String id = null;
			HashMap<String, String> dataValues = null;

			// Variables to maintain state during processing of sync instructions
			ArrayList<String> queries = new ArrayList<String> ();
			
        	DAL dal = null;

        	try
        	{
	            dal = DAL.instance();
	            parser.setInput(new StringReader(syncXml));
	            int eventType = parser.getEventType();

	            while (eventType != XmlPullParser.END_DOCUMENT)
	            {
	                String name = null;
	                switch (eventType)
	                {
	                   case XmlPullParser.START_DOCUMENT:
	                        break;

	                   case XmlPullParser.START_TAG:
	                        name = parser.getName();
	                        if (name.equalsIgnoreCase("dbsync"))
	                        {
	                            timestamp = parser.getAttributeValue(null, "timestamp");
	                        }
	                        else if (name.equalsIgnoreCase("sync"))
	                        {
	                        	// Parse attributes then cache to be processed after we have all the field values
	                        	dataValues = new HashMap<String,String>();
	                            tableName = parser.getAttributeValue(null, "table");
	                            crud = parser.getAttributeValue(null, "crud");
	                            id = parser.getAttributeValue(null, "id");
	                        }
	                        else if (name.equalsIgnoreCase("data"))
	                        {
	                        	// Each data element adds one column name and value to the current
	                        	// sync element's map; a repeated name replaces the earlier value.
	                        	dataValues.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null,  "value"));
	                        }
	                        else
	                        {
	                        	PLog.w(TAG, "Invalid tag found in XML: " + name);
	                        }
	                        break;

	                   case XmlPullParser.END_TAG:
	                        name = parser.getName();
	                        // A sync element is processed at its end tag, once all its data
	                        // children are in the map.
	                        if (name.equalsIgnoreCase("sync"))
	                        {
	                            ProcessSyncNode(tableName, crud, id, dataValues, queries);
	                            
	                            // Execute the pending SQL every 100 queries to keep memory use to a minimum
	                            if (queries.size()>=100) {
	                            	dal.ExecSql(queries);
	                            	queries.clear();
	                            }
	                        }
	                        else if (name.equalsIgnoreCase("dbsync"))
	                        {
                                /* Save the Sync Timestamp on the last node */
	                        	UpdateTimestamp(timestamp, queries);
	                        	// Example: a 23-character timestamp plus the 3-character " 01"
	                        	// suffix written by the error path is 26 characters, so the sync
	                        	// is marked incomplete.
	                        	if (timestamp.length()>23)
	                        	{
	                        		SyncIsIncomplete = true;
	                        	}
	                        }
	                        break;
	                }
	                eventType = parser.next();
	            } // while not end of document
            	
            	// Waits, so that a user reloaded below reads the timestamp just stored.
            	dal.ExecSql(queries, true);
	            success = true;
        	} 
            catch (Exception err)
            {
            	PLog.w(TAG, "SyncServerToClient error: " + err.toString());
            	// Only a timestamp of at least 23 characters is rewritten, as its first 23
            	// characters followed by " 01".
            	if (timestamp!=null && timestamp.length()>=23)
            	{
            		// Record the timestamp with a suffix so the sync is flagged as incomplete and retried
            		UpdateTimestamp(timestamp.substring(0, 23) + " 01", queries);
            	}	
            	// The rows read before the error are stored, with the timestamp that marks the
            	// sync as incomplete.
            	if (dal != null) dal.ExecSql(queries, true);
            	SyncIsIncomplete = true;
            	success = false;
            }
			finally
			{
				// Runs whether or not parsing failed, so a User record received before an error
				// still causes the reload. The reload also replaces mUser.
				if (mInvalidateUser)
				{
					mSharedContext.InvalidateUser();
					mUser = SharedContext.GetInstance().GetUser();
					mInvalidateUser = false;
				}
			}
		}
        else {
        	PLog.i (TAG, "No ServerToClient update needed");
        }
		
        return success;
	}

	/**
	 * Sends the user ID, the last sync timestamp and the app version; the returned XML is what
	 * SyncServerToClient parses.
	 */
	private String ServerToClientSync() {
		User user = SharedContext.GetInstance().GetUser();
		WebService ws = new WebService(mSharedContext);

		PLog.i(TAG, "Checking ServerToClientSync " + user.LastServerSyncDtm);
		return ws.ServerToClientSync(user.UserID, user.LastServerSyncDtm, Utilities.VersionMajorMinorEdit());
	}

	/**
	 * Only queues SQL; nothing runs here. The key column is the table name plus "ID". C deletes
	 * any row with that ID, then inserts only the received columns. U inserts or ignores a row
	 * with the ID and values, then updates it, so it works whether or not the row exists. D
	 * deletes the row. Example: table Show, id 7, U with Title=A queues "#INSERT OR IGNORE INTO
	 * Show (ShowID, [Title]) VALUES (7, 'A')" and then "UPDATE Show SET [Title]='A' WHERE
	 * ShowID=7".
	 */
	private void BuildAndExecuteSql(String tableName, String crud, String id, HashMap<String,String> dataValues, ArrayList<String> queries) {
		// Build the Sql command string
		if (crud.equals("C"))
		{
			// create a record
			String query = String.format("#DELETE FROM %s WHERE %sID=%s", tableName, tableName, id);
			queries.add(query);
			
			query = String.format("INSERT INTO %s (%s) VALUES (%s)", tableName, BuildKeyList(dataValues), BuildValueList(dataValues));
			queries.add(query);
		}
		else if (crud.equals("U"))
        {
			// update or create a record
			String query = String.format("#INSERT OR IGNORE INTO %s (%sID, %s) VALUES (%s, %s)", tableName, tableName, BuildKeyList(dataValues), id, BuildValueList(dataValues));
			queries.add(query);
			
			query = String.format("UPDATE %s SET %s WHERE %sID=%s", tableName, BuildKeyValueList(dataValues), tableName, id);
			queries.add(query);
        }
        else if (crud.equals("D"))
        {
        	// delete a record
        	String query = String.format("DELETE FROM %s WHERE %sID=%s", tableName, tableName, id);
			queries.add(query);
        }
        else
        {
        	PLog.w(TAG, "Undefined CRUD value found: "+ crud);
		}
	}

	/**
	 * Gives bracketed column names in HashMap iteration order. BuildValueList walks the same
	 * unchanged map, so the column list and the value list line up.
	 */
	private String BuildKeyList(HashMap<String,String> dataValues)
	{
		StringBuilder keys = new StringBuilder();
		boolean started = false;
		for (String key : dataValues.keySet()) {
			if (started) {
				keys.append(", ");
			} else {
				started = true;
			}
			keys.append("[");
			keys.append(key);
			keys.append("]");
		}
		return keys.toString();
	}

	/**
	 * Example: a decoded value it's becomes [Title]='it''s'. An empty value or the text NULL
	 * becomes [Title]=NULL, so a column cannot be set to the literal string NULL.
	 */
	private String BuildKeyValueList(HashMap<String,String> dataValues)
	{
		StringBuilder kvList = new StringBuilder();
		String value;
		boolean started = false;

		for (String key : dataValues.keySet()) {

			if (started) {
				kvList.append(", ");
			} else {
				started = true;
			}
			// HTML-decode the value, then escape all single ticks "'" as "''"
			value = Utilities.HtmlDecode(dataValues.get(key)).replaceAll("'", "''");
			// If the value is empty or "NULL", use NULL, otherwise enclose in single ticks
			if (value.equals("") || value.equals("NULL")) {
				kvList.append(String.format("[%s]=NULL", key));
			} else {
				kvList.append(String.format("[%s]='%s'", key, value));
			}
		}
		return kvList.toString();
	}

	/**
	 * Uses the same quoting and NULL rules as BuildKeyValueList, in the same key order as
	 * BuildKeyList.
	 */
	private String BuildValueList(HashMap<String,String> dataValues)
	{
		StringBuilder vList = new StringBuilder();
		String value;
		boolean started = false;

		for (String key : dataValues.keySet()) {
			
			if (started) {
				vList.append(", ");
			} else {
				started = true;
			}
			// format value that all single tick "'" are escaped for single quotes "''"
			// first HtmlDecode to replace amp; -> &
			value = Utilities.HtmlDecode(dataValues.get(key)).replaceAll("'", "''");
			// If the value is empty or "NULL", use NULL, otherwise enclose in single ticks
			if (value.equals("") || value.equals("NULL")) {	
				vList.append("NULL");
			} else {
				vList.append(String.format("'%s'", value));
			}
		}
		return vList.toString();
	}
	
	private boolean PreProcess(String tableName, String crud, String id, HashMap<String,String> dataValues, ArrayList<String> queries)
	{
		boolean processRecord = true;
		// The id must be an integer string. Otherwise Integer.valueOf throws
		// NumberFormatException, which reaches the catch in SyncServerToClient and ends the sync
		// as incomplete.
		int recordID = Integer.valueOf(id);
		
		// Perform any preprocessing steps for particular tables, such as
		// remapping column values/names, deleting files, etc

		if (tableName.equalsIgnoreCase("Show"))
			processRecord = PreProcessShow(crud, recordID, dataValues, queries);
		if (tableName.equalsIgnoreCase("Episode"))
			PreProcessEpisode(crud, recordID, dataValues, queries);
		if (tableName.equalsIgnoreCase("Media"))
			PreProcessMedia(crud, recordID, dataValues, queries);
		
		return processRecord;
	}

	/**
	 * Always returns true, so a show is never skipped.
	 */
	private boolean PreProcessShow(String crud, int recordID, HashMap<String,String> dataValues, ArrayList<String> queries) {
		boolean processRecord = true;
		
		if (crud.equals("U") || crud.equals("C")) {
			// See if name is prefixed
			if (dataValues.containsKey("Title") && dataValues.get("Title").startsWith("%7e+")) {
				String title = dataValues.get("Title").substring(4);
				dataValues.remove("Title");
				dataValues.put("Title", title);
				dataValues.put("IsClassic", "1");
			}
			else {
				dataValues.put("IsClassic", "0");
			}
		}
		
		return processRecord;
	}

    /**
     * Only a U record carrying Status is examined, and only when the episode already exists
     * locally. Statuses where media is not expected delete an existing file. DownloadInProgress is
     * changed to DownloadASAP. A playable status with no file is changed to PendingDownload, so
     * the stored status matches what is on the device.
     */
    private void PreProcessEpisode(String crud, int recordID, HashMap<String, String> dataValues, ArrayList<String> queries) {
        // If status is being updated, handle some scenarios
        if (crud.equals("U") && dataValues.containsKey("Status")) {
            int status = Integer.valueOf(dataValues.get("Status"));

            // First get media file name
            Cursor cur = DAL.instance().rawQuery("SELECT VideoMediaID FROM Episode WHERE EpisodeID=" + recordID);
            if (cur.moveToNext()) {
                MediaFile media = new MediaFile(cur.getInt(0), MediaFile.MEDIA_TYPE_VIDEO);

                // Check whether the media file exists
                File mediaFile = new File(media.FilePath());

                boolean mediaExists = mediaFile.exists();

                switch (status) {
                    case Episode.EpisodeStatus.NotRecording:
                    case Episode.EpisodeStatus.ScheduledToRecord:
                    case Episode.EpisodeStatus.RecordingInProgress:
                    case Episode.EpisodeStatus.PendingDownload:
                    case Episode.EpisodeStatus.DownloadASAP:
                    case Episode.EpisodeStatus.RemoveFromClient:
                    case Episode.EpisodeStatus.DeleteFromServer:
                        // Media is not expected on the phone - delete it if it exists
                        if (mediaExists) {
                            media.DeleteFile();
                        }
                        break;
                    case Episode.EpisodeStatus.DownloadInProgress:
                        dataValues.put("Status", String.valueOf(Episode.EpisodeStatus.DownloadASAP));
                        break;
                    case Episode.EpisodeStatus.ReadyToPlay:
                    case Episode.EpisodeStatus.PartiallyPlayed:
                    case Episode.EpisodeStatus.Played:
                        if (!mediaExists) {
                            // The episode should be downloaded and it is not, so reset its status
                            dataValues.put("Status", String.valueOf(Episode.EpisodeStatus.PendingDownload));
                        }
                        break;
                }
            }
            cur.close();
        }
    }

    /**
     * When an incoming FileName differs from the stored one, the old file is deleted before the
     * row is rewritten. Errors are logged and the record is still processed.
     */
    private void PreProcessMedia(String crud, int recordID, HashMap<String,String> dataValues, ArrayList<String> queries) {
		try {
			if (!TextUtils.isEmpty(dataValues.get("FileName"))) {
				Cursor cur = DAL.instance().rawQuery("SELECT MediaID, FileName, MediaType FROM Media WHERE MediaID=" + recordID, null);
				if (cur.moveToFirst()) {
                    String fileName = cur.getString(1);
                    if (!dataValues.get("FileName").equals(fileName)) {
                        // Delete old file
                        MediaFile media = new MediaFile(cur.getInt(0), cur.getInt(2));
                        media.DeleteFile();
                    }
                }
				cur.close();
			}
		}
		catch (Exception err) {
			PLog.e (TAG, "PreProcessMedia Error:" + err.toString());
		}
	}
	
	/**
	 * Runs after the record's SQL is queued, whether or not PreProcess allowed it, so deletes
	 * queued here come after the insert or update.
	 */
	private void PostProcess(String tableName, String crud, String id, HashMap<String,String> dataValues, ArrayList<String> queries) {
		int recordID = Integer.valueOf(id);
		
		if (tableName.equalsIgnoreCase("Episode"))
			PostProcessEpisode(crud, recordID, dataValues, queries);
		if (tableName.equalsIgnoreCase("User"))
			PostProcessUser(crud, recordID, dataValues, queries);
	}

    /**
     * Both UnavailableDate and Status must be in the same update. The deletes are queued after
     * this record's insert or update, so the episode is removed once the whole batch runs.
     */
    private void PostProcessEpisode(String crud, int recordID, HashMap<String,String> dataValues, ArrayList<String> queries) {
        // If update and unavailable date is before now AND status is 0, 1 or 10, then delete
        if (crud.equals("U") && dataValues.containsKey("UnavailableDate") && dataValues.containsKey("Status")) {
            // unavailable date must be in the past
            Date unavailableDate = Utilities.ParseDate(Utilities.HtmlDecode(dataValues.get("UnavailableDate")));
            if (unavailableDate.before(new Date())) {
                // Status in (0,1,10)
                int status = Integer.valueOf(dataValues.get("Status"));
                if (status == Episode.EpisodeStatus.NotRecording ||
                        status == Episode.EpisodeStatus.ScheduledToRecord ||
                        status == Episode.EpisodeStatus.DeleteFromServer) {
                    // Expired ... delete episode/media records
                    DeleteEpisodeAndMedia(recordID, queries);
                }
            }
        }
    }

	/**
	 * Set by any User record and consumed in the finally block of SyncServerToClient.
	 */
	private boolean mInvalidateUser = false;

	private void PostProcessUser(String crud, int recordID, HashMap<String,String> dataValues, ArrayList<String> queries) {
		// Flag to invalidate user so it is reloaded from database at end of sync
		mInvalidateUser = true;
	}

	private void ProcessSyncNode(String tableName, String crud, String id, HashMap<String,String> dataValues, ArrayList<String> queries) {
		// The order matters: PreProcess may rewrite dataValues or delete files before the SQL is
		// built from them, and PostProcess sees the already queued SQL.
		boolean processRecord = PreProcess(tableName, crud, id, dataValues, queries);
		
		if (processRecord) {
			BuildAndExecuteSql(tableName, crud, id, dataValues, queries);
		}
		
		PostProcess(tableName, crud, id, dataValues, queries);
	}
	
	private void UpdateTimestamp(String timestamp, ArrayList<String> queries) {
		// Update the Timestamp for the User
		String query = String.format("#UPDATE User SET LastServerSyncDtm = '%s'", timestamp);
		queries.add(query);
		PLog.d(TAG, String.format("LastServerSyncDtm = '%s'", timestamp));
		
		// mUser must already be loaded; SyncServerToClient loads it before parsing starts.
		mUser.LastServerSyncDtm = timestamp;
	}
	
	/**
	 * Loaded on first use by SyncServerToClient and replaced when a User record triggers a reload.
	 */
	User mUser = null;
	
    /**
     * Captured once when the object is created and used for web service calls and user
     * invalidation.
     */
    private final SharedContext mSharedContext = SharedContext.GetInstance();
}
