/*
 * Stands in for the system media session service in Robolectric by shadowing MediaSession,
 * MediaController and their TransportControls, all sharing two static maps keyed by session token.
 * Constructing a session registers it under its token, and constructing a controller appends it to
 * that token's list. Setting a session's playback state or metadata writes it to the real session,
 * then copies it into every registered controller's shadow and fires that controller's callbacks.
 * A transport command finds its controller through reflection, looks up the session by the
 * controller's token and calls the session's callback directly, so the session must be constructed
 * before its controllers issue commands.
 */
package host;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The system's media session service, as the host plays it: a controller's transport controls
 * reach its session's callback, and the session's state and metadata reach its controllers.
 */
public class MediaSessions {
    /**
     * Identity maps compare tokens by reference, so a controller finds its session only when it
     * was built with the very Token object the session handed out, not merely an equal one.
     */
    private static final Map<MediaSession.Token, MediaSession> sessions = new IdentityHashMap<>();
    /**
     * Several controllers may share one token; each is appended in construction order and all of
     * them receive every state and metadata update.
     */
    private static final Map<MediaSession.Token, List<MediaController>> controllers = new IdentityHashMap<>();

    /**
     * Empties both maps so that sessions and controllers from earlier work no longer receive
     * updates or answer commands.
     */
    @Resetter
    public static void reset() {
        sessions.clear();
        controllers.clear();
    }

    /**
     * A session with no controllers gets a fresh empty list that is never stored, so the update
     * loops simply do nothing.
     */
    private static List<MediaController> controllersOf(MediaSession session) {
        List<MediaController> list = controllers.get(session.getSessionToken());
        return list == null ? new ArrayList<>() : list;
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct void setPlaybackState(PlaybackState state);

        @Direct void setMetadata(MediaMetadata metadata);
    }

    @Implements(value = MediaSession.class, isInAndroidSdk = false)
    public static class Session extends ShadowMediaSession {
        @RealObject private MediaSession session;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            // The parent shadow's constructor runs first, before the token is read and used as the
            // key.
            super.__constructor__(context, tag);
            sessions.put(session.getSessionToken(), session);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            // The new state is stored on the real session first, then pushed to each controller; a
            // controller's shadow state is set before its callbacks fire, so a callback that reads
            // the controller sees the new value.
            reflector(SessionReflector.class, session).setPlaybackState(state);
            for (MediaController controller : controllersOf(session)) {
                ShadowMediaController shadow = Shadow.extract(controller);
                shadow.setPlaybackState(state);
                shadow.executeOnPlaybackStateChanged(state);
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, session).setMetadata(metadata);
            for (MediaController controller : controllersOf(session)) {
                ShadowMediaController shadow = Shadow.extract(controller);
                shadow.setMetadata(metadata);
                shadow.executeOnMetadataChanged(metadata);
            }
        }
    }

    @Implements(value = MediaController.class, isInAndroidSdk = false)
    public static class Controller extends ShadowMediaController {
        @RealObject private MediaController controller;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // computeIfAbsent creates the token's list on the first controller and reuses it for
            // later ones.
            controllers.computeIfAbsent(token, t -> new ArrayList<>()).add(controller);
        }
    }

    /** The session callback of the controller that these transport controls belong to. */
    private static MediaSession.Callback callback(Object controls) {
        try {
            MediaController controller = null;
            // Scans the controls' own declared fields for one typed MediaController; if there are
            // several, the last one read wins.
            for (Field field : controls.getClass().getDeclaredFields()) {
                if (field.getType() == MediaController.class) {
                    field.setAccessible(true);
                    controller = (MediaController) field.get(controls);
                }
            }
            // Two reflective hops: the session's mCallback holds a wrapper object, and that
            // wrapper's own mCallback is the app's Callback; a session with no wrapper set gives
            // null.
            Object handler = field(sessions.get(controller.getSessionToken()), MediaSession.class, "mCallback");
            return handler == null ? null : (MediaSession.Callback) field(handler, handler.getClass(), "mCallback");
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked because the shadowed transport methods
            // declare no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object object, Class<?> cls, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only cls itself, not its superclasses, so callers pass the
        // exact declaring class.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Each command is delivered synchronously on the calling thread to the matching Callback
     * method, with arguments passed through unchanged.
     */
    @Implements(value = MediaController.TransportControls.class, isInAndroidSdk = false)
    public static class Transport {
        @RealObject private MediaController.TransportControls controls;

        @Implementation protected void play() { callback(controls).onPlay(); }

        @Implementation protected void pause() { callback(controls).onPause(); }

        @Implementation protected void stop() { callback(controls).onStop(); }

        @Implementation protected void rewind() { callback(controls).onRewind(); }

        @Implementation protected void fastForward() { callback(controls).onFastForward(); }

        @Implementation protected void seekTo(long position) { callback(controls).onSeekTo(position); }

        @Implementation protected void playFromMediaId(String mediaId, Bundle extras) {
            callback(controls).onPlayFromMediaId(mediaId, extras);
        }
    }
}
