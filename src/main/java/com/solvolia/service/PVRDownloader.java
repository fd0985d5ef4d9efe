/*
 * Runs as an Android service that downloads queued media, video episodes and thumbnails, on a
 * background AsyncTask, in HTTP range requests of about 1 MB. Each chunk is written onto the local
 * file until its length matches the size the server reports. Each pass of the task's loop takes
 * the next media from MediaDAL, checks network, battery and SD space, gets and caches the file
 * size through WebService, writes one chunk, and then treats the media as complete, to be retried
 * or given up. The background thread reports to the UI thread through publishProgress using
 * integer codes. A Timer checks every 10 seconds that UpdateHeartbeat was called within two
 * minutes; UpdateHeartbeat is also the stop check for cancellation and for a 40-minute run limit.
 */
package com.solvolia.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.solvolia.core.ActivityLauncher;
import com.solvolia.core.AppInfo;
import com.solvolia.core.Episode;
import com.solvolia.core.MediaFile;
import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.core.WebService;
import com.solvolia.database.EpisodeDAL;
import com.solvolia.database.MediaDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.ui.NotificationBar;
import com.solvolia.utils.PeriodicDownloadNotification;
import com.solvolia.utils.Utilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DefaultLocale")
public class PVRDownloader extends Service {

   private static final String     TAG                                = "PVRDownloader";
   private static final long       HEARTBEAT_TIMER_PERIOD             =     10 *  1000;     // 10 seconds: the frequency the timer will periodically check for hangs
   private static final long       HEARTBEAT_TIMEOUT_MS               =  2 * 60 * 1000;     // 120 seconds: shut down and restart if the background task hasn't updated its heartbeat in this long
   private static final int        DOWNLOAD_CHUNK_SIZE                =   1024 * 1024;      // 1024KB
   /**
    * Notification titles built in onCreate from the friendly app name and read later on the UI
    * thread in onProgressUpdate; they stay null until a service instance has been created with an
    * SD card present.
    */
   private static String           DOWNLOADING_TITLE;
   private static String           DOWNLOAD_COMPLETE_TITLE;
   private static String           ABORTING_TITLE;
   
   /**
    * Results of DownloadNextChunk below zero: -1 means no chunk was attempted or the chunk failed
    * in a way that may be retried, -2 means the media must be given up. A result of zero means the
    * file is complete, and a positive result is the count of bytes written.
    */
   private static final int  BYTES_WRITTEN_SPECIAL_CASE = -1;
   private static final int  BYTES_WRITTEN_ABORT_DOWNLOAD = -2;
   /**
    * Progress codes passed through publishProgress. A positive value is an episode that finished,
    * these small negatives are states, and any other negative is a negated episode ID whose
    * download is in progress.
    */
   private static final int  LOW_BATTERY = -1;
   private static final int  NO_SD_CARD = -2;
   private static final int  SD_FULL = -3;
   private static final int  NOTIFICATIONS_TO_REMOVE = -4;
   /**
    * Shares the value -4 with NOTIFICATIONS_TO_REMOVE. A stored value of -4 or lower therefore
    * means either the thumbnail notification or an episode progress notification is showing, and
    * it is removed on exit.
    */
   private static final int SHOW_THUMBNAIL_NOTIFICATION = NOTIFICATIONS_TO_REMOVE;
   private static final int  REMOVE_NOTIFICATION = -5;
   
   /**
    * Sentinels returned by GetFileSize; only a value above zero lets a chunk be downloaded.
    */
   private static final int  FILESIZE_WAITING_FOR_SERVER = -1;
   private static final int  FILESIZE_RETRY_DOWNLOAD = 0;
   private static final int  FILESIZE_ABORT_DOWNLOAD = -2;
   
   
   // Thread Variables
   private                         BackgroundProcessing    mBackgroundTask                = null;
   private                         SharedContext           mSharedContext                 = null;
   private                         Timer                   mHeartbeatTimer                = null;    // Timer to ensure the sync task isn't hung
   /**
    * Written by the background thread through UpdateHeartbeat and read by the Timer thread in
    * CheckForHungTask.
    */
   private                         long                    mLastHeartbeatTime = System.currentTimeMillis();
   
   // Download Variables
   private                         String                  mCurrentServerUrl              = "";
   /**
    * Together with mCurrentServerUrl and mCurrentInputFileType, forms the key of a one-entry file
    * size cache, so the server is asked once per media rather than once per chunk.
    */
   private                         String                  mCurrentServerFileName         = "";
   private                         String                  mCurrentInputFileType          = "";
   private                         long                    mCurrentFilesize               = 0;  //0 = unknown, -1 = waiting for server, -2 = failed
   public static final String      DATABASE_UPDATE_ACTION         = "com.PVR.DATABASE_UPDATE_ACTION";
   private PowerManager.WakeLock   mWakeLock                      = null;
   private WifiManager.WifiLock    mWifiLock                      = null;
   /**
    * Set whenever the run stops early, through a cancel, the time limit or an exception, so
    * doInBackground relaunches PVRSync when media are still waiting.
    */
   private boolean                 RestartSync                    = false;
   /**
    * Deadline set when doInBackground starts; once it has passed, UpdateHeartbeat reports a stop.
    */
   private Date                    mRunTooLongDtm                 = null;
   
