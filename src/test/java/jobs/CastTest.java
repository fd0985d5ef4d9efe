package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import java.nio.file.Files;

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
        SeekBar bar = host.top().findViewById(R.id.pbProgress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);   // to 0:40
        host.run();
        long[] position = { -1 };
        tv.getPosition(new MediaControl.PositionListener() {
            @Override public void onSuccess(Long value) { position[0] = value; }
            @Override public void onError(ServiceCommandError error) { }
        });
        assertTrue(String.valueOf(position[0]), position[0] >= 40000 && position[0] < 45000);   // playing on from there
        host.click(R.id.imgStop);
        host.waitFor(() -> host.top() instanceof EpisodeDeleteDialog);
    }
}
