/*
 * Connects a media session to the casting controller. Transport callbacks from the session go to
 * the controller. State and position changes that the controller reports become
 * PlaybackStateCompat updates, which updateSessionState passes to the service callbacks. If
 * something is already playing, a new request stops it, sets mStoppingPriorPlayback and holds the
 * new ID in mPendingEpisodeID until the controller reports a stopped state. disconnect unregisters
 * the two listeners that the constructor adds.
 */
package com.solvolia.casting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.solvolia.core.Analytics;
import com.solvolia.core.AppInfo;
import com.solvolia.core.Episode;
import com.solvolia.core.MediaFile;
import com.solvolia.core.PLog;
import com.solvolia.ui.EpisodeDeleteDialog;
import com.solvolia.utils.FileUtils;
import com.solvolia.utils.Utilities;

import java.io.File;

public class CastingTransportControls extends MediaSessionCompat.Callback {

    private static final String TAG = PLog.makeLogTag(CastingTransportControls.class);

    /**
     * Starts as STATE_NONE at position 0, so the position listener and the Paused case have a
     * state to copy before the controller reports anything.
     */
    private PlaybackStateCompat mPlaybackState = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build();
    private PlaybackServiceCallback mServiceCallbacks;
    private CastingController mCastingController;
    private MediaSessionCompat mMediaSession;
    private StateChangeListener mStateChangeListener;
    /**
     * The episode being cast. It is copied from mPendingEpisodeID in playMedia and reset to 0 once
     * a normal stop is handled.
     */
    private int mEpisodeID;
    /**
     * The episode asked for by onPlayFromMediaId. It waits here while a prior playback is stopped,
     * and is cleared after playMedia has copied it.
     */
    private int mPendingEpisodeID;
    private Episode mEpisode;
    /**
     * The last duration put into the metadata; -1 means none has been published yet.
     */
    private long mPreviousDuration = -1;
    /**
     * Set when a playing, buffering or paused cast is stopped for a new episode. It stays set
     * until the controller reports Playing or playMedia gives up. While it is set, stopped and
     * paused states and position reports are not published.
     */
    private boolean mStoppingPriorPlayback = false;
    /**
     * Set by onStop and cleared by playMedia, so a stop the user asked for is not counted as a
     * completed episode.
     */
    private boolean mStopRequested = false;
    private String mWebServerIP;

    public CastingTransportControls(MediaSessionCompat mediaSession,
                                    PlaybackServiceCallback serviceCallbacks) {

        super();

        mMediaSession = mediaSession;
        mServiceCallbacks = serviceCallbacks;

        mCastingController = CastingController.getInstance();

        // mEpisodeID is still 0 here; playMedia passes the real ID to this listener later.
        mStateChangeListener = getNewStateChangeListener(mEpisodeID);

        mCastingController.addStateChangeListener(mStateChangeListener);
        mCastingController.addPositionChangeListener(mPositionChangeListener);
    }

    /**
     * Removes the same listener objects that the constructor added; the controller keeps calling
     * them until this runs.
     */
    public void disconnect() {
        if (mCastingController != null) {
            mCastingController.removeStateChangeListener(mStateChangeListener);
            mCastingController.removePositionChangeListener(mPositionChangeListener);
        }
    }

    private PositionChangeListener mPositionChangeListener = new PositionChangeListener() {
        @Override
        public void onPositionChange(long currentPosition, long totalDuration) {
            // Metadata is rebuilt only when the reported duration changes, for example from -1 to
            // 1800000, so the thumbnail bitmaps are not rebuilt on every tick.
            if (totalDuration != mPreviousDuration
                    && mEpisode != null && mEpisode.IsEpisode()) {

                mMediaSession.setMetadata(buildEpisodeMetadata(mEpisode, totalDuration));
                mPreviousDuration = totalDuration;
            }

            // Copies the last state and changes only the position, keeping the state, speed and
            // actions.
            if (!mStoppingPriorPlayback) {
                updateSessionState(new PlaybackStateCompat.Builder(mPlaybackState)
                        .setActiveQueueItemId(mEpisodeID)
                        .setState(mPlaybackState.getState(), currentPosition, mPlaybackState.getPlaybackSpeed())
                        .build());
            }
        }
    };

