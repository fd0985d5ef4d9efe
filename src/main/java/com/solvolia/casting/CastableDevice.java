package com.solvolia.casting;

import com.connectsdk.device.ConnectableDevice;

/**
 * Wraps either a discovered ConnectableDevice or the 'local player'. Devices are matched by id,
 * and the local player uses the fixed LOCAL_PLAYER_ID.
 */
public class CastableDevice {
    /** Friendly name of the 'local player'. */
    public static final String LOCAL_PLAYER_FRIENDLY_NAME = "This mobile device";
    /** Unique identifier of the 'local player'. */
	public static final String LOCAL_PLAYER_ID = "0C5EA9D9-3FED-4CFD-9A47-5E4A9BD45DC0";
	private String _id;
    private String _friendlyName;
    private boolean _isCastable;
    private ConnectableDevice _connectableDevice;
    
    /** Create a CastableDevice instance which represents the 'local player'. */
    protected CastableDevice() {
    	_id = LOCAL_PLAYER_ID;
    	_friendlyName = LOCAL_PLAYER_FRIENDLY_NAME;
    	// The local player is never castable and has no underlying device, so
    	// getConnectableDevice() returns null for it.
    	_isCastable = false;
    	_connectableDevice = null;
    }
    
    /** Create a CastableDevice instance from a discovered ConnectableDevice. */
    protected CastableDevice(ConnectableDevice cd) {
        // The values are captured once. Later changes to cd's name or connectability are not seen
        // here.
        _id = cd.getId();
        _friendlyName = cd.getFriendlyName();
        _isCastable = cd.isConnectable();
        _connectableDevice = cd;
    }

    public String getId() { return _id; }
    public String getFriendlyName() { return _friendlyName; }
    /** Does the device support the 'connectable' CAPABILITY. */
    public boolean getIsCastable() { return _isCastable; }
    
    /** Gets the underlying ConnectableDevice instance. */
    protected ConnectableDevice getConnectableDevice() { return _connectableDevice; }
}