   /**
    * Starting an already running service only reaches onStartCommand, so repeated calls do not
    * start a second background task.
    */
   public static void startPVRDownloader() {
      Context context = AppInfo.getAppContext();
      Intent intent = new Intent(context, PVRDownloader.class);
      context.startService(intent);
   }
   
   /**
    * Runs the download loop on a worker thread. Its progress and exit callbacks run on the UI
    * thread and share the outer service's fields.
    */
   class BackgroundProcessing extends AsyncTask<Context, Integer,  Void> {

      final int         SLEEP_TIME    = 5 * 1000; // in ms
      final int         RETRY_MAX     = 50;
      Context           mContext;
      /**
       * Reset to RETRY_MAX each time the loop moves to a different media, so the retry budget
       * counts per media and not per run.
       */
      int               mRetriesLeft              = RETRY_MAX;
      private int       mQuickRetriesLeft;
      WebService        mService;
      private int       mDownloadPctComplete      = 0;
      private int       mPriorDownloadPctComplete = 0;
      private int       mCurrentlyDownloadingEpisodeID = 0;
      private Episode   mCurrentEpisode = null;
      /**
       * IDs of media given up on during this run; the set is passed to each GetNextDownloadUrl
       * query in the loop.
       */
      private HashSet<Integer>   mDontDownloadTheseMediaIDs = new HashSet<Integer>();
      
      
      @Override
      protected Void doInBackground(Context... contexts) {
         mContext = contexts[0];
         
         try {
            // Main Work loop
            PLog.i(TAG, "doInBackground starting");
            int lastMediaIDDownloaded = 0;

            // A short wait only; if there is still no connection, ResourcesAreAvailable does the
            // longer waiting.
            if (!mSharedContext.AnyInternetIsAvailable()) {
               // If we just returned from sleep we may not have Internet yet; give it a moment
               Utilities.Sleep(2000);
            }
               
            // A 40-minute limit on this run: UpdateHeartbeat compares the current time against it
            // and stops the loop once it is past.
            Calendar deadline = Calendar.getInstance();
            deadline.add(Calendar.MINUTE, 40);
            mRunTooLongDtm = deadline.getTime();
            
            mService = new WebService(mSharedContext);

            MediaFile nextMedia = null;
            // The same media can come back on several passes, one chunk per pass. A positive chunk
            // result takes neither branch at the bottom, so the loop simply asks again.
            while ((nextMedia = new MediaDAL().GetNextDownloadUrl(mDontDownloadTheseMediaIDs)) != null) {
               
               if (UpdateHeartbeat()) {
                  // Stop if the task was cancelled or ran too long
                  break;
               }
               
               // Only true on the first pass for a media; it triggers ProcessMediaChange and sets
               // up the progress icon and starting percent.
               boolean mediaChangedThisIteration = false;
               long filesize = FILESIZE_RETRY_DOWNLOAD;
               
               // Detect change in media
               if (lastMediaIDDownloaded != nextMedia.MediaID) {
                  mRetriesLeft = RETRY_MAX;
                  lastMediaIDDownloaded = nextMedia.MediaID;
                  mediaChangedThisIteration = true;
               }

               // Verify that we should still be running
               if (!ResourcesAreAvailable(nextMedia)) {
                  break;
               }

               // Get file size
               filesize = GetFileSize(nextMedia);
               // A run that was cancelled or ran too long while asking stops here, so the media
               // is not taken for one that can't be had.
               if (UpdateHeartbeat()) {
                  break;
               }

               // Stays -1 when the size was not usable, so the switch below then acts on the file
               // size sentinel instead of on a chunk result.
               int bytesWritten = BYTES_WRITTEN_SPECIAL_CASE; // The special initialized value
               if (filesize > 0) { // 0 means retry, -1 means waiting for server, -2 means give up
                  if (mediaChangedThisIteration) {
                     ProcessMediaChange(nextMedia, filesize);
                  } else if (nextMedia.IsVideo) {
                     // Touch the progress spinner to cause it to be repainted
                     publishProgress((-nextMedia.EpisodeID));
                  }
                  
                  // get next bytes
                  bytesWritten = DownloadNextChunk(nextMedia, filesize);
                  // DownloadNextChunk returns 0 when it stops for a cancel right after connecting.
                  // Breaking here keeps that 0 from being taken as a finished download.
                  if (UpdateHeartbeat()) {
                     // Stop if the task was cancelled or ran too long
                     break;
                  }
               }

               // Zero means the local file already reaches the expected size, or the stream ended
               // without data; ProcessDownloadComplete tells these apart by comparing lengths.
               if (bytesWritten == 0) {
                  ProcessDownloadComplete(nextMedia, filesize);
               } else if (bytesWritten < 0) {
                  switch (bytesWritten) {
                     case BYTES_WRITTEN_SPECIAL_CASE:
                        // With file size -2 the media is dropped at once. With 0 (error) or -1
                        // (waiting for server), and with a failed chunk on a good size, one retry
                        // is used up. For example, 50 retries at 5 seconds each allow about 250
                        // seconds before the media is given up.
                        switch ((int) filesize)
                        {
                           case FILESIZE_ABORT_DOWNLOAD:
                              AbortMediaDownload(nextMedia);
                              break;
                           default:
                              if (NoRetriesLeft()) {
                                 AbortMediaDownload(nextMedia);
                              }
                              break;
                        }
                        break;

                     case BYTES_WRITTEN_ABORT_DOWNLOAD: // Give up
                        AbortMediaDownload(nextMedia);
                        break;
                  }
               }
            }
            // Remove the download progress spinner icon from the notification bar
            publishProgress(REMOVE_NOTIFICATION);
         } catch (Exception e) {
            // Some exceptions carry no message or the text "null", so a generic line is logged for
            // them instead.
            if (e != null && e.getMessage() != null && !e.getMessage().equals("null")) {
               PLog.w(TAG, "Error in background: " + e.toString());
            } else {
               PLog.w(TAG, "Error in background (no error info available)");
            }
            RestartSync = true;
         }
         PLog.i(TAG, "doInBackground finished");
         
         // Load the next instance of the PVR Sync task if there is more work to be done
         if (RestartSync && new MediaDAL().GetNextDownloadUrl() != null) {
            PLog.i(TAG, "Relaunching PVRSync service");
            PVRSync.startPVRSync();
         }
         return null;
      }
      
