/*
 * Lists episodes from a URI supplied by the caller, showing each row with its show thumbnail,
 * status icon and record-all icon, and a message when there are none. setArguments must run before
 * onActivityCreated. That method sets up the empty view, the long-press menu and row clicks, and
 * binds the adapter only when the loader ID is positive. A row click opens the episode details
 * under that row's show. A long press stores the pressed episode so that onContextItemSelected can
 * pass it to EpisodeContextMenu.
 */
package com.solvolia.ui.fragment;

import android.database.Cursor;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.core.ActivityLauncher;
import com.solvolia.core.Episode;
import com.solvolia.database.EpisodeDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.EpisodeContextMenu;
import com.solvolia.ui.utils.GenericLoaderCallbacks;
import com.solvolia.ui.utils.SimpleCursorAdapterBuilder;
import com.solvolia.viewBinder.ViewBinderController;
import com.solvolia.viewBinder.ViewBinderEpisodeStatusIcon;
import com.solvolia.viewBinder.ViewBinderThumbnailPath;
import com.solvolia.viewBinder.ViewBinderVisibleGone;

public class NowPlayingComingSoonFragment extends ListFragment implements com.solvolia.ui.utils.GenericLoaderCallbacks.OnLoadFinishedListener
{
    /**
     * Query URI for the list; the rows it selects depend entirely on the caller.
     */
    private Uri      _showListUri;
    /**
     * Zero or less skips binding, which leaves the list without an adapter.
     */
    private int      _loaderID;
    private Episode  _contextMenuEpisode;
    private LinearLayout _rootView;

    public NowPlayingComingSoonFragment()
    {
    }

    public void setArguments(int loaderID, Uri showListUri)
    {
        _showListUri = showListUri;
        _loaderID = loaderID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _rootView = (LinearLayout) inflater.inflate(R.layout.fragment_now_playing_coming_soon, null);
        return _rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ListView listView = getListView();
        TextView emptyView = (TextView) _rootView.findViewById(android.R.id.empty);
        emptyView.setText(R.string.no_episodes_in_view);
        // The list shows this text view instead of rows whenever the adapter has no items.
        getListView().setEmptyView(emptyView);
        // Items picked from this menu reach onContextItemSelected, like any other context menu
        // item of the activity.
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                ListView lv = (ListView) v;
                AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Cursor cursor = (Cursor) lv.getItemAtPosition(acmi.position);
                int episodeID = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                _contextMenuEpisode = new Episode(episodeID);

                EpisodeContextMenu contextMenu = new EpisodeContextMenu(getActivity());

                contextMenu.createEpisodeContextMenu(menu, _contextMenuEpisode);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ListView lv = getListView();
                Cursor cursor = (Cursor) lv.getItemAtPosition(position);
                // The "ShowID" column is in the projection so that this click can open the details
                // screen under the right show; the row ID supplies the episode.
                int showID = cursor.getInt(cursor.getColumnIndex("ShowID"));
                ActivityLauncher.launchShowsEpisodesDetail(getActivity(), EpisodeDAL.ViewFilterType.EpisodeDetails, showID, (int) id);
            }
        });
        if (_loaderID > 0)
            bindView();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Only a menu opened on this list is handled here, with the episode pressed to open it;
        // menus of the activity's other views go on to them.
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        // E.g. a menu opened on another list has a target view whose parent is that list, not this
        // one, so it goes to the superclass.
        if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)
                || ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getParent() != getListView())
            return super.onContextItemSelected(item);

        // _contextMenuEpisode was set by the listener when this menu was built.
        boolean bMenuProcessed = new EpisodeContextMenu(getActivity()).processContextMenuClick(item.getItemId(), _contextMenuEpisode);

        // check if item pressed has been processed by onContextItem
        if (bMenuProcessed)
        {
            // prevent bubble up from view
            return true;
        }
        else
        {
            // do regular processing
            return super.onContextItemSelected(item);
        }
    }

    private void bindView()
    {
        ListView listLayout = getListView();
        if (listLayout != null)
        {
            ViewBinderController viewBinderController = new ViewBinderController();
            // Each handler is registered for one column and one view ID, and the same pairs are
            // bound in the builder below.
            viewBinderController.addHandler(new ViewBinderThumbnailPath("ShowThumbnailMediaID", R.id.imgShowThumbnail));
            viewBinderController.addHandler(new ViewBinderEpisodeStatusIcon("Status", R.id.imgStatus, BaseColumns._ID, false));
            viewBinderController.addHandler(new ViewBinderVisibleGone("RecordAllEpisodesFlag", R.id.img_recordnew));

            SimpleCursorAdapterBuilder builder = new SimpleCursorAdapterBuilder(getActivity(), R.layout.list_row_now_playing_coming_soon, viewBinderController);
            // "_id" and "ShowID" are bound without a view ID; the adapter's row IDs and the row
            // click read them back from the cursor.
            builder.bindColumn("_id")
                    .bindColumn("ShowID")
                    .bindColumn("Title", com.connectsdk.R.id.title)
                    .bindColumn("AirDate", R.id.txtAirDate)
                    .bindColumn("Description", R.id.description)
                    .bindColumn("Status", R.id.imgStatus)
                    .bindColumn("ShowThumbnailMediaID", R.id.imgShowThumbnail)
                    .bindColumn("RecordAllEpisodesFlag", R.id.img_recordnew);

            SimpleCursorAdapter mAdapter = builder.getSimpleCursorAdapter();
            setListAdapter(mAdapter);
            // The loader queries _showListUri with the builder's projection, so only the columns
            // bound above are read.
            GenericLoaderCallbacks callbacks = new GenericLoaderCallbacks(getActivity(), mAdapter, _showListUri, builder.getProjectionColumns());
            callbacks.setOnLoadFinishedListener(this);
            getLoaderManager().initLoader(_loaderID, null, callbacks);
        }
    }


    /**
     * No work follows a load here; the method only fills the listener interface registered in
     * bindView.
     */
    @Override
    public void onLoadFinished(Cursor data)
    {
    }

}
