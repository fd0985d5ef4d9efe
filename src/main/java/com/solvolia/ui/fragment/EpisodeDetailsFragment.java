/*
 * Shows the details of one episode once its row is loaded. setArguments must run before
 * onActivityCreated, which starts a cursor loader for the episode URI only when the episode ID is
 * positive. The loader asks only for the "_id" column, and everything else on screen comes from
 * the getters of the Episode built from that ID. When the row is found, the layout is filled in
 * and AddButtons builds one button per context menu entry. Both the buttons and the status icon
 * send their clicks, together with the loaded Episode, to EpisodeContextMenu.
 */
package com.solvolia.ui.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvolia.core.Episode;
import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.database.DtvApi;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.EpisodeContextMenu;

import java.util.ArrayList;

public class EpisodeDetailsFragment extends Fragment
{
    private static final String TAG = "EpisodeDetailsFragment";

    /**
     * Root of the inflated layout; every view lookup in the loader callback and in AddButtons goes
     * through it.
     */
    private LinearLayout _rootView;
    /**
     * ID of the episode to show; zero or less means no loader is started and the layout stays as
     * inflated.
     */
    private int          _episodeID;
    /**
     * Passed to initLoader, which reuses an existing loader with the same ID and its last result
     * instead of calling onCreateLoader again.
     */
    private int          _loaderID;
    /**
     * Null until the first row loads; buttonClickListener and the status icon handler read it, so
     * they only work after onLoadFinished has set it.
     */
    private Episode      _episode = null;
    private Context      _context;

    public EpisodeDetailsFragment()
    {
    }

    /**
     * Must run before onActivityCreated, which reads both values to decide whether to load and
     * under which loader ID.
     */
    public void setArguments(int episodeID, int loaderID)
    {
        _episodeID = episodeID;
        _loaderID = loaderID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _rootView = (LinearLayout) inflater.inflate(R.layout.fragment_episode_details, null);
        return _rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (_episodeID > 0)
        {
            getLoaderManager().initLoader(_loaderID, null, new LoaderManager.LoaderCallbacks<Cursor>()
            {
                @Override
                public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
                {
                    // Appending the ID to the episode URI selects a single row, e.g. ID 42 gives
                    // the episode URI followed by "/42"; no selection or sort order is added.
                    Uri contentUri = ContentUris.withAppendedId(DtvApi.EPISODE_URI, _episodeID);
                    return new CursorLoader(getActivity(), contentUri, new String[] { "_id" }, // Columns to return
                            null, // Return all rows
                            null, null);
                }

                @Override
                public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor)
                {
                    // An empty cursor, e.g. for an ID with no row, leaves the details container as
                    // the layout defines it and adds no buttons.
                    if (cursor.moveToFirst())
                    {
                        LinearLayout linLayEpisodeDetails = (LinearLayout) _rootView.findViewById(R.id.llFragmentEpisodeDetails);
                        linLayEpisodeDetails.setVisibility(LinearLayout.VISIBLE);

                        int cursorColumnIndex = cursor.getColumnIndex("_id");
                        // The Episode is built from the ID alone; its getters below supply the
                        // title, status, dates and flags.
                        _episode = new Episode(cursor.getInt(cursorColumnIndex));

                        // The status section is optional in the layout; when it is absent, the
                        // icon and the status title are skipped.
                        if (_rootView.findViewById(R.id.llDetailStatus) != null)
                        {
                            ImageView imageView = (ImageView) _rootView.findViewById(R.id.imgDetailStatusIcon);
                            imageView.setImageResource(_episode.getStatusIconID());

                            int episodeStatus = _episode.getStatus();
                            // Only the ready, partially played and played statuses make the icon clickable.
                            if (episodeStatus == Episode.EpisodeStatus.ReadyToPlay || episodeStatus == Episode.EpisodeStatus.PartiallyPlayed
                                    || episodeStatus == Episode.EpisodeStatus.Played)
                            {
                                imageView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        Context context = v.getContext();
                                        // The status is read again at click time and used as an
                                        // index into EpisodeStatusInfoList, so the default action
                                        // follows the episode's current status rather than the one
                                        // seen when the listener was attached.
                                        new EpisodeContextMenu(context).processContextMenuClick(
                                                Episode.EpisodeStatusInfoList[_episode.getStatus()].DefaultCtxMenuAction, _episode);
                                    }
                                });
                            }
                            TextView textView = (TextView) _rootView.findViewById(R.id.txtDetailStatusTitle);
                            textView.setText(_episode.getStatusIconTitle());
                        }

                        TextView textView = ((TextView) _rootView.findViewById(R.id.txtEpisodeTitle));
                        textView.setText(_episode.getTitle());

                        textView = ((TextView) _rootView.findViewById(R.id.txtEpisodeDescription));
                        textView.setText(_episode.getDescription());

                        textView = ((TextView) _rootView.findViewById(R.id.lblAirDate));
                        textView.setVisibility(TextView.VISIBLE);

                        textView = ((TextView) _rootView.findViewById(R.id.txtAirDate));
                        textView.setText(_episode.getAirDateMmDdYyyy());

                        textView = ((TextView) _rootView.findViewById(R.id.txtSeasonEpisode));
                        // E.g. season 3, episode 7 gives "Season: 3  Episode: 7", with two spaces
                        // between the parts.
                        String s = String.format("Season: %d  Episode: %d", _episode.getSeasonNum(), _episode.getEpisodeNum());
                        textView.setText(s);

                        // The subscriber-only notice appears only when both conditions hold: the
                        // episode is subscriber-only and the current user's subscription is not
                        // active.
                        if (_episode.getSubscriberOnly())
                        {
                            if (!SharedContext.GetInstance().GetUser().SubscriptionIsActive())
                            {
                                _rootView.findViewById(R.id.llDetailSubscriberOnly).setVisibility(LinearLayout.VISIBLE);
                            }
                        }

                        // Runs after _episode is set, because the buttons' listener passes it to
                        // EpisodeContextMenu.
                        AddButtons();
                    }
                }

