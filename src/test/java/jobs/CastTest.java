package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.solvolia.casting.CastingController;
import com.solvolia.core.Episode;
import com.solvolia.core.MediaFile;
import com.solvolia.database.DAL;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.EpisodeContextMenu;
import com.solvolia.ui.EpisodeDeleteDialog;
import com.solvolia.ui.NowCastingActivity;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

/** Job 12: cast an episode to a TV. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        com.solvolia.utils.Utilities.setBooleanPreference("show_debugging", true);
        host.register("cast@example.com");
        host.back();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void aDownloadedEpisodeIsCastToThePickedTvAndControlledFromTheRemote() throws Exception {
        new EpisodeContextMenu(host.top()).processContextMenuClick(EpisodeContextMenu.ACTION_RECORD, new Episode(102));
        host.waitFor(() -> DAL.instance().getIntValue("SELECT Status FROM Episode WHERE EpisodeID=102", 0) == 6);

        host.menu(R.id.chromecast);   // the toolbar's cast button opens the device picker
        ListView devices = Host.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        ConnectableDevice tv = (ConnectableDevice) devices.getAdapter().getItem(0);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        host.run();
        assertTrue(CastingController.getInstance().isConnected());

        new EpisodeContextMenu(host.top()).processContextMenuClick(EpisodeContextMenu.ACTION_CAST, new Episode(102));
        host.run();
        assertTrue(host.top() instanceof NowCastingActivity);
        host.waitFor(() -> CastingController.getInstance().getState() == CastingController.State.Playing);
        byte[] file = Files.readAllBytes(new MediaFile(new Episode(102).getVideoMediaID(), MediaFile.MEDIA_TYPE_VIDEO).GetFile().toPath());
        assertArrayEquals(file, tv.getMedia());
        assertEquals(file.length, CastingController.getInstance().getDuration());

        host.click(R.id.imgPlayPause);
        host.waitFor(() -> CastingController.getInstance().getState() == CastingController.State.Paused);
        host.click(R.id.imgStop);
        host.waitFor(() -> host.top() instanceof EpisodeDeleteDialog);
    }
}
