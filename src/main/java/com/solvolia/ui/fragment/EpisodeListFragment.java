/*
 * Lists the episodes of one show through a cursor loader and, on the first load, scrolls to a
 * chosen episode. setArguments must run before onActivityCreated, which wires row clicks to the
 * episode details screen and registers the list for a context menu. It binds the adapter only when
 * the show ID is positive. On a long press, onCreateContextMenu stores the pressed episode and
 * onContextItemSelected hands it to EpisodeContextMenu, so the two callbacks depend on running in
 * that order.
 */
package com.solvolia.ui.fragment;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvolia.core.ActivityLauncher;
import com.solvolia.core.Episode;
import com.solvolia.core.PLog;
import com.solvolia.database.DtvApi;
import com.solvolia.database.EpisodeDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.EpisodeContextMenu;
import com.solvolia.ui.utils.GenericLoaderCallbacks;
import com.solvolia.ui.utils.SimpleCursorAdapterBuilder;
import com.solvolia.viewBinder.ViewBinderController;
import com.solvolia.viewBinder.ViewBinderEpisodeStatusIcon;

public class EpisodeListFragment extends ListFragment implements GenericLoaderCallbacks.OnLoadFinishedListener
{
    private static final String TAG = "EpisodeListFragment";

    private LinearLayout _rootView;
    private int          _showID;
    private int          _episodeID;
    private int          _loaderID;
    /**
     * True until the first finished load; later reloads of the same loader leave the list position
     * alone.
     */
    private boolean      _firstLoadFinished = true;
    /**
     * Episode whose row was long-pressed; set when the menu is built and cleared once its item has
     * been processed.
     */
    private Episode      _contextMenuEpisode;

    public EpisodeListFragment()
    {
    }

    public void setArguments(int loaderID, int showID, int episodeID)
    {
        _showID = showID;
        _episodeID = episodeID;
        _loaderID = loaderID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _rootView = (LinearLayout) inflater.inflate(R.layout.fragment_episodes, null);
        return _rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row ID comes from the cursor's "_id" column, which here is the episode ID,
                // narrowed to int.
                ActivityLauncher.launchShowsEpisodesDetail(getActivity(), EpisodeDAL.ViewFilterType.EpisodeDetails, _showID, (int) id);
            }
        });
        registerForContextMenu(listView);

        if (_showID > 0)
            bindView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        ListView lv = (ListView) view;
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor cursor = (Cursor) lv.getItemAtPosition(acmi.position);
        // Only the ID is taken from the row; the Episode for the menu is built from it.
        _contextMenuEpisode = new Episode(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        EpisodeContextMenu contextMenu = new EpisodeContextMenu(getActivity());

        contextMenu.createEpisodeContextMenu(menu, _contextMenuEpisode);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean bReturn;
        if (_contextMenuEpisode != null)
        {
            PLog.d(TAG, "onContextItemSelected: itemID=" + item.getItemId() + ", episodeID=" + _contextMenuEpisode.getEpisodeID());

            boolean bMenuProcessed = new EpisodeContextMenu(getActivity()).processContextMenuClick(item.getItemId(), _contextMenuEpisode);
            if (bMenuProcessed)
            {
                // Once cleared, a later menu item that arrives without a new long press falls
                // through to the superclass.
                _contextMenuEpisode = null;
                bReturn = true;
            }
            else
            {
                bReturn = super.onContextItemSelected(item);
            }
        }
        else
        {
            bReturn = super.onContextItemSelected(item);
        }
        return bReturn;
    }

    private void bindView()
    {
        ListView listLayout = getListView();
        if (listLayout != null)
        {
            ViewBinderController viewBinderController = new ViewBinderController();
            viewBinderController.addHandler(new ViewBinderEpisodeStatusIcon("Status", R.id.status_icon, BaseColumns._ID, true));
            SimpleCursorAdapterBuilder builder = new SimpleCursorAdapterBuilder(getActivity(), R.layout.list_row_episode, viewBinderController);
            // "_id" has to be in the projection, because SimpleCursorAdapter, as a CursorAdapter,
            // needs a column named "_id" for its row IDs.
            builder.bindColumn("_id")
                    .bindColumn("Title", com.connectsdk.R.id.title)
                    .bindColumn("Status", R.id.status_icon)
                    .bindColumn("AirDate", R.id.txtAirDate)
                    .bindColumn("Description", R.id.description)
                    .bindColumn("SeasonAndEpisode", R.id.txtSeasonEpisode)
                    .bindColumn("Status");

            // Get the projectionColumns of the builder and pass them to the loader
            SimpleCursorAdapter mAdapter = builder.getSimpleCursorAdapter();
            setListAdapter(mAdapter);
            // The show ID is appended to the episodes-by-show URI, and the projection is exactly
            // the columns bound above.
            GenericLoaderCallbacks callbacks = new GenericLoaderCallbacks(getActivity(), mAdapter,
                    ContentUris.withAppendedId(DtvApi.EPISODES_BY_SHOW_URI, _showID), builder.getProjectionColumns());
            callbacks.setOnLoadFinishedListener(this);
            getLoaderManager().initLoader(_loaderID, null, callbacks);
        }
    }

    @Override
    public void onLoadFinished(Cursor data)
    {
        // Finds the row whose ID equals _episodeID by a linear scan, e.g. if episode 42 is the
        // fourth row, setSelection(3) is called. If no row matches, nothing is selected; the flag
        // is cleared either way.
        if (_firstLoadFinished)
        {
            if (_episodeID > 0)
            {
                ListAdapter listAdapter = getListAdapter();
                for (int i = 0; i < listAdapter.getCount(); i++)
                {
                    if (listAdapter.getItemId(i) == _episodeID)
                    {
                        setSelection(i);
                        break;
                    }
                }
            }
            _firstLoadFinished = false;
        }
    }

}
