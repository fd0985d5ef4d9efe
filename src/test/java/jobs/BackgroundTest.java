/*
 * Robolectric tests, each on a freshly registered install, of the app's background work: the media
 * audit after files vanish, the rules on internet hours, network type, battery level and storage,
 * the content provider's URIs and MIME types, and log messages written to logcat and to the Log
 * table and then sent by a sync. Each test changes state through the app's own classes,
 * preferences or system broadcasts, lets the host run or waits for a condition, and then checks
 * DAL queries, SharedContext answers or what the fake PVR service received.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;

import com.solvolia.core.Analytics;
import com.solvolia.core.Episode;
import com.solvolia.core.MediaFile;
import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.database.DAL;
import com.solvolia.database.DtvApi;
import com.solvolia.menus.EpisodeContextMenu;
import com.solvolia.service.AuditMedia;
import com.solvolia.service.PVRSync;
import com.solvolia.utils.Utilities;

import host.PhoneTest;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 17 to 20: media audit, storage, connectivity and battery, the content provider, logging. */
public class BackgroundTest extends PhoneTest {

    @Before
    public void setUp() {
        registered();
    }

    private static int value(String sql) {
        // The fallback passed is -1, which no check in these tests expects, so a missing row makes
        // the assertion fail.
        return DAL.instance().getIntValue(sql, -1);
    }

    @Test
    public void theAuditResetsMissingThumbnailsAndVideosAndResyncs() {
        // Recording is started through the same context menu the user taps, on whatever activity
        // is on top.
        new EpisodeContextMenu(host.top()).processContextMenuClick(EpisodeContextMenu.ACTION_RECORD, new Episode(102));
        host.waitFor(() -> value("SELECT Status FROM Episode WHERE EpisodeID=102") == 6);
        // Each delete is wrapped in assertTrue so the test stops at once if the file was not on
        // disk to begin with.
        assertTrue(new MediaFile(new Episode(102).getVideoMediaID(), MediaFile.MEDIA_TYPE_VIDEO).GetFile().delete());
        assertTrue(new MediaFile(12, MediaFile.MEDIA_TYPE_THUMBNAIL).GetFile().delete());
        // Without forcing, the audit need not run on this sync; the episode is expected to move
        // from status 6 to 9 and the thumbnail to come back.
        AuditMedia.forceAuditSoon();
        PVRSync.startPVRSync();   // a sync with nothing to download audits, while charging
        host.waitFor(() -> value("SELECT Status FROM Episode WHERE EpisodeID=102") == 9);   // both in one audit
        host.waitFor(() -> new MediaFile(12, MediaFile.MEDIA_TYPE_THUMBNAIL).GetFile() != null);   // downloaded again
        // After the thumbnail is downloaded again, its Media row is expected to be marked as on
        // the phone.
        assertEquals(1, value("SELECT IsOnPhone FROM Media WHERE MediaID=12"));
    }

