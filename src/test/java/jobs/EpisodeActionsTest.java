/*
 * Robolectric tests of the episode context menu and playback on a registered install: which
 * entries each episode offers, refusing to record a subscriber-only show, status changes stored
 * locally and on the fake PVR service, file deletion and the download queue, the built-in video
 * viewer's saved position and end-of-episode dialog, and handing a file to an external player.
 * act() runs a menu action against the top activity and then lets the host run, and downloaded()
 * records an episode and waits until its status reaches 6. status() passes -1 as its fallback, so
 * a missing episode row never equals an expected status.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.VideoView;

import com.solvolia.core.Episode;
import com.solvolia.core.MediaFile;
import com.solvolia.core.SharedContext;
import com.solvolia.database.DAL;
import com.solvolia.database.EpisodeDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.EpisodeContextMenu;
import com.solvolia.ui.EpisodeDeleteDialog;
import com.solvolia.ui.VideoViewer;

import host.PhoneTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 10 and 11: episode actions, and playing a downloaded episode. */
public class EpisodeActionsTest extends PhoneTest {

    @Before
    public void setUp() {
        registered();
    }

    private static int status(int episodeID) {
        return DAL.instance().getIntValue("SELECT Status FROM Episode WHERE EpisodeID=" + episodeID, -1);
    }

    private boolean act(int action, int episodeID) {
        // The menu's return value is taken before host.run, which only lets the started work
        // proceed.
        boolean done = new EpisodeContextMenu(host.top()).processContextMenuClick(action, new Episode(episodeID));
        host.run();
        return done;
    }

    private void downloaded(int episodeID) {
        act(EpisodeContextMenu.ACTION_RECORD, episodeID);
        host.waitFor(() -> status(episodeID) == 6);
    }

    private static List<String> menu(Episode episode) {
        List<String> titles = new ArrayList<>();
        // The entries are built without an activity; a disabled entry is marked by appending "
        // (disabled)" to its title.
        for (EpisodeContextMenu.ContextMenuEntry entry : new EpisodeContextMenu(null).buildContextMenuItemList(episode)) {
            titles.add(entry.Title + (entry.Disabled ? " (disabled)" : ""));
        }
        return titles;
    }

    @Test
    public void eachStatusOffersItsActions() {
        assertEquals(List.of("Show episode details", "Record this episode", "Record new episodes for show"), menu(new Episode(101)));
        assertEquals(List.of("Show episode details", "Record this episode (disabled)", "Record new episodes for show (disabled)"),
                menu(new Episode(301)));   // subscriber only, no subscription
        new Episode(101).setStatus(6);
        assertEquals(List.of("Play this episode", "Cast to TV", "Show episode details",
                "Remove episode, keep on DVR", "Permanently delete episode", "Record new episodes for show"), menu(new Episode(101)));
        // Episode id -1 is expected to yield the show-level entries.
        assertEquals(List.of("Display episodes for show", "Record new episodes for show", "Add to favorites"), menu(new Episode(-1)));
    }

    @Test
    public void recordingASubscriberOnlyShowIsRefusedWithoutASubscription() {
        // The refusal depends on the new user having no active subscription.
        assertFalse(SharedContext.GetInstance().GetUser().SubscriptionIsActive());
        act(EpisodeContextMenu.ACTION_RECORD, 301);
        assertEquals(host.app.getString(R.string.toast_subscription_required_for_record), ShadowToast.getTextOfLatestToast());
        assertEquals(0, status(301));
        // Neither the local status nor the service's record changes: the service holds no entry
        // for 301.
        assertNull(host.pvr.subscriber(SharedContext.GetInstance().GetUser().UserID).episodeStatus.get(301));
    }

    @Test
    public void actionsStoreTheirStatusAndReachTheService() {
        int userID = SharedContext.GetInstance().GetUser().UserID;
        com.solvolia.utils.Utilities.setStringPreference("internet_access_start", "101");   // keep recordings on the service
        act(EpisodeContextMenu.ACTION_RECORD, 401);
        assertEquals(host.app.getString(R.string.toast_scheduled_to_record), ShadowToast.getTextOfLatestToast());
        host.waitFor(() -> status(401) == 3);
        // Each action is checked both in the local table and in the status the fake service stored
        // for this user.
        act(EpisodeContextMenu.ACTION_FORCEDL, 401);
        assertEquals(4, status(401));
        assertEquals(4, (int) host.pvr.subscriber(userID).episodeStatus.get(401));
        act(EpisodeContextMenu.ACTION_DONTRECORD, 401);
        assertEquals(0, status(401));
        assertEquals(0, (int) host.pvr.subscriber(userID).episodeStatus.get(401));

        // Recording new episodes for show 1 sets its flag, after which episodes 101 and 102 are
        // expected to reach status 3.
        act(EpisodeContextMenu.ACTION_RECORDNEW, -1);
        assertEquals(1, DAL.instance().getIntValue("SELECT RecordAllEpisodesFlag FROM Show WHERE ShowID=1", 0));
        host.waitFor(() -> status(101) == 3 && status(102) == 3);
        act(EpisodeContextMenu.ACTION_SETFAVORITE, -1);
        assertEquals(1, DAL.instance().getIntValue("SELECT IsFavorite FROM Show WHERE ShowID=1", 0));
        act(EpisodeContextMenu.ACTION_CLEARFAVORITE, -1);
        assertEquals(0, DAL.instance().getIntValue("SELECT IsFavorite FROM Show WHERE ShowID=1", 0));
    }

