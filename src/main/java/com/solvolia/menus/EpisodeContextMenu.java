/*
 * Turns an episode's status into a list of context-menu entries, shows them in an Android
 * ContextMenu, and carries out the chosen action. buildContextMenuItemList reads a bitmask from
 * the episode's status entry and walks the parallel ID and title arrays by bit position.
 * SpecialCaseForMenuTitle then retitles, re-IDs, disables or blanks some of those entries.
 * createEpisodeContextMenu adds the surviving entries using each entry's own ItemID, so
 * processContextMenuClick receives those IDs, which may be the swapped stop-recording or
 * remove-favorite IDs. Each click updates the episode or its show and then starts a PVR sync.
 */
package com.solvolia.menus;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.solvolia.casting.CastingController;
import com.solvolia.core.ActivityLauncher;
import com.solvolia.core.Episode;
import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.core.Show;
import com.solvolia.core.VideoPlayerSelector;
import com.solvolia.database.EpisodeDAL;
import com.solvolia.database.ShowDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.service.PVRSync;
import com.solvolia.utils.Utilities;

import java.util.ArrayList;

public class EpisodeContextMenu {
	private static final String TAG = "EpisodeContextMenu";
	
	// public constants: menufield bitmasks
	public static final int MASK_EPISODELIST = 0x00000001;
	/**
	 * Each mask is 1 << n, where n is the index of the matching action in mCtxMenuIDList and
	 * mCtxMenuTitles, so these values must stay in step with the array order.
	 */
	public static final int MASK_PLAY = 0x00000002;
	public static final int MASK_CAST = 0x00000004;
	public static final int MASK_DETAILS = 0x00000008;
	public static final int MASK_RECORD = 0x00000010;
	public static final int MASK_DONTRECORD = 0x00000020;
	public static final int MASK_DOWNLOAD = 0x00000040;
	public static final int MASK_FORCEDL = 0x00000080;
	public static final int MASK_CANCELDL = 0x00000100;
	public static final int MASK_REMOVE = 0x00000200;
	public static final int MASK_DELETE = 0x00000400;
	public static final int MASK_RECORDNEW = 0x00000800;
	/**
	 * Bit 12 lands on index 12 of the arrays, which is ACTION_SETFAVORITE, so this bit drives the
	 * favorites entry.
	 */
	public static final int MASK_TOGGLESHOW = 0x00001000;
	

	// public constants: menuitem IDs
	public static final int ACTION_EPISODELIST = 1;
	public static final int ACTION_PLAY = 2;
	public static final int ACTION_CAST = 3;
	public static final int ACTION_DETAILS = 4;
	public static final int ACTION_RECORD = 5;
	public static final int ACTION_DONTRECORD = 6;
	public static final int ACTION_DOWNLOAD = 7;
	public static final int ACTION_FORCEDL = 8;
	public static final int ACTION_CANCELDL = 9;
	public static final int ACTION_REMOVE = 10;
	public static final int ACTION_DELETE = 11;
	public static final int ACTION_RECORDNEW = 12;
	/**
	 * IDs 13 and 14 have no slot in the menu arrays; they only appear when SpecialCaseForMenuTitle
	 * swaps them into an entry.
	 */
	public static final int ACTION_NOTRECORDNEW = 13;
	public static final int ACTION_CLEARFAVORITE = 14;
	public static final int ACTION_SETFAVORITE = 15;

	// private variables
	private Context _context;

	// private constants
	private static final int mCtxMenuIDList[] = new int[] {
		ACTION_EPISODELIST, ACTION_PLAY, ACTION_CAST, ACTION_DETAILS,
		ACTION_RECORD, ACTION_DONTRECORD, ACTION_DOWNLOAD,
		ACTION_FORCEDL, ACTION_CANCELDL, ACTION_REMOVE, ACTION_DELETE, 
		ACTION_RECORDNEW, ACTION_SETFAVORITE
	};

	/**
	 * Index-aligned with mCtxMenuIDList: both arrays hold 13 entries and must keep the same length
	 * and order.
	 */
	private static final String mCtxMenuTitles[] = new String[] {
		"Display episodes for show", "Play this episode", "Cast to TV",
		"Show episode details",
		"Record this episode", "Don't record this episode", "Download episode from DVR",
		"Download episode ASAP", "Don't download this episode",
		"Remove episode, keep on DVR", "Permanently delete episode",
		"Record new episodes for show", "Add to favorites"
	};

	/**
	 * Only entries whose bit is set here go through SpecialCaseForMenuTitle; all other entries
	 * keep their default ID and title.
	 */
	private static int mCtxSpecialHandlingMask =
		MASK_RECORDNEW | MASK_TOGGLESHOW | MASK_RECORD | MASK_CAST;

	public EpisodeContextMenu(Context ctx) {
		_context = ctx;
	}

