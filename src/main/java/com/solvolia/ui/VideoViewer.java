/*
 * Plays one episode full screen, either by handing its file to a preferred external player or by
 * playing the local file in a VideoView. The playback position is saved per episode on pause and
 * restored before start, skipping positions of two seconds or less. After a restart or a state
 * restore, a dialog asks before playback resumes. When playback completes it opens the episode
 * delete prompt, reports completion to analytics and finishes.
 */
package com.solvolia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solvolia.core.Analytics;
import com.solvolia.core.AppInfo;
import com.solvolia.core.Episode;
import com.solvolia.core.MediaFile;
import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.core.VideoPlayerSelector;
import com.solvolia.database.MediaDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.utils.Launcher;
import com.solvolia.utils.Utilities;

import java.io.File;
import java.io.IOException;

/**
 * This does not derive from a toolbar-oriented class.
 */
public class VideoViewer extends Activity implements MediaPlayer.OnCompletionListener {
	private static final String TAG = "VideoViewer";

	public static final String EXTRA_EPISODE_ID = "EpisodeID";

	private VideoView mVideoView;
	private MediaController mController;
	private Episode mEpisode = null;
	/**
	 * Kept so onPause can dismiss a dialog that is still showing; onResume builds a new one when
	 * needed.
	 */
	private AlertDialog mContinuePlayingDialog = null;
	private final boolean mExitOnResume = false;
	/**
	 * Set on restart or state restore and never cleared, so from then on every resume asks before
	 * playing.
	 */
	private boolean mShowContinuationDialog = false;

	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		PLog.i(TAG, "OnCreate");
		super.onCreate(savedInstanceState);

		mContext = this;

