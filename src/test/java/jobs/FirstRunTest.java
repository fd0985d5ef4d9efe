/*
 * Drives the app's first run through the host from PhoneTest, which launches the app, taps buttons
 * by label, reads the top activity, goes back and switches the network, while host.pvr answers as
 * the PVR service. The tests cover four things: registration and its checks on connection and
 * e-mail, retries while the service returns no user, which tab a registered start opens, and the
 * offer to remove an older installed app. host.pvr.registrationFailures outlives a single test, so
 * tearDown puts it back to zero after each one.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.solvolia.core.Episode;
import com.solvolia.core.SharedContext;
import com.solvolia.database.MiscDAL;
import com.solvolia.database.ShowDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.ui.GenericWebPage;
import com.solvolia.ui.Registration;
import com.solvolia.ui.ShowsEpisodesDetail;
import com.solvolia.ui.Welcome;

import host.PhoneTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4: app start, Welcome, Registration, Getting started. */
public class FirstRunTest extends PhoneTest {

    @After
    public void tearDown() {
        // Without this reset, a count left by the retry test would make registration in later
        // tests fail.
        host.pvr.registrationFailures = 0;
    }

    /**
     * Reads the tab filter that the main screen was started with; gives -1 when the intent has no
     * such extra.
     */
    private static int filter(android.app.Activity main) {
        return main.getIntent().getIntExtra(ShowsEpisodesDetail.EXTRA_FILTER_TYPE, -1);
    }

    @Test
    public void registrationGivesTheAppAUserAndOpensTheMainScreenAndTheServicesMessage() {
        host.register("viewer@example.studio");   // a top-level domain of more than four letters
        // After registration, the service's message page is opened on top, loaded from the local
        // server at port 18080.
        GenericWebPage message = (GenericWebPage) host.top();
        assertEquals("http://127.0.0.1:18080/pages/message.html", shadowOf((WebView) message.findViewById(R.id.webpage)).getLastLoadedUrl());
        // Going back from the message page lands on the main screen, so the page was opened over
        // it.
        assertEquals(ShowsEpisodesDetail.class, host.back().getClass());
        int userID = SharedContext.GetInstance().GetUser().UserID;
        // The service hands out user IDs above 1000, while 0 means no user, as the later tests
        // check.
        assertTrue(userID > 1000);
        // The service must also know the same ID as a subscriber.
        assertTrue(host.pvr.subscriber(userID) != null);
    }

    @Test
    public void welcomeNeedsAConnectionAndRegistrationAValidEmail() {
        // An account on the phone gives the address that is filled into the registration form.
        AccountManager.get(host.app).addAccountExplicitly(new Account("owner@example.com", "com.example"), null, null);
        host.launch();
        // With Wi-Fi down, Continue only shows a toast and the Welcome screen stays on top.
        host.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        host.tap("Continue");
        assertEquals(host.app.getString(R.string.no_internet_onreg), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof Welcome);

        host.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        host.tap("Continue");
        assertTrue(host.top() instanceof Registration);
        EditText email = host.top().findViewById(R.id.reg_email);
        assertEquals("owner@example.com", email.getText().toString());
        // An empty address, one with no domain and one with no @ are each refused with the same
        // toast, and no user is created.
        for (String bad : new String[] { "", "owner@", "owner example.com" }) {
            email.setText(bad);
            host.tap("Register");
            assertEquals(host.app.getString(R.string.no_email), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, SharedContext.GetInstance().GetUser().UserID);

        // Offline at this step, the missing connection is reported in an alert dialog rather than
        // the toast that Welcome used.
        host.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        email.setText("owner@example.com");
        host.tap("Register");
        assertEquals(host.app.getString(R.string.no_internet_onreg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, SharedContext.GetInstance().GetUser().UserID);
    }

    @Test
    public void registrationRetriesWhileTheServiceAnswersNoUserAndThenGivesUp() {
        // The app makes ten tries before it gives up, so ten failures use up every try and end in
        // the Registration Failed dialog.
        host.pvr.registrationFailures = 10;
        host.launch();
        host.tap("Continue");
        ((EditText) host.top().findViewById(R.id.reg_email)).setText("retry@example.com");
        host.tap("Register");
        // The retries take time, so the test polls until a dialog with that exact title shows.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Registration Failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(0, SharedContext.GetInstance().GetUser().UserID);

        host.pvr.registrationFailures = 9;   // the tenth try gets a user
        // Tapping Register again starts a new round of tries against the lowered failure count.
        host.tap("Register");
        host.waitFor(() -> SharedContext.GetInstance().GetUser().UserID != 0);
    }

    @Test
    public void aRegisteredStartOpensTheFirstTabWithDataAndTellsOfAnEndedSubscription() {
        host.register("tabs@example.com");
        host.back();
        assertEquals(2, filter(host.top()));   // nothing playing, no favourites: prime time

        // With show 2 a favourite, a fresh launch opens tab 0 instead of tab 2.
        new ShowDAL().UpdateIsFavoriteShow(2, true);
        host.launch();
        assertEquals(0, filter(host.top()));
        // The same launch shows a toast about the expired subscription, with the app name filled
        // into the message.
        assertEquals(String.format("Your subscription to %s has expired.", "DroidTV PVR"), ShadowToast.getTextOfLatestToast());

        // Episode 201 with status 6 moves the start to tab 1, even with a favourite still set.
        new Episode(201).setStatus(6);
        assertEquals(1, filter(host.launch()));
    }

    @Test
    public void welcomeOffersToUninstallAnObsoleteAppAndMigratesItsRecordings() {
        // An installed package named droidtv3 counts as the obsolete app: at launch, the app flags
        // a migration and offers to uninstall it.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.solvolia.droidtv3";
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = old.packageName;
        shadowOf(host.app.getPackageManager()).installPackage(old);
        host.launch();
        // The migration flag is stored as the string "1" under migrationRequired2.
        assertEquals("1", new MiscDAL().GetProperty("migrationRequired2", null));
        AlertDialog uninstall = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uninstall Obsolete App", shadowOf(uninstall).getTitle().toString());
        // The neutral button accepts the offer, and the delete intent the app then sends to the
        // system turns up in host.handedOff.
        uninstall.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.waitFor(() -> !host.handedOff.isEmpty());
        Intent delete = host.handedOff.get(0);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.solvolia.droidtv3", delete.getDataString());
    }
}
