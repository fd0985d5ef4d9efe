/*
 * Loads one media record, either a show thumbnail or an episode video, from the database in a
 * single constructor query and keeps the result in mostly final fields. The path methods then
 * build the local filename, path and file URI, and the server download URL, from those fields. The
 * file helpers open, create, measure, decode or delete the local copy. DownloadAborted and
 * DownloadComplete update the Media row, and addVideoToAndroidMediaLibrary asks the media scanner
 * to index the video and saves the gallery uri it returns.
 */
package com.solvolia.core;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.solvolia.database.DAL;
import com.solvolia.droidtv2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

@SuppressLint("DefaultLocale")
public class MediaFile {
	private static final String TAG = "MediaFile";
	public static final int MEDIA_TYPE_THUMBNAIL = 0;	// static thumbnail
	public static final int MEDIA_TYPE_VIDEO = 1;   // video episode

	public final int MediaID;
	public final String ServerUrl;
	public final String ServerFileName;
	public final String InputFileType;
	public final String OutputFileType;
	public final boolean IsVideo;
	public final int ShowID;
	public final int EpisodeID;
	public final String ShowTitle;
	public final String EpisodeTitle;
	public final int SeasonNumber;
	public final int EpisodeNumber;
	public final boolean IsOnPhone;
	public final String GalleryUri;
	public final int SDCardIndex;
	public final String DirectoryPath;
	public final boolean Exists;
	/**
	 * The only non-final field. The not-found branch resets it to thumbnail, so Filename then
	 * gives the "{MediaID}.jpg" form.
	 */
	public int MediaType = MEDIA_TYPE_THUMBNAIL;

	public MediaFile(int mediaID, int mediaType) {
		this(mediaID, mediaType, 0);		
	}

	public MediaFile(int mediaID, int mediaType, int episodeID) {
		MediaID = mediaID;
		MediaType = mediaType;

		Cursor cur;

		// The joins to User and Server supply ServerUrl, so no row comes back unless the user's
		// FileServerID matches a Server row.
		if (mediaType == MEDIA_TYPE_THUMBNAIL) {
			cur = DAL.instance().rawQuery(String.format("SELECT m.FileName, m.IsOnPhone, m.GalleryUri, s.ShowID, s.Title AS ShowTitle, 0 AS EpisodeID, NULL AS EpisodeTitle, 0 AS SeasonNum, 0 AS EpisodeNum, v.ServerUrl FROM Media AS m "+
					"JOIN Show AS s on s.ThumbnailMediaID=m.MediaID "+
					"CROSS JOIN User AS u "+
					"JOIN Server AS v on u.FileServerID=v.ServerID "+
					"WHERE MediaID=%d", mediaID), null);
		} else {
			// Starting from Episode with a LEFT JOIN to Media returns the episode even when it has
			// no Media row; FileName is then null and Exists false. The two-argument constructor
			// passes episodeID 0, so it relies on the VideoMediaID match.
			cur = DAL.instance().rawQuery(String.format("SELECT m.FileName, COALESCE(m.IsOnPhone,0) AS IsOnPhone, m.GalleryUri, s.ShowID, s.Title AS ShowTitle, e.EpisodeID, e.Title AS EpisodeTitle, e.SeasonNum, e. EpisodeNum, v.ServerUrl FROM Episode AS e "+
					"JOIN Show AS s ON e.ShowID=s.ShowID "+
					"LEFT JOIN Media AS m ON e.VideoMediaID=m.MediaID "+
					"CROSS JOIN User AS u "+
					"JOIN Server AS v on u.FileServerID=v.ServerID "+
					"WHERE e.VideoMediaID=%d OR e.EpisodeID=%d;", mediaID, episodeID), null);
		}

		// Only the first matching row is read.
		if (cur.moveToNext()) {
			IsVideo = mediaType != MEDIA_TYPE_THUMBNAIL;
			ServerUrl = cur.getString(cur.getColumnIndex("ServerUrl"));
			ServerFileName = cur.getString(cur.getColumnIndex("FileName"));
			// The extension is fixed by media type; any extension in the server filename is not
			// used.
			InputFileType = IsVideo ? "mp4" : "jpg";  // Ignore server filename extension
			OutputFileType = IsVideo ? "mp4" : "jpg";	// filetype to use on the phone (always xxx.mp4 for video)
			ShowID = cur.getInt(cur.getColumnIndex("ShowID"));
			EpisodeID = cur.getInt(cur.getColumnIndex("EpisodeID"));
			ShowTitle = cur.getString(cur.getColumnIndex("ShowTitle"));
			EpisodeTitle = cur.getString(cur.getColumnIndex("EpisodeTitle"));
			SeasonNumber = cur.getInt(cur.getColumnIndex("SeasonNum"));
			EpisodeNumber = cur.getInt(cur.getColumnIndex("EpisodeNum"));
			IsOnPhone = cur.getInt(cur.getColumnIndex("IsOnPhone")) != 0;
			GalleryUri = cur.getString(cur.getColumnIndex("GalleryUri"));
			
			SDCard sd = SharedContext.GetInstance().SharedSDCard();
			if (sd != null) {
				// SDCardIndex receives this after the IDs and titles are assigned, but before
				// SDCardIndex, DirectoryPath and Exists are.
				SDCardIndex = sd.SDCardIndex(this);
				String basePath = sd.DirectoryPath(SDCardIndex);
				if(basePath == null)
                    PLog.d(TAG, "basePath is null in ctor");
				DirectoryPath = String.format("%s/", basePath);
			} else {
	            PLog.e(TAG, "No shared context");
				SDCardIndex = 0;
				DirectoryPath = "";
			}
			// True only when the Media row has a FileName; whether a local file exists is checked
			// separately by GetFile.
			Exists = ServerFileName != null;
		} else {
			// With no row, DirectoryPath is empty, so FilePath is the bare name, e.g. "42.jpg".
			MediaType = MEDIA_TYPE_THUMBNAIL;
			IsVideo = false;
			ServerUrl = null;
			ServerFileName = null;
			InputFileType = "jpg";
			OutputFileType = "jpg";
			ShowID = 0;
			EpisodeID = 0;
			ShowTitle = null;
			EpisodeTitle = null;
			SeasonNumber = 0;
			EpisodeNumber = 0;
			IsOnPhone = false;
			GalleryUri = null;
			
			SDCard sd = SharedContext.GetInstance().SharedSDCard();
			if (sd != null) {
				SDCardIndex = sd.SDCardIndex(this);
			} else {
	            PLog.e(TAG, "No shared context");
				SDCardIndex = 0;
			}
			DirectoryPath = "";
			Exists = false;
		}
		cur.close();
	}

