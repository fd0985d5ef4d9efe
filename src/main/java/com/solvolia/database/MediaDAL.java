package com.solvolia.database;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.solvolia.core.MediaFile;

import java.util.ArrayList;
import java.util.HashSet;

@SuppressLint("DefaultLocale")
public class MediaDAL {

	/**
	 * Only the episode's thumbnail media is handled, and at most one row. The file is deleted but
	 * the Media row stays.
	 */
	public void DeleteMediaFilesForEpisode(int episodeID) {
		Cursor cur = DAL.instance().rawQuery("SELECT m.MediaID, m.MediaType FROM Episode AS e JOIN Media AS m ON e.ThumbnailMediaID=m.MediaID WHERE EpisodeID=" + episodeID, null);
		if (cur.moveToNext()) {
			MediaFile media = new MediaFile(cur.getInt(0), cur.getInt(1));
			media.DeleteFile();
		}
		cur.close();
	}

	// Load information needed to process the next occurring entry in the Media table.  If no row is available, return null.
	public MediaFile GetNextDownloadUrl() {
		return GetNextDownloadUrl(null);
	}

	/**
	 * Picks the next media not yet on the phone, in this order: show thumbnails (MediaType 0),
	 * then videos of episodes with status 5 to 8, then status 4, then status 3. Ties go to the
	 * earliest AirDtm. IDs in the set are skipped, and a null set skips none. Returns null if
	 * nothing qualifies.
	 */
	public MediaFile GetNextDownloadUrl( HashSet<Integer> dontDownloadTheseMediaIDs ) {
		ArrayList<String> deleteOrphanedMedia = new ArrayList<String>();
		Cursor cur;
		MediaFile result = null;

		cur = DAL.instance().rawQuery(

					// At most 100 candidates are looked at per call
				"SELECT m.MediaID, m.MediaType FROM " +
				" (SELECT m.MediaID, m.Filename, m.MediaType, s.ShowID, 0 AS EpisodeID, 0 AS Status, NULL AS AirDtm " +
				"  FROM Media AS m JOIN Show AS s ON s.ThumbnailMediaID=m.MediaID " +
				"   WHERE m.MediaType=0 AND m.IsOnPhone=0 " +
				"  UNION " +
				"  SELECT m.MediaID, m.Filename, m.MediaType, 0 AS ShowID, e.EpisodeID, e.Status, e.AirDtm " +
				"   FROM Media AS m JOIN Episode AS e on e.VideoMediaID=m.MediaID AND e.Status >= 3 AND e.Status <= 8" +
				"     WHERE m.MediaType=1 AND m.IsOnPhone=0) AS m " +
				"ORDER BY (CASE WHEN m.MediaType=0 THEN 0" +
						  " WHEN m.Status BETWEEN 5 AND 8 THEN 2" +
						  " WHEN m.Status=4 THEN 3 ELSE 10 END), m.AirDtm LIMIT 100", null
		);

		while(cur != null && cur.moveToNext()) {
			int mediaID = cur.getInt(0);
			if(dontDownloadTheseMediaIDs == null || !dontDownloadTheseMediaIDs.contains(mediaID)) {
				result = new MediaFile(mediaID, cur.getInt(1));

				// Media rows with neither an Episode nor a Show attached are orphans and get deleted.
				if(result.EpisodeID != 0 || result.ShowID != 0) {
					// Something legitimately remains in the queue, so go process it.
					break;
				} else {
					deleteOrphanedMedia.add(String.format("#DELETE FROM Media WHERE MediaID=%d", mediaID));
					result = null;
				}
			}
		}
		if(cur != null) { cur.close(); }

		// Orphan deletes are collected during the scan and run only after the cursor is closed.
		if(!deleteOrphanedMedia.isEmpty()) {
			DAL.instance().ExecSql(deleteOrphanedMedia);
		}

		return result;
	}


	// Retrieve and store the playback position of the video
	public int GetVideoPosition(int episodeID) {
		// A missing row or a NULL position both read as 0.
		return DAL.instance().getIntValue(String.format("SELECT COALESCE(VideoPosition, 0) FROM Episode WHERE EpisodeID=%d", episodeID), 0);
	}
	public void SaveVideoPosition(int videoPosition, int episodeID) {
		DAL.instance().ExecSql(String.format("#UPDATE Episode SET VideoPosition=%d WHERE EpisodeID=%d", videoPosition, episodeID));
	}
}