		// Activity may be starting as result of a notification, so ensure app is
		// in good state
		if (SharedContext.GetInstance() == null)
			finish();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing ID extra reads as 0.
			mEpisode = new Episode(extras.getInt(EXTRA_EPISODE_ID));
			if (mEpisode == null) {
				PLog.e(TAG, "Unable to get episode to view");
				finish();
			} else {
				// When another app takes the video, this activity has nothing left to show.
				if (launchNonStandardPlayer()) {
					//close this activity 
					finish();
				} else {
					getWindow().setFormat(PixelFormat.TRANSLUCENT);
					// Window features must be requested before setContentView, so this order is
					// required.
					requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide titlebar
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					setContentView(R.layout.video_viewer); // Update layout
				}
			}
		} else {
			finish();
		}
	}

	@Override
	public void onPause() {
		PLog.d(TAG, "onPause");

		super.onPause();

		try {
			if (mVideoView != null) {
				// Read before stopPlayback, which moves playback back to the start, and stored
				// under the episode ID.
				SaveVideoPosition(mVideoView.getCurrentPosition());
				mVideoView.stopPlayback(); // stop brings to 1st frame so you know where you are
				// Drops the view and controller; the next PlayVideo looks them up and wires them
				// again.
				DisposeVideo();
			}
			if (mContinuePlayingDialog != null) {
				mContinuePlayingDialog.dismiss();
				mContinuePlayingDialog = null;
			}
		} catch (Exception ex) {
			PLog.e(TAG, "Exception: " + ex.getMessage());
		}
	}

	@Override
	public void onRestart() {
		PLog.d(TAG, "onRestart");
		super.onRestart();

		mShowContinuationDialog = true;
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		PLog.d(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		mShowContinuationDialog = true;
	}

	@Override
	public void onResume() {
		PLog.d(TAG, "onResume");
		super.onResume();
		try {
			// After a restart or restored state, ask before resuming playback
			if (mShowContinuationDialog) {
				DisplayContinuationDialog();
			} else { 
				PlayVideo();
			}
		} catch (Exception ex) {
			PLog.e(TAG, "Exception: " + ex.getMessage());
		}
	}

	/**
	 * Opens the delete prompt for the finished episode before finishing, then reports completion
	 * to analytics.
	 */
	public void onCompletion(MediaPlayer notUsed) {
		PLog.d(TAG, "onCompletion called");

		if (mEpisode != null) {
			Intent epsDeleteIntent = EpisodeDeleteDialog.launchIntent(this, mEpisode.getEpisodeID());
			startActivity(epsDeleteIntent);
			Analytics.sendEpisodeComplete(mEpisode.getEpisodeID());
		}
		
		if (mVideoView != null)
			mVideoView.seekTo(0);

		finish();
	}

	/**
	 * Returns true only when a preferred player package is set, differs from this app, and the
	 * launcher reports success; otherwise the built-in VideoView is used.
	 */
	private boolean launchNonStandardPlayer() {
		VideoPlayerSelector videoPlayerPref = new VideoPlayerSelector(VideoPlayerSelector.PLAYER);
		String packageNamePlayer = videoPlayerPref.getPreferredPackageName();
		if ((packageNamePlayer != null) && (!packageNamePlayer.equals(AppInfo.getAppContext().getPackageName()))) {
			MediaFile mediaFile = new MediaFile(mEpisode.getVideoMediaID(), MediaFile.MEDIA_TYPE_VIDEO);
			return Launcher.launchViewerByPackageName(this, packageNamePlayer, Intent.ACTION_VIEW, mediaFile.FilePath());
		} else
			return false;
	}
	
	private void PlayVideo() {
		PLog.d(TAG, "PlayVideo");
		try {
			String video = getVideoSource(mEpisode.getVideoMediaID());

			// A missing or empty file comes back as null here, so the user is told and the
			// activity closes.
			if (video == null) {
				Utilities.ShowToast(
						"Your video is not currently available. Please ensure that your SD card is inserted propertly, if needed, and try again or remove and re-download the episode.",
						this);
				PLog.w(TAG, "Video not available to play: " + mEpisode.getVideoMediaID());
				finish();
			} else {
				mVideoView = ((VideoView) findViewById(R.id.surface));

				mVideoView.setVideoPath(video);
				mController = new MediaController(this);
				mController.setMediaPlayer(mVideoView);
				mController.hide();
				mVideoView.setMediaController(mController);
				mVideoView.requestFocus();
				mVideoView.setOnCompletionListener(this);
				// The saved position is applied before start so playback begins there and not at
				// zero.
				RestoreVideoPosition();
				mVideoView.start();
			}
		} catch (Exception ex) {
			PLog.e(TAG, "InitVideo error: " + ex.toString() + " " + ex.toString());
			mVideoView = null;
			mController = null;
			Utilities.ShowToast(R.string.video_init_failure, this);
			finish();
		}
	}

	private void RestoreVideoPosition() {
		MediaDAL mediaDAL = new MediaDAL();
		int position = mediaDAL.GetVideoPosition(mEpisode.getEpisodeID());
		PLog.d(TAG, "RestoreVideoPostion: " + position);
		// Positions are in milliseconds; 1500 is ignored and playback starts at 0, while 90000
		// seeks to 90 seconds.
		if (position > 2000) {
			mVideoView.seekTo(position);
		}
	}

	private void DisplayContinuationDialog() {
		// Yes calls PlayVideo, which restores the saved position; No closes the activity without
		// playing.
		AlertDialog.Builder ad = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.app_name))
			.setMessage(
				"Do you want to continue watching " 
				+ mEpisode.getGroupTitle() + ": " 
				+ mEpisode.getTitle()
				+ " where you left off?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PlayVideo();
				}})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}});
		mContinuePlayingDialog = ad.show();
	}

	private void DisposeVideo() {
		// it will be null if prior video selection failed
		if (mVideoView != null && mVideoView.isPlaying())
			mVideoView.stopPlayback();
		mVideoView = null;
		mController = null;
	}

	private String getVideoSource(int videoMediaID) throws IOException {
		MediaFile mediaFile = new MediaFile(videoMediaID, MediaFile.MEDIA_TYPE_VIDEO);

		File f = mediaFile.GetFile();

		// Returns the path only for an existing, non-empty file; a zero-length or missing file
		// gives null.
		if ((f != null) && (f.length() > 0))
			return f.getPath();
		else
			return null;
	}

	private void SaveVideoPosition(int position) {
		PLog.d(TAG, "SaveVideoPostion: " + position);
		MediaDAL mediaDAL = new MediaDAL();
		mediaDAL.SaveVideoPosition(position, mEpisode.getEpisodeID());
	}
}
