/*
 * The process-wide Application object. ACRA crash reporting is set up when the base context
 * attaches. onCreate then stores this instance and the application context in static fields and
 * initializes CastingController. The static accessors let code with no Context of its own, such as
 * Battery and ActivityLauncher, reach the app context, and they return null until onCreate has
 * run. It also reads manifest meta-data and posts work to the main thread.
 */
package com.solvolia.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.solvolia.casting.CastingController;
import com.solvolia.droidtv2.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are offered to the user in a dialog built from these string, icon and style
 * resources before being sent.
 */
@ReportsCrashes(formUri = "https://collector.tracepot.com/YOUR_TRACEPOT_ID", mode = ReportingInteractionMode.DIALOG, resToastText = R.string.crash_toast_text, resDialogText = R.string.crash_dialog_text, resDialogIcon = android.R.drawable.ic_dialog_info, resDialogTitle = R.string.crash_dialog_title, resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, resDialogOkToast = R.string.crash_dialog_ok_toast, resDialogTheme = R.style.AppTheme_Dialog)

public final class AppInfo extends Application {

	private static final String TAG =  AppInfo.class.getSimpleName();
	private static boolean TESTING_ANR = false;

	private static Context _applicationContext;
	private static AppInfo _instance;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Calling init here runs before onCreate, so crashes during the rest of start-up are
		// already reported.
		ACRA.init(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;

		AppInfo._applicationContext = getApplicationContext();
		
		PLog.i(TAG, "Application context created");
		// This runs after the static fields are set, so code it reaches can already use
		// getAppContext and getInstance.
		CastingController.init(this);
	}

	/**
	 * A Handler made with no Looper binds to the thread that initializes this class. For the
	 * Application class that is the main thread, which is what runOnMainThread relies on.
	 */
	private static final Handler _mainThreadHandler = new Handler();

	public void runOnMainThread(Runnable r) {
		_mainThreadHandler.post(r);
	}
	
	public static Context getAppContext() {
		return _applicationContext;
	}

	/**
	 * Provides access to this singleton
	 */
	public static AppInfo getInstance() { return _instance; }
	
    /**
     * Reads a meta-data value from the manifest's application element. Any exception, including a
     * failed String cast, is logged and leaves def unchanged. When the lookup succeeds, the
     * bundle's value replaces def, even if it is null.
     */
    public static  String getMetaData(String name, String def)
    {
        try {
            ApplicationInfo ai = AppInfo.getAppContext().getPackageManager().
                 getApplicationInfo(AppInfo.getAppContext().getPackageName(), PackageManager.GET_META_DATA);

            if (ai != null) {
                Bundle bundle = ai.metaData;
                def = (String) bundle.get(name);
            }
        } catch (Exception e) {
            PLog.e(TAG, "Error: " + e.getMessage());
        }
        return def;
    }
}
