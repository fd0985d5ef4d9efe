/*
 * Runs in three steps across AsyncTask's threads. doInBackground streams the first URL into
 * update.apk in the app's external downloads folder and publishes a percentage as it goes.
 * onProgressUpdate puts that percentage on the dialog on the UI thread. onPostExecute closes the
 * dialog, then opens any returned file with an ACTION_VIEW intent as an APK. Null marks failure:
 * the cause is logged, never shown.
 */
package com.solvolia.ui.selfupdate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.solvolia.core.PLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update to the app's storage with its progress on the dialog, then asks to install
 * it. A failed download only closes the dialog.
 */
public class AsyncUpdateDownloader extends AsyncTask<String, Integer, File> {
	private static final String TAG = "AsyncUpdateDownloader";

	private final Activity mActivity;
	private final ProgressDialog mProgressDialog;

	public AsyncUpdateDownloader(Activity activity, ProgressDialog progressDialog) {
		mActivity = activity;
		mProgressDialog = progressDialog;
	}

	@Override
	protected File doInBackground(String... urls) {
		// The file name is fixed and FileOutputStream truncates, so each download replaces the
		// previous one.
		File file = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Any response other than 200, redirects included, returns null before anything is
			// written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				PLog.w(TAG, "Update download failed: HTTP " + connection.getResponseCode());
				return null;
			}
			// Is -1 when the server sends no length. No progress is then published, and the dialog
			// stays where it started.
			long length = connection.getContentLength();
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long total = 0;
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
				total += count;
				// The math is done in long so large files can't overflow int: 5 MB received of 10
				// MB gives 50.
				if (length > 0) publishProgress((int) (total * 100 / length));
			}
			output.close();
			input.close();
			connection.disconnect();
		} catch (Exception e) {
			PLog.e(TAG, "Update download failed", e);
			return null;
		}
		// A file is returned only after the whole stream has been copied and the output closed.
		return file;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		mProgressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		mProgressDialog.dismiss();
		if (file != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), SelfUpdateUI.APK_MIME_TYPE);
			// NEW_TASK starts the viewer in a task of its own.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);
			// The activity finishes once the APK has been handed on, so the app leaves this
			// screen.
			mActivity.finish();
		}
	}
}
