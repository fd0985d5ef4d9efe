/*
 * Fills in a show's header (thumbnail, title and record-all icon) from the show's row. The row is
 * loaded by a cursor loader, which starts only when the show ID is positive. setArguments must run
 * before onActivityCreated. When an episode ID is also given, the thumbnail becomes a link to the
 * show's episode list.
 */
package com.solvolia.ui.fragment;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.core.ActivityLauncher;
import com.solvolia.core.MediaFile;
import com.solvolia.database.DtvApi;
import com.solvolia.database.EpisodeDAL;
import com.solvolia.droidtv2.R;

public class ShowHeaderFragment extends Fragment
{

    private RelativeLayout _rootView;
    private int            _showID;
    private int            _episodeID;
    private int            _loaderID;

    public ShowHeaderFragment()
    {
    }

    public void setArguments(int showID, int episodeID, int loaderID)
    {
        _showID = showID;
        _episodeID = episodeID;
        _loaderID = loaderID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_show_header, null);
        return _rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // With no show ID nothing is loaded and the header stays as inflated.
        if (_showID > 0)
        {
            // With an episode ID of zero or less, the thumbnail gets no click handler.
            if (_episodeID > 0)
            {
                ImageView imageView = (ImageView) _rootView.findViewById(R.id.imgShowThumbnail);
                if (imageView != null)
                {
                    imageView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Passes 0 as the episode ID and asks for the show's episode list
                            // rather than a single episode's details.
                            ActivityLauncher.launchShowsEpisodesDetail(getActivity(), EpisodeDAL.ViewFilterType.EpisodeList, _showID, 0);
                        }
                    });
                }
            }
            getLoaderManager().initLoader(_loaderID, null, new LoaderManager.LoaderCallbacks<Cursor>()
            {
                @Override
                public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
                {
                    // Selects the show row by appending the ID to the shows URI and requests only
                    // the three columns read below.
                    Uri contentUri = ContentUris.withAppendedId(DtvApi.SHOWS_URI, _showID);
                    return new CursorLoader(getActivity(), contentUri, new String[] { "ThumbnailMediaID", "RecordAllEpisodesFlag",
                            "Title" }, // Columns to return
                            null, // Return all rows
                            null, null);
                }

                @Override
                public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor)
                {
                    if (cursor.moveToFirst())
                    {
                        MediaFile mediaFile = new MediaFile(cursor.getInt(cursor.getColumnIndex("ThumbnailMediaID")), MediaFile.MEDIA_TYPE_THUMBNAIL);
                        // Any nonzero flag counts as set, e.g. 1 shows the record icon, while 0
                        // hides it with GONE so it takes no space.
                        boolean bRecordAllEpisodes = cursor.getInt(cursor.getColumnIndex("RecordAllEpisodesFlag")) != 0;
                        ImageView imgShowThumbnail = (ImageView) _rootView.findViewById(R.id.imgShowThumbnail);
                        // The bitmap comes from the MediaFile built from the thumbnail media ID
                        // with the thumbnail media type.
                        imgShowThumbnail.setImageBitmap(mediaFile.getBitmap());

                        ImageView imgRecordAllEpisodes = (ImageView) _rootView.findViewById(R.id.img_recordnew);
                        imgRecordAllEpisodes.setVisibility(bRecordAllEpisodes ? ImageView.VISIBLE : ImageView.GONE);

                        TextView textView = ((TextView) _rootView.findViewById(R.id.txtShowTitle));
                        textView.setText(cursor.getString(cursor.getColumnIndex("Title")));
                    }
                }

                @Override
                public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader)
                {
                }
            });
        }
    }

}