	/**
	 * Returns an empty list when the status mask has no bits set. A null episode is replaced by
	 * one built with ID -1, so a status can still be read to index the info table.
	 */
	public ArrayList<ContextMenuEntry> buildContextMenuItemList(Episode epNew) {
		ArrayList<ContextMenuEntry> contextMenu = new ArrayList<ContextMenuEntry>();

		Episode ep = epNew;
		if (ep == null) {
			ep = new Episode(-1);
		}

		// Make menu
		int ctxMenuMask = Episode.EpisodeStatusInfoList[ep.getStatus()].CtxMenuMask;

		for (int i = 0; i < mCtxMenuIDList.length; i++) {
			// Example: for i = 3 the mask is 0x8 (MASK_DETAILS), so a set bit yields
			// ACTION_DETAILS with the "Show episode details" title.
			int mask = 1<<i;
			if ((ctxMenuMask & mask) != 0) {
				ContextMenuEntry menuEntry = new ContextMenuEntry(
					mCtxMenuIDList[i], mCtxMenuTitles[i]);

				// Special cases
				if ((mCtxSpecialHandlingMask & mask) != 0) {
					SpecialCaseForMenuTitle(menuEntry, mCtxMenuIDList[i], ep);
				}
 
				// Drops entries whose title was blanked by the special-case step, as happens to
				// the cast entry when no suitable player or device exists.
				if (mCtxMenuTitles[i] != null && !TextUtils.isEmpty(menuEntry.Title)) {
					contextMenu.add(menuEntry);
				}
			}
		}

		return contextMenu;
	}

	/**
	 * The episode must be non-null here, because its ID and title are read directly, unlike
	 * buildContextMenuItemList, which accepts null.
	 */
	public void createEpisodeContextMenu(ContextMenu menu, Episode ep) {
		PLog.d(TAG, "CreateContextMenu Menu=" + menu.toString() + ", EpisodeID=" + ep.getEpisodeID());
		ArrayList<ContextMenuEntry> contextMenu = buildContextMenuItemList(ep);
		for (ContextMenuEntry contextEntry : contextMenu) {
			// Uses the entry's ItemID rather than the array ID, so swapped IDs such as
			// ACTION_NOTRECORDNEW reach the click handler.
			MenuItem newMenuItem = menu.add(0, contextEntry.ItemID, 0, contextEntry.Title);
			if (contextEntry.Disabled) {
				newMenuItem.setEnabled(false);
			}
		}
		menu.setHeaderTitle(ep.getTitle());
		menu.setHeaderIcon(R.drawable.menu_more);
	}

	/**
	 * Returns false only for an unrecognized ID. Every path, that one included, ends by starting a
	 * PVR sync.
	 */
	public boolean processContextMenuClick(int menuActionID, Episode ep) {
		PLog.i(TAG, "ProcessContextMenuClick menuActionID="+menuActionID);
		boolean result = true;

		switch (menuActionID) {
			case ACTION_EPISODELIST:
				ActivityLauncher.launchShowsEpisodesDetail(_context, EpisodeDAL.ViewFilterType.EpisodeList, ep.getShowID(), ep.getEpisodeID());
				break;
			case ACTION_PLAY:
				ep.setStatus(Episode.EpisodeStatus.PartiallyPlayed);
				ActivityLauncher.playVideo(_context, ep.getEpisodeID());
				break;

			case ACTION_CAST:
				ep.setStatus(Episode.EpisodeStatus.PartiallyPlayed);
				ActivityLauncher.castVideo(_context, ep.getEpisodeID());
				break;

			case ACTION_DETAILS:
				ActivityLauncher.launchShowsEpisodesDetail(_context, EpisodeDAL.ViewFilterType.EpisodeDetails, ep.getShowID(), ep.getEpisodeID());
				break;

			case ACTION_RECORD:
				// Recording rights come from the show, not the episode. When the show cannot
				// record, the status is left unchanged and only a toast is shown.
				Show showToRecord = new Show(ep.getShowID());

				if (showToRecord.canRecord()) {
					ep.setStatus(Episode.EpisodeStatus.ScheduledToRecord);
					Utilities.ShowToast(R.string.toast_scheduled_to_record, _context);
				} else {
					Utilities.ShowToast(R.string.toast_subscription_required_for_record, _context);
				}

				break;

			case ACTION_DONTRECORD:
				ep.setStatus(Episode.EpisodeStatus.NotRecording);
				Utilities.ShowToast(R.string.toast_not_scheduled_to_record, _context);
				break;

			case ACTION_DOWNLOAD:
				ep.setStatus(Episode.EpisodeStatus.PendingDownload);
				Utilities.ShowToast(R.string.toast_download_requested, _context);
				break;

			case ACTION_FORCEDL:
				ep.setStatus(Episode.EpisodeStatus.DownloadASAP);
				Utilities.ShowToast(R.string.toast_download_asap, _context);
				break;

			case ACTION_CANCELDL:
				ep.setStatus(Episode.EpisodeStatus.RemoveFromClient);
				Utilities.ShowToast(R.string.toast_download_cancelled, _context);
				break;

			case ACTION_REMOVE:
				ep.setStatus(Episode.EpisodeStatus.RemoveFromClient);
				Utilities.ShowToast(R.string.toast_removed_from_client, _context);
				break;

			case ACTION_DELETE:
				ep.setStatus(Episode.EpisodeStatus.DeleteFromServer);
				Utilities.ShowToast(R.string.toast_deleted, _context);
				break;

			case ACTION_RECORDNEW:
				ep.setRecordNewEpisodes(true);
				Utilities.ShowToast(R.string.toast_record_new, _context);
				break;

			case ACTION_NOTRECORDNEW:
				ep.setRecordNewEpisodes(false);
				Utilities.ShowToast(R.string.toast_not_record_new, _context);
				break;
			
			case ACTION_CLEARFAVORITE:
				ShowDAL showDal = new ShowDAL();
				showDal.UpdateIsFavoriteShow(ep.getShowID(), false);
				break;
			case ACTION_SETFAVORITE:
				ShowDAL sDal = new ShowDAL();
				sDal.UpdateIsFavoriteShow(ep.getShowID(), true);
				break;
			// This case casts the stored context to Activity, so it needs the instance to have
			// been built with an Activity.
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask((Activity) _context);
				break;
			default:
				PLog.e(TAG, "BUG: Unexpected menuActionID="+menuActionID);
				Utilities.ShowToast("BUG: Unexpected menuActionID="+menuActionID, _context);
				result = false;
		}

		// Initiate PVR sync
		PVRSync.startPVRSync();
		return result;
	}

