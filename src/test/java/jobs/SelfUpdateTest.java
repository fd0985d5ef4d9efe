/*
 * Checks self-update. After registration, a newer version advertised by the service is offered; it
 * is not offered again the same day; once accepted, it is downloaded and handed to the installer
 * byte for byte. setUp raises the released version on the service and tearDown puts it back, so
 * other tests get no update offer.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.solvolia.ui.ShowsEpisodesDetail;
import com.solvolia.ui.selfupdate.SelfUpdateUI;

import host.PhoneTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Job 16: self-update. */
public class SelfUpdateTest extends PhoneTest {

    @Before
    public void setUp() {
        host.pvr.set("version", "ReleasedVersion", "10.0.00");   // the service has released a newer version, 10 after 2
    }

    @After
    public void tearDown() {
        host.pvr.set("version", "ReleasedVersion", "2.0.01");
    }

    @Test
    public void aNewerReleaseIsOfferedOnceADayAndItsUpdateIsDownloadedAndInstalled() throws Exception {
        host.register("update@example.com");
        assertTrue(host.top() instanceof SelfUpdateUI);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // Later
        host.run();
        host.back();   // the service's pending message page
        assertTrue(host.top() instanceof ShowsEpisodesDetail);

        com.solvolia.core.ActivityLauncher.launchShowsEpisodesDetail(host.top(), 2, 0, 0);
        assertTrue(host.run() instanceof ShowsEpisodesDetail);   // not again today

        // Opening the update screen directly shows the offer again; here the negative button is
        // the one that starts the download.
        SelfUpdateUI.showSelfUpdateUI(host.top());
        host.run();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The download takes time, so the test waits until the install intent has been handed off.
        host.waitFor(() -> !host.handedOff.isEmpty());
        Intent install = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file given to the installer must equal the APK the service serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/pvr/files/update/droidtv2.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }
}
