/*
 * Registration screen for a new account. It pre-fills the email field, shows the terms page, and
 * checks that an SD card and an internet connection are present. A button tap validates the email,
 * opens a progress dialog and starts RegisterUser in the background. RegisterUser first registers
 * the user on the server and stores the user locally. It then optionally applies a coupon
 * subscription, extracts bundled thumbnails, and warns about conflicting installed apps. On
 * success it relaunches through Dispatcher with the getting-started flag and closes this screen.
 * The background thread talks to the UI through publishProgress strings: a leading "~" asks for an
 * informational dialog, text replaces the progress dialog, and null hides it.
 */
package com.solvolia.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.solvolia.core.Analytics;
import com.solvolia.core.AppInfo;
import com.solvolia.core.MediaFile;
import com.solvolia.core.PLog;
import com.solvolia.core.Phone;
import com.solvolia.core.SharedContext;
import com.solvolia.core.WebService;
import com.solvolia.database.DAL;
import com.solvolia.database.UserDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.service.AuditMedia;
import com.solvolia.service.PVRSync;
import com.solvolia.utils.Unzip;
import com.solvolia.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

public class Registration extends AppCompatActivity {
    private static final String TAG = "Registration";
    private final static String PRELOAD_MEDIA_FILE = "Thumbnails.zip";

    private Activity mThisActivity;
    private SharedContext mSharedContext;
    /**
     * Written on the UI thread in OnButtonClick before the task starts, and read later by
     * registerUserOnServer on the background thread.
     */
    private String mEmailAddress;

