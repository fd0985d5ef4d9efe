/*
 * Keeps one process-wide controller that discovers Roku and Cast receivers through Connect SDK,
 * connects to a chosen one, launches video on it and turns the device's callbacks into a simple
 * State plus position and duration values for registered listeners. setConnectedDevice attaches
 * mConnectableDeviceListener, which moves the state to Idle once the device is ready. playMedia
 * and the transport methods push commands into mQueuedCastingCommands, and
 * processNextQueuedCommand sends each one to the device's MediaControl. After a launch,
 * mPlayStateListener maps real or simulated play states to State and starts or stops a one-second
 * position poll. Independently, startWebServer runs an embedded HTTP server and returns the Wi-Fi
 * address and port it is reachable at.
 */
package com.solvolia.casting;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import fi.iki.elonen.NanoHTTPD;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.solvolia.core.PLog;
import com.solvolia.utils.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CastingController {
    /**
     * Preference key holding the ID of the last device that became ready; it is cleared again on
     * disconnect or connection failure.
     */
    private static final String PREFERRED_VIDEO_CASTER = "CastingController_PreferredVideoCaster";
    private static final String TAG = PLog.makeLogTag(CastingController.class);
    /**
     * Volatile so the double-checked locking in init sees a fully built instance.
     */
    private static volatile CastingController _instance = null;

    /**
     * Period of the position poll; the first poll runs with no delay.
     */
    private final long POSITION_POLLING_INTERVAL_MS = 1000;

    // Used to add arguments to commands
    private final String ARG_SEEKTO = "seekto";
    private final String ARG_MEDIA_URL = "media_url";
    private final String ARG_ICON_URL = "icon_url";
    private final String ARG_TITLE = "title";
    private final String ARG_DESCRIPTION = "description";

    /**
     * App-level playback states, derived from pairing callbacks and from MediaControl play states;
     * Unknown is also set when a media launch fails.
     */
    public enum State {
        Unknown,
        Disconnected,
        Pairing,
        WaitingForUser,
        WaitingForPin,
        Idle,
        Buffering,
        Playing,
        Paused,
        Stopped
    }

    private Context _context;
    /**
     * Seeded with one default CastableDevice by the constructor; the same list object is handed to
     * the discovery listener and returned by getCastableDevices.
     */
    private ArrayList<CastableDevice> _knownDevices = new ArrayList<>();
    /**
     * Changed only through updatePositionAndDuration; reset to 0 on Finished, Idle and Unknown
     * play states and before each launch.
     */
    private long _duration = 0;
    private long _position = 0;
    /**
     * Changed only through onStateChange, which notifies listeners.
     */
    private State _state = State.Disconnected;
    /**
     * Last play state handled by mPlayStateListener, used to ignore repeated reports of the same
     * status, whether real or simulated.
     */
    private MediaControl.PlayStateStatus mCurrentPlayStateStatus = MediaControl.PlayStateStatus.Unknown;

    /**
     * The device picked in setConnectedDevice, kept even if it turns out not to be castable.
     */
    private CastableDevice _castableDevice = null;
    /**
     * The ConnectableDevice that connect() was called on; capability checks and
     * disconnectCastingDevice go through it.
     */
    private ConnectableDevice _connectedDevice = null;
    private MediaPlayer.MediaLaunchObject _launchObject = null;
    /**
     * Set from the launch result in playVideo; while null, canPausePlay, canStop and canSeek
     * return false, so those commands are never queued.
     */
    private MediaControl _mediaControl = null;
    private ArrayList<StateChangeListener> _stateChangeListeners = new ArrayList<>();
    private ArrayList<PositionChangeListener> _positionChangeListeners = new ArrayList<>();
    private NanoHTTPD _webServer;
    /**
     * Port the running web server was bound to; kept when an existing server is reused.
     */
    private int _port = 0;
    /**
     * Non-null exactly while polling runs; startPositionPolling checks it to avoid starting a
     * second timer.
     */
    private Timer _positionUpdateTimer;
    /**
     * True when the device cannot push play-state updates; simulateMediaPlayerStatusChange then
     * feeds guessed states into mPlayStateListener instead.
     */
    private boolean simulateMediaStateChanges = false;
    /**
     * Pending transport commands; its add methods return whether the caller should process the
     * next command right away.
     */
    private QueuedCastingCommands mQueuedCastingCommands = new QueuedCastingCommands();

    /**
     * Created on the first simulated status and set to null once the simulated queue drains.
     */
    private Timer mSimulatedStatusTimer = null;

    /**
     * One pending simulated status and the delay, in milliseconds, to wait before delivering it.
     */
    private class StatusQueueEntry {
        public long delayMs;
        public MediaControl.PlayStateStatus status;

        public StatusQueueEntry(long delayMs, MediaControl.PlayStateStatus status) {
            this.delayMs = delayMs;
            this.status = status;
        }
    }

    /**
     * List of StatusQueueEntry objects that we use to simulate device status changes
     * and keep device-specific data up to date even if we don't get events from the device
     * for specific events.
     */
    private LinkedList<StatusQueueEntry> mSimulatedMediaPlayerStatusQueue = new LinkedList<>();

    /**
     * Attached to the chosen device in setConnectedDevice and removed when that device fails,
     * disconnects or is replaced.
     */
    private ConnectableDeviceListener mConnectableDeviceListener = new ConnectableDeviceListener() {
        @Override
        public void onDeviceReady(ConnectableDevice connectableDevice) {
            PLog.d(TAG, "onPairingSuccess: Device ready: " + connectableDevice.getFriendlyName());
            // Stores this device as the preferred one only once it is fully ready.
            setPreferredCastingDeviceID(connectableDevice.getId());
            onStateChange(State.Idle);
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            PLog.d(TAG, String.format("Pairing (%s) required to %s at %s ", pairingType, device.getFriendlyName(), device.getIpAddress()));

            // FIRST_SCREEN waits for confirmation on the receiver, while PIN_CODE and MIXED wait
            // for setPairingPin; any other pairing type leaves the state unchanged.
            switch (pairingType) {
                case FIRST_SCREEN:
                    onStateChange(State.WaitingForUser);
                    break;
                case PIN_CODE:
                case MIXED:
                    onStateChange(State.WaitingForPin);
                    break;
            }
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            PLog.d(TAG, "onConnectionFailed: " + error);
            // Tears down media control and connection first, then reports Disconnected, then
            // detaches this listener so the failed device sends no further callbacks.
            disconnectCastingDevice();
            onStateChange(State.Disconnected);
            _castableDevice.getConnectableDevice().removeListener(mConnectableDeviceListener);
            _castableDevice = null;
            setPreferredCastingDeviceID(null);
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            PLog.d(TAG, "Device Disconnected");
            // Polling stops before listeners hear Disconnected, so no position update follows that
            // state.
            stopPositionPolling();
            onStateChange(State.Disconnected);
            // With the control gone, the can* checks that need it return false until another
            // launch succeeds.
            _mediaControl = null;
            _castableDevice.getConnectableDevice().removeListener(mConnectableDeviceListener);
            _castableDevice = null;
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
            PLog.d(TAG, "onCapabilityUpdated");
        }
    };

    private MediaControl.PlayStateListener mPlayStateListener = new MediaControl.PlayStateListener() {
        @Override
        public void onSuccess(MediaControl.PlayStateStatus playState) {
            // Only a status different from the last one is acted on, so a repeated Playing does
            // not restart polling or refetch the duration.
            if (mCurrentPlayStateStatus != playState) {
                PLog.d(TAG, String.format("MediaControl sent new Playstate: '%s' while in state: '%s'",
                        playState, _state));
                mCurrentPlayStateStatus = playState;

                switch (playState) {
                    case Playing:
                    case Paused:
                    case Buffering:
                        // Duration is fetched once per playback when media becomes active and the
                        // value is still 0; Finished, Idle and Unknown reset it to 0, so the next
                        // playback fetches it again.
                        if (_duration == 0 && _mediaControl != null && _connectedDevice.hasCapability(MediaControl.Duration)) {
                            _mediaControl.getDuration(mDurationListener);
                        }
                        break;
                }

                switch (playState) {
                    case Playing:
                        onStateChange(State.Playing);
                        // Polling is started after listeners see Playing; startPositionPolling
                        // does nothing if a timer already runs.
                        startPositionPolling();
                        break;

                    case Paused:
                        stopPositionPolling();
                        onStateChange(State.Paused);
                        break;

                    case Buffering:
                        stopPositionPolling();
                        onStateChange(State.Buffering);
                        break;

                    case Finished:
                        // Resetting to 0,0 notifies position listeners only if either value was
                        // nonzero.
                        updatePositionAndDuration(0, 0);
                        stopPositionPolling();
                        onStateChange(State.Stopped);
                        break;

                    case Idle:
                        updatePositionAndDuration(0, 0);
                        stopPositionPolling();
                        onStateChange(State.Idle);
                        break;
                    case Unknown:
                        updatePositionAndDuration(0, 0);
                        stopPositionPolling();
                        onStateChange(State.Unknown);
                        break;
                    default:
                        PLog.d(TAG, "Unsupported PlayState found: " + playState);
                }
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            PLog.d(TAG, "Playstate Listener error = " + error);
            stopPositionPolling();
        }
    };

    private MediaControl.DurationListener mDurationListener = new MediaControl.DurationListener() {
        @Override
        public void onSuccess(Long newDuration) {
            PLog.v(TAG, String.format("Duration changed from %d to %d", _duration, newDuration));
            // The current position is kept and only the duration changes.
            updatePositionAndDuration(_position, newDuration);
        }

        @Override
        public void onError(ServiceCommandError error) {
            // A failed query resets the duration to 0, which lets the next Playing status or poll
            // tick ask again.
            updatePositionAndDuration(_position, 0);
        }
    };

    private MediaControl.PositionListener mPositionListener = new MediaControl.PositionListener() {
        @Override
        public void onSuccess(Long newPosition) {
            updatePositionAndDuration(newPosition, _duration);
        }

        @Override
        public void onError(ServiceCommandError error) {
            // A failed query resets the position to 0 but keeps the known duration.
            updatePositionAndDuration(0, _duration);
        }
    };

    /**
     * Shared by every queued command except PLAY_MEDIA; each response, success or error, advances
     * the queue.
     */
    private ResponseListener<Object> mQueuedCommandResponseListener = new ResponseListener<Object>() {
        @Override
        public void onError(ServiceCommandError error) {
            PLog.e(TAG, "Unexpected error from media player: " + error);
            // Errors are logged and then handled like success, so one failed command does not
            // stall the commands queued behind it.
            onSuccess(null);
        }

        @Override
        public void onSuccess(Object object) {
            PLog.d(TAG, "onSuccess:mQueuedCommandResponseListener");

            // The next command is started only when more are waiting; otherwise the queue stays
            // idle until a new command arrives.
            if (!mQueuedCastingCommands.isEmpty())
                processNextQueuedCommand();
        }
    };

    /**
     * Private so that construction goes through init; services and capability filters are
     * registered before discovery starts.
     */
    private CastingController(Context appContext) {
        _context = appContext;

        DIALService.registerApp(Utilities.getAppName());
        DiscoveryManager.init(appContext);
        DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
        registerCastingDeviceTypes(discoveryManager);
        registerCapabilityFilters(discoveryManager);

        // disable pairing
        discoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.OFF);

        // The placeholder entry is added before discovery starts, so the list is never empty.
        _knownDevices.add(new CastableDevice());
        discoveryManager.addListener(new CastableDeviceDiscoveryListener(_knownDevices));
        discoveryManager.start();
    }

    /**
     * Double-checked locking creates the instance once; if construction throws, the error is
     * logged, null is returned and a later call tries again.
     */
    public static CastingController init(Context context) {
        if (_instance == null) {
            synchronized (CastingController.class) {
                if (_instance == null) {
                    try {
                        _instance = new CastingController(context);
                    } catch (Exception ex) {
                        PLog.e(TAG, "Error creating CastingController", ex);
                    }
                }
            }
        }
        return _instance;
    }

    /**
     * Throws until init has created the instance successfully.
     */
    public static CastingController getInstance() {
        if (_instance == null) {
            throw new UnsupportedOperationException("Can't use CastingController until initialized with Context");
        }
        return _instance;
    }

    public long getDuration() {
        return _duration;
    }

    public long getPosition() {
        return _position;
    }

    public ArrayList<CastableDevice> getCastableDevices() {
        return _knownDevices;
    }

    /**
     * Retrieves the CastingDevice to which we are currently (or in the process) of connecting
     *
     * @return the active CastingDevice, or null if none
     */
    public CastableDevice getConnectedDevice() {
        return _castableDevice;
    }

    /**
     * If we're currently connected to a chromecast, returns true. False otherwise
     *
     * @return true if we're currently streaming to a cast device, false otherwise
     */
    public boolean isConnected() {
        // Requires a chosen device whose connection is open and which is castable; a chosen device
        // that is still pairing yields false.
        return _castableDevice != null && _castableDevice.getConnectableDevice().isConnected() && _castableDevice.getIsCastable();
    }

    /**
     * Changes the chromecast to the desired deviceID. A separate event will
     * fire asynchronously for the actual selection
     *
     * @param deviceID
     * @return true if the device was found and is in the process of being connected, false otherwise
     */
    public boolean setConnectedDevice(String deviceID) {
        // IDs are compared ignoring case, and the first match in list order is used.
        List<CastableDevice> devices = getCastableDevices();

        for (CastableDevice device : devices) {
            if (device.getId().equalsIgnoreCase(deviceID)) {
                // The device chosen before is let go first, so that its later events can't act on
                // this one.
                if (_castableDevice != null && _castableDevice != device && _castableDevice.getConnectableDevice() != null) {
                    _castableDevice.getConnectableDevice().removeListener(mConnectableDeviceListener);
                    disconnectCastingDevice();
                    onStateChange(State.Disconnected);
                }
                // A non-castable match is still recorded, but the loop then breaks to the teardown
                // below and the method returns false.
                _castableDevice = device;
                if (!_castableDevice.getIsCastable()) {
                    break;
                }
                onStateChange(State.Pairing);
                ConnectableDevice connectableDevice = _castableDevice.getConnectableDevice();
                if (connectableDevice != null) {
                    connectableDevice.addListener(mConnectableDeviceListener);
                    connectableDevice.setPairingType(null);
                    connectableDevice.connect();
                    // Kept so that capability checks, launches and disconnectCastingDevice reach
                    // the same device.
                    _connectedDevice = connectableDevice; // store it away for later direct access
                    return true;
                }
            }
        }
        // Reached when no ID matched, the match was not castable or it had no ConnectableDevice;
        // any earlier connection is torn down and the preference cleared.
        disconnectCastingDevice();
        return false;
    }

    public void onDevicePicked(CastableDevice selectedDevice) {
    }

    public boolean castableDevicesAreAvailable() {
        // True as soon as any known device reports castable; false for an empty list.
        boolean result = false;
        for (CastableDevice item : getCastableDevices()) {
            if (item.getIsCastable()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Stops polling first, then cancels pairing, stops media with no callback and disconnects only
     * an open connection; _castableDevice and _state are left for the caller to update.
     */
    public void disconnectCastingDevice() {
        stopPositionPolling();
        if (_connectedDevice != null) {
            _connectedDevice.cancelPairing();
            if (_mediaControl != null) {
                _mediaControl.stop(null);
                _mediaControl = null;
            }
            if (_connectedDevice.isConnected()) {
                _connectedDevice.disconnect();
            }
            _connectedDevice = null;
        }
        // Runs even when no device was connected, so the preferred device is always forgotten.
        setPreferredCastingDeviceID(null);
    }

    public void setPairingPin(String pairingPin) {
        // A PIN is ignored unless the device asked for one.
        if (getState() == State.WaitingForPin) {
            _castableDevice.getConnectableDevice().sendPairingKey(pairingPin);
        }
    }

    public State getState() {
        return _state;
    }

    /**
     * Removing first keeps a listener from being registered twice; re-adding one moves it to the
     * end of the notification order.
     */
    public void addStateChangeListener(StateChangeListener listener) {
        removeStateChangeListener(listener);
        _stateChangeListeners.add(listener);
    }

    public void removeStateChangeListener(StateChangeListener listener) {
        // Matches by identity, not equals, and removes at most one entry.
        for (Iterator<StateChangeListener> iterator = _stateChangeListeners.iterator(); iterator.hasNext(); ) {
            if (iterator.next() == listener) {
                iterator.remove();
                break;
            }
        }
    }

    public void addPositionChangeListener(PositionChangeListener listener) {
        removePositionChangeListener(listener);
        _positionChangeListeners.add(listener);
    }

    public void removePositionChangeListener(PositionChangeListener listener) {
        for (Iterator<PositionChangeListener> iterator = _positionChangeListeners.iterator(); iterator.hasNext(); ) {
            if (iterator.next() == listener) {
                iterator.remove();
                break;
            }
        }
    }

    public void closeMedia() {
    }

    public void displayDevicePicker(Context context, String title) {
    }

    public String getPreferredCastingDeviceID() {
        // Returns null when no device was stored or the preference was cleared.
        return Utilities.GetStringPreference(PREFERRED_VIDEO_CASTER, null);
    }

    private void setPreferredCastingDeviceID(String deviceID) {
        Utilities.setStringPreference(PREFERRED_VIDEO_CASTER, deviceID);
    }

    public boolean canPausePlay() {
        // Needs a media control from a successful launch as well as both Play and Pause
        // capabilities.
        return _mediaControl != null && _connectedDevice != null && _connectedDevice.hasCapability(MediaControl.Pause) && _connectedDevice.hasCapability(MediaControl.Play);
    }

    public boolean canStop() {
        return _mediaControl != null && _connectedDevice != null && _connectedDevice.hasCapability(MediaPlayer.Close);
    }

    public boolean canSeek() {
        return _mediaControl != null && _connectedDevice != null && _connectedDevice.hasCapability(MediaControl.Seek);
    }

    public boolean canRewind() {
        // Unlike canPausePlay, checks only the device capability and not whether a media control
        // exists.
        return _connectedDevice != null && _connectedDevice.hasCapability(MediaControl.Rewind);
    }

    public boolean canFastForward() {
        return _connectedDevice != null && _connectedDevice.hasCapability(MediaControl.FastForward);
    }

    public boolean canGetDuration() {
        return _connectedDevice != null && _connectedDevice.hasCapability(MediaControl.Duration);
    }

    public boolean canGetPosition() {
        return _connectedDevice != null && _connectedDevice.hasCapability(MediaControl.Position);
    }

    public String startWebServer(Context context) {
        String result = null;
        PLog.d(TAG, "Starting web server");

        // Nothing is started, and null is returned, unless WebServer reports Wi-Fi as available.
        if (WebServer.isWifiAvailable()) {
            int port = 8080;
            // A running server is reused; otherwise ports are tried from 8080 upward, one at a
            // time, until a server starts.
            if (_webServer == null || !_webServer.wasStarted()) {
                while (port < 65535) {
                    _webServer = new WebServer(null, port);
                    try {
                        _webServer.start();
                        _port = port;
                        break;
                    } catch (Exception e) {
                        PLog.d(TAG, "Error starting web server on port " + port + " - " + e);
                        // Cleared after each failed attempt so that, if no port works, no server
                        // is reported and null is returned.
                        _webServer = null;
                        ++port;
                    }
                }
            }
            if (_webServer != null) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wi = wm.getConnectionInfo();

                // getIpAddress holds the IPv4 address with its first octet in the lowest byte, so
                // masking after shifts of 0, 8, 16 and 24 prints it in dotted order, followed by
                // the port, e.g. a.b.c.d:8080.
                int ipAddress = wi.getIpAddress();
                result = String.format("%d.%d.%d.%d:%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff), _port);
            }
        }
        return result;
    }

    public void stopWebServer() {
        if (_webServer != null && _webServer.wasStarted()) {
            // Open connections are closed before stopping; clearing the field makes the next start
            // search ports from 8080 again.
            _webServer.closeAllConnections();
            _webServer.stop();
            _webServer = null;
        }
    }

    public boolean webServerIsRunning() {
        return _webServer != null && _webServer.wasStarted();
    }

    /**
     * Starts a queued command cycle to wait for a chromecast to be initialized and then
     * play the desired media
     *
     * @param mediaUrl    the media to play
     * @param iconUrl     may be null
     * @param title       may be null
     * @param description may be null
     * @return true if the command was queued, false if no device is connected
     */
    public boolean playMedia(String mediaUrl, String iconUrl, String title, String description) {
        // Arguments are bundled and queued rather than played at once; the launch happens when the
        // queue reaches PLAY_MEDIA.
        boolean result = false;

        if (_castableDevice != null && _connectedDevice != null) {
            Bundle args = new Bundle();
            args.putString(ARG_MEDIA_URL, mediaUrl);
            args.putString(ARG_ICON_URL, iconUrl);
            args.putString(ARG_TITLE, title);
            args.putString(ARG_DESCRIPTION, description);

            queueCommand(QueuedCastingCommands.QueuedCommand.PLAY_MEDIA, args);
            result = true;
        }
        return result;
    }

    public void play() {
        if (canPausePlay() && _state != null) {
            queueCommand(QueuedCastingCommands.QueuedCommand.PLAY, null);
        }
    }

    public void pause() {
        if (canPausePlay() && _state != null) {
            queueCommand(QueuedCastingCommands.QueuedCommand.PAUSE, null);
        }
    }

    public void stopPlayer() {
        // Stop is queued only while media is playing, paused or buffering.
        if (canStop() && (_state == State.Playing || _state == State.Paused || _state == State.Buffering)) {
            queueCommand(QueuedCastingCommands.QueuedCommand.STOP, null);
        }
    }

    public void seekPlayer(long seekToMs) {
        // Seeking needs a known, positive duration, so it is refused until the duration query has
        // answered.
        if (canSeek() && _duration > 0 && (_state == State.Playing || _state == State.Paused)) {
            // Clamps the target into 0..duration, e.g. with a duration of 60000, a request of
            // 75000 becomes 60000 and -500 becomes 0.
            seekToMs = Math.min(Math.max(seekToMs, 0), _duration);

            Bundle args = new Bundle();
            args.putLong(ARG_SEEKTO, seekToMs);
            queueCommand(QueuedCastingCommands.QueuedCommand.SEEK, args);
        }
    }

    public void rewindPlayer() {
        if (canRewind() && (_state == State.Playing || _state == State.Paused)) {
            queueCommand(QueuedCastingCommands.QueuedCommand.REWIND, null);
        }
    }

    public void fastForwardPlayer() {
        if (canFastForward() && (_state == State.Playing || _state == State.Paused)) {
            queueCommand(QueuedCastingCommands.QueuedCommand.FAST_FORWARD, null);
        }
    }

    private void onStateChange(State intendedState) {
        // Listeners are called only on a real change, in registration order, on whichever thread
        // made the change, including timer threads.
        if (_state != intendedState) {
            _state = intendedState;

            for (StateChangeListener listener : _stateChangeListeners) {
                listener.onStateChange(intendedState);
            }
        }
    }

    private void simulateMediaPlayerStatusChange(long waitTimeMilliseconds, MediaControl.PlayStateStatus newState) {
        // Does nothing when the device pushes real play states.
        if (simulateMediaStateChanges) {
            PLog.d(TAG, "Queuing simulated MediaControl status change to: " + newState);

            synchronized (mSimulatedMediaPlayerStatusQueue) {
                // Only the entry that makes the queue non-empty schedules a task; later entries
                // are chained by the running task, so each delay counts from the previous
                // delivery, e.g. Paused at 500 then Playing at 5000 fire at 500 and 5500 ms.
                boolean wasEmpty = mSimulatedMediaPlayerStatusQueue.isEmpty();
                mSimulatedMediaPlayerStatusQueue.add(new StatusQueueEntry(waitTimeMilliseconds, newState));
                if (wasEmpty) {
                    if (mSimulatedStatusTimer == null)
                        mSimulatedStatusTimer = new Timer(Utilities.getFriendlyAppName() + " Simulated Status");
                    mSimulatedStatusTimer.schedule(getTimerTask(), waitTimeMilliseconds);
                }
            }
        }
    }

    private TimerTask getTimerTask(){
        // Each task delivers one queued status through mPlayStateListener, exactly as a device
        // report would arrive, then schedules the next entry with its own delay.
        return new TimerTask() {
            @Override
            public void run() {
                synchronized (mSimulatedMediaPlayerStatusQueue) {
                    StatusQueueEntry nextStatus = mSimulatedMediaPlayerStatusQueue.pollFirst(); // Get the next status, and remove it from the list
                    PLog.d(TAG, "Simulating MediaControl status change to: " + nextStatus.status);
                    mPlayStateListener.onSuccess(nextStatus.status);

                    if (mSimulatedMediaPlayerStatusQueue.isEmpty()) {
                        // With the queue drained the timer is dropped; the next simulated status
                        // creates a fresh one.
                        mSimulatedStatusTimer = null;
                    } else {
                        // Next status not empty, so schedule it!
                        mSimulatedStatusTimer.schedule(getTimerTask(), mSimulatedMediaPlayerStatusQueue.peekFirst().delayMs);
                    }
                }
            }
        };
    }

    private void updatePositionAndDuration(long newPosition, long newDuration) {
        // Listeners fire only when either value differs from the stored one.
        if (_position != newPosition || _duration != newDuration) {
            _position = newPosition;
            _duration = newDuration;
            for (PositionChangeListener listener : _positionChangeListeners) {
                listener.onPositionChange(newPosition, newDuration);
            }
        }
    }

    private void playVideo(String url, String coverUrl, String title, String subtitle) {

        // The content type is always video/mp4, whatever the URL points to.
        MediaInfo.Builder builder = new MediaInfo.Builder(url, "video/mp4")
                .setTitle(title)
                .setDescription(subtitle);

        if (coverUrl != null) {
            builder.setIcon(coverUrl);
        }

        MediaInfo mediaInfo = builder.build();

        // When the device offers power control it is switched on before the launch, with no
        // callback.
        PowerControl powerControl = _connectedDevice.getCapability(PowerControl.class);
        if (powerControl != null) {
            powerControl.powerOn(null);
        }

        // Clears old values so listeners see 0,0 while the new media launches.
        updatePositionAndDuration(0, 0);
        MediaPlayer mediaPlayer = _connectedDevice.getCapability(MediaPlayer.class);
        if (mediaPlayer != null) {
            // The boolean asks for no looping; this launch reports to its own listener rather than
            // the command queue, so it does not advance the queue.
            mediaPlayer.playMedia(mediaInfo, false, new MediaPlayer.LaunchListener() {
                @Override
                public void onError(ServiceCommandError error) {
                    PLog.w(TAG, String.format("Error launching media player: Code=%d, Message='%s'", error.getCode(), error.getMessage()));
                    _launchObject = null;
                    _mediaControl = null;
                    // A failed launch drops any earlier media control, so the control commands
                    // stop being offered.
                    onStateChange(State.Unknown);
                }

                @Override
                public void onSuccess(MediaPlayer.MediaLaunchObject obj) {
                    PLog.d(TAG, "playMedia onSuccess");
                    _launchObject = obj;
                    // Comparing old and new control makes sure play state is subscribed once per
                    // control object and not again on each launch with the same one.
                    MediaControl priorMediaControl = _mediaControl;
                    _mediaControl = _launchObject.mediaControl;
                    boolean mediaControlHasChanged = priorMediaControl != _mediaControl;

                    if (_mediaControl != null) {
                        if (_connectedDevice.hasCapability(MediaControl.Position)) {
                            _mediaControl.getPosition(mPositionListener);
                        }

                        if (_connectedDevice.hasCapability(MediaControl.Duration)) {
                            _mediaControl.getDuration(mDurationListener);
                        }
                        if (_connectedDevice.hasCapability(MediaControl.PlayState_Subscribe)) {
                            if (mediaControlHasChanged) {
                                _mediaControl.subscribePlayState(mPlayStateListener);
                            }
                            // Real play-state updates are available, so the simulation is turned
                            // off; when subscription or control is missing it is turned on.
                            simulateMediaStateChanges = false;
                        } else {
                            simulateMediaStateChanges = true;
                        }
                    } else {
                        simulateMediaStateChanges = true;
                    }

                    //If media state changes are simulated, report the state as playing after 5 seconds of waiting
                    simulateMediaPlayerStatusChange(5000, MediaControl.PlayStateStatus.Playing);
                }
            });
        } else {
            PLog.w(TAG, "MediaPlayer is null");
        }
    }

    private void registerCastingDeviceTypes(DiscoveryManager discoveryManager) {
        try {
            // Services are looked up by class name; both sit in one try, so if the first class is
            // missing the second is not registered either.
            discoveryManager.registerDeviceService((Class<? extends DeviceService>) Class.forName("com.connectsdk.service.RokuService"), (Class<? extends DiscoveryProvider>) Class.forName("com.connectsdk.discovery.provider.SSDPDiscoveryProvider"));
            discoveryManager.registerDeviceService((Class<? extends DeviceService>) Class.forName("com.connectsdk.service.CastService"), (Class<? extends DiscoveryProvider>) Class.forName("com.connectsdk.discovery.provider.CastDiscoveryProvider"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void registerCapabilityFilters(DiscoveryManager discoveryManager) {
        // Discovery then reports only devices able to play video.
        CapabilityFilter videoPlayFilter = new CapabilityFilter("MediaPlayer.Play.Video");
        discoveryManager.setCapabilityFilters(videoPlayFilter);
    }

    private void startPositionPolling() {
        // Needs no running timer, a connected device and the Position capability.
        if (_positionUpdateTimer == null && _connectedDevice != null && _connectedDevice.hasCapability(MediaControl.Position)) {
            _positionUpdateTimer = new Timer();
            _positionUpdateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each tick asks for the position only while a media control exists; ticks
                    // after it is cleared do nothing.
                    if (_mediaControl != null) {
                        _mediaControl.getPosition(mPositionListener);
                        // Without play-state subscription the duration is asked for again on every
                        // tick while it is still 0 or less.
                        if (_connectedDevice != null &&
                                _connectedDevice.hasCapability(MediaControl.Duration) &&
                                !_connectedDevice.hasCapability(MediaControl.PlayState_Subscribe) &&
                                _duration <= 0) {
                            _mediaControl.getDuration(mDurationListener);
                        }
                    }
                }
            }, 0, POSITION_POLLING_INTERVAL_MS);
        }
    }

    private void stopPositionPolling() {
        if (_positionUpdateTimer != null) {
            // Cancel ends all future runs; clearing the field lets startPositionPolling create a
            // new timer.
            _positionUpdateTimer.cancel();
            _positionUpdateTimer = null;
        }
    }

    /**
     * Called to queue a command that hasn't been processed yet
     * @param command The command to process
     * @param args The arguments to supply the command, if any
     */
    private void queueCommand(QueuedCastingCommands.QueuedCommand command, Bundle args) {
        // Normal commands go to the tail and run in the order they were issued.
        queueCommandHelper(command, args, true);
    }

    /**
     * Adds the command to the head of the queue so it can be processed next
     * @param command
     * @param args
     */
    private void queueCommandAtHead(QueuedCastingCommands.QueuedCommand command, Bundle args) {
        // Puts a command in front of those already waiting, so it runs before them.
        queueCommandHelper(command, args, false);
    }

    private void queueCommandHelper(QueuedCastingCommands.QueuedCommand command, Bundle args, boolean queueAtTail) {
        // When the queue reports true, the command is processed at once; otherwise it waits until
        // a response to an earlier command drains the queue.
        boolean processImmediately = queueAtTail ? mQueuedCastingCommands.add(command, args) : mQueuedCastingCommands.addToHead(command, args);

        if (processImmediately)
            processNextQueuedCommand();
    }

    /**
     * private helper that executes the pending queued command
     */
    private void processNextQueuedCommand() {
        // NONE means there is nothing to run.
        QueuedCastingCommands.QueuedCommand nextCommand = mQueuedCastingCommands.getPendingCommand();

        switch (nextCommand) {
            case FAST_FORWARD:
                _mediaControl.fastForward(mQueuedCommandResponseListener);
                // When simulating, fast forward, pause, rewind and seek report Paused after 500
                // ms, play reports Playing after 500 ms and stop reports Finished after 3000 ms.
                simulateMediaPlayerStatusChange(500, MediaControl.PlayStateStatus.Paused);
                break;

            case NONE:
                break;

            case PAUSE:
                _mediaControl.pause(mQueuedCommandResponseListener);
                simulateMediaPlayerStatusChange(500, MediaControl.PlayStateStatus.Paused);
                break;

            case PLAY_MEDIA:
                // Missing arguments skip the launch entirely.
                Bundle mediaInfo = mQueuedCastingCommands.getArguments();
                if (mediaInfo != null) {
                    String url = mediaInfo.getString(ARG_MEDIA_URL);
                    String coverUrl = mediaInfo.getString(ARG_ICON_URL);
                    String title = mediaInfo.getString(ARG_TITLE);
                    String subtitle = mediaInfo.getString(ARG_DESCRIPTION);

                    // Loading new media discards every other pending command, since they targeted
                    // the previous media.
                    mQueuedCastingCommands.purgePendingCommands();
                    playVideo(url, coverUrl, title, subtitle);
                }
                break;

            case PLAY:
                _mediaControl.play(mQueuedCommandResponseListener);
                simulateMediaPlayerStatusChange(500, MediaControl.PlayStateStatus.Playing);
                break;

            case REWIND:
                _mediaControl.rewind(mQueuedCommandResponseListener);
                simulateMediaPlayerStatusChange(500, MediaControl.PlayStateStatus.Paused);
                break;

            case SEEK:
                // Queue a play to follow the seek
                mQueuedCastingCommands.addToHead(QueuedCastingCommands.QueuedCommand.PLAY, null);

                Bundle args = mQueuedCastingCommands.getArguments();
                // Falls back to position 0 when no seek target was stored.
                long seekToPosMs = args.getLong(ARG_SEEKTO, 0);
                _mediaControl.seek(seekToPosMs, mQueuedCommandResponseListener);
                simulateMediaPlayerStatusChange(500, MediaControl.PlayStateStatus.Paused);
                break;

            case STOP:
                _mediaControl.stop(mQueuedCommandResponseListener);
                simulateMediaPlayerStatusChange(3000, MediaControl.PlayStateStatus.Finished);
                break;

            default:
                PLog.d(TAG, "Unsupported queued command: " + nextCommand);
        }
    }
}
