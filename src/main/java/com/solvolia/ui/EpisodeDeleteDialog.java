/*
 * Shows an activity that exists only to host an alert asking whether to remove one episode from
 * the device. It reads the episode ID from the launch intent and closes at once if the ID is
 * missing or does not resolve to an episode. Each of the three buttons writes a matching status on
 * the episode and then closes the activity.
 */
package com.solvolia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solvolia.core.Episode;
import com.solvolia.core.PLog;
import com.solvolia.droidtv2.R;

public class EpisodeDeleteDialog extends AppCompatActivity {

	public static final String EXTRA_EPISODE_ID  = "episodeID";
	private static final String TAG = PLog.makeLogTag(EpisodeDeleteDialog.class);
	
	private int mEpisodeID;
	
	public static Intent launchIntent(Context context, int episodeID) {
		Intent intent = new Intent(context, EpisodeDeleteDialog.class);
		intent.putExtra(EXTRA_EPISODE_ID, episodeID);
		// NEW_TASK lets this activity be started from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing extra defaults to 0, which the check below treats as "no episode".
		mEpisodeID = getIntent().getIntExtra(EXTRA_EPISODE_ID, 0);
		Episode ep = new Episode(mEpisodeID);
		
		// Without a valid episode no dialog is shown and the activity finishes at once, so nothing
		// is left on screen.
		if (mEpisodeID > 0 && ep.IsEpisode())
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle(R.string.friendly_app_name)
				.setCancelable(false)
				.setMessage(String.format("'Do you want to remove %s - %s from this device?",
						ep.getGroupTitle(),
						ep.getTitle()))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						updateEpisodeStatus(1);
						finish();
					}
				})
				.setNeutralButton("Yes - Permanently Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						updateEpisodeStatus(2);
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						updateEpisodeStatus(0);
						finish();
					}
				});
					
			alert.show();
		}
		else
		{
			finish();
		}
	}

	/**
	 * Action codes are 0 (No, marks Played), 1 (Yes, RemoveFromClient) and 2 (permanent delete,
	 * DeleteFromServer). The button handlers pass only these values.
	 */
	private void updateEpisodeStatus(int action) {
		int newStatus = 0;

		switch (action)
		{
		case 0 :  // No
			newStatus = Episode.EpisodeStatus.Played;
			break;
		case 1 : // Yes
			newStatus = Episode.EpisodeStatus.RemoveFromClient;
			break;
		case 2 : // Yes - permanently delete
			newStatus = Episode.EpisodeStatus.DeleteFromServer;
			break;
		}
		// Update status to delete the file
		Episode ep = new Episode(mEpisodeID);
		ep.setStatus(newStatus);
    }
}
