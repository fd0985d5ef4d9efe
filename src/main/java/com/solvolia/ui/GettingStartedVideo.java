/*
 * Plays the getting-started video full screen from a URL held in a string resource, and closes
 * itself when playback completes. Playback is built in onResume and torn down in onPause. The
 * position is saved in between, so returning to the activity resumes where it left off. Any
 * failure while setting up the video shows a toast and finishes the activity.
 */
package com.solvolia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solvolia.core.PLog;
import com.solvolia.droidtv2.R;
import com.solvolia.utils.Utilities;

public class GettingStartedVideo extends Activity implements MediaPlayer.OnCompletionListener
{
    //============================================================================
    //====  Members
    static final String TAG = PLog.makeLogTag(GettingStartedVideo.class);

    private VideoView mVideoView;
    private MediaController mController;
    /**
     * Playback position in milliseconds. It is saved on pause and passed to seekTo when playback
     * is rebuilt. It is reset to 0 on each creation, so it does not survive the activity being
     * recreated.
     */
    private int mCurrentVideoPosition;

    //============================================================================
    //== Intent factory
    public static Intent LaunchIntent(Context context)
    {
        return new Intent(context, GettingStartedVideo.class);
    }

    //============================================================================
    //====  onCreate
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mCurrentVideoPosition = 0;

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Window features must be requested before setContentView, because requestWindowFeature
        // throws once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_viewer);
    }

    //============================================================================
    //====  onPause override
    @Override
    public void onPause()
    {
        PLog.d(TAG, "onPause");
        super.onPause();

        try
        {
            if (mVideoView != null)
            {
                // The position is read before DisposeVideo drops the view reference, so the next
                // PlayVideo can seek back to it.
                mCurrentVideoPosition = mVideoView.getCurrentPosition();
                DisposeVideo();
            }
        }
        catch (Exception e)
        {
            PLog.e(TAG, "Exception: " + e.getMessage());
        }
    }

    //============================================================================
    //====  onResume override
    @Override
    public void onResume()
    {
        PLog.d(TAG, "onResume");
        super.onResume();
        // Runs on first show and after every pause, because onPause discards the view reference
        // and the controller.
        PlayVideo();
    }

    //============================================================================
    //====  onCompletion
    @Override
    public void onCompletion(MediaPlayer notUsed)
    {
        PLog.d(TAG, "onCompletion called");

        // When the video finishes, the activity ends and control returns to whatever launched it.
        finish();
    }

    //============================================================================
    //====  PlayVideo
    private void PlayVideo()
    {
        PLog.d(TAG, "PlayVideo");

        try
        {
            // The VideoView is looked up again on each call because DisposeVideo dropped the
            // previous reference.
            mVideoView = (VideoView) findViewById(R.id.surface);

            Uri videoUri = Uri.parse(Utilities.getStringResource(R.string.getting_started_video_url));
            mVideoView.setVideoURI(videoUri);
            mController = new MediaController(this);
            mController.setMediaPlayer(mVideoView);
            mController.hide();
            mVideoView.setMediaController(mController);
            mVideoView.requestFocus();
            mVideoView.setOnCompletionListener(this);
            // Seeking before start resumes from the saved position; on first play that position is
            // 0.
            mVideoView.seekTo(mCurrentVideoPosition);
            mVideoView.start();
        }
        catch (Exception e)
        {
            PLog.e(TAG, "InitVideo error: " + e.toString() + " " + e.toString());
            // Both references are cleared so that onPause skips disposal of a half-built player.
            mVideoView = null;
            mController = null;

            Utilities.ShowToast(R.string.video_init_failure, this);
            finish();
        }
    }

    //============================================================================
    //====  DisposeVideo
    private void DisposeVideo()
    {
        // stopPlayback is called only while playing; for a view that is not playing, only the
        // references are dropped.
        if (mVideoView != null &&  mVideoView.isPlaying())
        {
            mVideoView.stopPlayback();
        }
        mVideoView = null;
        mController = null;
    }
}
