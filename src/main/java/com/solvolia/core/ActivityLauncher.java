/*
 * Static helpers that open the app's screens and external pages from any Context. Each one logs
 * through PLog, builds an Intent and starts it on the caller's Context. In-app screens get an
 * explicit Intent with their extras, while web pages go through GenericWebPage, either directly or
 * via Utilities.ViewGenericWebPage, using URLs from string resources. Playing, casting and opening
 * the subscription page also send an Analytics event. castVideo uses the caster chosen in
 * VideoPlayerSelector to pick between the in-app casting screen and an outside app.
 */
package com.solvolia.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solvolia.droidtv2.R;
import com.solvolia.ui.GenericWebPage;
import com.solvolia.ui.GettingStarted;
import com.solvolia.ui.NowCastingActivity;
import com.solvolia.ui.Preferences;
import com.solvolia.ui.ShowsEpisodesDetail;
import com.solvolia.ui.VideoViewer;
import com.solvolia.utils.Launcher;
import com.solvolia.utils.Utilities;

public class ActivityLauncher {
	private static final String TAG = "ActivityLauncher";

	public static void launchShowsEpisodesDetail(Context context, int viewFilterType, int showID, int episodeID) {
		PLog.i(TAG, String.format("launchShowsEpisodesDetail viewFilterType=%s, showID=%d, episodeID=%d", 
				viewFilterType, showID, episodeID));
		Intent showsEpisodesDetailIntent = buildShowsEpisodesDetailIntent(context, viewFilterType, showID, episodeID);
		context.startActivity(showsEpisodesDetailIntent);
	}
	
	/**
	 * The three ids go in as int extras under ShowsEpisodesDetail's own keys, which that activity
	 * reads back. This method is public so other callers can get the same Intent without starting
	 * it.
	 */
	public static Intent buildShowsEpisodesDetailIntent(Context context, int viewFilterType, int showID, int episodeID) {
		Intent intent = new Intent(context, ShowsEpisodesDetail.class);
		intent.putExtra(ShowsEpisodesDetail.EXTRA_FILTER_TYPE, viewFilterType);
		intent.putExtra(ShowsEpisodesDetail.EXTRA_SHOW_ID, showID);
		intent.putExtra(ShowsEpisodesDetail.EXTRA_EPISODE_ID, episodeID);
		
		return intent;
	}
	
	public static void launchGettingStarted(Context context) {
		PLog.i(TAG, "LaunchGettingStarted Launched");
		context.startActivity(GettingStarted.LaunchIntent(context));
	}

	public static void launchFAQ(Context context) {
		PLog.i(TAG, "LaunchFAQ Launched");
		// Start our Generic Web Page - takes url & title as params
		Intent i = new Intent(context, GenericWebPage.class);
		i.putExtra(GenericWebPage.EXTRA_URL, Utilities.getStringResource(R.string.helpfaq_url, context));
		// The title joins the app name, "v" with the version, the beta suffix and the current
		// user's ID, such as "Name v1.2.3-beta  ID #42". SharedContext must already hold a user.
		i.putExtra(GenericWebPage.EXTRA_TITLE, String.format("%s v%s%s  ID #%d", Utilities.getFriendlyAppName(),
				Utilities.VersionMajorMinorEdit(), context.getResources().getString(R.string.beta_version),
				SharedContext.GetInstance().GetUser().UserID));
		context.startActivity(i);
	}

	public static void launchPreferences(Context context) {
		PLog.i(TAG, "LaunchPreferences Launched");
		Intent i = new Intent(context, Preferences.class);
		context.startActivity(i);
	}

	public static void launchForum(Context context) {
		PLog.i(TAG, "Forum Launched");
		// This is an implicit ACTION_VIEW Intent, so the forum opens in whatever outside app
		// handles that URL rather than in GenericWebPage.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utilities.getStringResource(R.string.forum_url)));
		context.startActivity(intent);
	}
	
	public static void launchPrivacyPolicy(Context context) {
		PLog.i(TAG, "LaunchPrivacyPolicy Launched");
		Utilities.ViewGenericWebPage(Utilities.getStringResource(R.string.privacy_policy_url, context),
				"Privacy Policy", context);
	}
	
	public static void launchSubscription(Context context) {
		PLog.i(TAG, "LaunchRegistration Launched");
		User user = SharedContext.GetInstance().GetUser();
		// The user ID and a fixed V value are appended as a query string, so UserID 42 gives
		// "...?UID=42&V=78".
		String url = Utilities.getStringResource(R.string.subscription_url, context)
				+ String.format("?UID=%d&V=%d", new Object[] { user.UserID, 78 });
		Utilities.ViewGenericWebPage(url, "Subscription", context);
		Analytics.sendSubscriptionLaunched();
	}

	public static void playVideo(Context context, int episodeID) {
		PLog.i(TAG, "Playing video EID=" + episodeID);

		// The event is sent before the viewer starts, so it is recorded even if the activity fails
		// to open.
		Analytics.sendPlayEpisode(episodeID);

		Intent playIntent = new Intent(context, VideoViewer.class);
		playIntent.putExtra(VideoViewer.EXTRA_EPISODE_ID, episodeID);
		context.startActivity(playIntent);
	}
	
	public static void castVideo(Context context, int episodeID) {
		// This stays false unless a branch below reports success, so the toast shows when no
		// caster is preferred or the outside launch returns false.
		boolean casted = false;
		PLog.i(TAG, "Casting video EID=" + episodeID);
	
		Analytics.sendCastEpisode(episodeID);

		VideoPlayerSelector vps = new VideoPlayerSelector(VideoPlayerSelector.CASTER);
		String packageName = vps.getPreferredPackageName();

		if (packageName != null) {
			// When the preferred caster is this app itself, NowCastingActivity handles the cast
			// in-process. Otherwise the episode's video MediaFile is looked up and its file path
			// is sent to the chosen package with ACTION_SEND.
			if(packageName.equals(AppInfo.getAppContext().getPackageName()) ) {
				Intent castIntent = NowCastingActivity.LaunchIntent(context, episodeID, true);
				context.startActivity(castIntent);
				casted = true;
			} else {
				Episode episode = new Episode(episodeID);
				MediaFile mediaFile = new MediaFile(episode.getVideoMediaID(), MediaFile.MEDIA_TYPE_VIDEO);
				casted = Launcher.launchViewerByPackageName(context, packageName, "android.intent.action.SEND", mediaFile.FilePath());
			}
		}

		if( !casted ) {
			Utilities.ShowToast("No caster has been selected. Please install a casting app and use the Preferences screen to select it.", context);
		}
	}
}