    @Test
    public void internetAccessHoursWifiAndBatteryDecideWhatMayRun() {
        SharedContext context = SharedContext.GetInstance();
        int hour = Utilities.NowHour();
        // Adding 23 before the remainder keeps the result non-negative: at hour 0 before is 23 and
        // after is 1; at hour 23 before is 22 and after is 0.
        String before = String.valueOf((hour + 23) % 24), after = String.valueOf((hour + 1) % 24);
        Utilities.setStringPreference("internet_access_start", "100");
        assertTrue(context.InternetAccessIsAllowed());
        Utilities.setStringPreference("internet_access_start", "101");
        assertFalse(context.InternetAccessIsAllowed());
        Utilities.setStringPreference("internet_access_start", before);
        Utilities.setStringPreference("internet_access_stop", after);
        assertTrue(context.InternetAccessIsAllowed());   // a window around now, wrapping midnight when it must
        Utilities.setStringPreference("internet_access_start", after);
        Utilities.setStringPreference("internet_access_stop", before);
        assertFalse(context.InternetAccessIsAllowed());
        Utilities.setStringPreference("internet_access_stop", "0");   // until midnight
        // The expected answer is true only at hour 23, where after wraps to 0: there 23 >= 0; at
        // hour 10 it compares 10 >= 11 and expects false.
        assertEquals(hour >= (hour + 1) % 24, context.InternetAccessIsAllowed());

        assertTrue(context.DownloadInternetIsAvailable());
        host.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(context.AnyInternetIsAvailable());
        assertFalse(context.DownloadInternetIsAvailable());   // wifi only, by default
        Utilities.setBooleanPreference("wifi_only", false);
        assertTrue(context.DownloadInternetIsAvailable());
        host.setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        assertFalse(context.AnyInternetIsAvailable());
        host.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing every network and the active network info leaves nothing connected; the
        // broadcast and host.run then let the app process the change before the checks.
        shadowOf(cm).clearAllNetworks();   // no network at all
        shadowOf(cm).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run();
        assertFalse(context.AnyInternetIsAvailable());
        assertFalse(context.DownloadInternetIsAvailable());

        battery(40, 0);
        assertFalse(context.BatteryIsOK());   // below the default 50%
        battery(60, 0);
        assertTrue(context.BatteryIsOK());
        // Raising the threshold alone is not enough; AfterPreferenceChange makes the shared
        // context take up the new value, after which 60% unplugged fails and 60% on USB passes.
        Utilities.setStringPreference("battery_level", "100");
        context.AfterPreferenceChange();
        assertFalse(context.BatteryIsOK());   // only while charging
        battery(60, BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(context.BatteryIsOK());

        // More than one storage card is expected, with thumbnail 11 placed under the first card's
        // directory.
        assertTrue(context.SharedSDCard().GetSDCardCount() > 1);
        assertTrue(new MediaFile(11, MediaFile.MEDIA_TYPE_THUMBNAIL).FilePath().startsWith(context.SharedSDCard().DirectoryPath(0)));
    }

    private void battery(int level, int plugged) {
        // A sticky broadcast stays available to receivers registered later; with scale 100 the
        // level is a percentage, so level 40 means 40%.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4000).putExtra(BatteryManager.EXTRA_PRESENT, true));
    }

    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // Reads one column from every row in cursor order, keeping repeats; try-with-resources
        // closes the cursor even when an assertion is about to fail.
        try (Cursor cursor = host.app.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
            while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        return values;
    }

    @Test
    public void theContentProviderAnswersEveryUriOfItsApi() {
        // These statuses are set before any query so the recordings, now playing, coming soon and
        // virtual DVR lists have known contents.
        new Episode(101).setStatus(6);
        new Episode(102).setStatus(1);
        new Episode(201).setStatus(9);
        ContentResolver resolver = host.app.getContentResolver();
        assertEquals(List.of("24 Kitchens", "Detective Lane", "Garden Hour", "Harbour Lights"), column(DtvApi.SHOWS_URI, "Title"));
        assertEquals(List.of("24 Kitchens", "Garden Hour", "Harbour Lights"), column(DtvApi.SHOWS_PRIMETIME_URI, "Title"));
        assertEquals(List.of("Detective Lane"), column(DtvApi.SHOWS_CLASSIC_URI, "Title"));
        assertEquals(List.of("Detective Lane", "Garden Hour", "Harbour Lights"), column(DtvApi.SHOWS_FREE_URI, "Title"));
        assertEquals(List.of("Harbour Lights"), column(DtvApi.SHOWS_NEW_URI, "Title"));
        assertEquals(List.of(), column(DtvApi.SHOWS_FAVORITES_URI, "Title"));
        // Harbour Lights appears twice because column() adds one entry per returned row.
        assertEquals(List.of("Garden Hour", "Harbour Lights", "Harbour Lights"), column(DtvApi.SHOWS_RECORDINGS_URI, "Title"));
        // An id appended to a base URI selects one item: show 1 is Harbour Lights, and its
        // episodes are Low Tide and The Storm.
        assertEquals(List.of("Harbour Lights"), column(Uri.withAppendedPath(DtvApi.SHOWS_URI, "1"), "Title"));
        assertEquals(List.of("Low Tide", "The Storm"), column(Uri.withAppendedPath(DtvApi.EPISODES_BY_SHOW_URI, "1"), "Title"));
        assertEquals(List.of("The Storm"), column(DtvApi.EPISODES_BY_NOW_PLAYING_URI, "Title"));
        assertEquals(List.of("Low Tide"), column(DtvApi.EPISODES_BY_COMING_SOON_URI, "Title"));
        assertEquals(List.of("Roses & Thorns"), column(DtvApi.EPISODES_BY_VIRTUAL_DVR_URI, "Title"));
        assertEquals(List.of("s03e07"), column(Uri.withAppendedPath(DtvApi.EPISODE_URI, "201"), "SeasonAndEpisode"));
        assertEquals(List.of(String.valueOf(SharedContext.GetInstance().GetUser().UserID)), column(DtvApi.USER_URI, "_id"));

        assertEquals(DtvApi.Show.COLLECTION_MIME_TYPE, resolver.getType(DtvApi.SHOWS_NEW_URI));
        assertEquals(DtvApi.Show.ITEM_MIME_TYPE, resolver.getType(Uri.withAppendedPath(DtvApi.SHOWS_URI, "1")));
        assertEquals(DtvApi.Episode.COLLECTION_MIME_TYPE, resolver.getType(DtvApi.EPISODES_BY_NOW_PLAYING_URI));
        assertEquals(DtvApi.Episode.ITEM_MIME_TYPE, resolver.getType(Uri.withAppendedPath(DtvApi.EPISODE_URI, "101")));
        assertEquals(DtvApi.User.ITEM_MIME_TYPE, resolver.getType(DtvApi.USER_URI));
        // The bare episodes-by-show URI carries no show id and must throw
        // UnsupportedOperationException; reaching fail() means the query returned instead.
        try {
            resolver.query(DtvApi.EPISODES_BY_SHOW_URI, null, null, null, null);   // needs a show id
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void logMessagesReachLogcatAndByTheUsersLevelTheLogTableThatTheSyncSends() {
        assertTrue(ACRA.isInitialised());
        assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());

        PLog.e("BackgroundTest", "an error");
        // PLog.e is expected to reach logcat, which ShadowLog captures by tag.
        assertEquals("an error", ShadowLog.getLogsForTag("BackgroundTest").get(0).msg);
        PLog.d("BackgroundTest", "a detail");
        Analytics.sendPlayEpisode(101);
        // Log rows are written through queued transactions, so the counts are read only after they
        // finish.
        DAL.instance().waitUntilTransactionsComplete();
        assertEquals(0, value("SELECT COUNT(*) FROM Log WHERE Message='a detail'"));   // the user logs nothing by default
        // The analytics event is stored even while the user's level keeps the debug message out.
        assertEquals(1, value("SELECT COUNT(*) FROM Log WHERE Tag='ANALYTIC' AND Message='Play EID=101'"));

        DAL.instance().ExecSql("UPDATE User SET MaxPriorityToLog=4", true);
        // The user is cached: it is invalidated and read again so that the new MaxPriorityToLog of
        // 4 takes effect, after which PLog.d is stored and PLog.v is not.
        SharedContext.GetInstance().InvalidateUser();
        SharedContext.GetInstance().GetUser();
        PLog.d("BackgroundTest", "a detail");
        PLog.v("BackgroundTest", "too verbose");
        DAL.instance().waitUntilTransactionsComplete();
        assertEquals(1, value("SELECT COUNT(*) FROM Log WHERE Message='a detail'"));
        assertEquals(0, value("SELECT COUNT(*) FROM Log WHERE Message='too verbose'"));

        PVRSync.startPVRSync();   // the next sync sends the log
        host.run();
        // A sync that sends the log removes the sent rows from the local table.
        assertEquals(0, value("SELECT COUNT(*) FROM Log WHERE Message='a detail'"));
        boolean sent = false;
        for (Map<String, String> row : host.pvr.subscriber(SharedContext.GetInstance().GetUser().UserID).log) {
            // |= keeps sent true once any row matches, whatever order the service stored the rows
            // in.
            sent |= "a detail".equals(row.get("Message")) && "4".equals(row.get("Priority"));
        }
        assertTrue(sent);
        assertNotNull(Utilities.NowStr());
    }
}
