/*
 * Shows the first-run welcome page in a WebView and sets both the video player and caster
 * preferences to this app's own package. If any package from a fixed list of earlier apps is
 * installed, it flags recording migration and shows a dialog that migrates files on a worker
 * thread and then requests that package's uninstall. The continue button opens Registration only
 * when internet access is available.
 */
package com.solvolia.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.solvolia.core.AppInfo;
import com.solvolia.core.MigrateOldPvrFiles;
import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.database.MiscDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.utils.Utilities;

public class Welcome extends AppCompatActivity {
	/**
	 * Set by ObsoleteAppFound and read by UninstallObsoleteVersion, so the uninstall path relies
	 * on a match having been found first.
	 */
	private ApplicationInfo mObsoleteAppInfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String CLASS_NAME = this.getClass().getName();

		PLog.i(CLASS_NAME, "OnCreate");
		super.onCreate(savedInstanceState);
		// Activity may be starting as result of a notification, so ensure app is in good state
		if(SharedContext.GetInstance() == null) {
			finish();
			return;
		}
		this.setTitle("Welcome to " + Utilities.getFriendlyAppName());

		setContentView(R.layout.welcome);
		WebView wv = (WebView)findViewById(R.id.welcome_html);
		wv.loadUrl(Utilities.getStringResource(R.string.welcome_url));
		
		String integratedCaster = AppInfo.getAppContext().getPackageName();
		
		// Both preferences name this app's own package as the player and caster.
		Utilities.setStringPreference("video_player", integratedCaster);
		Utilities.setStringPreference("video_caster", integratedCaster);

		if (ObsoleteAppFound()) {
			DisplayUninstallAlert();
			// Records that old recordings need migrating, keyed by the constant from
			// MigrateOldPvrFiles.
			new MiscDAL().SetProperty(MigrateOldPvrFiles.MIGRATION_REQUIRED, "1");
		}

	}

	public void OnContinueButtonClick(View btnView) {
		// Without internet, the user stays here with a toast; with it, Registration replaces this
		// screen.
		if (SharedContext.GetInstance().AnyInternetIsAvailable()) {
			Intent intent = new Intent(this, Registration.class);
			startActivity(intent);
			finish();
		} else {
			Utilities.ShowToast(R.string.no_internet_onreg, this);
		}
	}

	private void DisplayUninstallAlert() {
		// Not cancelable, so Continue is the only way out and it always starts the uninstall.
		new AlertDialog.Builder(this)
			.setMessage(R.string.unintall_alert)
			.setTitle("Uninstall Obsolete App")
			.setCancelable(false)
			.setNeutralButton("Continue", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					UninstallObsoleteVersion();
				}
			})
			.show();
	}

	private boolean ObsoleteAppFound() {
		String[] obsoletePackageNames = new String[] { "com.PersonalDVR.Subscription", "com.PVRComLLC.DroidTV", "com.NorthwestDigital.DroidTV2", "com.solvolia.droidtv3" };

		// Stops at the first installed name in array order; NameNotFoundException means that one
		// is not installed and the loop moves on.
		for (String name : obsoletePackageNames) {
			try {
				mObsoleteAppInfo = getPackageManager().getApplicationInfo(name, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return false;
	}

	private void UninstallObsoleteVersion() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Utilities.Alert("Migrating Recordings", String.format(
					"We will attempt to migrate any existing recordings to this new version of %s. Please wait until the uninstall completes before using %s.",
					Utilities.getFriendlyAppName(), Utilities.getFriendlyAppName()), this);
		}
		// Migration runs before the uninstall request on a worker thread, so files are copied
		// while the old package is still installed.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				new MigrateOldPvrFiles().migrateDroid3ToDroid2();
				try {
					Intent intent = new Intent(Intent.ACTION_DELETE);
					intent.setData(Uri.parse("package:" + mObsoleteAppInfo.packageName));
					startActivity(intent);
				} catch (Exception e) {
					Utilities.ShowToast(R.string.uninstall_failed);
				}
			}

		});

		thread.start();
	}
}
