/*
 * Hosts the self-update prompt as its own activity and acts on the user's answer. showSelfUpdateUI
 * starts it with an explicit class name, and onCreate shows SelfUpdateDialog, which calls back
 * through DialogClickCallback. The neutral answer closes the activity. The negative answer shows a
 * progress dialog and starts AsyncUpdateDownloader with the download URL taken from a string
 * resource.
 */
package com.solvolia.ui.selfupdate;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.solvolia.droidtv2.R;
import com.solvolia.utils.Utilities;

public class SelfUpdateUI extends FragmentActivity implements DialogClickCallback {
	static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
	private static final String UPDATE_DOWNLOAD_URL = "http://downloads.example/update.apk";

	public static void showSelfUpdateUI(Context context) {
		SelfUpdateIntent intent = new SelfUpdateIntent();
		// Setting the class name makes the intent explicit, so it starts this activity whatever
		// other components handle the action.
		intent.setClassName(context, SelfUpdateUI.class.getName());

		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_update_dialog);

		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. A recreated screen gets its dialog back from its saved state.
		if (savedInstanceState == null) {
			DialogFragment dialog = new SelfUpdateDialog();
			dialog.show(getSupportFragmentManager(), "SelfUpdateDialogFragment");
		}
	}

	@Override
	public void onPositiveClick() {
		// never called
	}

	@Override
	public void onNeutralClick() {
		finish();
	}

	@Override
	public void onNegativeClick() {
		AsyncUpdateDownloader asyncUpdateDownloader = new AsyncUpdateDownloader(this, showProgressBar());
		// Runs on the shared thread pool rather than the default serial executor, so the download
		// does not wait behind other AsyncTasks.
		asyncUpdateDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Utilities.getStringResource(R.string.self_update_download_url));
	}

	/**
	 * Returns a determinate dialog with range 0 to 100 that is already on screen, so the caller
	 * can hand it to the downloader.
	 */
	private ProgressDialog showProgressBar() {
		ProgressDialog progressBar = new ProgressDialog(this);
		progressBar.setMessage("Downloading update. Please wait...");
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setCancelable(true);
		progressBar.show();
		return progressBar;
	}

}
