/*
 * A grab bag of static helpers for an Android app: dialogs and toasts, preference access with an
 * in-memory cache, date and duration formatting, URL and HTML-entity decoding, wake locks, version
 * strings, and once-per-hour or once-per-day gating. Preference setters write to the default
 * SharedPreferences and put the same value into cachedSettings. Getters read the cache first and
 * fill it on a miss. onSharedPreferenceChanged empties the cache. Most helpers reach the app
 * through AppInfo.getAppContext(). mProgressDialog is shared state, so ShowProgressDialog and
 * HideProgressDialog must be used in pairs.
 */
package com.solvolia.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.solvolia.core.AppInfo;
import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.database.MiscDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.ui.GenericWebPage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class Utilities {
    /**
     * Holds a String for keys written or read through the string, int and long helpers, and a
     * Boolean for the boolean helpers. The getters cast on a cache hit, and that cast is outside
     * their try blocks. A key must therefore be read with the same kind of getter it was cached
     * under.
     */
    private static final HashMap<String,Object> cachedSettings = new HashMap<String,Object>();

    /**
     * At most one progress dialog exists at a time. ShowProgressDialog creates it only when this
     * is null, and HideProgressDialog dismisses it and sets it back to null.
     */
    public static ProgressDialog mProgressDialog = null;

    /**
     * The dialog is cancelable, and its Close button only writes a log line before the dialog
     * closes.
     */
    public static void Alert(String title, String message, Context ctx)
    {
        new AlertDialog.Builder(ctx).setMessage(message).setTitle(title)
                .setCancelable(true)
                .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PLog.v(TAG, "Dialog was closed");
                    }
                }).show();
    }
    /**
     * Because the dialog is not cancelable, the user can leave it only through the Close button,
     * which runs onclickListener.
     */
    public static void alertModel(String title, String message, Context ctx, DialogInterface.OnClickListener onclickListener) {
        new AlertDialog.Builder(ctx).setMessage(message)
                .setTitle(title).setCancelable(false).setNeutralButton("Close", onclickListener)
                .show();
    }

    /**
     * A null handler still produces its button, but that button only dismisses the dialog.
     */
    public static void AlertYesNo(Activity context, String title, String message, final Runnable yesHandler, final Runnable noHandler) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setTitle(title);
        bld.setMessage(message);
        if (yesHandler != null) {
            bld.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    yesHandler.run();
                }
            });
        } else {
            bld.setPositiveButton("Yes", null);
        }
        if (noHandler != null) {
            bld.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    noHandler.run();
                }
            });
        } else {
            bld.setNegativeButton("No", null);
        }
        Log.d(TAG, "Showing alertYesNo dialog: " + message);
        bld.create().show();
    }

    /**
     * This is evaluated during class initialization through getAppName, which needs
     * AppInfo.getAppContext() and its resources. AppInfo must have a context before Utilities is
     * first touched.
     */
    private static final String LOCK_TAG = getAppName();
    private static final String TAG = "Utilities";

    public static String getFriendlyAppName() {
        return getStringResource(R.string.friendly_app_name);
    }

    public static String getAppName() {
        return getStringResource(R.string.app_name);
    }

    public static String getPackageName(){
        return AppInfo.getAppContext().getPackageName();
    }

    public static final String dateToUtcString(Date dateToConvert)
    {
        return JsonDateParser.toString(dateToConvert);
    }

    /**
     * The result has millisecond precision and no zone marker, and it uses the device's default
     * time zone.
     */
    public static final String dateToYmdhmsfString(Date dateToConvert)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return dateFormat.format(dateToConvert);
    }

    /**
     * Nothing is shown when no connection is available or when MiscDAL returns no URL. Otherwise
     * the page opens with the friendly app name as its title.
     */
    public static void DisplayPendingMessage(Context activityContext)
    {
        if (SharedContext.GetInstance().AnyInternetIsAvailable()) {
            String messageUrl = new MiscDAL().GetNextMessageUrl();
            if (messageUrl != null) {
                ViewGenericWebPage(messageUrl, getFriendlyAppName(), activityContext);
            }
        }
    }

    /**
     * Calendar carries overflow into hours and days. A negative argument gives a time in the past.
     */
    public static Date FutureDate(int minutesIntoFuture)
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutesIntoFuture);
        return cal.getTime();
    }

    /**
     * Call this after preferences change outside the setters below. Otherwise the getters keep
     * returning the cached values.
     */
    public static void onSharedPreferenceChanged() {
        // Something changed in the shared preferences--invalidate the cache
        cachedSettings.clear();
    }

    /**
     * apply() writes in the background, but the cache is updated at once, so the getters see the
     * new value immediately.
     */
    public static void setStringPreference(String key, String value) {
        Context activityContext = AppInfo.getAppContext();
        SharedPreferences shpref = PreferenceManager.getDefaultSharedPreferences(activityContext);
        SharedPreferences.Editor e = shpref.edit();
        e.putString(key, value);
        e.apply();
        cachedSettings.put(key, value);
    }

    /**
     * A cached null counts as a miss. On a miss the value read is cached, and that includes
     * strDefault when the key is absent. A later call with a different default therefore still
     * gets the first default until the cache is cleared. If the read throws, for example because
     * the stored value is not a string, the default is returned and nothing is cached.
     */
    public static String GetStringPreference(String strPreferenceName, String strDefault)
    {
        if (cachedSettings.containsKey(strPreferenceName)) {
            String result = (String)cachedSettings.get(strPreferenceName);
            if (result != null) {
                return result;
            }
        }
        String result;
        Context activityContext = AppInfo.getAppContext();
        try {
            result = PreferenceManager.getDefaultSharedPreferences(activityContext).getString(strPreferenceName, strDefault);
            cachedSettings.put(strPreferenceName, result);
        } catch (Exception e) {
            PLog.e(TAG, "GetStringPreference error: "+e.toString());
            result = strDefault;
        }
        return result;
    }

    /**
     * The int is stored as a string, so it must be read back with getIntPreference or
     * GetStringPreference, not with SharedPreferences.getInt.
     */
    public static void setIntPreference(String strPreferenceName, int value)
    {
        Context activityContext = AppInfo.getAppContext();
        SharedPreferences shpref = PreferenceManager.getDefaultSharedPreferences(activityContext);
        SharedPreferences.Editor e = shpref.edit();
        e.putString(strPreferenceName, String.valueOf(value));
        e.apply();
        cachedSettings.put(strPreferenceName, String.valueOf(value));
    }

    /**
     * Cached or stored text that does not parse falls back to defaultValue. For example, a cached
     * "abc" or "3000000000" returns the default. A missing key caches
     * String.valueOf(defaultValue).
     */
    public static int getIntPreference(String strPreferenceName, int defaultValue)
    {
        if (cachedSettings.containsKey(strPreferenceName)) {
            String cachedValue = (String)cachedSettings.get(strPreferenceName);
            if (cachedValue != null) {
                return parseInt(cachedValue, defaultValue);
            }
        }
        int value = defaultValue;
        Context activityContext = AppInfo.getAppContext();
        try {
            String result = PreferenceManager.getDefaultSharedPreferences(activityContext)
                    .getString(strPreferenceName, String.valueOf(defaultValue));
            cachedSettings.put(strPreferenceName, result);
            value = parseInt(result, defaultValue);
        } catch (Exception e) {
            PLog.e(TAG, "getIntPreference error: "+e.toString());
        }
        return value;
    }

    /**
     * The long is stored as a string, like the int setter, so the int and long getters can read
     * each other's keys.
     */
    public static void setLongPreference(String strPreferenceName, long value)
    {
        Context activityContext = AppInfo.getAppContext();
        SharedPreferences shpref = PreferenceManager.getDefaultSharedPreferences(activityContext);
        SharedPreferences.Editor e = shpref.edit();
        e.putString(strPreferenceName, String.valueOf(value));
        e.apply();
        cachedSettings.put(strPreferenceName, String.valueOf(value));
    }

    /**
     * This works the same way as getIntPreference, but with Long parsing, so a value such as
     * "3000000000" parses here.
     */
    public static long getLongPreference(String strPreferenceName, long defaultValue)
    {
        if (cachedSettings.containsKey(strPreferenceName)) {
            String cachedValue = (String)cachedSettings.get(strPreferenceName);
            if (cachedValue != null) {
                return parseLong(cachedValue, defaultValue);
            }
        }
        long value = defaultValue;
        Context activityContext = AppInfo.getAppContext();
        try {
            String result = PreferenceManager.getDefaultSharedPreferences(activityContext).getString(strPreferenceName, String.valueOf(defaultValue));
            cachedSettings.put(strPreferenceName, result);
            value = parseLong(result, defaultValue);
        } catch (Exception e) {
            PLog.e(TAG, "getLongPreference error: "+e.toString());
        }
        return value;
    }

    /**
     * Unlike the numeric setters, this stores a real boolean, and the cache holds a Boolean.
     */
    public static void setBooleanPreference(String strPreferenceName, boolean value)
    {
        Context activityContext = AppInfo.getAppContext();
        SharedPreferences shpref = PreferenceManager.getDefaultSharedPreferences(activityContext);
        SharedPreferences.Editor e = shpref.edit();
        e.putBoolean(strPreferenceName, value);
        e.apply();
        cachedSettings.put(strPreferenceName, value);
    }

    /**
     * On a miss the result is cached, including bDefault for an absent key. A failed read returns
     * bDefault without caching it.
     */
    public static boolean GetBooleanPreference(String strPreferenceName, boolean bDefault)
    {
        if (cachedSettings.containsKey(strPreferenceName)) {
            Boolean result = (Boolean)cachedSettings.get(strPreferenceName);
            if (result != null) {
                return result;
            }
        }
        boolean result;
        Context activityContext = AppInfo.getAppContext();
        try {
            result = PreferenceManager.getDefaultSharedPreferences(activityContext).getBoolean(strPreferenceName, bDefault);
            cachedSettings.put(strPreferenceName, result);
        } catch (Exception e) {
            PLog.e(TAG, "GetBooleanPreference error: "+e.toString());
            result = bDefault;
        }
        return result;
    }

    /**
     * This reads the MiscDAL property store, which is separate from SharedPreferences and is not
     * cached.
     */
    public static String GetProperty(String strKey, String strDefaultValue)
    {
        MiscDAL miscDAL = new MiscDAL();
        return miscDAL.GetProperty(strKey, strDefaultValue);
    }

    public static void HideProgressDialog()
    {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The source must not be null. Plus signs become spaces before percent decoding, so an encoded
     * "%2B" stays '+'.
     */
    public static String HtmlDecode(String source) {
        if (source.indexOf('+') >= 0)
        {
            source = source.replace('+', ' ');
        }

        int percentIndex = -1;

        for (;;)
        {
            // The search resumes just past the character that was inserted, so a decoded '%' (from
            // "%25") is not decoded again. For example, "a%20b" becomes "a b". A '%' without two
            // hex digits after it is kept as it is.
            percentIndex = source.indexOf('%', percentIndex + 1);
            if (percentIndex < 0) break;
            // Math.min keeps the substring inside the string when '%' is near the end. For "50%"
            // the substring is "", which fails the match and is skipped.
            if (!source.substring(percentIndex + 1, Math.min(percentIndex + 3, source.length())).matches("[0-9A-Fa-f]{2}")) continue;
            // Two hex digits give 0 to 255, and each escape becomes one char. The UTF-8 bytes
            // "%C3%A9" therefore decode to two separate chars, not to one letter.
            int ascii = Integer.parseInt(source.substring(percentIndex + 1, percentIndex + 3), 16);
            source = source.substring(0, percentIndex) + (char)ascii + source.substring(percentIndex + 3);
        }
        // Replace
        if (source.indexOf('&') >= 0) {
            // Map each of the following strings to the corresponding character
            String[] search  = new String[]{"&quot;", "&apos;", "&#39;", "&lt;", "&gt;",   "&ldquo;", "&rdquo;", "&lsquo;", "&rsquo;", "&amp;"};
            String[] replace = new String[]{"\"",     "'",      "'",     "<",    ">",      "\"",      "\"",      "'",       "'",       "&"};
            int len=search.length;
            // "&amp;" is replaced last so "&amp;lt;" becomes "&lt;" rather than "<".
            for (int i=0;i<len;i++) {
                source = source.replace(search[i], replace[i]);
            }
        }
        return source;
    }

    /**
     * This is not the exact inverse of HtmlDecode. "a+b c" encodes to "a+b+c", and HtmlDecode
     * turns that into "a b c".
     */
    public static String HtmlEncode(String source)
    {
        String result = TextUtils.htmlEncode(source);
        result = result.replace(' ', '+');
        return result;
    }

    /**
     * A partial wake lock keeps the CPU running while the screen is off. Any failure returns null,
     * and the caller should hand the result to UnlockProcessor. The hashCode in the log lets
     * acquire and release lines be matched.
     */
    public static PowerManager.WakeLock LockProcessor() {
        PowerManager.WakeLock wakeLock = null;

        try {
            Context appContext = AppInfo.getAppContext();
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
            wakeLock.acquire();
            PLog.d(TAG, String.format("Processor lock %d acquired", wakeLock.hashCode()));
        } catch (Exception e) {
            PLog.e(TAG, "LockProcessor: "+e.getMessage());
            wakeLock = null;
        }

        return wakeLock;
    }

    /**
     * A null lock or one that is not held only logs a warning. Exceptions are logged and never
     * reach the caller.
     */
    public static void UnlockProcessor(PowerManager.WakeLock wakeLock) {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                PLog.d(TAG, String.format("Processor lock %d released", wakeLock.hashCode()));
            } else {
                PLog.w(TAG, "Attempt to unlock a WakeLock that wasn't locked");
            }
        } catch (Exception e) {
            PLog.e(TAG, "UnlockProcessor: "+e.getMessage());
        }
    }

    public static Date Now()
    {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    /**
     * This is the local hour of day, from 0 to 23.
     */
    public static int NowHour() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public static String NowStr() { return dateToUtcString(Utilities.Now()); }

    /**
     * Both a null input and an unparseable input return the current time. Callers cannot tell a
     * failure from a real timestamp.
     */
    public static Date ParseDate(String pStr)
    {
        Date retDate;
        if (pStr != null) {
            try {
                retDate = JsonDateParser.parse(pStr);
            }
            catch (ParseException ex) {
                Log.e(TAG, "Parse error: "+pStr);
                retDate = new Date();
            }
        } else {
            retDate = new Date();
        }
        return retDate;
    }

    /**
     * Any exception gives defaultValue, including a null value, non-digits and values outside the
     * long range.
     */
    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * This is the same as parseLong, but for int range, so "3000000000" returns defaultValue.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void SetProperty(String strKey, String strValue)
    {
        MiscDAL miscDAL = new MiscDAL();
        miscDAL.SetProperty(strKey, strValue);
    }

    /**
     * A call while a dialog is showing is ignored, and its message is not applied. A blank message
     * shows an indeterminate spinner with no title or text.
     */
    public static void ShowProgressDialog(String strMessage, Activity activity)
    {
        if (mProgressDialog == null) {
            if (!StringIsEmpty(strMessage)) {
                mProgressDialog = ProgressDialog.show(activity, "", strMessage, true);
            } else {
                mProgressDialog = ProgressDialog.show(activity, null, null, true);
            }
        }
    }

    /**
     * Unlike the String overloads, the int overloads do not check for the UI thread. Exceptions
     * are logged and swallowed.
     */
    public static void ShowToast(int toastMessageID) {
        Context context = AppInfo.getAppContext();
        ShowToast(toastMessageID, context);
    }

    public static void ShowToast(int toastMessageID, Context context)
    {
        try {
            PLog.i(TAG, "Toast: " + context.getString(toastMessageID));
            Toast t = Toast.makeText(context, toastMessageID, Toast.LENGTH_LONG);
            t.show();
        } catch (Exception e) {
            Log.e(TAG, "Ignoring exception in ShowToast: ", e);
        }
    }

    public static void ShowToast(String toastMessage) {
        Context context = AppInfo.getAppContext();
        ShowToast(toastMessage, context);
    }

    /**
     * Off the UI thread the toast is dropped with a debug log, not posted to the main thread.
     */
    public static void ShowToast(String toastMessage, Context context)
    {
        if (Utilities.isOnUIThread()) {
            try {
                PLog.i(TAG, "Toast: " + toastMessage);
                Toast t = Toast.makeText(context, toastMessage, Toast.LENGTH_LONG);
                t.show();
            } catch (Exception e) {
                Log.e(TAG, "Ignoring exception in ShowToast: ", e);
            }
        } else {
            PLog.d(TAG, "Attempt to show toast when not on the UI thread");
        }
    }

    /**
     * This returns false when interrupted. The thread's interrupted status is cleared when
     * InterruptedException is thrown, and this method does not set it again.
     */
    public static boolean Sleep(long duration) {
        boolean result = false;
        try
        {
            Thread.sleep(duration);
            result = true;
        }
        catch (InterruptedException ie)
        {
        }
        return result;
    }

    /**
     * The pattern is compiled on every call. Pattern.split drops trailing empty strings, so
     * splitting "a,b,," on "," gives two elements.
     */
    public static String[] SplitOnRegularExpression(String regularExpression, String source)
    {
        Pattern pattern = Pattern.compile(regularExpression);
        return pattern.split(source);
    }

    /**
     * Null, "" and whitespace-only strings such as "  \t" all count as empty.
     */
    public static boolean StringIsEmpty(String strToCheck)
    {
        return (TextUtils.isEmpty(strToCheck) || strToCheck.matches("\\s*"));
    }

    /**
     * This returns "" if the package info cannot be read.
     */
    @SuppressLint("DefaultLocale")
    public static String VersionCode() {
        String version;
        try {
            Context appContext = AppInfo.getAppContext();
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            version = String.format("%d", pInfo.versionCode);
        } catch (Exception e) {
            PLog.e(TAG, "Error: "+e.toString());
            version = "";
        }
        return version;
    }

    /**
     * It expects the version name to end in a two-digit edit number, so "2.5.07" gives 7. A name
     * shorter than two chars, including the "" failure value, makes substring throw. A non-numeric
     * tail makes parseInt throw.
     */
    public static int VersionEditNumber()
    {
        String ver = VersionMajorMinorEdit();
        return Integer.parseInt(ver.substring(ver.length() - 2));
    }

    /**
     * This drops the last three chars, the separator and the two-digit edit, so "2.5.07" gives
     * "2.5". The name needs at least three chars.
     */
    public static String VersionMajorMinor()
    {
        String ver = VersionMajorMinorEdit();
        return ver.substring(0, ver.length() - 3);
    }

    /**
     * Formatting with "%s" turns a null versionName into "null". Any failure gives "".
     */
    public static String VersionMajorMinorEdit() {
        String version;
        try {
            Context appContext = AppInfo.getAppContext();
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            version = String.format("%s", pInfo.versionName);
        } catch (Exception e) {
            PLog.e(TAG, "Error: "+e.toString());
            version = "";
        }
        return version;
    }
    /**
     * The beta_version string resource is appended directly after the major and minor version.
     */
    public static String VersionFriendly() {
        return VersionMajorMinor() + AppInfo.getAppContext().getResources().getString(R.string.beta_version);
    }

    /**
     * No new-task flag is added, so ctx should be an Activity context for startActivity to work. A
     * blank title is replaced with the friendly app name.
     */
    public static void ViewGenericWebPage(String url, String title, Context ctx) {
        Intent genericWebPageIntent = new Intent(ctx, GenericWebPage.class);
        genericWebPageIntent.putExtra(GenericWebPage.EXTRA_URL, url);
        String dialogTitle;
        if (!StringIsEmpty(title)) {
            dialogTitle = title;
        } else {
            dialogTitle = Utilities.getFriendlyAppName();
        }
        genericWebPageIntent.putExtra(GenericWebPage.EXTRA_TITLE, dialogTitle);
        ctx.startActivity(genericWebPageIntent);
    }

    /**
     * The stamp is "yearDay.hour", so day 41 at 9 o'clock gives "41.9". The method checks and
     * records in one step, so only the first call in a given hour returns true. Because the stamp
     * is saved before the caller does the work, a failed run is not retried until the hour
     * changes.
     */
    public static boolean isHourlyProcessingNeeded(String propertyName) {
        // Don't do the processing if we already did it this hour.
        // Note that this method assumes the processing runs less than once an hour
        // (e.g. every 5 minutes) and sets the property to be the current day of the year
        // and the current hour (0 to 23).
        Time doyTime = new Time();
        doyTime.setToNow();
        // DoY is year day of year - this is 0 to 365 (or 366 on leap years)
        String timestamp = String.format("%d.%d", doyTime.yearDay, doyTime.hour);

        MiscDAL miscDAL = new MiscDAL();
        boolean needsProcessing = !miscDAL.GetProperty(propertyName, "").equals(timestamp);
        if (needsProcessing) {
            miscDAL.SetProperty(propertyName, timestamp);
        }

        return needsProcessing;
    }

    /**
     * This works like the hourly check but stamps only the day of the year, for example "41". The
     * first call on each local day returns true.
     */
    public static boolean isDailyProcessingNeeded(String propertyName) {
        // Don't do the processing if we already did it today
        Time doyTime = new Time();
        doyTime.setToNow();
        // DoY is year day of year - this is 0 to 365 (or 366 on leap years)
        String timestamp = String.format("%d", doyTime.yearDay);

        MiscDAL miscDAL = new MiscDAL();
        boolean needsProcessing = !miscDAL.GetProperty(propertyName, "").equals(timestamp);
        if (needsProcessing) {
            miscDAL.SetProperty(propertyName, timestamp);
        }

        return needsProcessing;
    }

    /**
     * This uses the application context, so resources resolve with its configuration.
     */
    public static String getStringResource(int resID) {
        Context appContext = AppInfo.getAppContext();
        return getStringResource(resID, appContext);
    }

    public static String getStringResource(int resID, Context appContext) {
        return appContext.getResources().getString(resID);
    }

    /**
     * Adding 500 rounds to the nearest second. 89,600 ms gives 90 s and prints "1:30", while
     * 89,400 ms gives 89 s and prints "1:29". Minutes do not wrap into hours, so 3,600,000 ms
     * prints "60:00".
     */
    public static String formatDurationMs(long durationMs) {
        // Converting to seconds - adding a half second to be conservative
        // Dividing by 1000 would take any fraction of a second off.
        long durationSec = (500 + durationMs)/1000;

        return String.format("%d:%02d", durationSec/60, durationSec % 60);
    }

    /**
     * On a thread with no Looper, myLooper() returns null, and equals gives false.
     */
    public static boolean isOnUIThread() {
        Looper looper = Looper.getMainLooper();
        return looper.equals(Looper.myLooper());
    }
}