	// Thumbnail: {mediaid}.{filetype}
	// Video: {showtitle} - sXXeXX - {episodetitle}.{filetype}
	public String Filename() {
		// Example: show "Doctor Who", season 3, episode 7, title "Blink!" gives "Doctor Who -
		// s03e07 - Blink.mp4"; a thumbnail with MediaID 42 gives "42.jpg".
		return (MediaType == MEDIA_TYPE_THUMBNAIL) ?
			String.format("%d.%s", MediaID, OutputFileType) :
			String.format("%s - s%02de%02d - %s.%s", removeInvalidCharacters(ShowTitle), SeasonNumber, EpisodeNumber, removeInvalidCharacters(EpisodeTitle), OutputFileType);
	}

	public String FilePath() {
		return DirectoryPath + Filename();
	}

	public Uri getFileUri() {
		return Uri.parse("file:///"+ FilePath());
	}

	public URL GetDownloadUrl() {
		URL url = null;
		try {
			url = new URL(String.format("%s/Cache/%s/%s.%s", ServerUrl, ServerFileName.substring(0, 1), ServerFileName, InputFileType));
		} catch (Exception ex) {
            PLog.e(TAG, "Error in GetDownloadUrl: " + ex.toString());
		}
		return url;	
	}

	public File GetFile() {
		File file = null;
		try {
			file = new File(FilePath());
			// A missing file gives null rather than a File object, so callers need only a null
			// check.
			if (!file.exists()) file = null;
		} catch (Exception ex) {
            PLog.e(TAG, "GetFile: " + ex.toString());
			file = null;
		}
		return file;
	}

	// Allows the caller to add to the existing file
	public FileOutputStream OpenForAppend() {
		FileOutputStream outputStream = null;
		File file;
		try {
			file = OpenOrCreateFile();
			// Append mode keeps any bytes already written, so new data goes after them.
			if (file != null) outputStream = new FileOutputStream(file, true);
		} catch (Exception ex) {
            PLog.e(TAG, ex.toString());
		}
		return outputStream;
	}

