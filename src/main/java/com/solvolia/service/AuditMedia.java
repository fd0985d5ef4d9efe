/*
 * Runs a background audit that compares the database's record of which thumbnails and videos are
 * on the device with the files actually present, and queues SQL updates to bring the two back in
 * line. auditMissingMedia starts the service only when no audit is running, the device is charging
 * and at least 120 hours have passed since the stored last-audit time. forceAuditSoon zeroes that
 * stored time. onHandleIntent holds a wake lock while it audits thumbnails and then videos,
 * executing the queued updates in batches. If anything changed it starts a server sync, and it
 * always records the audit time and clears the running flag; onLowMemory sets a flag that ends the
 * cursor loops early.
 */
package com.solvolia.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;

import com.solvolia.core.Battery;
import com.solvolia.core.Episode;
import com.solvolia.core.MediaFile;
import com.solvolia.core.PLog;
import com.solvolia.database.DAL;
import com.solvolia.utils.Utilities;

import java.io.File;
import java.util.ArrayList;

public class AuditMedia extends IntentService {

	/**
	 * Set by onLowMemory and read by the audit loops on the service's worker thread, hence
	 * volatile. Once it is set, each cursor loop and the batch loop stop at their next check.
	 */
	private volatile boolean isCancelled = false;

	private static final String TAG = PLog.makeLogTag(AuditMedia.class);
	/**
	 * Stops a second audit from starting. It is set under the class lock in auditMissingMedia and
	 * cleared only by finishedAudit when onHandleIntent ends.
	 */
	private static boolean _performingAudit = false;

	/**
	 * Preference key holding the time the last audit finished, in epoch milliseconds.
	 */
	private static final String DTM_LAST_CHECKED_MISSING_MEDIA = "dtmLastCheckedMissingMedia";
    /**
     * 120 hours is 120 * 60 * 60 * 1000 = 432,000,000 ms.
     */
    private static final long HOURS_BETWEEN_AUDITS = 120;

    public AuditMedia() {
		super("AuditMedia");
	}

    /**
     * Forces the media audit to run at the next opportunity by resetting the time of the last audit.
     */
    public static void forceAuditSoon() {
        // With a stored time of 0, the time check passes for any current clock value past
        // 432,000,000 ms. The charging and not-already-running checks still apply.
        Utilities.setLongPreference(DTM_LAST_CHECKED_MISSING_MEDIA, 0);
    }

	public synchronized static void auditMissingMedia(Context context) {
		boolean startAudit = false;

		// The flag is set here, before the service is even started, so that a second call made
		// before the service finishes is refused.
		if (!_performingAudit && Battery.isCharging() && enoughTimeSinceLastSync()) {
			_performingAudit = true;
			startAudit = true;
		}

		if (startAudit) {
			context.startService(new Intent(context, AuditMedia.class));
		}
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		PowerManager.WakeLock wakeLock = null;
		boolean resyncNeeded = false;
		
		try {
			wakeLock = Utilities.LockProcessor();
			// Waits five seconds before any database work, with the wake lock already held.
			Utilities.Sleep(5000);
			
			resyncNeeded = auditThumbnails();
			
			// The videos are audited whatever the thumbnail audit found.
			if ((auditVideos() || resyncNeeded)) {
				resyncNeeded = true;
			}
		}
		finally {
			// The finally block runs even if an audit throws. A resync starts only if a change was
			// found, the wake lock is released, and finishedAudit stamps the time, so the next
			// audit waits another 120 hours either way.
			if (resyncNeeded) {
				PVRSync.startPVRSync();
			}
			
			if (wakeLock != null) {
				Utilities.UnlockProcessor(wakeLock);
			}
			
			finishedAudit();
		}
	}

	@Override
	public void onLowMemory() {
		PLog.d (TAG, "onLowMemory");
		// Flag we should stop
		this.isCancelled = true;
	}

	/**
	 * Scans every row with MediaType=0. For each row marked on the phone whose path resolves but
	 * whose file is absent, it queues an update clearing IsOnPhone. Returns whether any update was
	 * queued. If reading the cursor throws, it returns that flag without executing the queued
	 * updates.
	 */
	private boolean auditThumbnails() {
		ArrayList<String> queries = new ArrayList<String>();
		Cursor cur = null;

		try {
			cur = DAL.instance().rawQuery("SELECT MediaID,IsOnPhone FROM Media WHERE MediaType=0");
			
			// Cancellation ends the scan early; the updates already collected are still executed
			// below.
			while (cur.moveToNext() && !this.isCancelled) {
				MediaFile media = new MediaFile(cur.getInt(0), MediaFile.MEDIA_TYPE_THUMBNAIL);
				boolean isOnPhone = (cur.getInt(1) != 0);

				if (isOnPhone) {
					String filePath = media.FilePath();
					// Rows whose path is null are skipped, so they are never reported missing.
					if (filePath != null) {
						File mediaFile = new File(filePath);
						if (!mediaFile.exists()) {
							PLog.i(TAG, String.format("Audit: Missing thumbnail for show #%d", media.ShowID));
							queries.add("#UPDATE Media SET IsOnPhone=0 WHERE MediaID=" + media.MediaID);
						}
					}
				}
			}
		}
		catch (Exception ex) {			
			PLog.w (TAG, "Ignoring exception while loading thumbnail media audit cursor. Probable out of memory.", ex);
            return (queries.size() > 0);
		}
		finally {
			if (cur != null)
				cur.close();
		}

		PLog.d(TAG, String.format("Audited episodes with %d pending thumbnail audit changes", queries.size()));
		
		boolean changesFound = queries.size() > 0;
		processPendingDatabaseChanges(queries);
		return changesFound;
	}

