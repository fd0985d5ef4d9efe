/*
 * Creates a MediaSessionCompat in onCreate and attaches CastingTransportControls as its callback.
 * Bound clients reach the service through the binder and take the session token to control it. The
 * controls report back through PlaybackServiceCallback. A start activates the session and also
 * starts the service. A stop deactivates the session and stops the service. State updates go
 * straight onto the session. onDestroy disconnects the controls before releasing the session.
 */
package com.solvolia.casting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.solvolia.core.PLog;

/**
 * Owns the media session of a cast. NowCastingActivity binds to it and drives the cast through the
 * session, whose callback, CastingTransportControls, reports back here.
 */
public class CastingService extends Service implements PlaybackServiceCallback {
    private static final String TAG = PLog.makeLogTag(CastingService.class);

    /**
     * Returns this instance directly, so it can only be used by clients in the same process.
     */
    private final IBinder mBinder = new CastingServiceBinder();
    private MediaSessionCompat mMediaSession;
    private CastingTransportControls mTransportControls;

    public class CastingServiceBinder extends Binder {
        public CastingService getService() {
            return CastingService.this;
        }
    }

    public static void launchService(Context context) {
        context.startService(new Intent(context, CastingService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaSession = new MediaSessionCompat(this, TAG);
        mTransportControls = new CastingTransportControls(mMediaSession, this);
        // With FLAG_HANDLES_TRANSPORT_CONTROLS, transport commands such as play and pause reach
        // the session, and from there the callback set just above.
        mMediaSession.setCallback(mTransportControls);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public MediaSessionCompat.Token getSessionToken() {
        // Valid only after onCreate has built the session, which the system does before onBind.
        return mMediaSession.getSessionToken();
    }

    @Override
    public void onPlaybackStart() {
        // Activating the session makes it visible to media controllers while the cast plays.
        mMediaSession.setActive(true);
        // Started as well as bound, so the cast goes on when the remote control screen closes.
        launchService(this);
    }

    @Override
    public void onPlaybackStop() {
        mMediaSession.setActive(false);
        // stopSelf only ends the started state. Android keeps a service alive while any client is
        // still bound to it.
        stopSelf();
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat newState) {
        mMediaSession.setPlaybackState(newState);
    }

    @Override
    public void onDestroy() {
        PLog.v(TAG, "onDestroy");
        // The controls are disconnected first, while the session they were given has not yet been
        // released.
        mTransportControls.disconnect();
        mMediaSession.release();
        super.onDestroy();
    }
}