	/**
	 * Changes menuEntry in place. actionID is reassigned after a swap, so the later checks see the
	 * effective action.
	 */
	private void SpecialCaseForMenuTitle(ContextMenuEntry menuEntry, int actionID, Episode ep)
	{
		switch (actionID) {
			case ACTION_PLAY:
				menuEntry.DoubleHigh = true;
				break;
			// Example: if the episode already records new episodes, the entry becomes "Stop
			// recording new episodes for show" with ID 13. Because actionID is now 13, the
			// subscription check below does not disable it.
			case ACTION_RECORDNEW:
				if (ep.getRecordNewEpisodes()) {
					menuEntry.Title = "Stop recording new episodes for show";
					menuEntry.ItemID = ACTION_NOTRECORDNEW;
					actionID = ACTION_NOTRECORDNEW;
				}
				break;
			case ACTION_CLEARFAVORITE:
			case ACTION_SETFAVORITE:
				// Only the SETFAVORITE ID reaches here from the mask loop. When the show is
				// already a favorite, the entry turns into the remove action with ID 14.
				if (ep.getIsFavorite()) {
					menuEntry.Title = "Remove from favorites";
					menuEntry.ItemID = ACTION_CLEARFAVORITE;
					actionID = ACTION_CLEARFAVORITE;
				}
				break;
			default:
				// No-op, no special handling for this menu item
		}

		// Gray out menu item depending on subscription status
		switch (actionID) {
			// For subscriber-only episodes with no active subscription, the record and record-new
			// entries are disabled. They still appear in the menu, greyed out.
			case ACTION_RECORD:
			case ACTION_RECORDNEW:
				if (ep.getSubscriberOnly() && !SharedContext.GetInstance().GetUser().SubscriptionIsActive()) {
					menuEntry.Disabled = true;
				}
			default:
				// No-op, no special handling for this menu item
		}

		// Support wrapper apps (Third Party Player)
		if (actionID == ACTION_CAST) {
			// The entry is blanked, and so dropped by the caller, when no preferred player exists,
			// or when the preferred player is the "com.solvolia.droidtv2" package and no cast device is
			// available.
			menuEntry.DoubleHigh = true;
			VideoPlayerSelector vps = new VideoPlayerSelector(VideoPlayerSelector.CASTER);
			String videoPlayerPackage = vps.getPreferredPackageName();
			if ((videoPlayerPackage == null) ||
				(videoPlayerPackage.equalsIgnoreCase("com.solvolia.droidtv2") &&
				!CastingController.getInstance().castableDevicesAreAvailable())) {
				menuEntry.Title = "";
			}
		}
	}

	////////////////////////////
	// Public utility classes
	////////////////////////////
	public class ContextMenuEntry {
		/**
		 * Public and mutable, because SpecialCaseForMenuTitle edits these fields after
		 * construction.
		 */
		public int ItemID;
		public String Title;
		public boolean DoubleHigh;
		public boolean Disabled;

		public ContextMenuEntry(int itemID, String title) {
			ItemID = itemID;
			Title = title;
			Disabled = false;
		}
	}
}
