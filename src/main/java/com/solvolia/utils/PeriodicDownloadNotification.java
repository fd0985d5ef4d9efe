/*
 * Posts a reminder notification when a download completes and the app hasn't been launched for
 * more than two days. appWasLaunched saves the current time as a string preference, and
 * downloadComplete reads it back. When the gap exceeds the limit, downloadComplete posts the
 * notification and saves a new time, so a second download soon after won't notify again. Tapping
 * the notification opens the app's launch intent.
 */
package com.solvolia.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.solvolia.core.AppInfo;
import com.solvolia.core.PLog;
import com.solvolia.droidtv2.R;
import com.solvolia.ui.Dispatcher;

public class PeriodicDownloadNotification {

	private static String TAG = PLog.makeLogTag(PeriodicDownloadNotification.class);

	private static String PREF_LAST_LAUNCH_DTM = "PREF_LAST_LAUNCH_DTM";
	private static int NOTIFICATION_ID = 6454;
	/**
	 * 2 days × 24 h × 60 min × 60 s × 1000 ms = 172800000.
	 */
	private static long NOTIFY_AFTER_MS = 172800000; // 2 days

	public static void appWasLaunched() {
		PLog.d(TAG, "appWasLaunched");
		Utilities.setStringPreference(PREF_LAST_LAUNCH_DTM, String.valueOf(System.currentTimeMillis()));
	}

	public static void downloadComplete() {

		long nowDTM = System.currentTimeMillis();
		// A missing stored time reads as 0, so the first completed download before any launch
		// always notifies.
		long lastLaunchDTM = Utilities.parseLong(Utilities.GetStringPreference(PREF_LAST_LAUNCH_DTM, "0"), 0);

		// Example: last launch at T and download done at T + 3 days gives 259200000 ms, which is
		// more than 172800000, so it notifies.
		if ((nowDTM - lastLaunchDTM) > NOTIFY_AFTER_MS) {
			PeriodicDownloadNotification pdn = new PeriodicDownloadNotification();
			pdn.displayNotification();
			// Saving the time here starts a new two-day window, the same as a real launch would.
			appWasLaunched();
		}
	}

	private void displayNotification() {
		Context context = AppInfo.getAppContext();
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.app_icon)
		.setContentTitle(Utilities.getStringResource(R.string.dn_title, context))
		.setContentText(Utilities.getStringResource(R.string.dn_message, context))
		.setAutoCancel(true)
		.setWhen(0);      

		NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent resultIntent = Dispatcher.LaunchIntent(context);

		PendingIntent resultPendingIntent;
		// From Honeycomb on, the pending intent carries the launch activity's parent stack, so
		// Back moves up through the app rather than leaving it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(resultIntent.getComponent());
			stackBuilder.addNextIntent(resultIntent);
			resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);			
		}

		notifBuilder.setContentIntent(resultPendingIntent);
		notifBuilder.setAutoCancel(true);
		
		// A fixed ID makes each new notification replace the previous one instead of stacking.
		notifManager.notify(NOTIFICATION_ID, notifBuilder.build()); 
	}
}
