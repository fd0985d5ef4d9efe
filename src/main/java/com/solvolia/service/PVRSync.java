package com.solvolia.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.solvolia.core.AppInfo;
import com.solvolia.core.MigrateOldPvrFiles;
import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.database.DAL;
import com.solvolia.database.MediaDAL;
import com.solvolia.database.MiscDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.ui.NotificationBar;
import com.solvolia.utils.Utilities;

public class PVRSync extends IntentService {
	private static final String INTENT_ACTION = "com.solvolia.droidtv2.action.START_PVRSYNC";

	private static final String TAG = "PVRSync";

	// 30 minutes
	private static final long ALARM_INTERVAL_IN_MS = 1800000L;

	private SharedContext mSharedContext;

	private PowerManager.WakeLock mWakeLock = null;
	private WifiManager.WifiLock mWifiLock = null;

	private volatile boolean mExitAsap = false;

	public PVRSync() {
		super("PVRSync");
	}

	public static void schedulePeriodicSync(Context context) {
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
				R.integer.start_pvrsync_request_code, new Intent(INTENT_ACTION),
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + ALARM_INTERVAL_IN_MS,
				ALARM_INTERVAL_IN_MS, alarmIntent);
	}

	public static void startPVRSync() {
		final boolean skipSync = false;
		if (skipSync) {
			Utilities.ShowToast("Skipping PVRSync for debugging");
		} else {
			Context appContext = AppInfo.getAppContext();
			appContext.startService(new Intent(appContext, PVRSync.class));
		}
	}

	/** This method handles the actual intent (launched by the receiver) */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (!init()) {
			PLog.d(TAG, "Initialization failed");
			return;
		}

		lockCpuAndWifi();

		final DBSync dbSync = new DBSync(this);

		if (!cancelIsPending()) {
			// Send results to server first
			PLog.i(TAG, "SyncClientToServer processing");
			dbSync.SyncClientToServer();
		}

		// Synchronize while the host has sync requests pending
		while (dbSync.SyncIsIncomplete && !cancelIsPending()) {
			PLog.d(TAG, "SyncServerToClient processing");
			dbSync.SyncServerToClient();
			PLog.i(TAG, "SyncServerToClient completed");
		}

		DAL.instance().waitUntilTransactionsComplete();

		// TODO: does this need to be moved inside the launch code in
		// SyncServerToClient?
		if (!cancelIsPending()) {
			migrateOldMediaFiles();
		}

		// If after running through all these sync requests there
		// are no more downloads to do, we will inform the user
		if (new MediaDAL().GetNextDownloadUrl() == null) {
			PLog.i(TAG, "No media needs to download");
			NotificationBar.RemoveNotificationIcon();
			
			AuditMedia.auditMissingMedia(AppInfo.getAppContext());
			

		} else {
			PLog.i(TAG, "Launching PVRDownloader service");
			PVRDownloader.startPVRDownloader();
		}

		unlockCpuAndWifi();
		PLog.v(TAG, "Finished PVRSync");
	}

	private boolean init() {
		boolean ok = false;
		// Re-arm the periodic alarm
		schedulePeriodicSync(this);

		mSharedContext = SharedContext.GetInstance();

		if (mSharedContext == null) {
			PLog.w(TAG, "No shared context. Aborting.");
		} else {
			mSharedContext.SharedSDCard().GetSDCardCount();
			if (!internetIsAvailable())
				PLog.d(TAG, "Internet access is not allowed. Not starting sync");
			else if (mSharedContext.BatteryLevel() < 10) {
				// TODO: turn into a preference
				PLog.d(TAG, "Battery too low for sync");
			} else if (mSharedContext.GetUser().UserID == 0) {
				PLog.d(TAG, "User not registered");
			} else {
				ok = true;
			}
		}
		return ok;
	}

	public void onLowMemory() {
		PLog.d(TAG, "onLowMemory");
		mExitAsap = true;
	}

	private boolean internetIsAvailable() {
		boolean hasInternet = mSharedContext.AnyInternetIsAvailable();
		if (!hasInternet) {
			for (int i = 0; i < 300; i++) {
				if (mSharedContext.AnyInternetIsAvailable())
					break;
				Utilities.Sleep(100);
			}

			hasInternet = mSharedContext.AnyInternetIsAvailable();
		}
		PLog.v(TAG, "Internet access is available: " + hasInternet);
		return hasInternet;
	}

	private void lockCpuAndWifi() {
		// Keep the CPU and Wifi awake until sync is complete.
		mWakeLock = Utilities.LockProcessor();
		mWifiLock = mSharedContext.GetInternet().LockWifi(this);
	}

	private void unlockCpuAndWifi() {
		if (mWifiLock != null) {
			mSharedContext.GetInternet().UnlockWifi(mWifiLock);
			mWifiLock = null;
		}
		if (mWakeLock != null) {
			Utilities.UnlockProcessor(mWakeLock);
			mWakeLock = null;
		}
	}

	/** Returns true if any low memory conditions occurred in the past */
	private boolean cancelIsPending() {
		if (mExitAsap) {
			PLog.d(TAG, "Cancel is pending");
			return true;
		}
		return false;
	}
	
	private void migrateOldMediaFiles() {
		// Migrate the old media files that were saved in an old, more complex, directory structure.
		MiscDAL miscDAL = new MiscDAL();
		String migrationRequiredSetting = miscDAL.GetProperty(MigrateOldPvrFiles.MIGRATION_REQUIRED, "1");   // 1 = Do we still need to do all the migration to preserve media?
		if (migrationRequiredSetting.equals("1")){
			MigrateOldPvrFiles myPvrMigration = new MigrateOldPvrFiles();
			if (myPvrMigration.mediaNeedsToMigrate())
			{
				myPvrMigration.migrateOldMediaFiles();
			}	
			miscDAL.SetProperty(MigrateOldPvrFiles.MIGRATION_REQUIRED, "0");    //0 = No migration needed, the main thing is that this will happen only one time.		
		}
	}
}
