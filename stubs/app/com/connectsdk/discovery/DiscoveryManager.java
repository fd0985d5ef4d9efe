// Stand-in for the casting SDK (com.connectsdk), which no registry here serves: only the members
// that com.solvolia.casting calls.
// Discovery, once started, finds one stand-in TV on this machine.
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryManager {
    public enum PairingLevel { OFF, ON }

    private static DiscoveryManager instance;

    private final List<DiscoveryManagerListener> listeners = new ArrayList<DiscoveryManagerListener>();
    private final List<ConnectableDevice> devices = new ArrayList<ConnectableDevice>();
    private CapabilityFilter[] capabilityFilters = new CapabilityFilter[0];
    private PairingLevel pairingLevel = PairingLevel.ON;

    public static synchronized void init(Context context) {
        if (instance == null) instance = new DiscoveryManager();
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) throw new Error("Call DiscoveryManager.init(Context) first");
        return instance;
    }

    /**
     * Ignores both classes, whereas the SDK adds them to the services and providers its discovery
     * uses.
     */
    public void registerDeviceService(Class<? extends DeviceService> deviceClass, Class<? extends DiscoveryProvider> discoveryClass) {
    }

    public void setCapabilityFilters(CapabilityFilter... capabilityFilters) {
        this.capabilityFilters = capabilityFilters;
    }

    public void setPairingLevel(PairingLevel pairingLevel) {
        this.pairingLevel = pairingLevel;
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    public List<ConnectableDevice> getCompatibleDevices() {
        return devices;
    }

    public void start() {
        if (devices.isEmpty()) {
            ConnectableDevice tv = new ConnectableDevice("stand-in-tv", "Living Room TV", "127.0.0.1");
            devices.add(tv);
            for (DiscoveryManagerListener listener : new ArrayList<DiscoveryManagerListener>(listeners)) {
                listener.onDeviceAdded(this, tv);
            }
        }
    }
}