	/**
	 * First runs the episodes with status 5 or more plus the classic-show check and executes those
	 * updates, then runs the batched pass over every episode and executes its updates. Returns
	 * true if either pass queued anything. processPendingDatabaseChanges empties the list between
	 * passes, so the second size check counts only the full pass.
	 */
	private boolean auditVideos() {
        boolean changesFound = false,
                quickChangesFound = false,
                slowChangesFound = false;
        ArrayList<String> queries = new ArrayList<String> ();

        // Perform a quick audit first
        auditEpisodesThatShouldBeOnPhone(queries);
        auditClassicShows(queries);
        PLog.d(TAG, String.format("Short video audit complete with %d pending audit changes", queries.size()));

        if (queries.size() > 0) {
            processPendingDatabaseChanges(queries);
            quickChangesFound = true;
        }

		// Now perform a media audit on all episodes
        auditEpisodeMediaStatus(queries);

        PLog.d(TAG, String.format("Long video audit complete with %d pending audit changes", queries.size()));

        if (queries.size() > 0) {
            processPendingDatabaseChanges(queries);
            slowChangesFound = true;
        }

		changesFound = (quickChangesFound || slowChangesFound);

		return changesFound;
	}

    private void auditEpisodesThatShouldBeOnPhone(ArrayList<String> queries) {
        Cursor cur = null;

        // Uses the same column order as auditEpisodeMediaStatus so auditVideoGroup can read both:
        // video media ID, status (-1 when null), IsOnPhone (0 when no type 1 media row joins),
        // episode ID.
        cur = DAL.instance().rawQuery("SELECT e.VideoMediaID, COALESCE(e.Status,-1), COALESCE(m.IsOnPhone, 0), EpisodeID " +
                "FROM Episode AS e " +
                "LEFT JOIN Media AS m on e.VideoMediaID=m.MediaID AND m.MediaType=1 " +
                "WHERE e.Status>=5 " +
                "ORDER BY e.EpisodeID");

        auditVideoGroup(cur, queries);

        cur.close();
    }

    private void auditClassicShows(ArrayList<String> queries) {
        Cursor cur = null;

        // Queues one update clearing IsClassic on the three listed shows if any of them still has
        // it set.
        cur = DAL.instance().rawQuery("SELECT * FROM Show WHERE ShowID IN (355,731,684) AND IsClassic=1");
        if (cur.moveToFirst()) {
            queries.add("UPDATE Show SET IsClassic=0 WHERE ShowID IN (355,731,684)");
        }

        cur.close();
    }

