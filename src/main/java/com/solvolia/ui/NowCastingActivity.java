/*
 * Shows the episode being cast and lets the user control playback on the casting device. The
 * activity binds to CastingService and builds a MediaControllerCompat from its session token. From
 * then on, play, pause, stop, rewind, fast-forward and seek commands go through the transport
 * controls. Meanwhile the controller callback refreshes the view and closes the screen on stop,
 * error or loss of the service. The episode comes from the launch intent, saved state or session
 * metadata, and device capabilities and position are read from CastingController. Seeks are
 * throttled so only one is in flight and the newest request waits behind it.
 */
package com.solvolia.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvolia.casting.CastingController;
import com.solvolia.casting.CastingDevicePicker;
import com.solvolia.casting.CastingService;
import com.solvolia.core.Episode;
import com.solvolia.database.EpisodeDAL;
import com.solvolia.core.PLog;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.ToolbarManager;
import com.solvolia.utils.Utilities;

public class NowCastingActivity extends AppCompatActivity
        implements View.OnClickListener, ServiceConnection {
    //========================================================================
    //==== constants
    private static final String TAG = PLog.makeLogTag(NowCastingActivity.class);
    public static final String EXTRA_EPISODE_ID = "episodeID";
    public static final String EXTRA_SHOULD_LAUNCH = "shouldLaunch";
    /**
     * Positions are in milliseconds, and -1 matches PlaybackStateCompat's unknown-position value.
     * A real seek target is not negative, because skip-back clamps at 0 and seek-bar progress
     * starts at 0.
     */
    private static final long UNKNOWN_POSITION = -1;
    private static final long NOT_SEEKING = -1;

    // member variables
    private ToolbarManager _toolbarManager = null;
    private int mEpisodeID = 0;
    private Episode mEpisode = null;
    /**
     * True while a playFromMediaId request is still owed to the session. playFromMediaID clears it
     * after sending, so one launch intent starts playback once.
     */
    boolean mShouldLaunch;
    /**
     * Records whether bindService succeeded, so that onDestroy only unbinds a real binding.
     */
    private boolean mIsBound = false;

    /**
     * Null until onServiceConnected, and null again after disconnect or destroy. Uses outside the
     * callback check for null; the callback is registered only while the controller exists.
     */
    private MediaControllerCompat mMediaController;
    private ImageView mPlayButton;

    /*
    The last sent seek position, or NOT_SEEKING if no seek is waiting to be acknowledged.
     */
    private long mCurrentlySeekingTo = NOT_SEEKING;

    /*
    The most recent position requested while a seek was still pending. It is sent once the
    pending seek has been acknowledged.
    */
    private long mQueuedSeekToPosition = NOT_SEEKING;

    /*
    Where the user last dragged the seek bar, in seconds. It outlives the listener, which each view
    update replaces.
     */
    private int mSeekBarProgress = 0;

    public static Intent LaunchIntent(Context context, int episodeID, boolean shouldLaunch) {
        Intent intent = new Intent(context, NowCastingActivity.class);
        intent.putExtra(EXTRA_EPISODE_ID, episodeID);
        intent.putExtra(EXTRA_SHOULD_LAUNCH, shouldLaunch);
        // SINGLE_TOP sends a relaunch to an instance already at the top through onNewIntent,
        // instead of stacking a second screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.d(TAG, "onCreate");

        CastingController castingController = CastingController.getInstance();
        // With no connected device there is nothing to control, so the picker is told to
        // disconnect and the screen closes at once.
        if (!castingController.isConnected()) {
            Utilities.ShowToast(R.string.toast_no_caster_selected, this);
            CastingDevicePicker.getInstance().disconnectCastingDevice();
            finish();
        } else {
            if (savedInstanceState == null) {
                Intent intent = getIntent();
                // Missing extras fall back to episode 0, which the check below rejects, and to no
                // launch.
                mEpisodeID = intent.getIntExtra(EXTRA_EPISODE_ID, 0);
                mShouldLaunch = intent.getBooleanExtra(EXTRA_SHOULD_LAUNCH, false);
            } else {
                // restored state, e.g. after device rotation
                mEpisodeID = savedInstanceState.getInt(EXTRA_EPISODE_ID);
                mShouldLaunch = false; // never initiate playback from restored state
            }

            mEpisode = new Episode(mEpisodeID);

            // Either check fails for an episode that is no longer on this client. The screen then
            // closes before any view or service work.
            if (mEpisodeID == 0 || !mEpisode.IsEpisode()) {
                Utilities.ShowToast(R.string.toast_removed_from_client, this);
                finish();
            } else {
                setContentView(R.layout.activity_now_casting);
                mPlayButton = (ImageView) findViewById(R.id.imgPlayPause);
                // The controller is still null here. This first pass fills in episode details and
                // capabilities but leaves the play/pause icon as laid out.
                updateView();
                setClickListeners();

                Intent intent = new Intent(this, CastingService.class);

                // using `0` as flag will prevent the service from being created if it's not already running.
                mIsBound = bindService(intent, this, 0);

                // Created only on this path; onResume checks for null because the early-finish
                // branches skip it.
                _toolbarManager = new ToolbarManager(this, EpisodeDAL.ViewFilterType.EpisodeList, "Casting");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // accept updated input from the new intent
        mShouldLaunch = intent.getBooleanExtra(EXTRA_SHOULD_LAUNCH, false);
        int episodeID = intent.getIntExtra(EXTRA_EPISODE_ID, 0);
        // The Episode is rebuilt only when the ID changes, which avoids reloading the same
        // episode.
        if (episodeID != mEpisodeID) {
            mEpisodeID = episodeID;
            mEpisode = new Episode(mEpisodeID);
        }
        PLog.v(TAG, String.format("onNewIntent: episodeID=%d, shouldLaunch=%b", mEpisodeID, mShouldLaunch));
        // If there is no controller yet, playFromMediaID only starts the service and leaves
        // mShouldLaunch set, so playback is requested on connection.
        if (mShouldLaunch) {
            playFromMediaID();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PLog.v(TAG, "onStart");
        // Runs on every start, so returning from the background asks for the service again. The
        // flag-0 binding from onCreate connects only once a service is running.
        CastingService.launchService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_toolbarManager != null) {
            _toolbarManager.setCastingIcon();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Both values are saved, but onCreate restores only the ID and forces the launch flag off.
        savedInstanceState.putInt(EXTRA_EPISODE_ID, mEpisodeID);
        savedInstanceState.putBoolean(EXTRA_SHOULD_LAUNCH, mShouldLaunch);
        super.onSaveInstanceState(savedInstanceState);
    }

    //=======================================================================
    //=== onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return _toolbarManager.onCreateOptionsMenu(menu);
    }

    //=======================================================================
    //=== onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return _toolbarManager.onOptionsItemSelected(item);
    }

    /**
     * Registered only while mMediaController exists. Every non-null state change ends by redrawing
     * the view.
     */
    private MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state == null) {
                PLog.d(TAG, "NULL state in onPlaybackStateChanged");
            } else {
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_STOPPED:
                        // A stopped session ends the screen; the controller and the binding are
                        // released in onDestroy.
                        finish();
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        break;
                    // A PLAYING state counts as acknowledgement of the pending seek. Example: a
                    // seek to 60000 is in flight and the user asks for 90000 and then 120000, so
                    // 120000 is queued. On PLAYING, 120000 is sent and becomes the new pending
                    // seek.
                    case PlaybackStateCompat.STATE_PLAYING:
                        if (mCurrentlySeekingTo != NOT_SEEKING) {
                            mCurrentlySeekingTo = NOT_SEEKING;
                            // if we have set an intermediate seek position, we will seek after the first acknowledged.
                            if (mQueuedSeekToPosition != NOT_SEEKING) {
                                mMediaController.getTransportControls().seekTo(mQueuedSeekToPosition);
                                mCurrentlySeekingTo = mQueuedSeekToPosition;
                                mQueuedSeekToPosition = NOT_SEEKING;
                            }
                        }

                        break;
                    case PlaybackStateCompat.STATE_ERROR:
                        Utilities.ShowToast("An unexpected error happened while casting. Please try again", getBaseContext());
                        finish();
                        break;
                }
                updateView();
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            PLog.v(TAG, "onMetadataChanged " + metadata.getBundle().toString());
            // The session's media ID is the episode ID as a string, the same value playFromMediaID
            // sends. A change rebuilds mEpisode before redrawing.
            int episodeID = Utilities.parseInt(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), 0);
            if (episodeID != mEpisodeID) {
                mEpisodeID = episodeID;
                mEpisode = new Episode(mEpisodeID);
            }
            updateView();
        }
    };

    /**
     * Handle clicks for various UI elements
     */
    @Override
    public void onClick(View v) {
        // Clicks are ignored before the service connects, or while there is no playback state yet.
        if (mMediaController == null || mMediaController.getPlaybackState() == null
                || mMediaController.getTransportControls() == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.imgPlayPause:
                // Toggles on the current state: only PLAYING sends pause, and any other state
                // sends play.
                if (mMediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                    mMediaController.getTransportControls().pause();
                } else {
                    mMediaController.getTransportControls().play();
                }
                break;
            case R.id.imgStop:
                mMediaController.getTransportControls().stop();
                break;

            case R.id.imgRewind:
                mMediaController.getTransportControls().rewind();
                break;

            case R.id.imgFastForward:
                mMediaController.getTransportControls().fastForward();
                break;
            case R.id.imgSkipBack:
                // Skip-back starts from the newest intended position. That is the player's
                // position when no seek is pending, otherwise the queued target, otherwise the
                // pending one.
                long playerPosition = UNKNOWN_POSITION;
                if (mCurrentlySeekingTo == NOT_SEEKING) {
                    playerPosition = mMediaController.getPlaybackState().getPosition();
                } else if (mQueuedSeekToPosition != NOT_SEEKING) {
                    playerPosition = mQueuedSeekToPosition;
                } else {
                    playerPosition = mCurrentlySeekingTo;
                }

                // A -1 from getPosition means the position is unknown, and then nothing is sent.
                if (playerPosition != UNKNOWN_POSITION) {
                    // Example: from 20000 ms, going 30 s back gives -10000, which is clamped to 0;
                    // from 95000 it gives 65000.
                    playerPosition = playerPosition - (30 * 1000);
                    if (playerPosition < 0) playerPosition = 0;

                    seekToPosition(playerPosition);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        PLog.d(TAG, "onDestroy");
        if (mMediaController != null) {
            // The callback is removed before the binding is released, so no further state changes
            // are delivered to this activity.
            mMediaController.unregisterCallback(mMediaControllerCallback);
            mMediaController = null;
        }
        if (mIsBound) {
            unbindService(this);
            mIsBound = false;
        }
        super.onDestroy();
    }

    // ServiceConnection overrides
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        PLog.v(TAG, "onServiceConnected: " + binder);
        // Binders of any other type are ignored, which leaves the controller null and the click
        // handlers inert.
        if (binder instanceof CastingService.CastingServiceBinder) {
            try {
                CastingService castingService = ((CastingService.CastingServiceBinder) binder).getService();
                MediaSessionCompat.Token token = castingService.getSessionToken();
                mMediaController = new MediaControllerCompat(this, token);
                // Unregistering first keeps a repeated connection from registering the same
                // callback twice.
                mMediaController.unregisterCallback(mMediaControllerCallback);
                mMediaController.registerCallback(mMediaControllerCallback);
                // Now that the controller exists, any launch owed from the intent is sent, and the
                // view picks up the session state.
                playFromMediaID();
                updateView();
            } catch (RemoteException e) {
                PLog.d(TAG, e.toString());
                if (mMediaController != null) {
                    mMediaController.unregisterCallback(mMediaControllerCallback);
                }
                mMediaController = null;
                finish();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        PLog.v(TAG, "onServiceDisconnected");
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mMediaControllerCallback);
            mMediaController = null;
        }

        // Losing the service leaves no session to control, so the screen closes.
        finish();
    }

    // View update methods
    private void updateView() {
        // Views are looked up on every call. This needs setContentView to have run and mEpisode to
        // be non-null, which onCreate ensures before its first call.
        ImageView imgShowThumbnail = (ImageView) findViewById(R.id.imgShowThumbnail);
        imgShowThumbnail.setImageBitmap(mEpisode.getBitmapForThumbnail());
        ((TextView) findViewById(R.id.txtShowTitle)).setText(mEpisode.getGroupTitle());
        ((TextView) findViewById(R.id.txtEpisodeTitle)).setText(mEpisode.getTitle());
        ((TextView) findViewById(R.id.txtEpisodeDescription)).setText(mEpisode.getDescription());
        ((TextView) findViewById(R.id.txtAirDate)).setText(mEpisode.getAirDateMmDdYyyy());
        ((TextView) findViewById(R.id.txtSeasonEpisode))
                .setText(String.format("Season: %d  Episode: %d", mEpisode.getSeasonNum(), mEpisode.getEpisodeNum()));

        CastingController castingController = CastingController.getInstance();

        // The device name is read only while connected, because getConnectedDevice is used without
        // a null check.
        if (castingController.isConnected()) {
            ((TextView) findViewById(R.id.txtCastingTo))
                    .setText("Casting to " + castingController.getConnectedDevice().getFriendlyName());
        } else {
            ((TextView) findViewById(R.id.txtCastingTo)).setText("No casting device selected");
        }

        updateProgressBar(castingController);

        setVisibleOrGone(R.id.imgPlayPause, castingController.canPausePlay());
        if (mMediaController != null && mMediaController.getPlaybackState() != null) {
            updatePlayPauseIcon(mMediaController.getPlaybackState().getState());
        }
        // Each control and its spacer share one capability flag, so hiding a button also removes
        // its gap.
        setVisibleOrGone(R.id.imgSkipBack, castingController.canSeek());
        setVisibleOrGone(R.id.spcSkipBack, castingController.canSeek());

        setVisibleOrGone(R.id.imgRewind, castingController.canRewind());
        setVisibleOrGone(R.id.spcRewind, castingController.canRewind());

        setVisibleOrGone(R.id.imgStop, castingController.canStop());
        setVisibleOrGone(R.id.spcStop, castingController.canStop());

        setVisibleOrGone(R.id.imgFastForward, castingController.canFastForward());
        setVisibleOrGone(R.id.spcFastForward, castingController.canFastForward());

        SeekBar spbProgress = (SeekBar) findViewById(R.id.pbProgress);
        if (castingController.canSeek()) {
            spbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUserTouch) {
                    // Only user drags are recorded. Progress set by updateProgressBar arrives with
                    // fromUserTouch false and is ignored.
                    if (fromUserTouch) {
                        mSeekBarProgress = progress;
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // not implemented
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seek-bar units are seconds, so a release at 95 sends seekTo(95000). It goes
                    // through the same throttle as skip-back.
                    seekToPosition(mSeekBarProgress * 1000L);
                }
            });
        } else {
            // Without seek support the listener is removed, so dragging sends nothing.
            spbProgress.setOnSeekBarChangeListener(null);
        }
    }

    private void updateProgressBar(CastingController castingController) {
        long duration = castingController.getDuration();
        // A duration of 0 or less means the device reports neither duration nor position. In that
        // case the position text, the bar and the duration text are hidden.
        boolean canGetDurationAndPosition = duration > 0;
        if (canGetDurationAndPosition) {
            long position = castingController.getPosition();
            ((TextView) findViewById(R.id.txtCurrentPosition)).setText(Utilities.formatDurationMs(position));
            int positionInSeconds = (int) (position / 1000);

            SeekBar spbProgress = (SeekBar) findViewById(R.id.pbProgress);
            // The bar works in whole seconds. Example: a duration of 3600000 ms gives a max of
            // 3600, and a position of 125400 ms gives progress 125, with the fraction dropped by
            // integer division.
            spbProgress.setMax((int) (duration / 1000));
            spbProgress.setProgress(positionInSeconds);

            ((TextView) findViewById(R.id.txtDuration)).setText(Utilities.formatDurationMs(duration));
        }

        setVisibleOrGone(R.id.txtCurrentPosition, canGetDurationAndPosition);
        setVisibleOrGone(R.id.pbProgress, canGetDurationAndPosition);
        setVisibleOrGone(R.id.txtDuration, canGetDurationAndPosition);
    }

    private void updatePlayPauseIcon(int playbackState) {
        // Shows the pause icon while playing or heading towards play (buffering, connecting,
        // skipping). Shows the play icon for stopped, paused, error, fast-forward, rewind and
        // none. Any other value leaves the icon unchanged.
        switch (playbackState) {
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_NONE:
                mPlayButton.setImageResource(R.drawable.ic_play_circle_outline_black_24dp); // TODO what icon?
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                mPlayButton.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                mPlayButton.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                mPlayButton.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                break;
        }
    }

    private void setVisibleOrGone(int resourceID, boolean visible) {
        View view = findViewById(resourceID);
        // Missing views are skipped, so layouts without a given control still work.
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setClickListeners() {
        findViewById(R.id.imgPlayPause).setOnClickListener(this);
        findViewById(R.id.imgSkipBack).setOnClickListener(this);
        findViewById(R.id.imgRewind).setOnClickListener(this);
        findViewById(R.id.imgStop).setOnClickListener(this);
        findViewById(R.id.imgFastForward).setOnClickListener(this);
        findViewById(R.id.pbProgress).setOnClickListener(this);
    }

    private void playFromMediaID() {
        if (mMediaController != null) {
            if (mShouldLaunch) {
                // Sent once: clearing the flag keeps a later reconnection from restarting the
                // episode.
                mMediaController.getTransportControls().playFromMediaId(String.valueOf(mEpisodeID), null);
                mShouldLaunch = false;
            }
        } else {
            // Without a controller, only the service is started; mShouldLaunch stays set for
            // onServiceConnected.
            CastingService.launchService(this);
        }
    }

    private void seekToPosition(long position) {
        // no media session to seek in until the service is connected
        if (mMediaController == null) {
            return;
        }
        // If we are not currently seeking, send the seek right away. If we are currently
        // seeking, queue the position which will be sent when the previous seek has been acknowledged.
        if (mCurrentlySeekingTo == NOT_SEEKING) {
            mMediaController.getTransportControls().seekTo(position);
            mCurrentlySeekingTo = position;
        } else {
            // Only the newest queued position is kept and earlier ones are overwritten. While a
            // seek is pending, at most one more seek goes out when it is acknowledged.
            mQueuedSeekToPosition = position;
        }
    }
}
