package com.solvolia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.solvolia.utils.Utilities;

import java.util.HashMap;

/**
 * This is a lightweight shared class used to maintain values and connections between services, to avoid having to have many parameters
 * in each service. It holds a shared broadcast listener, and has classes that listen for changes in the environment
 * (e.g. Internet Connection, SD Card present) which other services want to respond to or know about
 * without having accessing low-level APIs.
 */
public class SharedContext {
	/**
	 * Static fields are set in the constructor, which only GetInstance runs.
	 */
	private static Internet mInternet;
	private static Battery mBattery;
	private static SDCard mSDCard;
	private static Object mLock = new Object();
	private static final String TAG = "SharedContext";
	private static Context mBaseContext;
  /**
   * Volatile is needed for the double-checked creation in GetInstance to publish a fully built
   * object.
   */
  private static volatile SharedContext mThisInstance = null;
  private static BroadcastReceiver mBroadcastListener = null;
  private volatile User mUser = null; // Use GetUser()

  /**
   * A plain HashMap with no locking, so callers on different threads must coordinate themselves.
   */
  private HashMap<String, Object> mPropertyBag = new HashMap<String, Object>();

	private SharedContext() {
		mBaseContext = AppInfo.getAppContext();
		mInternet = new Internet();
		mBattery = new Battery();
		mSDCard = new SDCard();

		// We need to register for both SD card and/or Internet Connectivity events: This will trigger OnReceive handler below
		if (mBroadcastListener == null) {
			mBroadcastListener = GetBroadcastReceiver();
			mBaseContext.registerReceiver(mBroadcastListener, ResourceChangeIntentFilter());
		}
	}

	public static SharedContext GetInstance() {
    SharedContext result = mThisInstance;

    if (result == null) { // First check is outside synchronized block, for improved performance
      synchronized (mLock) { // Always wraps the *second* check with a synchronized block
        result = mThisInstance;

        if (result == null)
        	mThisInstance = result = new SharedContext();
      }
    }

    return result;
	}

	/**
	 * After a preference is changed, call this if the application changed in behavior
	 */
	public void AfterPreferenceChange() {
		Utilities.onSharedPreferenceChanged();

		mInternet.AfterPreferenceChange();
		mBattery.AfterPreferenceChange();
		mSDCard.AfterPreferenceChange();
	}

	public void setProperty(String key, Object value) {
		mPropertyBag.put(key, value);
	}

	public Object getProperty(String key, Object defaultValue) {
		Object theReturn = mPropertyBag.get(key);

		// A stored null is indistinguishable from a missing key and yields defaultValue.
		if (theReturn == null) {
			theReturn = defaultValue;
		}

		return theReturn;
	}

	public boolean AnyInternetIsAvailable() {
		return mInternet.AnyInternetIsAvailable();
	}

	public boolean WifiInternetIsAvailable() {
		return mInternet.WifiInternetIsAvailable();
	}


	public boolean BatteryIsOK() {
		return mBattery.BatteryIsOK();
	}

	public String BatterySaverLevel() {
		return mBattery.BatterySaverLevel();
 	}

	/** 
	 * @return the battery level
	 */
	public int BatteryLevel() {
		return mBattery.getBatteryLevel();
	}

	/**
	 * Call this when it is known that one or more objects or services using the SharedContext object will no longer use it,
	 * and/or the application is quitting.
	 */
	public synchronized void Dispose() {
		try {
			if (mBroadcastListener != null) {
				try {
					mBaseContext.unregisterReceiver(mBroadcastListener);
					mBroadcastListener = null;
				} catch (Exception e) {
					PLog.d(TAG, "Attempt to unregister listener that wasn't registered: Ignored");
				}
			}
		} catch (Exception e) {
			PLog.e(TAG, "Dispose error: " + e.toString());
		}
	}

	public boolean DownloadInternetIsAllowed() {
		return mInternet.DownloadInternetIsAllowed();
	}

	public boolean DownloadInternetIsAvailable() {
		return mInternet.DownloadInternetIsAvailable();
	}


	@Override
	protected void finalize() throws Throwable {
		try {
			Dispose() ;
		} finally {
			super.finalize() ;
		}
	}

	private BroadcastReceiver GetBroadcastReceiver() {
		return new BroadcastReceiver() {
			@Override
		  public void onReceive(Context context, Intent intent) {
				PLog.i(TAG, "onReceive: intent=" + intent.toString());
				String action = intent.getAction();

				// Power connect/disconnect actions are registered but reach neither branch.
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
						|| action.equals(Intent.ACTION_MEDIA_REMOVED)
						|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
						|| action.equals(Intent.ACTION_MEDIA_EJECT)
						|| action.equals(Intent.ACTION_DEVICE_STORAGE_LOW)
						|| action.equals(Intent.ACTION_DEVICE_STORAGE_OK)) {
					mSDCard.MediaChangeHandler(intent);
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					mInternet.ConnectivityChangedHandler(intent);
				}
			}
		};
	}

	/**
	 * @return the shared Internet object
	 */
	public Internet GetInternet() {
		return mInternet;
	}

	/**
	 * Gets the User, creating it if it is not loaded yet.
	 * 
	 * @return The User object
	 */
	public User GetUser() {
		// Double-checked on this; mUser is volatile so the new User is fully visible.
		if (mUser == null) {
			synchronized (this) {
				if (mUser == null) {
					mUser = new User();
				}
			}
		}

		return mUser;
	}

	/**
	 * Returns a User only if it is in the cache: If it is not in the cache, do not attempt to load it...just do nothing
	 * @return a User object, if it is in the cache, or null if not
	 */
	public User GetUserIfInCache() {
		return mUser;
	}

	public boolean InternetAccessIsAllowed() {
		return mInternet.InternetAccessIsAllowed();
	}

	/**
	 * Call this when the cached User has to be reloaded.
	 */
	public void InvalidateUser() {
		// The next GetUser call builds a fresh User.
		synchronized (this) {
			mUser = null;
		}
	}

	/**
	 * Intent filter for power, internet/wifi connection and SD card changes
	 */
	public IntentFilter ResourceChangeIntentFilter() {
		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		return filter;
	}

	public boolean SDCardHasRoom(long fileSize, MediaFile media) {
		return mSDCard.SDCardHasRoom(fileSize, media);
	}

	// Handles MEDIA_MOUNTED, MEDIA_REMOVED notifications and tracking the free space on all SD card drives attached.
	public SDCard SharedSDCard() {
		return mSDCard;
	}
}
