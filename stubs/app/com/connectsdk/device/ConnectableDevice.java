// Stand-in for the casting SDK (com.connectsdk), which no registry here serves: only the members
// that com.solvolia.casting calls.
// The device is a stand-in TV: connecting makes it ready; playMedia makes it fetch the URL it is
// given over HTTP, in byte ranges, and it then plays that media at one byte a millisecond.
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConnectableDevice implements MediaPlayer, MediaControl, PowerControl {
    private static final int RANGE_SIZE = 64 * 1024;
    private static final long SKIP_MS = 10000;

    private final String id, friendlyName, ipAddress;
    private final List<String> capabilities = Arrays.asList(MediaPlayer.Play_Video, MediaPlayer.Close, MediaControl.Play,
            MediaControl.Pause, MediaControl.Stop, MediaControl.Rewind, MediaControl.FastForward, MediaControl.Seek,
            MediaControl.Duration, MediaControl.Position, MediaControl.PlayState_Subscribe);
    private final List<ConnectableDeviceListener> listeners = new ArrayList<ConnectableDeviceListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private volatile byte[] media;
    private PlayStateStatus playState = PlayStateStatus.Idle;
    private long position, playingSince;
    private PlayStateListener playStateListener;

    public ConnectableDevice(String id, String friendlyName, String ipAddress) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.ipAddress = ipAddress;
    }

    public String getId() { return id; }
    public String getFriendlyName() { return friendlyName; }
    public String getIpAddress() { return ipAddress; }
    /**
     * Always true in this stub, whereas the Connect SDK answers from the device's services.
     */
    public boolean isConnectable() { return true; }
    public boolean isConnected() { return connected; }

    /** The bytes the TV fetched for the media it was last given. */
    public byte[] getMedia() { return media; }

    @Override
    public String toString() { return friendlyName; }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * This and the two pairing methods below do nothing in this stub; in the Connect SDK they pass
     * pairing on to the device's services.
     */
    public void setPairingType(DeviceService.PairingType pairingType) { }

    public void cancelPairing() { }

    public void sendPairingKey(String pairingKey) { }

    public void connect() {
        connected = true;
        for (ConnectableDeviceListener listener : new ArrayList<ConnectableDeviceListener>(listeners)) {
            listener.onDeviceReady(this);
        }
    }

    public void disconnect() {
        connected = false;
        setPlayState(PlayStateStatus.Idle);
        for (ConnectableDeviceListener listener : new ArrayList<ConnectableDeviceListener>(listeners)) {
            listener.onDeviceDisconnected(this);
        }
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCapability(Class<T> controllerClass) {
        return controllerClass.isInstance(this) ? (T) this : null;
    }

    @Override
    public void powerOn(ResponseListener<Object> listener) {
        succeed(listener);
    }

    @Override
    public void playMedia(final MediaInfo mediaInfo, boolean shouldLoop, final LaunchListener listener) {
        setPlayState(PlayStateStatus.Buffering);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final byte[] fetched = fetch(mediaInfo.getUrl());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            media = fetched;
                            position = 0;
                            listener.onSuccess(new MediaLaunchObject(ConnectableDevice.this));
                            setPlayState(PlayStateStatus.Playing);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setPlayState(PlayStateStatus.Idle);
                            listener.onError(new ServiceCommandError(500, e.toString()));
                        }
                    });
                }
            }
        }, "Stand-in TV").start();
    }

    private static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long total = -1;
        while (total < 0 || out.size() < total) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Range", "bytes=" + out.size() + "-" + (out.size() + RANGE_SIZE - 1));
            String contentRange = conn.getHeaderField("Content-Range");
            if (conn.getResponseCode() >= 300 || contentRange == null) {
                throw new Exception("HTTP " + conn.getResponseCode() + " for " + url);
            }
            total = Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1).trim());
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int count, received = 0;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                received += count;
            }
            in.close();
            if (received == 0) throw new Exception("No bytes at " + out.size() + " of " + url);
        }
        return out.toByteArray();
    }

    private long duration() {
        return media == null ? 0 : media.length;
    }

    private long currentPosition() {
        long now = position + (playState == PlayStateStatus.Playing ? SystemClock.uptimeMillis() - playingSince : 0);
        return Math.min(now, duration());
    }

    private void setPlayState(PlayStateStatus state) {
        position = media == null ? 0 : currentPosition();
        playingSince = SystemClock.uptimeMillis();
        if (state != playState) {
            playState = state;
            if (playStateListener != null) playStateListener.onSuccess(state);
        }
    }

    private void moveTo(long newPosition, ResponseListener<Object> listener) {
        setPlayState(playState);
        position = Math.max(0, Math.min(newPosition, duration()));
        succeed(listener);
    }

    private static void succeed(ResponseListener<Object> listener) {
        if (listener != null) listener.onSuccess(null);
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        setPlayState(PlayStateStatus.Playing);
        succeed(listener);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        setPlayState(PlayStateStatus.Paused);
        succeed(listener);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        setPlayState(PlayStateStatus.Finished);
        succeed(listener);
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        moveTo(currentPosition() - SKIP_MS, listener);
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        moveTo(currentPosition() + SKIP_MS, listener);
    }

    @Override
    public void seek(long newPosition, ResponseListener<Object> listener) {
        moveTo(newPosition, listener);
    }

    @Override
    public void getDuration(DurationListener listener) {
        listener.onSuccess(duration());
    }

    @Override
    public void getPosition(PositionListener listener) {
        long now = currentPosition();
        if (playState == PlayStateStatus.Playing && now >= duration()) {
            setPlayState(PlayStateStatus.Finished);
        }
        listener.onSuccess(now);
    }

    @Override
    public void subscribePlayState(PlayStateListener listener) {
        playStateListener = listener;
        listener.onSuccess(playState);
    }
}