    /**
     * Builds the listener that maps controller states to session states. It keeps its own episode
     * ID, set through setEpisodeID, and uses it as the active queue item.
     */
    private StateChangeListener getNewStateChangeListener(int episodeID) {

        StateChangeListener listener = new StateChangeListener() {
            int mListenerEpisodeID = 0;

            @Override
            public void onStateChange(CastingController.State state) {

                PLog.d(TAG, "CastingController sent new state: " + state);

                switch (state) {
                    case Stopped:
                    case Disconnected:
                    case Idle:
                        // An episode that the user or a new cast stopped is not complete.
                        boolean complete = !mStopRequested && !mStoppingPriorPlayback;
                        // Analytics fire for any nonzero ID, while the delete prompt needs a
                        // positive one; an ID of -3 would be reported as complete but would get no
                        // dialog.
                        if (complete && mEpisodeID != 0) {
                            Analytics.sendEpisodeComplete(mEpisodeID);
                        }

                        if (complete && mEpisodeID > 0) {
                            Context context = AppInfo.getAppContext();
                            context.startActivity(EpisodeDeleteDialog.launchIntent(context, mEpisodeID));
                        }
                        // A normal stop publishes STOPPED with only play-from-media-id offered,
                        // tells the service, shuts down the web server and forgets the episode.
                        if (!mStoppingPriorPlayback) {
                            updateSessionState(new PlaybackStateCompat.Builder()
                                    .setActiveQueueItemId(mListenerEpisodeID)
                                    .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
                                    .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                                    .build());

                            mServiceCallbacks.onPlaybackStop();

                            if (mCastingController.webServerIsRunning()) {
                                PLog.d(TAG, "Stopping web server");
                                mCastingController.stopWebServer();
                            }

                            mEpisodeID = 0;
                        } else if (mPendingEpisodeID != 0) {
                            // The prior playback has stopped, so start the pending episode, once
                            playMedia();
                            // Cleared only after playMedia, which reads it into mEpisodeID;
                            // clearing it first would start episode 0. mStoppingPriorPlayback
                            // stays set until Playing arrives.
                            mPendingEpisodeID = 0;
                        }
                        break;

                    case Paused:
                        // Keeps the last position that the position listener published, and offers
                        // play and stop only when the controller supports them.
                        if (!mStoppingPriorPlayback) {
                            updateSessionState(new PlaybackStateCompat.Builder()
                                    .setActiveQueueItemId(mListenerEpisodeID)
                                    .setState(PlaybackStateCompat.STATE_PAUSED, mPlaybackState.getPosition(), 0)
                                    .setActions((mCastingController.canPausePlay() ? PlaybackStateCompat.ACTION_PLAY : 0)
                                            | (mCastingController.canStop() ? PlaybackStateCompat.ACTION_STOP : 0)
                                            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                                    .build());
                        }
                        break;

                    case Playing:
                        // The new cast has started, so stopped states and position reports are
                        // published again from here on.
                        mStoppingPriorPlayback = false;
                        updateSessionState(new PlaybackStateCompat.Builder()
                                .setActiveQueueItemId(mListenerEpisodeID)
                                .setState(PlaybackStateCompat.STATE_PLAYING, mPlaybackState.getPosition(), 1)
                                .setActions((mCastingController.canFastForward() ? PlaybackStateCompat.ACTION_FAST_FORWARD : 0)
                                        | (mCastingController.canPausePlay() ? PlaybackStateCompat.ACTION_PAUSE : 0)
                                        | (mCastingController.canRewind() ? PlaybackStateCompat.ACTION_REWIND : 0)
                                        | (mCastingController.canSeek() ? PlaybackStateCompat.ACTION_SEEK_TO : 0)
                                        | (mCastingController.canStop() ? PlaybackStateCompat.ACTION_STOP : 0)
                                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                                .build());
                        break;

                    case Buffering:
                        // Buffering is shown as paused with an unknown position, but it offers the
                        // same seek, rewind and fast-forward actions as Playing, with play in
                        // place of pause.
                        updateSessionState(new PlaybackStateCompat.Builder()
                                .setActiveQueueItemId(mListenerEpisodeID)
                                .setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
                                .setActions((mCastingController.canFastForward() ? PlaybackStateCompat.ACTION_FAST_FORWARD : 0)
                                        | (mCastingController.canPausePlay() ? PlaybackStateCompat.ACTION_PLAY : 0)
                                        | (mCastingController.canRewind() ? PlaybackStateCompat.ACTION_REWIND : 0)
                                        | (mCastingController.canSeek() ? PlaybackStateCompat.ACTION_SEEK_TO : 0)
                                        | (mCastingController.canStop() ? PlaybackStateCompat.ACTION_STOP : 0)
                                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                                .build());
                        break;

                    case Pairing:
                    case WaitingForPin:
                    case WaitingForUser:
                    case Unknown:
                        // Pairing and other setup states carry no actions and no known position.
                        updateSessionState(new PlaybackStateCompat.Builder()
                                .setActiveQueueItemId(mListenerEpisodeID)
                                .setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
                                .build());
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void setEpisodeID(int episodeID) {
                mListenerEpisodeID = episodeID;
            }
        };

        // Only the constructor calls this method, and it passes 0.
        listener.setEpisodeID(episodeID);

        return listener;
    }

    @Override
    public void onPlayFromMediaId(String uri, Bundle extras) {
        // The media ID is the episode number as text, so "42" gives 42. 0 is the fallback, and an
        // ID of 0 is not played.
        mPendingEpisodeID = Utilities.parseInt(uri, 0);

        PLog.d(TAG, "Casting episode " + mPendingEpisodeID);

        mEpisode = new Episode(mPendingEpisodeID);

        if (mPendingEpisodeID != 0 && mEpisode.IsEpisode()) {

            // When the controller is busy, it is stopped and the play is deferred; the Stopped,
            // Idle or Disconnected state that follows calls playMedia. In any other state the
            // episode plays at once.
            switch (mCastingController.getState()) {
                case Playing:
                case Buffering:
                case Paused:
                    PLog.d(TAG, "Stopping currently playing video");
                    mStoppingPriorPlayback = true;
                    mCastingController.stopPlayer();
                    break;

                default:
                    break;
            }

            if (!mStoppingPriorPlayback) {
                playMedia();
            }
        }
    }

    /**
     * Needs mPendingEpisodeID and mEpisode to be set. The new ID goes to mEpisodeID and to the
     * state listener before anything can fail, so later states carry it.
     */
    private void playMedia() {
        mEpisodeID = mPendingEpisodeID;
        mStateChangeListener.setEpisodeID(mEpisodeID);
        mStopRequested = false;

        mWebServerIP = mCastingController.startWebServer(AppInfo.getAppContext());

        // A null address means no server is running, so nothing is cast and the service hears of
        // no start.
        if (mWebServerIP != null) {
            String streamURL;

            try {
                MediaFile video = new MediaFile(mEpisode.getVideoMediaID(), MediaFile.MEDIA_TYPE_VIDEO);
                // A missing video file ends the attempt and clears the flag, so later stopped
                // states are handled normally.
                if (!video.Exists) {
                    mStoppingPriorPlayback = false;
                    mCastingController.stopWebServer();
                    return;
                }

                streamURL = Utilities.HtmlEncode(String.format("http://%s/droidtv%s", mWebServerIP, video.GetFile().getAbsolutePath()));
            } catch (Exception e) {
                PLog.e(TAG, "Error getting video media.", e);
                mStoppingPriorPlayback = false;
                // On an error the player is stopped as well as the server.
                mCastingController.stopPlayer();
                mCastingController.stopWebServer();
                return;
            }

            String thumbnailURL = null;
            // Thumbnail order: the bundled casting icon in the cache folder first, then the
            // episode's thumbnail, otherwise none.
            File castingIconFile = getCastingIconFile();
            if (castingIconFile != null && castingIconFile.exists()) {
                thumbnailURL = Utilities.HtmlEncode(String.format("http://%s/droidtv%s", mWebServerIP, castingIconFile.getAbsolutePath()));
            } else {
                MediaFile thumbnail = new MediaFile(mEpisode.getThumbnailMediaID(), MediaFile.MEDIA_TYPE_THUMBNAIL);
                File f = thumbnail.GetFile();
                if (f != null && f.exists()) {
                    thumbnailURL = Utilities.HtmlEncode(String.format("http://%s/droidtv%s", mWebServerIP, thumbnail.GetFile().getAbsolutePath()));
                }
            }

            mCastingController.playMedia(streamURL, thumbnailURL, mEpisode.getGroupTitle() + " - " + mEpisode.getTitle(), mEpisode.getDescription());

            // The duration stays -1 here until the position listener reports the real one.
            mMediaSession.setMetadata(buildEpisodeMetadata(mEpisode, -1));

            mServiceCallbacks.onPlaybackStart();
        }
    }

    @Override
    public void onPlay() {
        PLog.v(TAG, "onPlay");

        mCastingController.play();
    }

    @Override
    public void onPause() {
        PLog.v(TAG, "onPause");

        mCastingController.pause();
    }

    @Override
    public void onRewind() {
        PLog.v(TAG, "onRewind");

        mCastingController.rewindPlayer();
    }

    @Override
    public void onFastForward() {
        PLog.v(TAG, "onFastForward");

        mCastingController.fastForwardPlayer();
    }

    @Override
    public void onStop() {
        PLog.v(TAG, "onStop");

        // Marked before stopping, so the stopped state this triggers is not reported as
        // completion.
        mStopRequested = true;
        mCastingController.stopPlayer();
    }

    @Override
    public void onSeekTo(long position) {
        PLog.v(TAG, "onSeekTo " + position);

        mCastingController.seekPlayer(position);
    }

    /**
     * The duration comes from the controller's position reports, or is -1 when none has come yet.
     */
    private MediaMetadataCompat buildEpisodeMetadata(Episode episode, long duration) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                        String.valueOf(episode.getEpisodeID()))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, episode.getGroupTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, episode.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, episode.getDescription())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, episode.getBitmapForThumbnail())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, episode.getBitmapForThumbnail())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build();
    }

    /**
     * Caches the state so the position listener and the Paused case can build on it, then passes
     * it to the service.
     */
    private void updateSessionState(PlaybackStateCompat newState) {
        mPlaybackState = newState;

        mServiceCallbacks.onPlaybackStateUpdated(newState);
    }

    /**
     * Copies the bundled asset into the cache folder on first use and reuses it after that. The
     * cache folder is one that WebServer serves, and the caller still checks for null and
     * existence.
     */
    private File getCastingIconFile() {
        Context context = AppInfo.getAppContext();

        File castingIconFile = new File(context.getCacheDir(), "CastingIcon.png");

        if (!castingIconFile.exists()) {
            castingIconFile = FileUtils.copyAssetToFile("CastingIcon.png", castingIconFile);
        }

        return castingIconFile;
    }
}
