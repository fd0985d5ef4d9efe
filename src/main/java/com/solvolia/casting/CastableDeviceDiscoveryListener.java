/*
 * Keeps a caller-owned list of CastableDevice wrappers in step with ConnectSDK discovery
 * callbacks. An added device replaces any entry with the same id, and a removed device drops that
 * entry; updates and discovery failures are only logged. The list is passed in by reference, so
 * every change appears directly in the caller's list.
 */
package com.solvolia.casting;

import android.util.Log;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.Iterator;
import java.util.List;

public class CastableDeviceDiscoveryListener implements DiscoveryManagerListener {
	
	private static final String TAG = "CastableDeviceDiscovery";
	/**
	 * This lock is private, so it only serialises the callbacks of this listener; other code that
	 * reads or edits the shared list does not hold it.
	 */
	private Object _lock = new Object();
	private List<CastableDevice> _knownDevices;
	
	/** Constructor. knownDevices is a reference to the master list of known devices. */
	public CastableDeviceDiscoveryListener(List<CastableDevice> knownDevices) {
		_knownDevices = knownDevices;
	}

	@Override
	public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
		
		String deviceFriendlyName = device.getFriendlyName();
		Log.d(TAG, "New device found: " + deviceFriendlyName);
		//Devices reported as 'Nearby device' are not added to the known devices.
		if (deviceFriendlyName.equalsIgnoreCase("Nearby device")) {
			Log.d(TAG, "Ignoring 'Nearby device'");
            return;
        }
        synchronized (_lock) {
        	//Remove any old copies of this device.
            for (Iterator<CastableDevice> iterator = _knownDevices.iterator(); iterator.hasNext();) {
                CastableDevice cd = iterator.next();
                // Ids compare case-insensitively and the loop stops at the first match, so a
                // device reported again is re-added once with its current name and castable flag.
                if (cd.getId().equalsIgnoreCase(device.getId())) {
                    iterator.remove();
                    break;
                }
			}
            _knownDevices.add(new CastableDevice(device));
        }
	}

	@Override
	public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
	    Log.d(TAG, "onDeviceUpdated: " + device.getFriendlyName());
	}

	@Override
	public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
		Log.d(TAG, "onDeviceRemoved: " + device.getFriendlyName());
        synchronized (_lock) {
            for (Iterator<CastableDevice> iterator = _knownDevices.iterator(); iterator.hasNext();) {
                CastableDevice cd = iterator.next();
                if (cd.getId().equalsIgnoreCase(device.getId())) {
                    iterator.remove();
                    break;
                }
			}
        }
	}

	@Override
	public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
	    Log.d(TAG, "onDiscoveryFailed: " + error);
	}
}