      /**
       * Returns false after using up one retry and sleeping 5 seconds, and true only once the
       * count is zero. The post-decrement logs the count before it drops, so starting at 50 the
       * first call logs 50 and leaves 49, and the 51st call returns true.
       */
      private boolean NoRetriesLeft() {
         boolean noRetriesLeft = false;
         try {
            if (mRetriesLeft > 0) {
               PLog.i(TAG, "Downloader retries left: " + mRetriesLeft--);
               // Forces the next GetFileSize call to ask the server again, in case the size
               // changed between attempts.
               InvalidateFileSizeCache();
               Thread.sleep(SLEEP_TIME);
            } else {
               noRetriesLeft = true;
            }
         } catch (Exception e) {
         }
         return noRetriesLeft;
      }

      private void InvalidateFileSizeCache() {
         // Emptying only the URL is enough, because the cache hit test compares all three key
         // fields.
         mCurrentServerUrl = "";
      }

      private void ProcessDownloadComplete(MediaFile nextMedia, long filesize) {
         
         // Example: expecting 5,000,000 bytes and finding 5,000,100 deletes the file, so the next
         // pass starts from byte 0. Finding 4,000,000 keeps the file and resumes from there after
         // the size is asked for again.
         if (nextMedia.FileLength() != filesize) {
            PLog.w(TAG, "ProcessDownloadComplete: Corrupted download restarting for media " + nextMedia.MediaID + ". Expected " +
                     filesize + " bytes, found " + nextMedia.FileLength());
            // On corrupt downloads, delete the corrupt file that already exists
            if (nextMedia.FileLength() > filesize) {
               nextMedia.DeleteFile();
            }
            // Clearing the cached size makes the next GetFileSize call fail the cache test and
            // query the server.
            mCurrentFilesize = 0;
         } else {
            if (nextMedia.IsVideo) {
               // Update the episode status to ready
               Episode ep = new Episode(nextMedia.EpisodeID);
               if (ep != null) {
                  ep.setStatus(Episode.EpisodeStatus.ReadyToPlay);
                  // A positive episode ID makes onProgressUpdate show the ready message and remove
                  // the downloading icon.
                  publishProgress(nextMedia.EpisodeID);
               }
            }
            nextMedia.DownloadComplete();
            if (nextMedia.IsVideo) {
               nextMedia.addVideoToAndroidMediaLibrary();
            }
            PLog.i(TAG, "Download complete");
         }
      }

