/*
 * Checks two settings on the Preferences screen, opened from the menu after registration. The
 * caster list shows installed apps that take video and stores the one picked. The custom storage
 * path is checked, trimmed and stored by its change listener. Dialogs are opened by calling
 * DialogPreference's onClick through reflection, as a tap on the preference would.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.solvolia.core.ImageListPreference;
import com.solvolia.droidtv2.R;
import com.solvolia.service.PVRSync;
import com.solvolia.ui.Preferences;
import com.solvolia.utils.Utilities;

import host.PhoneTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

/** Job 13: settings. */
public class SettingsTest extends PhoneTest {

    @Before
    public void setUp() {
        registered();
    }

    @Test
    public void theCasterListShowsTheCastersAndStoresTheChoice() throws Exception {
        // A caster app that takes videos, as the phone would have it installed.
        ComponentName caster = new ComponentName("de.stefanpledl.localcast", "de.stefanpledl.localcast.Send");
        // Registers an activity labelled LocalCast that takes SEND for video/mp4, so it shows up
        // when the app lists casters.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(caster);
        PackageInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(caster.getPackageName());
        info.applicationInfo.nonLocalizedLabel = "LocalCast";
        IntentFilter filter = new IntentFilter("android.intent.action.SEND");
        filter.addCategory("android.intent.category.DEFAULT");
        filter.addDataType("video/mp4");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(caster, filter);

        host.menu(R.id.preferences);
        Preferences settings = (Preferences) host.top();
        ImageListPreference player = (ImageListPreference) settings.findPreference("video_player");
        ImageListPreference casters = (ImageListPreference) settings.findPreference("video_caster");
        assertEquals("Watch videos on this device using DroidTV PVR", player.getSummary().toString());
        assertEquals("Cast videos to your TV using DroidTV PVR", casters.getSummary().toString());
        // The list has two entries, and row 1 is LocalCast, as the pick below shows; before any
        // pick, the summary names the app itself.
        assertEquals(2, casters.getEntries().length);

        // onClick is not public, so reflection is used to open the dialog.
        Method click = DialogPreference.class.getDeclaredMethod("onClick");
        click.setAccessible(true);
        click.invoke(casters);
        host.run();
        ListView rows = ((AlertDialog) casters.getDialog()).getListView();
        assertEquals(2, rows.getChildCount());
        // Each row's click container handles the pick: clicking it stores the value and closes the
        // dialog.
        rows.getChildAt(1).findViewById(R.id.il_llClickContainer).performClick();
        host.run();
        assertEquals(null, casters.getDialog());   // closed
        assertEquals("de.stefanpledl.localcast", casters.getValue());
        // The choice also reaches the preference that Utilities reads, and the summary names the
        // chosen caster.
        assertEquals("de.stefanpledl.localcast", Utilities.GetStringPreference("video_caster", null));
        assertEquals("Cast videos to your TV using LocalCast", casters.getSummary().toString());

        // Cleared so that the first service started after this is the one that leaving the
        // settings starts.
        host.servicesStarted.clear();
        host.back();   // leaving the settings starts a sync
        assertEquals(PVRSync.class.getName(), host.servicesStarted.get(0).getComponent().getClassName());
    }

    @Test
    public void aCustomStoragePathMustBeWritableAndAnEmptyOneRevertsToTheDefaults() throws Exception {
        host.menu(R.id.preferences);
        EditTextPreference path = (EditTextPreference) ((Preferences) host.top()).findPreference("custom_sd_path_preference");
        // A folder that cannot be written to is refused: the listener returns false and shows a
        // toast, and the summary stays None.
        assertEquals(false, path.getOnPreferenceChangeListener().onPreferenceChange(path, "/proc/not-a-card"));
        assertEquals(host.app.getString(R.string.toast_invalid_custom_sd_path), ShadowToast.getTextOfLatestToast());
        assertEquals("None", path.getSummary().toString());

        // Typed with spaces and a closing slash, a writable folder is stored as its plain path.
        String card = new File(host.app.getFilesDir().getParentFile(), "card2").getPath();
        Method click = DialogPreference.class.getDeclaredMethod("onClick");
        click.setAccessible(true);
        click.invoke(path);
        // Leading spaces, a trailing slash and a trailing space are removed before the path is
        // stored.
        path.getEditText().setText("  " + card + "/ ");
        ((AlertDialog) path.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals(card, path.getSharedPreferences().getString("custom_sd_path_preference", null));
        assertEquals(card, path.getSummary().toString());

        // The listener stores the path itself, so it never has the typed text stored.
        assertEquals(false, path.getOnPreferenceChangeListener().onPreferenceChange(path, "  "));
        // A blank entry stores an empty string and shows None, which returns to the default
        // storage.
        assertEquals("None", path.getSummary().toString());
        assertEquals("", path.getSharedPreferences().getString("custom_sd_path_preference", null));
    }
}
