/*
 * Represents either one episode or a whole show, built from a database row or from explicit
 * values. It keeps its flags in a small option bitmask and its state in a status code from 0 to
 * 13. That status code indexes three parallel tables, which give the icon, context menu data,
 * tooltip and menu label the UI shows for it. Changes to the status and to the record-new-episodes
 * flag are written back through the episode and show DAL classes, and a record-new change also
 * starts a PVR sync. The thumbnail bitmap is decoded on first request and cached on the instance.
 */
package com.solvolia.core;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvolia.database.DAL;
import com.solvolia.database.EpisodeDAL;
import com.solvolia.database.ShowDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.service.PVRSync;
import com.solvolia.utils.Utilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class Episode {


  /**
   * Status codes run from 0 to 13 with no gaps, so each one is a valid index into
   * EpisodeStatusInfoList, mStatusIconTitle and mContextMenuEntryTitle; a new status needs a
   * matching entry at the same position in all three.
   */
  public static class EpisodeStatus {
    public static final byte NotRecording = 0;
    public static final byte ScheduledToRecord = 1;
    public static final byte RecordingInProgress = 2;
    public static final byte PendingDownload = 3;
    public static final byte DownloadASAP = 4;
    public static final byte DownloadInProgress = 5;
    public static final byte ReadyToPlay = 6;
    public static final byte PartiallyPlayed = 7;
    public static final byte Played = 8;
    public static final byte RemoveFromClient = 9;
    public static final byte DeleteFromServer = 10;
    public static final byte NotRecordAll = 11;
    public static final byte RecordAll = 12;
    public static final byte NonEpisode = 13;
  }
  /**
   * Distinct single bits OR-ed together in mOptions; all three together make 7, which fits in the
   * byte that setOptions keeps.
   */
  public static class OptionMask {
    public static final byte IsEpisode = 1;
    public static final byte RecordNewEpisodes = 2;
    public static final byte IsFavorite = 4;
  }
  
  /**
   * Plain holder for one row of display data; its public fields are set once by the constructor.
   */
  public static class EpisodeStatusInfo {
  	public int IconID;
  	public String IconTitle;
  	public int CtxMenuMask;
    public int DefaultCtxMenuAction;
    
    public EpisodeStatusInfo(int iconID, String iconTitle, int ctxMenuMask, int defaultCtxMenuAction) {
    	IconID=iconID;
			IconTitle=iconTitle;
			CtxMenuMask=ctxMenuMask;
			DefaultCtxMenuAction=defaultCtxMenuAction;
    }
  }
  
  // Indexed by episode status: icon, title, context menu mask, default context menu action
  public static final EpisodeStatusInfo[] EpisodeStatusInfoList =
  {
      new EpisodeStatusInfo(R.drawable.stat_not_recording, "Click to record"        , 2072, 5),
      new EpisodeStatusInfo(R.drawable.stat_scheduled_to_record, "Scheduled to record", 2088, 11),
      new EpisodeStatusInfo(R.drawable.stat_scheduled_to_record,"Recording"          , 2088, 11),
      new EpisodeStatusInfo(R.drawable.stat_download_in_progress, "Downloading Soon", 3464, 4),
      new EpisodeStatusInfo(R.drawable.stat_download_soon2,      "Downloading Next", 3336, 4),
      new EpisodeStatusInfo(R.drawable.stat_downloading,         "Downloading"     , 3336, 4),
      new EpisodeStatusInfo(R.drawable.stat_ready_to_play,       "Play"            , 3598, 2),
      new EpisodeStatusInfo(R.drawable.stat_partially_played,    "Resume Playing"  , 3598, 2),
      new EpisodeStatusInfo(R.drawable.stat_played,              "Play Again"      , 3598, 2),
      new EpisodeStatusInfo(R.drawable.stat_removed,             "Removed"         , 3144, 4),
      new EpisodeStatusInfo(R.drawable.stat_not_recording,       "Click to record" , 0, 4),
      new EpisodeStatusInfo(0, "BUG:RecordNone"             , 2049, 1),
      new EpisodeStatusInfo(R.drawable.stat_scheduled_to_record, "BUG:RecordAll"    , 2049, 1),
      new EpisodeStatusInfo(0, "Hide this show"          , 6145, 1)
  };
  
  /**
   * Tooltip text for each status, read by getStatusIconTitle with the status as index, so its
   * order must match EpisodeStatus.
   */
  private static final String[] mStatusIconTitle = {"Not scheduled to record",
											 																	                 "Scheduled to record",
											 																	                 "Recording currently in progress",
																									                 "Waiting to download",
																									                 "Will download as soon as possible",
																									                 "Currently downloading",
																									                 "Ready to play",
																									                 "Resume playing",
																									                 "Previously played, but may be played again",
																									                 "Removed, but available to download again",
                                                   "Click to record",
                                                   "BUG:RecordNone",
                                                   "BUG:RecordAll",
                                                   "BUG:NonEpisode"
	};

  private static final String TAG = "Episode";
  
  /**
   * Context menu label for each status, in EpisodeStatus order; the NotRecordAll and RecordAll
   * positions hold null, so getContextMenuEntryTitle returns null for those statuses.
   */
  private static final String[] mContextMenuEntryTitle = {"Record this episode",
                                                         "Don't record this episode",
                                                         "Don't record this episode",
                                                         "Download episode",
                                                         "Download episode ASAP",
                                                         "Cancel episode download",
                                                         "Play this episode",
                                                         "Resume playing episode",
                                                         "Play episode again",
                                                         "Download episode",
                                                         "Record this episode",
                                                         null,
                                                         null,
                                                         "Remove from favorites"
	};

	private int mShowID;
	private int mEpisodeID;
  private int mRecordingID;
  private int mThumbnailMediaID;
  private int mVideoMediaID;
  private String mGroupTitle;
  private String mTitle;
	/**
	 * Bit set of OptionMask flags; every write goes through setOptions except the reset and the
	 * IsEpisode bit in init.
	 */
	private int mOptions;
  private Date mAirDtm;
  private String mDescription;
  private Date mAvailableUntilDate;
  private boolean mSubscriberOnly=false;
  /**
   * Stays NonEpisode when the loading constructor finds no row, because init is then never called.
   */
  private int mStatus=EpisodeStatus.NonEpisode;
  /**
   * Cache for getBitmapForThumbnail; null means not yet decoded or the last attempt failed.
   */
  private Bitmap mThumbnailBitmap=null;
  
  private int mSeasonNum;
  private int mEpisodeNum;

  // A positive ID loads an episode; a non-positive ID loads the show with the negated ID
  public Episode(int episodeID) {
    // For example, 57 loads episode 57, while -57 queries vwShow for show 57; 0 takes the show
    // branch and queries _id 0.
    if (episodeID > 0) {
      Cursor cur = new EpisodeDAL().LoadSingleEpisode(episodeID);
      // With no row returned, init is skipped and every field keeps its default, so status is
      // NonEpisode and all options are cleared.
      if (cur.moveToFirst()) {
        init(cur.getInt(cur.getColumnIndex("ShowID")),
            cur.getInt(cur.getColumnIndex("EpisodeID")),
            cur.getInt(cur.getColumnIndex("ThumbnailMediaID")),
            cur.getInt(cur.getColumnIndex("VideoMediaID")),
            cur.getString(cur.getColumnIndex("GroupTitle")),
            cur.getString(cur.getColumnIndex("Title")),
            cur.getString(cur.getColumnIndex("Description")),
            cur.getInt(cur.getColumnIndex("Status")),
            cur.getString(cur.getColumnIndex("AirDtm")),
            cur.getString(cur.getColumnIndex("UnavailableDate")),
            cur.getInt(cur.getColumnIndex("IsEpisodeFlag")) != 0,
            cur.getInt(cur.getColumnIndex("RecordAllEpisodesFlag")) != 0,
            cur.getInt(cur.getColumnIndex("SubscriberOnly")) != 0,
            cur.getInt(cur.getColumnIndex("IsFavorite")) != 0,
            cur.getInt(cur.getColumnIndex("SeasonNum")),
            cur.getInt(cur.getColumnIndex("EpisodeNum")));
      }
      cur.close();
    } else {
      Cursor cur = DAL.instance().rawQuery(
                    "SELECT _id,ThumbnailMediaID,Title,SubscriberOnly,IsClassic,RecordAllEpisodesFlag,IsFavorite FROM vwShow WHERE _id="
                                + (-episodeID));
      if (cur.moveToFirst()) {
        // A show passes 0 as episode ID and video media ID and puts its Title in the group title
        // slot, so getTitle returns null and getGroupTitle returns the show title.
        init(cur.getInt(cur.getColumnIndex("_id")), 0,
            cur.getInt(cur.getColumnIndex("ThumbnailMediaID")),0,
            cur.getString(cur.getColumnIndex("Title")), null , null, EpisodeStatus.NonEpisode,
            null, null, false,
            cur.getInt(cur.getColumnIndex("RecordAllEpisodesFlag")) != 0,
            cur.getInt(cur.getColumnIndex("SubscriberOnly")) != 0,
            cur.getInt(cur.getColumnIndex("IsFavorite")) != 0, 0, 0);
      }

      cur.close();
    }
  }

  public Episode(int showID, int id, int thumbnailMediaID, int videoMediaID, String groupTitle, String title, String description, int status,
      String airDtm, String availableDate, boolean isEpisode, boolean recordNewEpisodes, boolean subscriber, boolean isFavorite, int seasonNum,
      int episodeNum) {
    init(showID, id, thumbnailMediaID, videoMediaID, groupTitle, title, description, status, airDtm, availableDate, isEpisode, recordNewEpisodes,
        subscriber, isFavorite, seasonNum, episodeNum);
  }

  /**
   * Shared by both constructors. It sets mStatus directly instead of calling setStatus, so
   * building an object never logs or writes the status back to the database.
   */
  private void init(int showID, int episodeID, int thumbnailMediaID, int videoMediaID, String groupTitle, String title, String description, int status,String airDtm, String unavailableDate,
      boolean isEpisodeFlag, boolean recordNewEpisodesFlag, boolean subscriberOnlyFlag, boolean isFavorite, int seasonNum, int episodeNum) {
      setShowID(showID);
      setEpisodeID(episodeID);
      setThumbnailMediaID(thumbnailMediaID);
      setVideoMediaID(videoMediaID);
      setGroupTitle(groupTitle);
      setTitle(title);
      mStatus=status;
      // Options are rebuilt from the flags on each call, so no bit from an earlier state survives.
      mOptions = 0;
      // Description, dates and season and episode numbers are kept only for episodes; for a show
      // they stay null or 0, so the date getters return empty strings and getSeasonAndEpisode
      // returns SPECIAL.
      if (isEpisodeFlag) {
        setDescription(description);
        setAirDtm(Utilities.ParseDate(airDtm));
        setAvailableUntilDate(Utilities.ParseDate(unavailableDate));
        setSeasonNum(seasonNum); 
        setEpisodeNum(episodeNum);
        mOptions |= OptionMask.IsEpisode;
      }
      // & binds tighter than |, so this clears the RecordNewEpisodes bit and then ORs in the flag;
      // an episode with record-new set ends with 1 | 2 = 3.
      setOptions(getOptions() &  ~OptionMask.RecordNewEpisodes | (recordNewEpisodesFlag?OptionMask.RecordNewEpisodes:0));
      setSubscriberOnly(subscriberOnlyFlag);
      setIsFavorite(isFavorite);
  }

  public boolean IsEpisode() { return (getOptions() & OptionMask.IsEpisode) != 0; }


  @SuppressLint("SimpleDateFormat")
  public String getAirDateMDYy() {
    String ret;

    // A null date or one at epoch time 0 gives an empty string; otherwise month and day are not
    // zero-padded and the year has two digits, in the default time zone.
    if (mAirDtm!=null && mAirDtm.getTime()!=0)
    {
      SimpleDateFormat formatter = new SimpleDateFormat("M/d/yy");
      // getTime gives a long that is boxed to a Long, and DateFormat.format(Object) accepts a
      // Number as milliseconds since the epoch.
      ret = formatter.format(mAirDtm.getTime());

    }
    else
    {
      ret = "";
    }

    return ret;
  }

  public String getAirDateMmDdYyyy() {
    String ret;

    if (mAirDtm!=null && mAirDtm.getTime()!=0)
    {
      // Same rules as getAirDateMDYy, but month and day are zero-padded to two digits and the year
      // has four.
      SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
      ret = formatter.format(mAirDtm.getTime());

    }
    else
    {
      ret = "";
    }

    return ret;
  }

  public Date getAirDtm() { return this.mAirDtm; }

  public Date getAvailableUntilDate() { return this.mAvailableUntilDate;  }

  public String getAvailableUntilDateMmDdYyyy() {
    String ret;

    // Same empty-string rule for a null or epoch-0 date as the air date getters.
    if (mAvailableUntilDate!=null && mAvailableUntilDate.getTime()!=0)
    {
      SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
      ret = formatter.format(mAvailableUntilDate.getTime());

    }
    else
    {
      ret = "";
    }

    return ret;
  }
  public Bitmap getBitmapForThumbnail() {
    // After the first successful decode the cached bitmap is returned; a failure leaves the cache
    // null, so the next call tries again.
    if(mThumbnailBitmap!=null) return mThumbnailBitmap;

    try {
      MediaFile media=new MediaFile(mThumbnailMediaID,MediaFile.MEDIA_TYPE_THUMBNAIL);
      File thumb=media.GetFile();
      // A missing or zero-length thumbnail file falls back to decoding the bundled empty_thumb
      // drawable.
      if (thumb!=null && thumb.length()>0) mThumbnailBitmap=BitmapFactory.decodeFile(thumb.getPath());
      else mThumbnailBitmap=BitmapFactory.decodeResource(AppInfo.getAppContext().getResources(), R.drawable.empty_thumb);
    } catch (Exception e) { PLog.e("Episode::GetBitmapForThumbnail", "Exception: "+e.getMessage()); mThumbnailBitmap = null; }
    return mThumbnailBitmap;
  }

  /**
   * Indexes by the raw status, so a code outside 0 to 13 throws ArrayIndexOutOfBoundsException.
   */
  public String getContextMenuEntryTitle() { return mContextMenuEntryTitle[this.mStatus];  }
  public String getDescription() { return this.mDescription; }

  public int getEpisodeID() { return this.mEpisodeID; }
  public int getEpisodeNum() { return this.mEpisodeNum; }
  public String getGroupTitle() { return this.mGroupTitle; }
  public boolean getIsFavorite() { return (this.getOptions() & OptionMask.IsFavorite) != 0; }

  public int getOptions() { return mOptions; }

  public boolean getRecordNewEpisodes() { return (this.getOptions() & OptionMask.RecordNewEpisodes) != 0; }

  public int getRecordingID() { return this.mRecordingID; }

  public int getSeasonNum() { return this.mSeasonNum;  }
 
  @SuppressLint("DefaultLocale")
  public String getSeasonAndEpisode() {
    // Season 3, episode 7 gives s03e07; %02d is only a minimum width, so season 123 gives s123e07.
    // Season 0 gives SPECIAL whatever the episode number.
    if (mSeasonNum != 0)
      return String.format("s%02de%02d", mSeasonNum, mEpisodeNum);
    else
      return "SPECIAL";
  }

  public int getShowID() { return this.mShowID; }

  public int getStatus() { return this.mStatus; }

  public int getStatusIconID() {
    // Non-episodes get the icon of entry 0 whatever their status; episodes use the entry at their
    // status.
    return (this.getOptions() & OptionMask.IsEpisode)!=0?EpisodeStatusInfoList[mStatus].IconID:EpisodeStatusInfoList[0].IconID;
  }
  public String getStatusIconTitle() { return mStatusIconTitle[this.mStatus]; }

  public boolean getSubscriberOnly() { return this.mSubscriberOnly; }

  /**
   * Returns the same field as getThumbnailMediaID, just as getVideoID and getVideoMediaID share
   * one field.
   */
  public int getThumbnailID() { return this.mThumbnailMediaID; }
  public int getThumbnailMediaID() { return this.mThumbnailMediaID; }

  public String getTitle() { return this.mTitle; }

  public int getVideoID() { return this.mVideoMediaID; }

  public int getVideoMediaID() { return this.mVideoMediaID; }

  public void setAirDtm(Date airDtm) { this.mAirDtm = airDtm; }
  public void setAvailableUntilDate(Date availableUntilDate) { this.mAvailableUntilDate=availableUntilDate; }

  public void setDescription(String desc) { this.mDescription=desc; }

  public void setEpisodeID(int episodeID) { this.mEpisodeID = episodeID; }

  public void setEpisodeNum(int episodeNum) { this.mEpisodeNum = episodeNum; }

  public void setGroupTitle(String groupTitle) { this.mGroupTitle = groupTitle; }

  /**
   * Clears the IsFavorite bit, then ORs it back when value is true: options 3 become 7 on true and
   * 7 become 3 on false. Only the local bitmask changes; nothing is written to the database.
   */
  public void setIsFavorite(boolean value) { this.setOptions(this.getOptions() &  ~OptionMask.IsFavorite | (value?OptionMask.IsFavorite:0));  }

  public void setOptions(int options) {
    // The byte cast keeps only the low 8 bits; all OptionMask flags fit within them.
    this.mOptions=(byte)options;
  }

  public void setRecordNewEpisodes(boolean newSetting) {
    // The show record is updated only when the setting really changes. The call comes before the
    // local bit changes, so the object passed still has the old flag, while the new value goes as
    // the argument.
    if (((this.getOptions() & OptionMask.RecordNewEpisodes)!=0) != newSetting) {
      new ShowDAL().UpdateRecordNew(this, newSetting);
    }

    this.setOptions(this.getOptions() &  ~OptionMask.RecordNewEpisodes | (newSetting?OptionMask.RecordNewEpisodes:0));
    // The local bit is set and a PVR sync is started on every call, even when the setting did not
    // change.
    PVRSync.startPVRSync();
  }

  public void setRecordingID(int ID) { this.mRecordingID = ID; }

  public void setSeasonNum(int season) { this.mSeasonNum = season; }

  public void setShowID(int showID) { this.mShowID = showID; }

  public void setStatus(int newStatus) {
    // Logged before the change, so the message shows the old and the new status.
    PLog.d(TAG, String.format("Episode status changed from %d to %d for ID %d", mStatus, newStatus, mEpisodeID));
    
    // Only a real change to an episode status is saved; with a current status of -1, an unchanged
    // value or a change to NonEpisode, only the field changes. For example, 6 to 8 is saved, while
    // 6 to 6 or 6 to 13 is not.
    if (mStatus != -1 && newStatus != mStatus && newStatus != EpisodeStatus.NonEpisode ) {
      mStatus = (byte) newStatus;
      // Runs after mStatus is assigned, so the DAL sees the new status on this object.
      new EpisodeDAL().UpdateEpisodeStatus(this);

    } else {
      mStatus = (byte) newStatus;
    }
  }

  public void setSubscriberOnly(boolean subscriberOnly) { this.mSubscriberOnly = subscriberOnly; }
  public void setThumbnailMediaID(int mediaID) { this.mThumbnailMediaID = mediaID; }
  public void setTitle(String title) { this.mTitle = title; }

  public void setVideoMediaID(int videoMediaID) { this.mVideoMediaID = videoMediaID; }
}
