/*
 * Chooses where the app opens and then closes itself on every path. On a first launch with no
 * registered user, it sets default preferences, shows Welcome and arms the sync alarm. Otherwise
 * it opens either the getting-started screen or the shows and episodes screen, on the first tab
 * that has rows. On that second path it also warns about an expired subscription, starts a sync
 * and re-arms the alarm.
 */
package com.solvolia.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v7.app.AppCompatActivity;

import com.solvolia.core.ActivityLauncher;
import com.solvolia.core.Analytics;
import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.database.DtvApi;
import com.solvolia.database.EpisodeDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.service.PVRSync;
import com.solvolia.utils.PeriodicDownloadNotification;
import com.solvolia.utils.Utilities;

import org.acra.ACRA;

/** Dispatches the application to the appropriate start location */
public class Dispatcher extends AppCompatActivity {
	private static final String TAG = "Dispatcher";

	public static final String KEY_APP_IS_STARTED = "KEY_APP_IS_STARTED";
	public static final String KEY_SHOW_GETTING_STARTED = "KEY_SHOW_GETTING_STARTED";

	public static Intent LaunchIntent(Context context) {
		return new Intent(context, Dispatcher.class);
	}

	public static Intent RelaunchIntent(Context context) {
		Intent intent = Dispatcher.LaunchIntent(context);
		// By setting this, Dispatcher will not attempt to start Welcome.
		intent.putExtra(Dispatcher.KEY_APP_IS_STARTED, true);
		return intent;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PLog.v(TAG, "onCreate");

		Analytics.sendLaunch();

		// A UserID of 0 means no user is registered, the same test PVRSync uses before syncing.
		int userID = SharedContext.GetInstance().GetUser().UserID;
		Bundle bundle = getIntent().getExtras();

		// Check if first run.
		if (bundle == null || !bundle.getBoolean(KEY_APP_IS_STARTED, false)) {
			SharedContext.GetInstance().SharedSDCard().GetSDCardCount();
			if (userID == 0) {
				// With readAgain false, only preferences that were never given defaults are
				// written, so user choices are kept.
				PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
				Intent intent = new Intent(this, Welcome.class);
				startActivity(intent);

				PVRSync.schedulePeriodicSync(this);
				finish();
				return;
			}
		}

		// A getting-started request wins over the normal episode screen. Only one of the two is
		// launched.
		if (bundle != null && bundle.getBoolean(KEY_SHOW_GETTING_STARTED, false)) {
			ActivityLauncher.launchGettingStarted(this);
			finish();
		}
		else {
			ActivityLauncher.launchShowsEpisodesDetail(this, getInitialFilterType(), 0, 0);

			Utilities.DisplayPendingMessage(this);

			// The toast shows only when the subscription is inactive and has 7 or fewer days left,
			// which includes negative values. For example, 3 days left and inactive gives a toast,
			// while 30 days gives none.
			if(SharedContext.GetInstance().GetUser().DaysUntilSubscriptionExpires() <= 7 && !SharedContext.GetInstance().GetUser().SubscriptionIsActive()) {
				Utilities.ShowToast(String.format("Your subscription to %s has expired.", Utilities.getFriendlyAppName()), this);
				Analytics.sendSubscriptionExpired();
			}
			// Attaches the user ID to ACRA crash reports sent from this process.
			ACRA.getErrorReporter().putCustomData("UserID", String.valueOf(SharedContext.GetInstance().GetUser().UserID));

			PeriodicDownloadNotification.appWasLaunched();
			PVRSync.startPVRSync();
			// The alarm uses FLAG_UPDATE_CURRENT and the same request code, so each call replaces
			// the existing alarm rather than adding another one.
			PVRSync.schedulePeriodicSync(this);
			finish();
		}
	}

	/** Returns the first filter type with rows: now playing, then favorite shows, else primetime shows */
	private int getInitialFilterType() {
		int result;
		// Choose the first tab that has data
		// If nothing downloaded or streaming, show favs
		ContentResolver cr = getContentResolver();
		// Only the _ID column is requested because the caller needs to know only whether any row
		// exists.
		Cursor cur =
				cr.query(DtvApi.EPISODES_BY_NOW_PLAYING_URI,
						new String[] { BaseColumns._ID },
						null, null, null);

		// moveToFirst returns false on an empty cursor. Each cursor is closed before the next
		// query or the return.
		if (cur.moveToFirst()) {
			cur.close();
			result = EpisodeDAL.ViewFilterType.NowPlaying;
		}
		else {
			cur.close();
			cur =
					cr.query(DtvApi.SHOWS_FAVORITES_URI,
							new String[] { BaseColumns._ID },
							null, null, null);
			if (cur.moveToFirst()) {
				cur.close();
				result = EpisodeDAL.ViewFilterType.ShowsFavorites;
			} else {
				cur.close();
				result = EpisodeDAL.ViewFilterType.ShowsPrimetime;
			}
		}
		return result;
	}
}
