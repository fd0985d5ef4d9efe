/*
 * Lets the casting controls tell the playback service about starts, stops and new session states.
 */
package com.solvolia.casting;

import android.support.v4.media.session.PlaybackStateCompat;

public interface PlaybackServiceCallback {
    void onPlaybackStart();

    void onPlaybackStop();

    void onPlaybackStateUpdated(PlaybackStateCompat newState);
}