      /**
       * Runs once per media on its first usable pass. It marks the episode as downloading and sets
       * the starting progress, which lets a partial file resume at the right percent.
       */
      private void ProcessMediaChange(MediaFile nextMedia, long filesize) {
         PLog.i(TAG, String.format("Media #%d %s.%s is %d bytes long", 
               nextMedia.MediaID, nextMedia.ServerFileName, nextMedia.IsVideo ? "mp4" : "jpg", filesize));
         // Update the Episode Status to downloading
         if (nextMedia.IsVideo) {
            Episode ep = new Episode(nextMedia.EpisodeID); 
            // Skips the database write when the episode is already marked as downloading, as it is
            // when a previous run stopped partway.
            if (ep != null && ep.getEpisodeID() != 0 && ep.getStatus() != Episode.EpisodeStatus.DownloadInProgress) {
               ep.setStatus(Episode.EpisodeStatus.DownloadInProgress);
               EpisodeDAL dal = new EpisodeDAL();
               dal.UpdateEpisodeStatus(ep);
            }
            
            // Initialize progress
            mDownloadPctComplete = 0;
            // Show the episode download icon
            publishProgress(-nextMedia.EpisodeID);
            
            if ((nextMedia.FileLength() != 0) && (filesize != 0)) {
               // Example: 2,097,152 bytes already on disk of an 8,388,608-byte file gives 100 *
               // 2,097,152 / 8,388,608 = 25 percent. The multiply happens in long arithmetic
               // before the cast, so large files do not overflow.
               mDownloadPctComplete = (int) (100 * nextMedia.FileLength() / filesize);
               // Touch the progress spinner to update the icon and cause it to be repainted
               publishProgress(-nextMedia.EpisodeID);
            }

         } else {
            // Show the downloading thumbnails icon 
            publishProgress(SHOW_THUMBNAIL_NOTIFICATION);
         }
      }

      /**
       * Returns true after sleeping 5 seconds and using one quick retry, and false once the count
       * set by InitQuickRetries is used up.
       */
      private boolean QuickRetriesLeft() { // Used while waiting for Internet access
         boolean retried = false;
         try {
            if (mQuickRetriesLeft > 0) {
               Thread.sleep(SLEEP_TIME);
               --mQuickRetriesLeft;
               retried = true;
            } else {
               PLog.i(TAG, "No quick retries left");
            }
         } catch (Exception e) {
            PLog.w(TAG, "Error: QuickRetriesLeft: " + e.toString());
         }
         return retried;
      }

      /**
       * Returns false to end the whole run, not just this media. It checks, in order, the video
       * download permission, connectivity with up to 10 waits of 5 seconds, battery, and SD space.
       */
      private boolean ResourcesAreAvailable(MediaFile media) {
         // Only videos are subject to the download Internet permission check
         if (media != null && media.IsVideo && !mSharedContext.DownloadInternetIsAllowed()) {
            PLog.d(TAG, "Internet access is not allowed");
            return false;
         }
         InitQuickRetries(10);  // Configurable if needed
         // Videos wait for the download network, while thumbnails and a null media accept any
         // connection. The loop ends when the network is up or after about 50 seconds without it.
         while (  (media != null && media.IsVideo) 
                  ? !mSharedContext.DownloadInternetIsAvailable()
                  : !mSharedContext.AnyInternetIsAvailable()
               ) {
            if (!QuickRetriesLeft()) {
               break;
            }
            PLog.i(TAG, "No Internet. Retrying");
         }
         
         if (  (media != null && media.IsVideo) 
                ? !mSharedContext.DownloadInternetIsAllowed()
                : !mSharedContext.AnyInternetIsAvailable()
            ) {
            return false;
         }
         if (!mSharedContext.BatteryIsOK()) {
            PLog.i(TAG, "Battery low. Aborting downloads");
            // A battery saver level of "100" suppresses the low-battery notification but still
            // stops the run.
            if (!mSharedContext.BatterySaverLevel().equals("100")) {
               publishProgress(LOW_BATTERY);
            }
            return false;
         }
         if (media != null) {
            // A video needs room for at least one full chunk beyond what the media needs; a
            // thumbnail reserves nothing extra.
            long reservedBytes = media.IsVideo ? DOWNLOAD_CHUNK_SIZE : 0;
            if (!mSharedContext.SDCardHasRoom(reservedBytes, media)) {
               publishProgress(SD_FULL);
               PLog.i(TAG, "SD full. Aborting downloads");
               return false;
            }
         }
         return true;
      }

      private void InitQuickRetries(int maxRetries) {
         mQuickRetriesLeft = maxRetries;
      }

      /**
       * Marks the media aborted and adds it to the skip set, so the loop moves on to other media
       * in this run.
       */
      private void AbortMediaDownload(MediaFile nextMedia) {
         nextMedia.DownloadAborted();
         mDontDownloadTheseMediaIDs.add(nextMedia.MediaID);
      }

