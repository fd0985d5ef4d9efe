/*
 * One Robolectric test walks casting end to end on a registered install: an episode is recorded
 * until status 6, a TV is picked from the cast dialog, the episode is cast and its bytes compared
 * with what the device received, a ranged HTTP request is made to the app's web server, the seek
 * bar is dragged, and playback is paused and stopped, then cast again and sought to its end to
 * bring up the delete dialog. Casting state lives in the CastingController singleton, so each step
 * waits on its state or web server flag before checking.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.SeekBar;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.solvolia.casting.CastingController;
import com.solvolia.core.Episode;
import com.solvolia.core.MediaFile;
import com.solvolia.database.DAL;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.EpisodeContextMenu;
import com.solvolia.ui.EpisodeDeleteDialog;
import com.solvolia.ui.NowCastingActivity;

import host.Host;
import host.PhoneTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 12: cast an episode to a TV. */
public class CastTest extends PhoneTest {

    @Before
    public void setUp() {
        registered();
    }

    @Test
    public void aDownloadedEpisodeIsCastToThePickedTvAndControlledFromTheRemote() throws Exception {
        new EpisodeContextMenu(host.top()).processContextMenuClick(EpisodeContextMenu.ACTION_RECORD, new Episode(102));
        host.waitFor(() -> DAL.instance().getIntValue("SELECT Status FROM Episode WHERE EpisodeID=102", 0) == 6);

        host.menu(R.id.chromecast);   // the toolbar's cast button opens the device picker
        // The picker is the latest alert dialog; its ListView is found in the dialog's view tree
        // and item 0 is the first device offered.
        ListView devices = Host.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        ConnectableDevice tv = (ConnectableDevice) devices.getAdapter().getItem(0);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        host.run();
        assertTrue(CastingController.getInstance().isConnected());

        new EpisodeContextMenu(host.top()).processContextMenuClick(EpisodeContextMenu.ACTION_CAST, new Episode(102));
        host.run();
        assertTrue(host.top() instanceof NowCastingActivity);
        host.waitFor(() -> CastingController.getInstance().getState() == CastingController.State.Playing);
        File video = new MediaFile(new Episode(102).getVideoMediaID(), MediaFile.MEDIA_TYPE_VIDEO).GetFile();
        byte[] file = Files.readAllBytes(video.toPath());
        // The device is expected to hold exactly the file's bytes, and the reported duration to
        // equal the file's byte count.
        assertArrayEquals(file, tv.getMedia());
        assertEquals(file.length, CastingController.getInstance().getDuration());

        // The TV may ask for the file's last bytes.
        String server = "http://" + CastingController.getInstance().startWebServer(host.app) + "/droidtv";
        HttpURLConnection tail = (HttpURLConnection) new URL(server + video.getPath().replace(" ", "%20")).openConnection();
        // bytes=-100 is an HTTP suffix range asking for the last 100 bytes, answered with 206
        // Partial Content: for a 1000-byte file, bytes 900 to 999.
        tail.setRequestProperty("Range", "bytes=-100");
        assertEquals(206, tail.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(file, file.length - 100, file.length), tail.getInputStream().readAllBytes());

        // A drag on the seek bar seeks to where it is let go, though the remote refreshes meanwhile.
        SeekBar bar = host.top().findViewById(R.id.pbProgress);
        SeekBar.OnSeekBarChangeListener dragged = shadowOf(bar).getOnSeekBarChangeListener();
        dragged.onProgressChanged(bar, 40, true);
        // The first listener is kept so the test can wait until the screen installs a new one
        // while refreshing; the release is then sent to the new listener.
        host.waitFor(() -> shadowOf(bar).getOnSeekBarChangeListener() != dragged);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);   // to 0:40
        host.run();
        // A one-element array lets the anonymous listener store its result, since captured locals
        // must be effectively final.
        long[] position = { -1 };
        tv.getPosition(new MediaControl.PositionListener() {
            @Override public void onSuccess(Long value) { position[0] = value; }
            @Override public void onError(ServiceCommandError error) { }
        });
        // Bar value 40 means 40000 ms; the five-second window allows for playback moving on before
        // the position is read.
        assertTrue(String.valueOf(position[0]), position[0] >= 40000 && position[0] < 45000);   // playing on from there
        host.click(R.id.imgPlayPause);
        host.waitFor(() -> CastingController.getInstance().getState() == CastingController.State.Paused);

        host.click(R.id.imgStop);   // stopped before its end, the episode is not offered for deletion
        // Stopping is complete once the web server stops, and only then is the top activity
        // checked.
        host.waitFor(() -> !CastingController.getInstance().webServerIsRunning());
        assertFalse(host.top() instanceof EpisodeDeleteDialog);

        new EpisodeContextMenu(host.top()).processContextMenuClick(EpisodeContextMenu.ACTION_CAST, new Episode(102));
        host.waitFor(() -> CastingController.getInstance().getState() == CastingController.State.Playing);
        SeekBar again = host.top().findViewById(R.id.pbProgress);
        shadowOf(again).getOnSeekBarChangeListener().onProgressChanged(again, 70, true);
        shadowOf(again).getOnSeekBarChangeListener().onStopTrackingTouch(again);   // to its end, 1:10
        host.waitFor(() -> host.top() instanceof EpisodeDeleteDialog);   // played to its end
    }
}
