/*
 * Robolectric tests of browsing on a registered install: the shows list and its letter index bar,
 * the favourite checkbox and the favourites view, a show's episodes with their status icons, an
 * episode's detail page, the episode views filtered by status, and the navigation spinner. list()
 * reads android.R.id.list from whatever activity is on top, so each call made after a navigation
 * sees the new screen. titles() reads one column from every adapter row, which are Cursor rows
 * here, and open() launches the detail activity with a filter type, show id and episode id and
 * returns the activity that host.run ends on.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.drabenix.android.widget.IndexableListView;
import com.solvolia.core.Episode;
import com.solvolia.database.DAL;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.EpisodeContextMenu;
import com.solvolia.ui.ShowsEpisodesDetail;
import com.solvolia.utils.Utilities;

import host.Host;
import host.PhoneTest;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Jobs 7 to 9: browse shows, a show's episodes and an episode's details, the episode tabs. */
public class BrowseTest extends PhoneTest {

    @Before
    public void setUp() {
        registered();
    }

    private ListView list() {
        return (ListView) host.top().findViewById(android.R.id.list);
    }

    private List<String> titles(ListView list, String column) {
        List<String> titles = new ArrayList<>();
        // Walks the adapter, not the visible children, so rows scrolled off screen are still
        // counted.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            titles.add(row.getString(row.getColumnIndex(column)));
        }
        return titles;
    }

    private Activity open(int filter, int showID, int episodeID) {
        // Launches from the top activity; host.run then lets the start complete and returns the
        // new top.
        com.solvolia.core.ActivityLauncher.launchShowsEpisodesDetail(host.top(), filter, showID, episodeID);
        return host.run();
    }

    @Test
    public void theShowsTabListsShowsInTitleOrderAndTheIndexBarSelectsALetter() {
        ListView list = list();
        assertTrue(list instanceof IndexableListView);
        assertEquals(List.of("24 Kitchens", "Garden Hour", "Harbour Lights"), titles(list, "Title"));

        // 'H' is section 8 of "#ABCDEFGHIJKLMNOPQRSTUVWXYZ", on the bar at the right edge.
        float x = list.getWidth() - 2, y = list.getHeight() * 8.5f / 27;
        long now = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        host.run();
        // Position 2 is Harbour Lights, the first title beginning with H in the list asserted
        // above.
        assertEquals(2, list.getSelectedItemPosition());
    }

    @Test
    public void theFavouriteCheckboxStoresTheFavouriteAndTheFavouritesTabShowsIt() {
        ListView list = list();
        // Child index 1 is the second visible row; its checkbox is clicked, and host.run lets the
        // write finish before the Show table is read.
        list.getChildAt(1).findViewById(R.id.favorite).performClick();   // Garden Hour
        host.run();
        assertEquals(1, DAL.instance().getIntValue("SELECT IsFavorite FROM Show WHERE ShowID=2", -1));
        // The view opened with filter 0 is expected to list only the show just marked.
        open(0, 0, 0);
        assertEquals(List.of("Garden Hour"), titles(list(), "Title"));
    }

    @Test
    public void tappingAShowOpensItsEpisodesWithTheirStatusAndDetails() {
        ListView list = list();
        // performItemClick needs the row view, its position and its adapter id, as a real tap
        // would supply.
        list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));   // Harbour Lights
        Activity episodes = host.run();
        // A show opened from the shows tab arrives with filter type 8 in its intent.
        assertEquals(8, episodes.getIntent().getIntExtra(ShowsEpisodesDetail.EXTRA_FILTER_TYPE, 0));
        assertEquals(List.of("Low Tide", "The Storm"), titles(list(), "Title"));
        assertTrue(Host.texts(episodes.getWindow().getDecorView()).contains("s01e01"));
        ImageView status = list().getChildAt(1).findViewById(R.id.status_icon);   // not recorded: tap to record
        assertEquals(R.drawable.stat_record_me, shadowOf(status.getDrawable()).getCreatedFromResId());

        // list() is read again for each call because the episodes screen has replaced the shows
        // screen.
        list().performItemClick(list().getChildAt(1), 1, list().getAdapter().getItemId(1));   // The Storm
        List<String> details = Host.texts(host.run().getWindow().getDecorView());
        assertTrue(details.toString(), details.containsAll(List.of("The Storm", "Not scheduled to record", "Record this episode")));
    }

    @Test
    public void theEpisodeTabsListEpisodesByStatus() {
        Utilities.setStringPreference("internet_access_start", "101");   // no downloads: recordings wait
        new EpisodeContextMenu(host.top()).processContextMenuClick(EpisodeContextMenu.ACTION_RECORD, new Episode(201));
        host.waitFor(() -> DAL.instance().getIntValue("SELECT Status FROM Episode WHERE EpisodeID=201", 0) == 3);
        // Status 3 is listed under filter 6, status 6 under filter 1 and status 9 under filter 7;
        // each setStatus is followed by a fresh open so the list is queried again.
        open(6, 0, 0);
        assertEquals(List.of("Roses & Thorns"), titles(list(), "Title"));
        new Episode(201).setStatus(6);
        open(1, 0, 0);
        assertEquals(List.of("Roses & Thorns"), titles(list(), "Title"));
        new Episode(201).setStatus(9);
        open(7, 0, 0);
        assertEquals(List.of("Roses & Thorns"), titles(list(), "Title"));
    }

    @Test
    public void choosingASpinnerEntryOpensThatView() {
        ((Spinner) host.top().findViewById(R.id.spinner_nav)).setSelection(3);   // Classics
        // Choosing entry 3 starts a new activity carrying filter type 3, which lists only
        // Detective Lane.
        Activity classics = host.run();
        assertEquals(3, classics.getIntent().getIntExtra(ShowsEpisodesDetail.EXTRA_FILTER_TYPE, 0));
        assertEquals(List.of("Detective Lane"), titles(list(), "Title"));
    }
}