      private long GetFileSize(MediaFile currentMedia) { // 0 means tired of retrying or download error, -1 means
         // waiting for server, -2 means give up
         long filesize = 0;

         // Prevent file size checking on orphan media items
         if (currentMedia.EpisodeID == 0 && currentMedia.ShowID == 0) {
            return FILESIZE_ABORT_DOWNLOAD;
         }

         // Cache hit only when all three key fields match and the stored size is positive. A
         // cached -2 or 0 therefore always leads to a new query.
         if (mCurrentServerUrl.equals(currentMedia.ServerUrl) && mCurrentServerFileName.equals(currentMedia.ServerFileName) &&
                  mCurrentInputFileType.equals(currentMedia.InputFileType) && mCurrentFilesize > 0) {
            filesize = mCurrentFilesize;
         } else {
            try {
               if (currentMedia.ServerFileName == null || currentMedia.ServerFileName.startsWith("null.")) {
                  PLog.e(TAG, "Null filename found: " + currentMedia.MediaID);
               }
               // Repeats until the server reports a positive size, a stop is signalled, or the
               // per-media retries run out. Each retry waits 5 seconds inside NoRetriesLeft.
               while (true) {
                  filesize = mService.GetFileSize(String.format("%s.%s", currentMedia.ServerFileName, currentMedia.InputFileType));
                  if (filesize > 0) {
                     break;
                  }
                  if (UpdateHeartbeat()) {
                     // Stop if the task was cancelled or ran too long
                     return FILESIZE_ABORT_DOWNLOAD;
                  }
                  PLog.i(TAG, String.format("Media #%d %s.%s not in cache. Retrying...", currentMedia.MediaID, currentMedia.ServerFileName,
                        currentMedia.IsVideo ? "mp4" : "jpg"));
                  if (NoRetriesLeft()) {
                     PLog.w(TAG, "Taking too long to cache file. Aborting and moving to next media file.");
                     // Giving up here already adds the media to the skip set; the caller's -2
                     // branch repeats that step, and the set holds the ID only once.
                     AbortMediaDownload(currentMedia); // Give up, move to the next media file
                     filesize = FILESIZE_ABORT_DOWNLOAD;
                     break;
                  }
               }

               mCurrentServerUrl = currentMedia.ServerUrl;
               mCurrentServerFileName = currentMedia.ServerFileName;
               mCurrentInputFileType = currentMedia.InputFileType;
               mCurrentFilesize = filesize;
            } catch (Exception e) {
               PLog.w(TAG, "Error: GetFileSize: " + e.toString());
               // Any exception maps to 0, which the caller treats as a retryable failure and not
               // as an abort.
               filesize = 0;
            }
         }
         return filesize;
      }

      /**
       * Downloads one range, starting at the current local file length, and returns the bytes
       * written, 0 when nothing remains to fetch, or one of the negative BYTES_WRITTEN codes.
       */
      private int DownloadNextChunk(MediaFile nextMedia, long filesize) {
         int bytesWritten = 0;
         HttpURLConnection conn = null;
         FileOutputStream fos = null;
         InputStream in = null;
         try {
            byte[] buf = new byte[4096];
            URL url;
            fos = nextMedia.OpenForAppend();
            int bytesRead;
            int chunkSize = DOWNLOAD_CHUNK_SIZE;
            
            if (fos == null) {
               PLog.w(TAG, "Error in download - Can't open for append");
               bytesWritten = BYTES_WRITTEN_ABORT_DOWNLOAD;
            } else {
               long startingByte = nextMedia.FileLength();
               // The Range end is inclusive. Example: with a 3,000,000-byte file and 2,500,000 on
               // disk, the end of 3,548,576 is clamped to 2,999,999, so the request asks for the
               // last 500,000 bytes and the percent becomes 99.
               long endingByte = startingByte + chunkSize;
               if (endingByte >= filesize) {
                  endingByte = filesize - 1;
               }
               // Happens when the local file already has all filesize bytes. The start then lies
               // past the clamped end, and 0 tells the caller to check the download for
               // completion.
               if (startingByte > endingByte) {
                  mDownloadPctComplete = 100;
                  bytesWritten = 0; // Download is done. Corrupt?
               } else {
                  mDownloadPctComplete = (int) (100 * endingByte / filesize);
                  url = nextMedia.GetDownloadUrl();
                  conn = (HttpURLConnection) url.openConnection();
                  conn.setRequestMethod("GET");
                  conn.addRequestProperty("Range", String.format("bytes=%d-%d", startingByte, endingByte));
                  conn.setDoOutput(false);
                  conn.setConnectTimeout(30 * 1000);
                  conn.setReadTimeout(30 * 1000);
                  PLog.i(TAG,
                        String.format("Download #%d %s, bytes %d-%d %d%%", nextMedia.MediaID, url.toString(), startingByte, endingByte, mDownloadPctComplete));
                  conn.connect();
                  in = conn.getInputStream();
                  // A cancel noticed after connecting returns 0; the caller's own heartbeat check
                  // then breaks before that 0 is taken as a finished download.
                  if (UpdateHeartbeat()) {
                     // Stop if the task was cancelled or ran too long
                     return 0;
                  }
                  while ( (bytesRead = in.read(buf)) > 0) {
                     // The stored data is bit-inverted
                     for (int i = 0; i < bytesRead; ++i) {
                        buf[i] = (byte) ~buf[i];
                     }
                     // Placing the channel explicitly at the start offset plus bytes so far keeps
                     // each write at its range offset, whatever the stream's own position is.
                     fos.getChannel().position(bytesWritten + startingByte);
                     fos.write(buf, 0, bytesRead);
                     bytesWritten += bytesRead;
                     // Stops once at least a chunk's worth has been read, even if the server sends
                     // more.
                     if ( (chunkSize -= bytesRead) <= 0) {
                        break;
                     }
                     if (UpdateHeartbeat()) {
                        // Stop if the task was cancelled or ran too long
                        return bytesWritten;
                     }
                  }
                  fos.close();
               }
            }
         } catch (SocketTimeoutException stoe) {
            PLog.w(TAG, "Connection/Read timeout error: " + stoe.toString());
            // Timeouts and other I/O failures become -1, so the caller keeps the media and uses up
            // one retry rather than giving it up.
            bytesWritten = BYTES_WRITTEN_SPECIAL_CASE;
         } catch (IOException ioe) {
            PLog.w(TAG, "IOException " + ioe.toString());
            bytesWritten = BYTES_WRITTEN_SPECIAL_CASE;
         } catch (Exception e) {
            PLog.w(TAG, "DownloadNextChunk error: " + e.toString());
            bytesWritten = BYTES_WRITTEN_SPECIAL_CASE;
         } finally {
            // Whatever way the chunk ends, its file, stream and connection are let go.
            try {
               if (fos != null) fos.close();
               if (in != null) in.close();
            } catch (IOException ioe) {
               PLog.w(TAG, "Error closing the download: " + ioe.toString());
            }
            if (conn != null) conn.disconnect();
         }
         return bytesWritten;
      }

