/*
 * Checks sync with the PVR service. It covers the catalogue and thumbnails fetched after
 * registration, the alarm that starts PVRSync, recording and downloading an episode, pausing
 * downloads on low battery, the order in which downloads are picked, and how a sync handles
 * expired episodes. Each test starts registered, and the first sync's data is already in the
 * database when the test begins. Recording is asked for through the episode context menu, and the
 * tests poll until the episode reaches status 6, when its file is on the phone.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.solvolia.core.Episode;
import com.solvolia.core.MediaFile;
import com.solvolia.core.SharedContext;
import com.solvolia.database.DAL;
import com.solvolia.database.MediaDAL;
import com.solvolia.menus.EpisodeContextMenu;
import com.solvolia.service.PVRSync;
import com.solvolia.ui.ShowsEpisodesDetail;

import host.PhoneTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

/** Jobs 5 and 6: sync with the PVR service, download recordings and thumbnails. */
public class SyncTest extends PhoneTest {

    @Before
    public void setUp() {
        registered();
    }

    /**
     * Runs a query that returns one integer; -1 is the fallback passed to getIntValue.
     */
    private static int count(String sql) {
        return DAL.instance().getIntValue(sql, -1);
    }

    @Test
    public void firstSyncBringsTheCatalogueAndThumbnails() {
        assertEquals(4, count("SELECT COUNT(*) FROM Show"));
        assertEquals(5, count("SELECT COUNT(*) FROM Episode"));
        // Show 4 is flagged classic, and titles keep characters such as & exactly as the service
        // sent them.
        assertEquals(1, count("SELECT IsClassic FROM Show WHERE ShowID=4"));
        assertEquals("Detective Lane", DAL.instance().getStringValue("SELECT Title FROM Show WHERE ShowID=4", null));
        assertEquals("Roses & Thorns", DAL.instance().getStringValue("SELECT Title FROM Episode WHERE EpisodeID=201", null));
        // The first sync has also put four media files of type 0 on the phone.
        assertEquals(4, count("SELECT COUNT(*) FROM Media WHERE MediaType=0 AND IsOnPhone=1"));
    }

    @Test
    public void theSyncAlarmReachesTheReceiverAndStartsASync() throws Exception {
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Registration has scheduled the sync alarm; sending its PendingIntent by hand and idling
        // the main looper lets the receiver run and start PVRSync.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(PVRSync.class.getName(), started.getComponent().getClassName());
        host.run();
    }

    @Test
    public void aScheduledEpisodeIsRecordedAndDownloadedByteForByte() throws Exception {
        // Asking to record episode 101 leads to its video being downloaded, and the test waits for
        // status 6.
        new EpisodeContextMenu(host.top()).processContextMenuClick(EpisodeContextMenu.ACTION_RECORD, new Episode(101));
        host.waitFor(() -> count("SELECT Status FROM Episode WHERE EpisodeID=101") == 6);
        int userID = SharedContext.GetInstance().GetUser().UserID;
        File file = new MediaFile(new Episode(101).getVideoMediaID(), MediaFile.MEDIA_TYPE_VIDEO).GetFile();
        // The downloaded file must match the file the service serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/pvr/files/cache/harbour-s01e01.mp4").toPath()),
                Files.readAllBytes(file.toPath()));
        PVRSync.startPVRSync();   // the next sync, as the alarm starts it, tells the service
        host.run();
        // After that sync, the service holds status 6 for episode 101 for this subscriber.
        assertEquals(6, (int) host.pvr.subscriber(userID).episodeStatus.get(101));
    }

    @Test
    public void aLowBatteryPausesDownloadsWithANoticeThatOpensTheDownloads() {
        // A sticky battery broadcast gives the current charge: 40 of 100, unplugged, is below the
        // 50% that the notice names.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4000).putExtra(BatteryManager.EXTRA_PRESENT, true));
        new EpisodeContextMenu(host.top()).processContextMenuClick(EpisodeContextMenu.ACTION_RECORD, new Episode(101));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Downloads paused: have at least 50% charge or plug in the phone to resume.", notice.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();   // a tap opens the downloads tab
        assertEquals(ShowsEpisodesDetail.class.getName(), tap.getComponent().getClassName());
        // Filter 6 is the downloads tab.
        assertEquals(6, tap.getIntExtra(ShowsEpisodesDetail.EXTRA_FILTER_TYPE, -1));
    }

    @Test
    public void downloadsGoThumbnailsFirstThenPlayingThenAsapThenWaiting() {
        // Three media rows of type 1 are attached to episodes with statuses 3, 4 and 7, and media
        // 12 is marked as not on the phone, which makes four candidates.
        DAL.instance().ExecSql("INSERT INTO Media (MediaID, MediaType, FileName) VALUES (901, 1, 'a'), (902, 1, 'b'), (903, 1, 'c')", true);
        DAL.instance().ExecSql("UPDATE Episode SET VideoMediaID=901, Status=3 WHERE EpisodeID=101", true);
        DAL.instance().ExecSql("UPDATE Episode SET VideoMediaID=902, Status=4 WHERE EpisodeID=102", true);
        DAL.instance().ExecSql("UPDATE Episode SET VideoMediaID=903, Status=7 WHERE EpisodeID=201", true);
        DAL.instance().ExecSql("UPDATE Media SET IsOnPhone=0 WHERE MediaID=12", true);
        MediaDAL media = new MediaDAL();
        // The missing thumbnail, media 12, comes first.
        assertEquals(12, media.GetNextDownloadUrl().MediaID);
        java.util.HashSet<Integer> skip = new java.util.HashSet<>(java.util.List.of(12));
        // The skip set leaves out IDs already handled. The order is 903 (status 7), then 902
        // (status 4), then 901 (status 3), which matches playing, ASAP and waiting in the test
        // name.
        assertEquals(903, media.GetNextDownloadUrl(skip).MediaID);
        skip.add(903);
        assertEquals(902, media.GetNextDownloadUrl(skip).MediaID);
        skip.add(902);
        assertEquals(901, media.GetNextDownloadUrl(skip).MediaID);
        skip.add(901);
        // With every candidate skipped, null means nothing is left to download.
        assertEquals(null, media.GetNextDownloadUrl(skip));
    }

    @Test
    public void theSyncDeletesExpiredEpisodesAndMarksAMissingDownloadAsWaiting() throws Exception {
        new EpisodeContextMenu(host.top()).processContextMenuClick(EpisodeContextMenu.ACTION_RECORD, new Episode(101));
        host.waitFor(() -> count("SELECT Status FROM Episode WHERE EpisodeID=101") == 6);
        File video = new MediaFile(new Episode(101).getVideoMediaID(), MediaFile.MEDIA_TYPE_VIDEO).GetFile();
        // Deleting the video leaves the episode marked downloaded while its file is gone, the case
        // the next sync has to catch.
        assertTrue(video.delete());
        try {
            host.pvr.set("episode", "AvailableDays", "-1");   // every episode has expired on the service
            PVRSync.startPVRSync();
            host.run();
            assertEquals(1, count("SELECT COUNT(*) FROM Episode"));   // only the recorded one stays...
            assertEquals(3, count("SELECT Status FROM Episode WHERE EpisodeID=101"));   // ...sent as 6 with no file: waits to download
        } finally {
            // Restored in finally, so later tests get episodes that have not expired, even if an
            // assert above fails.
            host.pvr.set("episode", "AvailableDays", "30");
        }
    }
}
