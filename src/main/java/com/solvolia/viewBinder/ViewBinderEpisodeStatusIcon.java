/*
 * Shows an episode's status code as an icon and hides the icon for DeleteFromServer. For some
 * statuses it also tags the icon with the episode id as a string. Only a tagged icon reacts to a
 * tap, which runs that status's default context-menu action on the episode.
 */
package com.solvolia.viewBinder;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import com.solvolia.core.Episode;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.EpisodeContextMenu;

public class ViewBinderEpisodeStatusIcon extends ViewBinderHandler {
	private final String _episodeIdColumnName;
	private final boolean _hideAvailableToRecord;

	public ViewBinderEpisodeStatusIcon(String matchColumnName, int matchViewID, String episodeIdColumnName, boolean hideAvailableToRecord) {
		super(matchColumnName, matchViewID);
		
		_episodeIdColumnName = episodeIdColumnName;
		_hideAvailableToRecord = hideAvailableToRecord;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		int episodeStatus = cursor.getInt(columnIndex);
		
		final ImageView icon = ((ImageView)view);
		
		icon.setVisibility(View.VISIBLE);
	    
	    // Resets the tag on every bind because views are recycled, and a stale id would make a tap
	    // act on another row's episode.
	    icon.setTag(null);
	    
	    icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getTag() != null)
				{
					// The tag holds the id as a string, so it is parsed back. The status used to
					// pick the action comes from the Episode built from that id, not from the
					// cursor.
					Episode ep = new Episode(Integer.parseInt((String) v.getTag()));
					new EpisodeContextMenu(icon.getContext()).processContextMenuClick(Episode.EpisodeStatusInfoList[ep.getStatus()].DefaultCtxMenuAction, ep);
				}
			}
		});
		
		// Episode status codes as stored in the cursor
		switch(episodeStatus)
		{
		case Episode.EpisodeStatus.NotRecording:
			// With hideAvailableToRecord set, an unrecorded episode gets the record-me icon and a
			// tag, so a tap can act on it. Otherwise it gets a plain icon that ignores taps.
			if (_hideAvailableToRecord) {
				icon.setImageResource(R.drawable.stat_record_me);
				icon.setTag(Integer.toString(cursor.getInt(cursor.getColumnIndex(_episodeIdColumnName))));
			} else {
				icon.setImageResource(R.drawable.stat_not_recording);
			}
			break;
		case Episode.EpisodeStatus.ScheduledToRecord:
		case Episode.EpisodeStatus.RecordingInProgress:
			icon.setImageResource(R.drawable.stat_scheduled_to_record);
			icon.setTag(Integer.toString(cursor.getInt(cursor.getColumnIndex(_episodeIdColumnName))));
			break;
		// The pending, soon and in-progress download states, and RemoveFromClient, leave the tag
		// null, so taps on their icons do nothing.
		case Episode.EpisodeStatus.PendingDownload:
			icon.setImageResource(R.drawable.stat_download_in_progress);
			break;
		case Episode.EpisodeStatus.DownloadASAP:
			icon.setImageResource(R.drawable.stat_download_soon2);
			break;
		case Episode.EpisodeStatus.DownloadInProgress:
			icon.setImageResource(R.drawable.stat_downloading);
			break;
		case Episode.EpisodeStatus.ReadyToPlay:
			icon.setImageResource(R.drawable.stat_ready_to_play);
			icon.setTag(Integer.toString(cursor.getInt(cursor.getColumnIndex(_episodeIdColumnName))));
			break;
		case Episode.EpisodeStatus.PartiallyPlayed:
			icon.setImageResource(R.drawable.stat_partially_played);
			icon.setTag(Integer.toString(cursor.getInt(cursor.getColumnIndex(_episodeIdColumnName))));
			break;
		case Episode.EpisodeStatus.Played:
			icon.setImageResource(R.drawable.stat_played);
			icon.setTag(Integer.toString(cursor.getInt(cursor.getColumnIndex(_episodeIdColumnName))));
			break;
		case Episode.EpisodeStatus.RemoveFromClient:
			icon.setImageResource(R.drawable.stat_removed);
			break;
		case Episode.EpisodeStatus.DeleteFromServer:
			icon.setVisibility(View.GONE);
			break;
		}
		
		// An unlisted status code keeps whatever image the recycled view had, left visible and
		// untagged. Returning true stops the controller from trying other handlers.
		return true;
	}

}