      @Override
      protected void onProgressUpdate(Integer... params) {
         try {
         if (mContext != null) {
            int notificationID = params[0];
            if (notificationID > 0) {
               mCurrentEpisode = new Episode(notificationID);
               if (mCurrentEpisode != null) {
                  String message = String.format("%s - %s %s %s is ready to view",
                        mCurrentEpisode.getGroupTitle(),
                        mCurrentEpisode.getTitle(),
                        mCurrentEpisode.getAirDateMDYy(),
                        mCurrentEpisode.getSeasonAndEpisode());
               
                  Utilities.ShowToast(message, mContext);
               
                  Intent startIntent = ActivityLauncher.buildShowsEpisodesDetailIntent(
                        this.mContext, 
                        EpisodeDAL.ViewFilterType.ComingSoon, 
                        mCurrentEpisode.getShowID(),
                        notificationID);
               
                  AddCompletionNotificationIcon(DOWNLOAD_COMPLETE_TITLE, message, startIntent);

                  PeriodicDownloadNotification.downloadComplete();
               }
               // Storing 0 afterwards clears the last-code state, so a later progress code for any
               // episode redraws its notification.
               notificationID = 0;
               mCurrentEpisode = null;
            } else if ((notificationID) == LOW_BATTERY) {
               String batteryLevelPref = mSharedContext.BatterySaverLevel();
               // Example: a preference of "20" inserts " have at least 20% charge or" into the
               // low-battery text, while "100" inserts nothing.
               String and = batteryLevelPref.equals("100") ? "" : " have at least " + batteryLevelPref + "% charge or";
               String message = String.format(mContext.getResources().getString(R.string.low_battery), and);
               AddAbortNotificationIcon(ABORTING_TITLE, message);
            } else if ((notificationID) == NO_SD_CARD) {
               String message = mContext.getResources().getString(R.string.no_sd_card);
               AddAbortNotificationIcon(ABORTING_TITLE, message);
               mCurrentEpisode = null;
            } else if ((notificationID) == SD_FULL) {
               String message = mContext.getResources().getString(R.string.sd_full);
               AddAbortNotificationIcon(ABORTING_TITLE, message);
               mCurrentEpisode = null;
            } else if ((notificationID) == SHOW_THUMBNAIL_NOTIFICATION) { // Thumbnails are being downloaded
               // Posts the thumbnail notification only when it is not already the last code
               // handled, so repeated thumbnail media do not repost it.
               if (notificationID != mCurrentlyDownloadingEpisodeID) {
                  String message = mContext.getResources().getString(R.string.thumbnails_downloading);
                  AddDownloadNotificationIcon(DOWNLOADING_TITLE, message, null);
                  mCurrentEpisode = null;
               }
            } else if (notificationID == REMOVE_NOTIFICATION) { // Remove the downloading icon
               // A last code of -4 or lower means a downloading notification is up; abort
               // notifications (-1 to -3) are left showing.
               if (mCurrentlyDownloadingEpisodeID <= NOTIFICATIONS_TO_REMOVE) {
                  NotificationBar.RemoveNotificationIcon();
               }
               notificationID = 0;
               mCurrentEpisode = null;
            } else if (notificationID < 0) {
               // A different episode resets the percent and the cached Episode, so the new
               // episode's details are loaded below.
               if (notificationID != mCurrentlyDownloadingEpisodeID) {
                  mDownloadPctComplete = 0;
                  mCurrentEpisode = null;
               }
               // Redraws only for a new episode or a changed percent, so the per-pass touch from
               // the loop costs nothing when progress has not moved.
               if (notificationID != mCurrentlyDownloadingEpisodeID
                        || mDownloadPctComplete != mPriorDownloadPctComplete) {
                  
                  if (mCurrentEpisode == null || mCurrentEpisode.getEpisodeID() != -notificationID) {
                     mCurrentEpisode = new Episode(-notificationID);
                  }
               
                  if (mCurrentEpisode != null) {

                     boolean showNotification = Utilities.GetBooleanPreference("progress_notification", true);
                     if (showNotification) {
                        Intent startIntent = ActivityLauncher.buildShowsEpisodesDetailIntent(
                           this.mContext,
                             EpisodeDAL.ViewFilterType.ComingSoon, 
                             mCurrentEpisode.getShowID(),
                             -notificationID);

                        String message = String.format("%s - %s %s %s",
                              mCurrentEpisode.getGroupTitle(),
                              mCurrentEpisode.getTitle(),
                              mCurrentEpisode.getAirDateMDYy(),
                              mCurrentEpisode.getSeasonAndEpisode());
                        
                        // The first time, or whenever the percent is 0, the notification is
                        // created; after that only its percent and text are updated.
                        if (NotificationBar.ProgressNotificationIsDisplayed() && mDownloadPctComplete != 0) {
                           if (mDownloadPctComplete > 0) {
                              NotificationBar.updateProgressNotification(mDownloadPctComplete,
                                    String.format("%s - %s %s %s", 
                                          mCurrentEpisode.getGroupTitle(), 
                                          mCurrentEpisode.getTitle(), 
                                          mCurrentEpisode.getAirDateMDYy(), 
                                          mCurrentEpisode.getSeasonAndEpisode()));
                           }
                        } else {
                           // First time here, so add notification icon.
                           NotificationBar.showInitialProgressNotification(
                                 R.drawable.download_notification, 
                                 message, 
                                 null, 
                                 startIntent);
                           
                        }
                     }
                  }
                  mPriorDownloadPctComplete = mDownloadPctComplete;
               }
            }
            mCurrentlyDownloadingEpisodeID = notificationID;
         }
         } catch (Exception e) {
            PLog.e(TAG, "onProgressUpdate error: " + e.getMessage());
            // Resetting to 0 after an error makes the next progress code redraw from scratch.
            mCurrentlyDownloadingEpisodeID = 0;
         }
      }

