/*
 * Caches whether the device has a connection and whether it is Wi-Fi-like, and combines that with
 * user preferences to decide if general or download traffic may run now. The flags are filled by
 * scanning all networks at construction and after a preference change, and refreshed from the
 * active network when ConnectivityChangedHandler runs; the availability checks only read these
 * cached flags. Downloads also respect a Wi-Fi-only preference, and any access can be limited to
 * an hour-of-day window. Wi-Fi locks are acquired and released here as well.
 */
package com.solvolia.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.solvolia.utils.Utilities;

@SuppressWarnings("deprecation")
public class Internet {
  private static final String TAG = "Internet";

  /**
   * Hours are stored as strings; the defaults, start 100 and stop 0, are read below as the whole
   * day.
   */
  public static final String INTERNET_ACCESS_START_DEFAULT = "100";
  public static final String INTERNET_ACCESS_START_KEY = "internet_access_start";
  public static final String INTERNET_ACCESS_STOP_DEFAULT = "0";
  public static final String INTERNET_ACCESS_STOP_KEY = "internet_access_stop";
  public static final boolean WIFI_ONLY_PREFERENCE_DEFAULT = true;
  public static final String WIFI_ONLY_PREFERENCE_KEY = "wifi_only";
  private static final String LOCK_TAG = Utilities.getAppName();

  /**
   * Application context taken once, when the object is created.
   */
  private final Context mContext=AppInfo.getAppContext();
  private boolean mIsWifi=false;
  private boolean mIsConnected=false;

  public Internet() {
    InitConnectivityStatus();
  }

  public void AfterPreferenceChange() {
    InitConnectivityStatus();
  }

  public boolean AnyInternetIsAllowed() {
    return AnyInternetIsAvailable() && InternetAccessIsAllowed();
  }

  /**
   * CellularInternetIsAvailable is true whenever anything is connected, so this equals
   * mIsConnected.
   */
  public boolean AnyInternetIsAvailable() { return CellularInternetIsAvailable() || WifiInternetIsAvailable(); }

  public boolean WifiInternetIsAvailable() { return mIsWifi && mIsConnected; }


  private boolean CellularInternetIsAvailable() { return mIsConnected; }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  public void ConnectivityChangedHandler(Intent actionIntent) {
    ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if (netInfo!=null) {
      // A connecting network counts as connected here, unlike InitConnectivityStatus, which needs
      // the CONNECTED state.
      mIsConnected = netInfo.isConnectedOrConnecting();
      int netType = netInfo.getType();
      mIsWifi=isWifi(netType);
    } else {
      // No active network: nothing is connected.
      mIsConnected = false;
      mIsWifi = false;
    }
    PLog.i(TAG, "Connection Wifi="+mIsWifi+" Connected="+mIsConnected);

  }

  public boolean DownloadInternetIsAllowed() {
    return DownloadInternetIsAvailable() &&  InternetAccessIsAllowed();
  }

  public boolean DownloadInternetIsAvailable() {

    boolean wifiPreference=Utilities.GetBooleanPreference(Internet.WIFI_ONLY_PREFERENCE_KEY, Internet.WIFI_ONLY_PREFERENCE_DEFAULT);
    // With the Wi-Fi-only preference on, which is the default, downloads need a Wi-Fi, WiMAX or,
    // where supported, Ethernet connection; otherwise any connection is enough.
    return wifiPreference ? WifiInternetIsAvailable() : AnyInternetIsAvailable();
  }

  /**
   * Takes the first CONNECTED network. A pass with nothing connected clears the flags.
   */
  private void InitConnectivityStatus() {
    // Also left cleared when the connectivity service or its network list is unavailable.
    mIsConnected = false;
    mIsWifi = false;
    ConnectivityManager mgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (mgr!=null) {
      NetworkInfo[] netInfo=mgr.getAllNetworkInfo();
      if (netInfo!=null) {
        for(NetworkInfo info:netInfo){
          if (info.getState() == NetworkInfo.State.CONNECTED) {
            mIsConnected = true;
            mIsWifi=isWifi(info.getType());
            break;
          }
        }
      }
    }
  }

  // Start hour 100 means always allowed, 101 means never allowed
  public boolean InternetAccessIsAllowed() {
    boolean internetAccessAllowed=false;

    int startHour;
    int stopHour;
    int hour;
    String value;

    value=Utilities.GetStringPreference(INTERNET_ACCESS_START_KEY, INTERNET_ACCESS_START_DEFAULT);
    // parseInt throws NumberFormatException if a stored preference is not a whole number.
    startHour = Integer.parseInt(value);

    value=Utilities.GetStringPreference(INTERNET_ACCESS_STOP_KEY, INTERNET_ACCESS_STOP_DEFAULT);
    stopHour = Integer.parseInt(value);

    // A stop hour of 0 means the end of the day, so the window runs up to hour 24.
    if (stopHour==0) stopHour=24;

    hour=Utilities.NowHour();

    if (startHour==100) {
      startHour=0;
      stopHour=24;
    }
    else if (startHour==101) {
      return false;
    }

    if (startHour==0 && stopHour==0) stopHour=24;  

    // Half-open window: start 8 and stop 18 allow hours 8 to 17.
    if (startHour <= stopHour) {
      internetAccessAllowed=((hour >= startHour) && (hour < stopHour));
    }
    else {
      // A start after the stop wraps past midnight: start 22 and stop 6 allow hours 22, 23 and 0
      // to 5.
      internetAccessAllowed=(hour >= startHour) || (hour < stopHour);
    }

    return internetAccessAllowed;
  }

  public WifiManager.WifiLock LockWifi(Context ctx) {
    WifiManager.WifiLock lock=null;
    try {
      WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wm != null) {
        lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,LOCK_TAG);
            // Not reference counted, so one release frees the lock however many times acquire ran.
            // The method returns null when no WifiManager is available or any step throws; the
            // result is meant for UnlockWifi.
            lock.setReferenceCounted(false);
          lock.acquire();
          PLog.d(TAG, String.format("WiFi lock %d acquired", lock.hashCode()));
      }
    } catch (Exception e) {
      PLog.e(TAG, "LockWifi: " + e.getMessage());
      lock=null;
    }
    return lock;
  }

  public void UnlockWifi(WifiManager.WifiLock lock) {
    try {
      // A null or already released lock is only logged as a warning, and any exception here is
      // logged and not rethrown.
      if (lock != null && lock.isHeld()) {
        lock.release();
        PLog.d(TAG, String.format("WiFi lock %d released", lock.hashCode()));
      } else {
        PLog.w(TAG, "Attempt to unlock a WifiLock that wasn't locked");
      }
    } catch (Exception e) {
      PLog.e(TAG, "UnlockWifi: " + e.getMessage());
    }
  }

  private boolean isWifi(int netType) {
    boolean wifi=(netType==ConnectivityManager.TYPE_WIFI || netType==ConnectivityManager.TYPE_WIMAX);
    // Ethernet counts as Wi-Fi only on API 13 (HONEYCOMB_MR2) and later, where TYPE_ETHERNET
    // exists.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2)
      wifi |= netType==ConnectivityManager.TYPE_ETHERNET;
    return wifi;
  }
}