    @Test
    public void statusChangesDeleteFilesAndMoveTheDownloadQueue() {
        downloaded(101);
        MediaFile video = new MediaFile(new Episode(101).getVideoMediaID(), MediaFile.MEDIA_TYPE_VIDEO);
        assertNotNull(video.GetFile());
        // Removing sets status 9, deletes the video file and clears IsOnPhone on its Media row.
        act(EpisodeContextMenu.ACTION_REMOVE, 101);
        assertEquals(9, status(101));
        assertNull(video.GetFile());
        assertEquals(0, DAL.instance().getIntValue("SELECT IsOnPhone FROM Media WHERE MediaID=" + new Episode(101).getVideoMediaID(), -1));

        Episode first = new Episode(102), second = new Episode(201);
        // Order matters: the first episode set to 5 becomes 4, and the second stays at 5 while it
        // waits.
        first.setStatus(5);
        second.setStatus(5);   // only one episode downloads at a time: the other waits, ASAP
        assertEquals(4, status(102));
        assertEquals(5, status(201));

        Episode deleted = new Episode(101);
        deleted.setStatus(10);
        // The status is written through EpisodeDAL.UpdateEpisodeStatus, and it ends at 0 rather
        // than at the 10 that was set.
        new EpisodeDAL().UpdateEpisodeStatus(deleted);
        assertEquals(0, status(101));   // deleted from the phone and the service: not recorded any more
    }

    @Test
    public void playingADownloadedEpisodeKeepsItsPlaceAndAsksWhatToDoAtTheEnd() {
        downloaded(101);
        act(EpisodeContextMenu.ACTION_PLAY, 101);
        Activity viewer = host.top();
        assertTrue(viewer instanceof VideoViewer);
        VideoView video = viewer.findViewById(R.id.surface);
        assertEquals(new MediaFile(new Episode(101).getVideoMediaID(), MediaFile.MEDIA_TYPE_VIDEO).FilePath(), shadowOf(video).getVideoPath());
        // Opening the built-in viewer sets the episode's status to 7.
        assertEquals(7, status(101));

        // 65000 ms is 1:05; leaving the viewer saves the position, and the write is awaited before
        // reading it.
        video.seekTo(65000);
        host.back();
        DAL.instance().waitUntilTransactionsComplete();
        assertEquals(65000, DAL.instance().getIntValue("SELECT VideoPosition FROM Episode WHERE EpisodeID=101", 0));

        act(EpisodeContextMenu.ACTION_PLAY, 101);
        viewer = host.top();
        // A help page is opened on top of the viewer so that coming back to the viewer brings up
        // the prompt to resume.
        com.solvolia.utils.Utilities.ViewGenericWebPage(host.app.getString(R.string.helpfaq_url), "Help", viewer);
        host.run();
        host.back();   // back to the video: it asks to go on where it was
        AlertDialog goOn = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(goOn).getMessage().toString().startsWith("Do you want to continue watching Harbour Lights: The Storm"));
        goOn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The view is found again after the return before its position is checked.
        video = viewer.findViewById(R.id.surface);
        assertEquals(65000, video.getCurrentPosition());
        // The completion listener the viewer registered is fired by hand, and host.run returns the
        // activity it opens.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Activity dialog = host.run();
        assertTrue(dialog instanceof EpisodeDeleteDialog);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The neutral button is expected to delete permanently: status 0 and no file left.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // Yes - Permanently Delete
        host.run();
        assertEquals(0, status(101));
        assertNull(new MediaFile(new Episode(101).getVideoMediaID(), MediaFile.MEDIA_TYPE_VIDEO).GetFile());
    }

    @Test
    public void aChosenExternalPlayerGetsTheDownloadedFile() {
        ComponentName vlc = new ComponentName("org.videolan.vlc", "org.videolan.vlc.Player");
        // A VLC component is registered with a filter for VIEW intents on file URIs of type
        // video/mp4, and the video_player preference names its package.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(vlc);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        try {
            filter.addDataType("video/mp4");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType throws a checked exception on a malformed type; it is rethrown as an
            // AssertionError so the test fails there.
            throw new AssertionError(e);
        }
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(vlc, filter);
        com.solvolia.utils.Utilities.setStringPreference("video_player", vlc.getPackageName());
        downloaded(102);

        act(EpisodeContextMenu.ACTION_PLAY, 102);
        // The most recent intent the host handed off is the one that played the episode, carrying
        // the file's path; the viewer is not expected on top.
        Intent played = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(vlc, played.getComponent());
        assertEquals(new MediaFile(new Episode(102).getVideoMediaID(), MediaFile.MEDIA_TYPE_VIDEO).FilePath(), played.getData().getPath());
        assertFalse(host.top() instanceof VideoViewer);
    }
}