                @Override
                public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader)
                {
                }
            });
        }
    }

    /**
     * Shared by every button from AddButtons: each button's view ID was set to its menu item ID,
     * so reading the ID back gives the action to run on _episode.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            Button btn = (Button) v;

            int menuItemID = btn.getId();

            PLog.i(TAG, String.format("onButtonClick: menuItemID=%d, episodeID=%d", menuItemID, _episode.getEpisodeID()));

            EpisodeContextMenu cm = new EpisodeContextMenu(getActivity());
            cm.processContextMenuClick(menuItemID, _episode);
        }
    };

    /**
     * Rebuilds the action buttons from the context menu entries for _episode; removeAllViews
     * clears the buttons from an earlier load first, so a reload does not duplicate them.
     */
    void AddButtons()
    {
        LinearLayout llButtons = (LinearLayout) _rootView.findViewById(R.id.llDetailButtons);

        if (llButtons != null)
        {
            llButtons.removeAllViews();
        }
        else
            // Fragment is build without buttons
            return;

        Button btn = null;
        // By default only the first enabled button is made double height; later buttons get it
        // only if their entry asks for it.
        boolean doubleHigh = true;
        _context = getActivity();

        EpisodeContextMenu cm = new EpisodeContextMenu(getActivity());
        ArrayList<EpisodeContextMenu.ContextMenuEntry> menuItemList = cm.buildContextMenuItemList(_episode);
        for (int i = 0; i < menuItemList.size(); ++i)
        {
            EpisodeContextMenu.ContextMenuEntry entry = menuItemList.get(i);

            // do not create a button for the details item or any button without a title
            if (entry.ItemID == EpisodeContextMenu.ACTION_DETAILS || TextUtils.isEmpty(entry.Title))
                continue;

            btn = new Button(_context);
            btn.setText(entry.Title);
            // The ID carries the menu action through to buttonClickListener.
            btn.setId(entry.ItemID);
            if (entry.Disabled)
            {
                btn.setEnabled(false);
            }
            // Example: entries A disabled, B enabled, C enabled with DoubleHigh, D enabled. A
            // stays normal, B becomes the first double-height button and clears the flag, C is
            // double height by its own flag, and D stays normal.
            if (!entry.Disabled && (doubleHigh || entry.DoubleHigh))
            {
                btn.setLines(2);
                btn.setTypeface(null, Typeface.BOLD);
                // Doubles the top and bottom padding and keeps the button's left and right
                // padding.
                btn.setPadding(btn.getPaddingLeft(), btn.getPaddingTop() * 2, btn.getPaddingRight(), btn.getPaddingBottom() * 2);
                doubleHigh = false;
            }
            btn.setOnClickListener(buttonClickListener);

            llButtons.addView(btn);
        }

    }

}
