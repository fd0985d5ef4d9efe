/*
 * Decides whether the battery is charged enough for work that respects the user's battery-saver
 * threshold. The threshold is read from the "battery_level" preference (default "50") and cached
 * as a string. AfterPreferenceChange must be called again after that preference changes.
 * BatteryIsOK reads the level fresh from the sticky battery broadcast on every call. A charging
 * device or one with no battery reports level 100 and so always passes.
 */
package com.solvolia.core;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.solvolia.utils.Utilities;

public class Battery {

	private static final String TAG = "Battery";
	/**
	 * This keeps the last result. It starts false and is left unchanged when the level cannot be
	 * read.
	 */
	private boolean mBatteryIsOK = false;
	private String mBatterySaverLevel = "50";

	public Battery() {
		AfterPreferenceChange();
	}
	
	public void AfterPreferenceChange() {
		mBatterySaverLevel = Utilities.GetStringPreference("battery_level", "50");
	}
	
	public boolean BatteryIsOK() {
		updateBatteryIsOK();
		return mBatteryIsOK;
	}
	
	public String BatterySaverLevel() {
		return mBatterySaverLevel;
	}


	private void updateBatteryIsOK() {
		int level = getBatteryLevel();
		// Level 100 passes without checking the threshold, which covers charging since
		// getBatteryLevel returns 100 then.
		if (level == 100) {
			mBatteryIsOK = true;
		} else if (level >= 0) {
			int testLevel = Integer.parseInt(mBatterySaverLevel);
			if (testLevel == 100) {
				// A setting of "100" becomes 200, so nothing reaching this branch passes and only
				// exactly 100 is OK. Setting "20" with level 45 is OK, while "50" with level 45 is
				// not.
				testLevel = 200;
			}
			mBatteryIsOK = (level >= testLevel);
			PLog.v(TAG, String.format("Battery level: %d; OK: %b", level, mBatteryIsOK));
		}
	}

	public int getBatteryLevel() {
		int level = 100;
		if (!isCharging()) {

			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// A null receiver returns the current sticky battery broadcast without registering
			// anything.
			Intent batteryStatus = AppInfo.getAppContext().registerReceiver(null, ifilter);
			if (batteryStatus != null) {
				// -1 marks an unreadable level, and updateBatteryIsOK then keeps its previous
				// result.
				level = -1;
				int rawLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				if ((rawLevel >= 0) && (scale >= 0)) {
					// Scaled to a percentage: rawLevel=90, scale=200 gives 45.
					level = rawLevel * 100 / scale;
				}
			}
		}
		return level;
	}
	
	
	public static boolean isCharging() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = AppInfo.getAppContext().registerReceiver(null, ifilter);
		// This defaults to true when no battery status is available, so getBatteryLevel then
		// reports 100.
		boolean isCharging = true;
		if (batteryStatus != null) {
			// Is the device plugged in?
			int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// The wireless plug constant exists only from API 17, hence the SDK_INT > 16 guard.
			isCharging = (plugged == BatteryManager.BATTERY_PLUGGED_AC) || (plugged == BatteryManager.BATTERY_PLUGGED_USB)
					|| ((android.os.Build.VERSION.SDK_INT > 16) && (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS));
			// Not plugged: an implausibly low voltage reading is also treated as charging
			if (!isCharging) {
				int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
				isCharging = (voltage < 100);
			}
			// A device with no battery present is always treated as charging.
			boolean isPresent = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
			if (!isPresent) {
				isCharging = true;
			}
		}
		return isCharging;
	}

	
}
