package com.solvolia.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.solvolia.utils.Utilities;

/**
 * Screen size is read lazily and cached; 0 in either field means not yet measured.
 */
public class Phone {
	private int mHeight = 0;
	private int mWidth = 0;

	/**
	 * Width is always the larger side, so a 1080x1920 portrait reading is stored as width 1920,
	 * height 1080.
	 */
	private void CalculateHeightAndWidth()
	{
		WindowManager wm = (WindowManager) AppInfo.getAppContext().getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels; 

		// Always report in landscape orientation: the width is the larger dimension
		if (mHeight > mWidth) {
			int saveHeight = mHeight;
			mHeight = mWidth;
			mWidth = saveHeight;
		}

	}

	public int Height()
	{
		// Both fields are set together, so a zero here means the size was never read.
		if (mHeight == 0)
			CalculateHeightAndWidth();

		return mHeight;
	}

	/** 
	 * Gets the phone number of the device.
	 * Returns an empty String when no telephony service is available.
	 */
	public String PhoneNumber() {
		TelephonyManager tMgr =(TelephonyManager)AppInfo.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr != null ? tMgr.getLine1Number() : "";
	}

	/** 
	 * Gets the serial number of the device.
	 */
	public String SerialNumber() {
		String result = null;
		Context ctx = AppInfo.getAppContext();
		TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

		if (tManager != null) {
			result = tManager.getDeviceId();

			// A device id made of leading zeros is not a real identifier
			if (result != null && result.startsWith("00000")) {
				result = "";
			}
		}

		String macAddress = null;

		// Any failure reading the Wi-Fi info leaves macAddress null, so the device id is returned
		// alone.
		try {
			WifiManager wimanager = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			macAddress = wimanager.getConnectionInfo().getMacAddress();
		}
		catch (Exception e) {
		}

		if (macAddress != null) {
			// A blanked device id is "" rather than null, so it still gets the "-" joiner, giving
			// "-" followed by the MAC.
			if (result != null)
				result += "-" + macAddress;
			else
				result = macAddress;
		}

		if (Utilities.StringIsEmpty(result))
			result = "android_id";

		// Ensures the caller never receives null.
		if (result == null)
			result = "";

		return result;
	}


	public int Width()
	{
		if (mWidth == 0)
			CalculateHeightAndWidth();

		return mWidth;
	}
}