      @Override
      protected void onPostExecute(Void v) {
         super.onPostExecute(v);
         PLog.i(TAG, "PVRDownloader finished");
         ExitAsyncTask();
      }

      @Override
      protected void onCancelled() {
         ExitAsyncTask();
      }

      /**
       * Reached both on normal finish and on cancel. It clears the task reference so
       * CheckForHungTask stops the service directly next time, then stops the service, whose
       * onDestroy releases the locks and the timer.
       */
      private void ExitAsyncTask() {
         mBackgroundTask = null;
         if (mCurrentlyDownloadingEpisodeID <= NOTIFICATIONS_TO_REMOVE) {
            NotificationBar.RemoveNotificationIcon();
         }
         
         stopSelf();         
      }

      private void AddDownloadNotificationIcon(String title, String message, Intent notifyIntent) {
         if (notifyIntent != null) {
            NotificationBar.showNonProgressNotification(
                  R.drawable.download_notification,
                  title, 
                  message, 
                  notifyIntent);
         } else {
            NotificationBar.showNotificationForSED(
                  R.drawable.download_notification, 
                  title, 
                  message);            
         }
      }

      private void AddCompletionNotificationIcon(String title, String message, Intent startIntent) {
         NotificationBar.RemoveNotificationIcon();
      }

      private void AddAbortNotificationIcon(String title, String message) {
         NotificationBar.showNotificationForSED(
               R.drawable.nodownload_notification,
               title, 
               message);
      }

   }

   /**
    * Runs on the Timer thread every 10 seconds. Example: with the last heartbeat at time T, the
    * restart fires on the first tick after T + 120,000 ms.
    */
   private void CheckForHungTask() {
      // Verify that the background task has checked in recently
      long ms = this.mLastHeartbeatTime + HEARTBEAT_TIMEOUT_MS;
      if (ms < System.currentTimeMillis()) {
         PLog.w(TAG, "Background task hung and is being restarted");
         NotificationBar.RemoveNotificationIcon();
         // PVRSync is started here directly, since a hung task may never reach its own relaunch at
         // the end of doInBackground.
         PVRSync.startPVRSync();
         // Refreshes the heartbeat time, so the following ticks do not repeat the restart for
         // another two minutes while the cancel takes effect.
         UpdateHeartbeat(); // Set flag
         if (mBackgroundTask != null) {
            mBackgroundTask.cancel(true);
            RestartSync = true;
         } else {
            stopSelf();
         }
      }      
   }

