/*
 * Handles broadcasts. When the SD card's mount state changes, it refreshes the shared SD card
 * state. After boot, it re-arms the periodic sync alarm. Every received intent then starts a
 * PVRSync run.
 */
package com.solvolia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.utils.Utilities;

public class PVRSyncReceiver extends BroadcastReceiver {
static final String TAG = "PVRSyncReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		PLog.i(TAG, "Received Intent: " + action);

		// These five media actions all mean the SD card may have been added, removed or become
		// unusable.
		if(action.equals(Intent.ACTION_MEDIA_REMOVED) ||
				action.equals(Intent.ACTION_MEDIA_MOUNTED) ||
				action.equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
				action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
				action.equals(Intent.ACTION_MEDIA_UNMOUNTABLE)) {
			
			if (Utilities.GetBooleanPreference("show_debugging", false)) {
				Utilities.ShowToast("SD mount state may have changed", context);
			}
			// Update shared context
			SharedContext.GetInstance().SharedSDCard().AfterPreferenceChange();
			}
		
		// Alarms set through AlarmManager do not survive a reboot, so the periodic sync is
		// scheduled again here.
		if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			PVRSync.schedulePeriodicSync(context);
		}
		// This runs for every action. PVRSync's own init then checks for internet, battery level
		// and a registered user before doing any work.
		PVRSync.startPVRSync();
	}
}
