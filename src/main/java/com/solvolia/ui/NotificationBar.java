/*
 * Posts, updates and removes one status-bar notification through static methods. All of them share
 * a fixed notification ID, so each post replaces the previous one. Plain notifications carry no
 * progress bar. A progress sequence starts with showInitialProgressNotification, which stores the
 * icon and tap intent that later updateProgressNotification calls reuse. Every post goes through
 * showNotificationWithProgress, which creates the notification channel on Android O and later and
 * records the posted title in SharedContext. A flag tracks whether the notification currently
 * shown is a progress one.
 */
package com.solvolia.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.solvolia.core.ActivityLauncher;
import com.solvolia.core.AppInfo;
import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.database.EpisodeDAL;

/**
* Utility class for displaying/removing/updating notification bar items.
*/
public class NotificationBar
    {
    //=======================================================================
    //====  Members
    private static final String LAST_MESSAGE = "NotificationBar_LastMessage";
    private static  final String TAG = "NotificationBar";
    public static final String NOTIFICATION_CHANNEL_ID = "droidtv_notification_channel";
    /**
     * Shared by every post and by RemoveNotificationIcon. Showing any notification therefore
     * overwrites the current one, and cancelling removes whichever one is shown.
     */
    private static final int PVR_NOTIFICATION_ID = 6453;

    private static Notification mNotification = null;

    /**
     * Icon and tap intent captured by showInitialProgressNotification for use by
     * updateProgressNotification. Before that first call they hold 0 and null.
     */
    private static Intent _intent;
    private static int _iconID;
    /**
     * Set to true after a progress post and false after a plain one. Callers read it through
     * ProgressNotificationIsDisplayed.
     */
    private static boolean _progressNotificationIsDisplayed;

    //=======================================================================
    //=== GetNotificationManager
    private static NotificationManager GetNotificationManager()
        {
        Context context = AppInfo.getAppContext();
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

    //=======================================================================
    //==  ProgressNotificationIsDisplayed getter
    public static boolean ProgressNotificationIsDisplayed()
        {
        return _progressNotificationIsDisplayed;
        }

    //=======================================================================
    //==  RemoveNotificationIcon
    public static void RemoveNotificationIcon()
        {
        try
            {
            NotificationManager notificationManager = NotificationBar.GetNotificationManager();
            // Exceptions are logged rather than thrown, so a failed removal does not reach the
            // caller.
            notificationManager.cancel(PVR_NOTIFICATION_ID);
            }
        catch (Exception e)
            {
            PLog.e(TAG, "RemoveDownloadNotificationIcon: " + e.getMessage());
            }
        }

    //=======================================================================
    //=== showNonProgressNotification
    public static void showNonProgressNotification(int iconID, String contentTitle, String contentText, Intent intent)
        {
        // Passing -1 selects the branch that clears the progress bar.
        showNotificationWithProgress(iconID, contentTitle, contentText, intent, -1);
        _progressNotificationIsDisplayed = false;
        }

    //=======================================================================
    //=== showNotificationForSED
    public static void showNotificationForSED(int iconID, String contentTitle, String contentText)
        {
        Context context = AppInfo.getAppContext();
        // The tap intent opens the episode detail screen with the ComingSoon filter.
        Intent intent = ActivityLauncher.buildShowsEpisodesDetailIntent(context, EpisodeDAL.ViewFilterType.ComingSoon, 0, 0);
        showNonProgressNotification(iconID, contentTitle, contentText, intent);
        _progressNotificationIsDisplayed = false;
        }

    //=======================================================================
    //=== showNotificationWithProgress
    private static void showNotificationWithProgress(int iconID, String taskName, String statusMessage, Intent intent,
            int percentComplete) {
        SharedContext sharedContext = SharedContext.GetInstance();
        String lastMessage = (String) sharedContext.getProperty(LAST_MESSAGE, "");
        // Posting is skipped only when the stored last title equals the literal "title". Any other
        // stored value, including the empty default, lets the post go ahead.
        if (!lastMessage.equals("title")) {
            Context context = AppInfo.getAppContext();

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from API 26. The channel is created on the first post only,
            // silent and without lights, and later posts use it as found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel =
                        notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                if (notificationChannel == null) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    notificationChannel =
                            new NotificationChannel(NOTIFICATION_CHANNEL_ID, "General",
                                    importance);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setSound(null, null);
                    notificationChannel.enableLights(false);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).setSmallIcon(iconID)
                            .setContentTitle(taskName)
                            .setContentText(statusMessage)
                            .setAutoCancel(true)
                            .setWhen(0);

            // A tap opens the notification's intent.
            if (intent != null) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and
                // replaces its extras with those of the latest intent.
                builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // Example: 42 gives a bar at 42 of 100. The -1 from plain notifications reaches
            // setProgress(0, 0, false), which removes any bar.
            if (percentComplete >= 0) {
                // Show determinate progress
                builder.setProgress(100, percentComplete, false);
            } else {
                builder.setProgress(0, 0, false);
            }

            mNotification = builder.build();
            notificationManager.notify(PVR_NOTIFICATION_ID, mNotification);

            // The title is recorded after posting so the next call can compare against it.
            sharedContext.setProperty(LAST_MESSAGE, taskName);
        }
    }

    //=======================================================================
    //=== showInitialProgressNotification
    public static void showInitialProgressNotification(int iconID, String taskName, String contentText, Intent intent)
        {
        _iconID = iconID;
        _intent = intent;
        // Starts at 0% so the bar is visible from the first post.
        showNotificationWithProgress(iconID, taskName, contentText, intent, 0);
        _progressNotificationIsDisplayed = true;
        }

    //=======================================================================
    //=== updateProgressNotification
    public static void updateProgressNotification(int percentComplete, String title)
        {
        // Example: percentComplete 42 gives the text "42% downloaded" with the bar at 42. The
        // title may change on each update.
        showNotificationWithProgress(_iconID, title, String.format("%d%% downloaded", percentComplete), _intent,
                percentComplete);
        _progressNotificationIsDisplayed = true;
        }
    }