    /**
     * Pages through all episodes by key. Each query reads up to 1000 rows with EpisodeID above the
     * last one seen, and auditVideoGroup returns the last ID it read, which becomes the next lower
     * bound. For example, a batch ending at episode 1042 makes the next query use EpisodeID>1042.
     * The loop ends on an empty batch (ID 0), when charging stops, on cancellation, or when a
     * query throws.
     */
    private void auditEpisodeMediaStatus(ArrayList<String> queries) {
        Cursor cur = null;
        int priorEpisodeID = 0;

        do {
            try {
                // This query covers all episodes, in batches ordered by episode ID
                cur = DAL.instance().rawQuery(String.format(
                        "SELECT e.VideoMediaID, COALESCE(e.Status,-1), COALESCE(m.IsOnPhone, 0), EpisodeID " +
                                "FROM Episode AS e " +
                                "LEFT JOIN Media AS m on e.VideoMediaID=m.MediaID AND m.MediaType=1 " +
                                "WHERE e.EpisodeID>%d " +
                                "ORDER BY e.EpisodeID " +
                                "LIMIT 1000", priorEpisodeID ));  // batch sizes of 1K reduce the risk of running out of memory.

                priorEpisodeID = auditVideoGroup(cur, queries);
            } catch (Exception ex) {
                PLog.w(TAG, "Ignoring exception while loading video media audit cursor. Probable out of memory.", ex);
                // A failed batch stops the audit of later episodes, but updates already queued are
                // still executed by auditVideos.
                break;
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
            PLog.v(TAG, String.format("Finished episode audit group ending with episode %d with %d pending updates", priorEpisodeID, queries.size()));
        } while ((priorEpisodeID != 0) && Battery.isCharging() && !this.isCancelled);
    }

    /**
     * Reads rows of video media ID, status, IsOnPhone and episode ID, and queues updates that
     * reconcile them. Returns the episode ID of the last row read, or 0 if no row was read.
     */
    private int auditVideoGroup(Cursor cur, ArrayList<String> queries) {
        boolean isOnPhone = false, statusSuggestsItShouldBeOnPhone = false;
        int lastEpisodeID = 0;

        while (cur.moveToNext() && !this.isCancelled) {
            lastEpisodeID = cur.getInt(3);

            MediaFile media = new MediaFile(cur.getInt(0), MediaFile.MEDIA_TYPE_VIDEO, lastEpisodeID);

            if (media.EpisodeID > 0) {
                int status = cur.getInt(1);
                statusSuggestsItShouldBeOnPhone = (status >= Episode.EpisodeStatus.ReadyToPlay && status <= Episode.EpisodeStatus.Played);
                // A row counts as on the phone if its media row says so or its status lies between
                // ReadyToPlay and Played. A playable status with no file is therefore treated as
                // missing.
                isOnPhone = (cur.getInt(2) != 0) || statusSuggestsItShouldBeOnPhone;

                String filePath = media.FilePath();
                if (filePath != null) {
                    File mediaFile = new File(filePath);

                    // The file is expected but absent: the episode gets status 9 with position 0
                    // and is flagged for server sync, the media row is cleared, and processing
                    // moves to the next row.
                    if (isOnPhone && !mediaFile.exists()) {
                        PLog.i(TAG, String.format("Audit: Missing video media for episode #%d", media.EpisodeID));
                        queries.add("UPDATE Episode SET Status=9,VideoPosition=0,SyncWithServerFlag=1 WHERE EpisodeID=" + media.EpisodeID);
                        queries.add("#UPDATE Media SET IsOnPhone=0 WHERE MediaID=" + media.MediaID);
                        continue;
                    } else if (status == Episode.EpisodeStatus.PendingDownload ||
                            status == Episode.EpisodeStatus.DownloadASAP ||
                            status == Episode.EpisodeStatus.DownloadInProgress) {
                        PLog.i(TAG, String.format("Audit: Download in progress for video media for episode #%d", media.EpisodeID));
                        continue;
                    }
                    // Reached only when the file exists or is not expected, and no download is
                    // pending. An existing file not marked on the phone is adopted when the status
                    // says it should be playable. Otherwise the episode is set to status 4 for
                    // server sync and IsOnPhone is cleared.
                    if (!isOnPhone && mediaFile.exists()) {
                        if (statusSuggestsItShouldBeOnPhone) {
                            PLog.i(TAG, String.format("Audit: Missing IsOnPhone for downloaded video episode #%d", media.EpisodeID));
                            queries.add("#UPDATE Media SET IsOnPhone=1 WHERE MediaID=" + media.MediaID);
                            media.addVideoToAndroidMediaLibrary(); // Ensure the device's media library is up-to-date for this video
                        }
                        else {
                            PLog.i(TAG, String.format("Audit: Previously (or partially) downloaded video found when not expected on phone for episode #%d", media.EpisodeID));
                            queries.add("UPDATE Episode SET Status=4,SyncWithServerFlag=1 WHERE EpisodeID=" + media.EpisodeID);
                            queries.add("#UPDATE Media SET IsOnPhone=0 WHERE MediaID=" + media.MediaID);
                        }
                    }
                }
            } else {
                PLog.d(TAG, String.format("Invalid episode ID %d during audit", media.EpisodeID));
            }
        }
        return lastEpisodeID;
    }

    /**
     * Does nothing on an empty list. Otherwise it executes the list and then empties it, so
     * callers can reuse the same list for the next pass.
     */
    private void processPendingDatabaseChanges(ArrayList<String> queries) {
        if (queries.size() > 0) {
            DAL.instance().ExecSql(queries, true);
            queries.clear();
        }
    }

    /**
     * The arithmetic is done in long because the constant is long, so it cannot overflow int.
     * Example: an audit that finished at time T allows the next one once the current time is at
     * least T + 432,000,000 ms.
     */
    private static boolean enoughTimeSinceLastSync() {
		long lastSyncTime = Utilities.getLongPreference(DTM_LAST_CHECKED_MISSING_MEDIA, 0);

		// At least 120 hours must have passed since the last audit
		return HOURS_BETWEEN_AUDITS * 60 * 60 * 1000 + lastSyncTime <= System.currentTimeMillis();
	}

	/**
	 * Called from the finally block of onHandleIntent, so it runs after every audit, whether it
	 * succeeded or not.
	 */
	private void finishedAudit() {
		Utilities.setLongPreference(DTM_LAST_CHECKED_MISSING_MEDIA, System.currentTimeMillis());
		_performingAudit = false;
	}
}