	// Create (or simply open) the file object for the episode
	public File OpenOrCreateFile() {
		File file = null;
		try {
			// The directory must exist before createNewFile; if it does not, the exception is
			// caught and null is returned.
			SDCard.EnsureDirectoryExists(DirectoryPath);
			file = new File(FilePath());
			if (!file.exists()) {
				file.createNewFile();
				// ownerOnly false makes the file readable by every app, not only the owner.
				file.setReadable(true, false);
			}
		} catch (Exception ex) {
            PLog.e(TAG, "FileForEpisode: " + ex.toString());
			file = null;
		}
		return file;
	}

	// Delete file & remove items from the Android library
	public void DeleteFile() {
		try {
			File file = GetFile();
			// Nothing is removed, gallery entry included, unless the local file is present.
			if (file != null && file.exists())  {
				if (!TextUtils.isEmpty(GalleryUri))
					AppInfo.getAppContext().getContentResolver().delete(Uri.parse(GalleryUri), null, null);

				file.delete();
                PLog.d(TAG, "Deleted media file: " + file.getName());
			}
		} catch (Exception ex) {
            PLog.e(TAG, "DeleteFile: " + ex.toString());
		}
	}

	// Download aborted before completion - retry in 30 minutes
	public void DownloadAborted() {
        PLog.i(TAG, "Download aborted for media #" + MediaID);
		// SQLite datetime gives the current time plus 30 minutes as the retry point.
		DAL.instance().ExecSql(String.format("#UPDATE MEDIA SET RetryAfterDtm=datetime('now', '+30 minutes') WHERE MediaID=%d", MediaID));
	}

	//  Download complete - mark the MediaID as downloaded
	public void DownloadComplete() {
		DAL.instance().ExecSql("UPDATE Media SET IsOnPhone=1 WHERE MediaID="+ MediaID, true);
	}

	public Bitmap getBitmap() {
		Bitmap bmp;
		try {
			// decodeFile returns null for a missing or undecodable file; the empty_thumb resource
			// stands in for both that case and an exception.
			bmp = BitmapFactory.decodeFile(FilePath());
            if (bmp == null)
            {
                PLog.d(TAG, "getBitmap returned null bitmap for FilePath="+ FilePath());
            	bmp = BitmapFactory.decodeResource(AppInfo.getAppContext().getResources(), R.drawable.empty_thumb);
            }
		} catch (Exception ex) {
            PLog.d(TAG, String.format("getBitmap returned error for FilePath=%s, Error: %s", FilePath(), ex.getMessage()));
            bmp = BitmapFactory.decodeResource(AppInfo.getAppContext().getResources(), R.drawable.empty_thumb);                
		}
		return bmp;
	}

	public long FileLength() {
		File file = GetFile();
		// A missing file and an empty file both report 0.
		return (file == null || !file.exists()) ?  0 : file.length();
	}

  // Adds videos to the Android media library
	public void addVideoToAndroidMediaLibrary() {
		// Does nothing for thumbnails.
		if (IsVideo) {
		    // scanFile returns at once; the listener runs later, once the scan finishes.
		    MediaScannerConnection.scanFile(AppInfo.getAppContext(), new String[] { FilePath() }, new String[] { "video/mp4" }, new MediaScannerConnection.OnScanCompletedListener() {
		        @Override
		        public void onScanCompleted(String path, Uri uri) {
	            	PLog.i("ExternalStorage", "Scan complete: Scanned " + path + ":-> uri=" + uri);
	            	
	            	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	            	intent.setData(Uri.fromFile(new File(path)));
	            	AppInfo.getAppContext().sendBroadcast(intent);
	            	
	            	// A failed scan gives no uri, and there is nothing to store.
	            	if (uri != null)
	            		DAL.instance().ExecSql(String.format("#UPDATE Media SET GalleryUri='%s' WHERE MediaID=%d", uri.toString(), MediaID));
		      }
		    });
		}
	}

	//Used to remove invalid special characters from show & episode titles before creating the filename for the file.
	private String removeInvalidCharacters(String title) {
		// A null title is only logged and returned as is, and String.format then writes it as
		// "null" in the filename.
		if (title == null) PLog.d(TAG, String.format("Null ShowTitle or EpisodeTitle for MediaID: %d, ShowID: %d, EpisodeID: %d", MediaID, ShowID, EpisodeID));
		//Remove any invalid characters from the title before returning
		return !TextUtils.isEmpty(title) ? title.replaceAll("[\\~`!@#$%^&*()_+={}|:;\"'<,>.?/-]", "") : title;
	}

}
