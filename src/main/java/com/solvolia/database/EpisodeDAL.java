/*
 * Reads one episode joined with its show and writes episode status changes with their side
 * effects. UpdateEpisodeStatus queues statements, runs them in one ExecSql call, then starts a PVR
 * sync for statuses the server acts on. Each status write sets SyncWithServerFlag=1 so the next
 * sync batch includes it.
 */
package com.solvolia.database;

import android.database.Cursor;

import com.solvolia.core.Episode;
import com.solvolia.core.MediaFile;
import com.solvolia.service.PVRSync;

import java.util.ArrayList;

public class EpisodeDAL {

	public class ViewFilterType {
		public static final int ShowsFavorites = 0;
		public static final int NowPlaying     = 1;
		public static final int ShowsPrimetime = 2;
		public static final int ShowsClassic   = 3;
		public static final int ShowsFree      = 4;
		public static final int ShowsNew       = 5;
		public static final int ComingSoon     = 6;
		public static final int VirtualDVR     = 7;
		public static final int EpisodeList    = 8;
		public static final int SpinnerLimit   = 8;
		public static final int EpisodeDetails = 100;
	}

	public Cursor LoadSingleEpisode(int episodeID) {
		// IsEpisodeFlag and IsFavorite are the constant 1, not stored values. The cursor is empty
		// when no episode has that ID, and the caller must close it.
		return DAL.instance().rawQuery("SELECT e.ShowID, e.EpisodeID, s.ThumbnailMediaID, e.VideoMediaID, s.Title AS GroupTitle, " +
				  "e.Title, e.Description, e.Status, e.AirDtm, e.UnavailableDate, " +
                  "1 AS IsEpisodeFlag, s.RecordAllEpisodesFlag, s.SubscriberOnly, 1 AS IsFavorite, e.SeasonNum, e.EpisodeNum " +
                  "FROM Episode AS e JOIN Show AS s ON e.ShowID=s.ShowID " +
                  "WHERE e.EpisodeID=?", new String[] {Integer.toString(episodeID)});
	}

	public boolean UpdateEpisodeStatus(Episode ep) {
		// This is a local copy because DeleteFromServer is rewritten to NotRecording below, and
		// the rewritten value is the one stored.
		int status = ep.getStatus();
		ArrayList<String> queries = new ArrayList<String>();

        // Setting an episode to status 5 moves any other episode with status 5 back to status 4.
		if (status == Episode.EpisodeStatus.DownloadInProgress) {
            // This is queued before the episode's own update; in the other order, the Status=5
            // reset would also catch this episode.
            queries.add("UPDATE Episode SET Status=4, SyncWithServerFlag=1 WHERE Status=5");
 		}

		if (status == Episode.EpisodeStatus.DeleteFromServer ||
			status == Episode.EpisodeStatus.RemoveFromClient) {
			int mediaID = ep.getVideoMediaID();

			MediaFile media = new MediaFile(mediaID, MediaFile.MEDIA_TYPE_VIDEO);
			media.DeleteFile();
			// IsOnPhone=0 lets MediaDAL pick this video again if the episode returns to a status
			// from 3 to 8.
			queries.add("UPDATE Media SET IsOnPhone=0, RetryAfterDtm=NULL WHERE MediaID=" + mediaID);
			queries.add("#UPDATE Episode SET VideoPosition=0 WHERE EpisodeID=" + ep.getEpisodeID());

			// Once the video file is removed, status 10 goes back to 0
			if (status == Episode.EpisodeStatus.DeleteFromServer) { status = Episode.EpisodeStatus.NotRecording; }
		}

		queries.add(String.format("UPDATE Episode SET Status=%d, SyncWithServerFlag=1 WHERE EpisodeID=%d",
				status, ep.getEpisodeID()));

		DAL.instance().ExecSql(queries, true);

		// Start a sync for the status changes the server has to act on
		if (status == Episode.EpisodeStatus.DeleteFromServer ||
		    status == Episode.EpisodeStatus.DownloadASAP ||
		    status == Episode.EpisodeStatus.PendingDownload ||
			status == Episode.EpisodeStatus.NotRecording ||
			status == Episode.EpisodeStatus.RemoveFromClient ||
			status == Episode.EpisodeStatus.ScheduledToRecord) {
			// Other statuses, such as DownloadInProgress, are still flagged but start no sync
			// here.
			PVRSync.startPVRSync();
		}

        return true;
	}
}