    private static final String REGFAILED_NOSD = String.format("No SD card is mounted. Please install or mount a Secure Digital (SD) card and reinstall %s.", Utilities.getFriendlyAppName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PLog.i(TAG, "OnCreate");

        super.onCreate(savedInstanceState);
        mThisActivity = this;
        mSharedContext = SharedContext.GetInstance();
        setTitle("Register " + Utilities.getFriendlyAppName());
        setContentView(R.layout.registration);
        ((EditText) findViewById(R.id.reg_email)).setText(GetDefaultEmailAddress());
        WebView web = (WebView) findViewById(R.id.reg_html);
        web.loadUrl(Utilities.getStringResource(R.string.terms_of_use_url));
        // The result is ignored here; the call is made only to alert the user early if the SD card
        // or internet is missing.
        resourcesAreAvailable();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void OnButtonClick(View btnView) {
        // Checked again on every tap, since the card or the network may have changed after
        // onCreate.
        if (resourcesAreAvailable()) {
            Pattern emailPattern;
            mEmailAddress = ((EditText) findViewById(R.id.reg_email)).getText().toString();
            emailPattern = Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$");
            if (!emailPattern.matcher(mEmailAddress).matches())
                Utilities.ShowToast(R.string.no_email,this);
            else {
                Utilities.ShowProgressDialog(String.format("Registering %s account", Utilities.getFriendlyAppName()), this);
                AsyncTask<Void,String,Integer> background = new RegisterUser(this);
                // From API 11 onwards the task runs on the thread-pool executor; older versions
                // use plain execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    background.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                else
                    background.execute((Void[]) null);
            }
        }
    }

    /**
     * Returns the first account name that matches the platform email pattern, or "" when none
     * does.
     */
    private String GetDefaultEmailAddress() {
        Pattern emailPattern;
        emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(mThisActivity).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches())
                return account.name;
        }
        return "";
    }

    /**
     * The SD card is checked before the internet, so at most one alert is shown and one failure
     * event sent per call.
     */
    private boolean resourcesAreAvailable() {
        String errorMsg;
        if (SharedContext.GetInstance().SharedSDCard().GetSDCardCount() == 0) {
            errorMsg = Utilities.getStringResource(R.string.no_sdcard_onreg);
            Utilities.Alert("Error", errorMsg, mThisActivity);
            Analytics.sendRegistrationFailed(errorMsg);
            return false;
        }
        if (!mSharedContext.AnyInternetIsAvailable()) {
            errorMsg = Utilities.getStringResource(R.string.no_internet_onreg, this);
            Utilities.Alert("Registration Error", errorMsg, mThisActivity);
            Analytics.sendRegistrationFailed(errorMsg);
            return false;
        }
        return true;
    }

    /// <summary>
    /// This background task will:
    /// 1. Register a new user on the server
    /// 2. If successful, that new user will be created locally
    /// 3. If successful, load the initial thumbnails from resources
    /// </summary>
    private class RegisterUser extends AsyncTask<Void, String, Integer> {
        private Activity callingActivity;
        /**
         * Set by the dialog's Close button on the UI thread and polled by the background thread in
         * warnIfConflictingAppsFound.
         */
        private boolean _alertClosed;

        protected RegisterUser(Activity callingActivity) {
            this.callingActivity = callingActivity;
        }

        @Override
        protected Integer doInBackground(Void... notUsed) {
            int userID;
            publishProgress(String.format("Registering %s account", Utilities.getAppName()));
            userID = registerUserOnServer();
            // A userID of 0 means registration failed: the setup steps are skipped, but the
            // registration analytics event is still sent below.
            if (userID != 0) {
                publishProgress("Performing initial setup. This can take up to one minute. Please wait...");
                loadInitialThumbnails();
                warnIfConflictingAppsFound();
            }
            // A null array makes onProgressUpdate hide the progress dialog without opening a new
            // one.
            publishProgress((String[]) null);
            Analytics.sendRegistration();
            return userID;
        }

        private void warnIfConflictingAppsFound() {
            ArrayList<String> conflictingApps = getKnownConflictingApps();
            int conflictingAppCount = conflictingApps.size();
            if (conflictingAppCount > 0)
            {
                // The leading "~" marks this as a dialog request and is stripped in
                // onProgressUpdate. The wording follows the count: 1 gives "app is" and "it", 2
                // gives "apps are" and "them".
                String message = String.format("~The following app%s known to cause problems for %s. " +
                                "You should consider removing %s if %s has problems " +
                                "recording, downloading, or viewing your TV shows.\n\n",
                        (conflictingAppCount == 1 ? " is" : "s are"), Utilities.getFriendlyAppName(),
                        (conflictingAppCount == 1 ? "it" : "them"), Utilities.getFriendlyAppName());
                for (String appName : conflictingApps)
                    message += "\u00b7 " + appName + "\n";
                _alertClosed = false;
                publishProgress(message);
                // Blocks the background thread in 100 ms steps until Close is tapped, so
                // onPostExecute and the relaunch wait for the user.
                while (!_alertClosed)
                    Utilities.Sleep(100);
            }
        }

        @Override
        protected void onProgressUpdate(String... message) {
            // The null check covers the final publishProgress call; any non-"~" text replaces the
            // current progress dialog.
            if ((message != null) && message[0].startsWith("~")) { // Informational Dialog requested
                new AlertDialog.Builder(callingActivity)
                        .setTitle("Conflicting Apps Installed")
                        .setMessage(message[0].substring(1))
                        .setCancelable(true)
                        .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                _alertClosed = true;
                            }
                        }).show();
            }
            else {
                Utilities.HideProgressDialog();
                if (message != null)
                    Utilities.ShowProgressDialog(message[0], callingActivity);
            }
        }

        @Override
        protected void onPostExecute(Integer userID) {
            if (userID == 0) {
                Utilities.Alert("Registration Failed", Utilities.getStringResource(R.string.service_failure), mThisActivity);
            }
            else {
                PVRSync.startPVRSync();
                // The relaunch asks Dispatcher to show the getting-started screen; finish() then
                // removes this screen from the back stack.
                Intent intent = Dispatcher.RelaunchIntent(mThisActivity);
                intent.putExtra(Dispatcher.KEY_SHOW_GETTING_STARTED,true);
                mThisActivity.startActivity(intent);
                AuditMedia.forceAuditSoon();
                mThisActivity.finish();
            }
        }

        @SuppressLint("SimpleDateFormat")
        private int registerUserOnServer() {
            // Each zero result uses one of ten attempts and a nonzero result ends the loop. An
            // exception ends the loop at once, keeping the last userID.
            int userID = 0;
            Phone phoneInfo = new Phone();
            int width = phoneInfo.Width();
            int height = phoneInfo.Height();
            String serialNumber = phoneInfo.SerialNumber();
            String phoneNumber = phoneInfo.PhoneNumber();
            String deviceModel = android.os.Build.MODEL;
            String deviceManufacturer = android.os.Build.MANUFACTURER;
            String androidVersion = android.os.Build.VERSION.RELEASE;
            int retriesLeft = 10;
            while (retriesLeft > 0) {
                try {
                    WebService service = new WebService(mSharedContext);
                    // The last argument packs client details as
                    // "version|manufacturer|model|release".
                    userID = Utilities.parseInt(service.RegisterUser(serialNumber, phoneNumber, mEmailAddress, "", width, height, String.format("%s|%s|%s|%s", Utilities.VersionMajorMinorEdit(), deviceManufacturer, deviceModel, androidVersion)), 0);
                    if (userID == 0)
                        --retriesLeft;
                    else
                        break;
                } catch (Exception e) {
                    PLog.e(TAG, "RegisterNewUser: " + e.toString());
                    break;
                }
            }
            if (userID != 0) {
                UserDAL userDAL = new UserDAL();
                userDAL.RegisterUser(userID);
                try {
                    // The coupon step runs only when the resource string is non-empty. Its
                    // exceptions are logged and do not change the returned userID.
                    String registrationCoupon = Utilities.getStringResource(R.string.registration_coupon);
                    if (!Utilities.StringIsEmpty(registrationCoupon)) {
                        WebService service = new WebService(mSharedContext);
                        String subscriptionEndDate = service.RegisterSubscription(userID, registrationCoupon);
                        // With no end date from the server, tomorrow's date is used in MM-dd-yyyy
                        // form, e.g. registering on 03-14-2024 gives 03-15-2024.
                        if (Utilities.StringIsEmpty(subscriptionEndDate)) {
                            Calendar dateTomorrow;
                            dateTomorrow = Calendar.getInstance();
                            dateTomorrow.add(Calendar.DATE, 1);
                            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
                            subscriptionEndDate = sdf.format(dateTomorrow.getTime());
                        }
                        mSharedContext.GetUser().SubscriptionEndsDate = Utilities.ParseDate(subscriptionEndDate);
                        // Single quotes are doubled for the SQL literal. The statement has no
                        // WHERE clause, so it sets the date on every row of User.
                        DAL.instance().ExecSql("UPDATE User SET SubscriptionEndsDate='" + subscriptionEndDate.replace("'", "''") + "'", true);
                    }
                } catch (Exception e) {
                    PLog.e(TAG, "RegisterNewUser: " + e.toString());
                }
            }
            // Drops the cached user and fetches it again on both success and failure.
            SharedContext.GetInstance().InvalidateUser();
            SharedContext.GetInstance().GetUser();
            return userID;
        }

        /**
         * Zip entries are named by media ID, e.g. "1234.jpg" gives 1234. Only IDs whose media
         * record exists are extracted, and the first failed extraction stops the loop. The
         * collected updates run in a single ExecSql call after the zip is closed, so entries
         * extracted before a failure are still marked.
         */
        private void loadInitialThumbnails() {
            int mediaID;
            String nextFileName, sqlUpdate;
            int dotAt;
            MediaFile media;
            Unzip unzipper = new Unzip();
            ArrayList<String> queries = new ArrayList<>();

            unzipper.openZipFile(AppInfo.getAppContext(), PRELOAD_MEDIA_FILE);
            for (nextFileName = unzipper.moveToNext() ; nextFileName != null ; nextFileName = unzipper.moveToNext()) {
                dotAt = nextFileName.lastIndexOf(".");
                // dotAt > 0 skips names that have no dot or that begin with one.
                if (dotAt > 0) {
                    mediaID = Integer.parseInt(nextFileName.substring(0,dotAt));
                    media = new MediaFile(mediaID, MediaFile.MEDIA_TYPE_THUMBNAIL);
                    if (media.Exists) {
                        media.OpenOrCreateFile();
                        if (!unzipper.extractNextFile(media.GetFile().getAbsolutePath()))
                            break;
                        sqlUpdate = "#UPDATE Media SET IsOnPhone=1 WHERE MediaID=" + mediaID;
                        queries.add(sqlUpdate);
                    }
                }
            }
            unzipper.close();
            DAL.instance().ExecSql(queries, true);
        }
    }

    /// <summary>
    /// Scans the list of installed apps for apps known to conflict with this app.
    /// Returns the friendly names of the ones found, or an empty list if none are installed.
    /// </summary>
    private ArrayList<String> getKnownConflictingApps() {
        // Even indexes hold package names and odd indexes hold display names; the lookup loop
        // below steps by 2.
        String[] conflictingApps = new String[] {
                // Pairs of package name and user-friendly app name
                "com.cleanmaster.mguard", "Clean Master",
                "com.avast.android.mobilesecurity", "Avast Mobile Security & Antivirus",
                "com.lookout", "Lookout Security & Antivirus",
                "com.teslacoilsw.launcher","Nova Launcher",
                "com.teslacoilsw.launcher.prime","Nova Launcher Prime"
        };
        ArrayList<String> result = new ArrayList<>();
        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        // Every installed package is compared case-insensitively and in full against each listed
        // package name, so results follow the installed-package order.
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            for (int conflictingAppsIndex = 0 ; conflictingAppsIndex < conflictingApps.length; conflictingAppsIndex += 2) {
                if (packageInfo.packageName.equalsIgnoreCase(conflictingApps[conflictingAppsIndex]))
                    result.add(conflictingApps[conflictingAppsIndex + 1]);
            }
        }
        return result;
    }

}