   /**
    * Records the time for the hang check and returns true when the task is cancelled or past its
    * 40-minute deadline. Every long step in the download loop calls it, so a cancel is noticed
    * between steps and not only at the top of the loop.
    */
   public boolean UpdateHeartbeat() {
      mLastHeartbeatTime = System.currentTimeMillis();
      if ((mBackgroundTask != null && mBackgroundTask.isCancelled()) ||
          (mRunTooLongDtm != null && mRunTooLongDtm.before(new Date() ))) {
         PLog.w(TAG, "UpdateHeartbeat: AsyncTask is cancelling or ran too long");
         this.RestartSync = true;
         return true;
      }
      return false;
   }
   
   @Override
   public IBinder onBind(Intent arg0) {
      PLog.i(TAG, "onBind is not supported");
      return null;
   }

   @SuppressLint("NewApi") // We check the build before calling the new method
   @Override
   public void onCreate () {
      super.onCreate();
      PLog.d(TAG, "onCreate");
      boolean sdCardFound = true; 
      
      mSharedContext = SharedContext.GetInstance();
      
      // A missing SharedContext or zero detected SD cards stops the service. Re-detection is tried
      // once before giving up.
      if (mSharedContext == null || mSharedContext.SharedSDCard().GetSDCardCount() == 0) {
         if (mSharedContext != null) {
            // Attempt to recover by re-detecting the SD cards
            PLog.w(TAG, "Attempting to recover from no SD cards found");
            mSharedContext.SharedSDCard().AfterPreferenceChange();
         }
         if (mSharedContext == null || mSharedContext.SharedSDCard().GetSDCardCount() == 0) {
            PLog.w(TAG, "No SD card found or unable to get SharedContext");
            // stopSelf does not return from onCreate. sdCardFound keeps the locks, the timer and
            // the task from being started.
            stopSelf();
            sdCardFound = false;
         }
      }
      if (sdCardFound) {
         // The processor and Wi-Fi locks are held for the life of the service and released in
         // onDestroy.
         mWakeLock = Utilities.LockProcessor();
         mWifiLock = mSharedContext.GetInternet().LockWifi(getBaseContext());
         
         // Initialize the notification bar titles
         DOWNLOADING_TITLE = Utilities.getFriendlyAppName() + " Is Downloading";
         DOWNLOAD_COMPLETE_TITLE = Utilities.getFriendlyAppName() + " Download Complete";
         ABORTING_TITLE = Utilities.getFriendlyAppName() + " Can't Download";
         
         this.mLastHeartbeatTime = System.currentTimeMillis();
         // First check after 10 seconds, then every 10 seconds, until onDestroy cancels the timer.
         this.mHeartbeatTimer = new Timer(); 
         mHeartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
               CheckForHungTask();
            }
         }, HEARTBEAT_TIMER_PERIOD, HEARTBEAT_TIMER_PERIOD);
         
         mBackgroundTask = new BackgroundProcessing();
         // On newer platforms execute runs tasks one at a time on a shared serial executor; the
         // thread pool lets this long task run without waiting behind other AsyncTasks.
         if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mBackgroundTask.execute(getBaseContext());
         } else {
            mBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getBaseContext());
         }
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      PLog.i(TAG, "onDestroy");
      if (mBackgroundTask != null) {
         PLog.d(TAG, "Service being destroyed while background task is running");
         // cancel(true) interrupts a sleeping or blocked worker; the loop also sees isCancelled
         // through UpdateHeartbeat.
         mBackgroundTask.cancel(true);
      }
      if (this.mHeartbeatTimer != null) {
         this.mHeartbeatTimer.cancel();
         this.mHeartbeatTimer = null;
      }
      if (mSharedContext != null) {
         // The Wi-Fi unlock needs mSharedContext, which stays null when no SharedContext instance
         // was obtained in onCreate.
         mSharedContext.GetInternet().UnlockWifi(mWifiLock);
      }
      Utilities.UnlockProcessor(mWakeLock);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      super.onStartCommand(intent, flags, startId);
      PLog.i(TAG, "onStartCommand");
      this.CheckForHungTask();
      if (mSharedContext == null || mSharedContext.SharedSDCard().GetSDCardCount() == 0) {
         PLog.w(TAG, "No SD card found or unable to get SharedContext");
         stopSelf();
         return Service.START_NOT_STICKY;
      }
      // START_STICKY asks the system to recreate the service after killing it, while
      // START_NOT_STICKY above lets it stay stopped when there is no SD card.
      return Service.START_STICKY;
   }
   
   @Override
   public void onLowMemory() {
      PLog.d(TAG, "onLowMemory. Aborting...");
      if (mBackgroundTask != null) {
         // cancel(false) does not interrupt the worker; the loop stops at its next UpdateHeartbeat
         // check.
         mBackgroundTask.cancel(false);
      }
   }
}
