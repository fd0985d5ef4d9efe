package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.solvolia.core.SharedContext;
import com.solvolia.droidtv2.R;
import com.solvolia.ui.GenericWebPage;
import com.solvolia.ui.GettingStarted;
import com.solvolia.ui.GettingStartedVideo;
import com.solvolia.ui.Preferences;
import com.solvolia.ui.ShowsEpisodesDetail;
import com.solvolia.utils.Utilities;

import host.PhoneTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 and 15: the toolbar menu and in-app web pages. */
public class MenuAndPagesTest extends PhoneTest {
    /**
     * Set in setUp from the registered user, then compared with what the pages and intents carry.
     */
    private int userID;

    @Before
    public void setUp() {
        registered();
        userID = SharedContext.GetInstance().GetUser().UserID;
    }

    /**
     * Reads the last URL loaded into the webpage view of the top activity, so it only works while
     * such a page is on top.
     */
    private String url() {
        return shadowOf((WebView) host.top().findViewById(R.id.webpage)).getLastLoadedUrl();
    }

    /**
     * Gives the newest intent the app handed to another app; if none was handed off, the get call
     * throws.
     */
    private Intent handedOff() {
        return host.handedOff.get(host.handedOff.size() - 1);
    }

    @Test
    public void eachMenuItemOpensItsScreenOrHandsOn() {
        host.menu(R.id.help);
        assertTrue(host.top() instanceof GenericWebPage);
        // The help page title carries the app version and the user ID.
        assertEquals("DroidTV PVR v2.0.01 beta  ID #" + userID, host.top().getTitle().toString());
        assertEquals(host.app.getString(R.string.helpfaq_url), url());
        host.back();

        host.menu(R.id.privacy_policy);
        assertEquals(host.app.getString(R.string.privacy_policy_url), url());
        host.back();
        host.menu(R.id.subscription);
        // The subscription page gets the user ID and a V value of 78 added as query parameters.
        assertEquals(host.app.getString(R.string.subscription_url) + "?UID=" + userID + "&V=78", url());
        host.back();

        host.menu(R.id.forum);
        // The forum opens outside the app, so only its URL is checked, on the handed-off intent.
        assertEquals(host.app.getString(R.string.forum_url), handedOff().getDataString());
        host.menu(R.id.send_feedback);
        // The feedback intent carries the e-mail intent in its EXTRA_INTENT extra, and the subject
        // is read from there.
        Intent email = handedOff().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Feedback on DroidTV PVR (#" + userID + ")", email.getStringExtra(Intent.EXTRA_SUBJECT));

        host.menu(R.id.getting_started);
        assertTrue(host.top() instanceof GettingStarted);
        host.click(R.id.btnVideo);
        assertTrue(host.top() instanceof GettingStartedVideo);
        // Back from the video returns to Getting started, and Finished then leads to the main
        // screen.
        host.back();
        host.tap("Finished");
        assertTrue(host.top() instanceof ShowsEpisodesDetail);

        host.menu(R.id.preferences);
        assertTrue(host.top() instanceof Preferences);
        host.back();

        // With a third-party caster installed and chosen, the cast item only shows a toast.
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        vlc.applicationInfo = new ApplicationInfo();
        vlc.applicationInfo.packageName = vlc.packageName;
        shadowOf(host.app.getPackageManager()).installPackage(vlc);
        Utilities.setStringPreference("video_caster", vlc.packageName);   // a third-party caster
        host.menu(R.id.chromecast);
        assertEquals(host.app.getString(R.string.toast_third_party_caster), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Passes a URL to the page's WebViewClient as if the page had followed it, then runs the
     * host's pending work so the command's effects can be checked.
     */
    private void call(String url) {
        WebView web = host.top().findViewById(R.id.webpage);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        host.run();
    }

    @Test
    public void pagesCarryOutTheirCallCommands() {
        host.menu(R.id.help);
        Activity page = host.top();
        // Query values are URL-decoded before use, so %20 becomes a space.
        call("call://?a=toast&text=Saved%20it");
        assertEquals("Saved it", ShadowToast.getTextOfLatestToast());
        call("call://?a=alert&title=Heads%20up&text=Read%20this");
        assertEquals("Heads up", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // nav loads the given URL in the same page and sets the page title.
        call("call://?a=nav&url=" + host.app.getString(R.string.terms_of_use_url) + "&title=Terms");
        assertEquals(host.app.getString(R.string.terms_of_use_url), url());
        assertEquals("Terms", page.getTitle().toString());
        call("call://?a=url&url=127.0.0.1:18080/pages/forum.html");
        assertEquals("http://127.0.0.1:18080/pages/forum.html", handedOff().getDataString());
        call("call://?a=launch&uri=market%3A%2F%2Fdetails%3Fid%3Dorg.videolan.vlc");
        assertEquals("market://details?id=org.videolan.vlc", handedOff().getDataString());
        call("call://?a=launch&uri=market%3A%2F%2Fsearch%3Fq%3D100%");
        assertEquals("market://search?q=100%", handedOff().getDataString());   // a lone % stays as it is
        shadowOf(host.app).checkActivities(true);   // no app on the phone takes this link
        call("call://?a=launch&uri=nothing%3A%2F%2Fhere");
        shadowOf(host.app).checkActivities(false);
        // A link that no app resolves leaves the page on top.
        assertTrue(host.top() == page);
        // An unknown a value shows a toast that quotes the whole URL.
        call("call://?a=dance");
        assertEquals("BUG: Unsupported web callback: call://?a=dance", ShadowToast.getTextOfLatestToast());
        // Both a values in one URL are carried out: the toast shows, and the page is closed.
        call("call://?a=toast&text=Bye&a=exit");
        assertEquals("Bye", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isDestroyed());

        // exit destroyed the page, so help is opened again; unin then asks the system to delete
        // the app's own package.
        host.menu(R.id.help);
        call("call://?a=unin");
        assertEquals(Intent.ACTION_DELETE, handedOff().getAction());
        assertEquals("package:com.solvolia.droidtv2", handedOff().getDataString());
    }
}
