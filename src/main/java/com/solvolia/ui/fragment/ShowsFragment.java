/*
 * Shows a fast-scrolling, alphabetically indexed list of shows read from a content URI through a
 * loader, and opens a show's episodes on tap. The host passes the loader id, URI and show id with
 * setArguments before onActivityCreated runs. onActivityCreated wires the item click and the
 * context menu, then calls loadList. loadList picks a row layout, builds a SimpleCursorAdapter and
 * wraps it in the inner Adapter, which adds the letter index and the favorite checkbox handling.
 * The first finished load scrolls to the given show, and a long press stores a show id that the
 * next context menu selection uses.
 */
package com.solvolia.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.solvolia.core.ActivityLauncher;
import com.solvolia.core.Episode;
import com.solvolia.core.PLog;
import com.solvolia.database.DtvApi;
import com.solvolia.database.EpisodeDAL;
import com.solvolia.database.ShowDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.EpisodeContextMenu;
import com.solvolia.ui.utils.GenericLoaderCallbacks;
import com.solvolia.ui.utils.SimpleCursorAdapterBuilder;
import com.solvolia.viewBinder.ViewBinderCheckbox;
import com.solvolia.viewBinder.ViewBinderController;
import com.solvolia.viewBinder.ViewBinderThumbnailPath;
import com.solvolia.viewBinder.ViewBinderVisibleGone;
import com.drabenix.android.util.StringMatcher;
import com.drabenix.android.widget.IndexableListView;

import java.util.ArrayList;

public class ShowsFragment extends ListFragment implements GenericLoaderCallbacks.OnLoadFinishedListener {

	private static final String TAG = "ShowsFragment";

	public static final String EXTRA_SHOW_ID = "extra_show_id";
	public static final String EXTRA_EPISODE_ID = "extra_episode_id";
	private int _loaderID;
	private Uri _showListUri;
	private int _showID;
	private int _longPressShowID;
	/**
	 * True until the first onLoadFinished has run, so the scroll to _showID happens once and later
	 * reloads keep the user's position.
	 */
	private boolean _firstLoadFinished = true;

	public ShowsFragment() {
	}

	/**
	 * Must be called before onActivityCreated; a loader id of 0 or less leaves the list without an
	 * adapter. A showID of 0 means the full list; any other value switches to the thumbnail-only
	 * row and marks the row to scroll to.
	 */
	public void setArguments(int loaderID, Uri showListUri, int showID) {
		_loaderID = loaderID;
		_showListUri = showListUri;
		_showID = showID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list view is built in code rather than inflated, and it is given android.R.id.list
		// so ListFragment.getListView finds it.
		ListView rootView = new IndexableListView(inflater.getContext());
		rootView.setId(android.R.id.list);
		rootView.setFastScrollEnabled(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// set click listener of list item which open the show's episodes
		ListView showListLayout = getListView();
		showListLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id comes from the cursor's _id column, which is why every layout variant
				// binds that column.
				ActivityLauncher.launchShowsEpisodesDetail(getActivity(), EpisodeDAL.ViewFilterType.EpisodeList, (int) id, 0);
			} // end of onItemClick()

		});

		registerForContextMenu(showListLayout);

		if (showListLayout != null && _loaderID > 0) {
			loadList();
		}
	}

	private void loadList() {
		// create list view binder
		ViewBinderController viewBinder = new ViewBinderController();

		// set thumbnail binder
		viewBinder.addHandler(new ViewBinderThumbnailPath("ThumbnailMediaID", R.id.imgShowThumbnail));
		viewBinder.addHandler(new ViewBinderCheckbox("IsFavorite", R.id.favorite, "_id"));
		viewBinder.addHandler(new ViewBinderVisibleGone("RecordAllEpisodesFlag", R.id.img_recordnew));

		SimpleCursorAdapterBuilder adapterBuilder;
		// There are three row variants: the favorites list leaves out the favorite checkbox, the
		// full list binds it, and a list opened for one show uses a thumbnail-only row with no
		// title.
		if (_showID == 0) {
			if (_showListUri.equals(DtvApi.SHOWS_FAVORITES_URI))
				adapterBuilder = new SimpleCursorAdapterBuilder(getActivity(), R.layout.list_row_show_nofavorite, viewBinder)
						.bindColumn("_id")
						.bindColumn("ThumbnailMediaID", R.id.imgShowThumbnail)
						.bindColumn("RecordAllEpisodesFlag", R.id.img_recordnew)
						.bindColumn("Title", R.id.txtShowTitle);
			else
				adapterBuilder = new SimpleCursorAdapterBuilder(getActivity(), R.layout.list_row_show, viewBinder)
						.bindColumn("_id")
						.bindColumn("ThumbnailMediaID", R.id.imgShowThumbnail)
						.bindColumn("RecordAllEpisodesFlag", R.id.img_recordnew)
						.bindColumn("Title", R.id.txtShowTitle)
						.bindColumn("IsFavorite", R.id.favorite);
		} else
			adapterBuilder = new SimpleCursorAdapterBuilder(getActivity(), R.layout.list_row_show_thumbnail, viewBinder)
					.bindColumn("_id")
					.bindColumn("ThumbnailMediaID", R.id.imgShowThumbnail)
					.bindColumn("RecordAllEpisodesFlag", R.id.img_recordnew);

		SimpleCursorAdapter adapter = adapterBuilder.getSimpleCursorAdapter();

		// GenericLoaderCallbacks receives the inner cursor adapter while the ListView observes
		// this wrapper, so cursor changes reach the list only through the wrapper's observer.
		setListAdapter(new Adapter(getActivity(), adapter));

		GenericLoaderCallbacks loaderCallbacks = new GenericLoaderCallbacks(getActivity(), adapter, _showListUri,
				adapterBuilder.getProjectionColumns());

		loaderCallbacks.setOnLoadFinishedListener(this);

		// initLoader reuses an existing loader with the same id instead of starting a second
		// query.
		getLoaderManager().initLoader(_loaderID, null, loaderCallbacks);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View viewLongClicked, ContextMenu.ContextMenuInfo menuInfo) {
		ListView lv = (ListView) viewLongClicked;
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Cursor itemCursor = (Cursor) lv.getItemAtPosition(acmi.position);
		// The id is kept in a field because onContextItemSelected receives only the MenuItem, not
		// the row.
		_longPressShowID = itemCursor.getInt(itemCursor.getColumnIndex("_id"));

		// EpisodeContextMenu takes an Episode, so the show id is passed to it negated inside one,
		// and onContextItemSelected rebuilds the same value.
		Episode fakeEpisode = new Episode(-_longPressShowID);
		EpisodeContextMenu episodeContextMenu = new EpisodeContextMenu(getActivity());
		episodeContextMenu.createEpisodeContextMenu(contextMenu, fakeEpisode);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean wasProcessed = false;

		PLog.d(TAG, "onContextItemSelected: itemID=" + item.getItemId() + ", showID=" + _longPressShowID);

		if (_longPressShowID > 0) {
			Episode fakeEpisode = new Episode(-_longPressShowID);
			EpisodeContextMenu episodeContextMenu = new EpisodeContextMenu(getActivity());
			wasProcessed = episodeContextMenu.processContextMenuClick(item.getItemId(), fakeEpisode);

			// Clearing the id means a later menu selection without a new long press falls through
			// to the superclass.
			if (wasProcessed)
				_longPressShowID = 0;
			else
				wasProcessed = super.onContextItemSelected(item);
		} else
			wasProcessed = super.onContextItemSelected(item);

		return wasProcessed;
	}

	@Override
	public void onLoadFinished(Cursor cursor) {
		if (_firstLoadFinished) {
			if (_showID > 0) {
				ListAdapter adapter = getListAdapter();
				// This is a linear scan for the row whose _id equals _showID; if no row matches,
				// the selection is left unchanged.
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItemId(i) == _showID) {
						setSelection(i);
						break;
					} // end of if(right position)
				} // end of for(all items in adapter)
			} // end of if(show id defined)

			_firstLoadFinished = false;
		} // end of if(first load finished)
	}

	private class Adapter extends ArrayAdapter<Object> implements SectionIndexer, CompoundButton.OnCheckedChangeListener {
		private final SimpleCursorAdapter mAdapter;
		/**
		 * Index 0 is the bucket for titles that start with a digit, and indexes 1 to 26 are the
		 * letters, matching getSections.
		 */
		private final String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public Adapter(Context context, SimpleCursorAdapter adapter) {
			super(context, 0, new ArrayList<Object>());
			mAdapter = adapter;
			mAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					// Without this forward, the ListView, which observes this wrapper, would not
					// redraw when the cursor adapter's data changes.
					notifyDataSetChanged();
				}
			});

		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup root) {
			View v = mAdapter.getView(position, convertView, root);

			CheckBox fav = (CheckBox) v.findViewById(R.id.favorite);
			if (fav != null) {
				// The position tag lets onCheckedChanged find the cursor row, and turning focus
				// off lets taps on the row still reach the list's item click listener.
				fav.setTag(position);
				fav.setFocusable(false);
				fav.setOnCheckedChangeListener(this);
			}
			return v;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int pos = (Integer) buttonView.getTag();
			Cursor cursor = (Cursor) getItem(pos);
			// Writes the new favorite state to the database for the show under the tapped row.
			int showId = cursor.getInt(cursor.getColumnIndex("_id"));

			ShowDAL showDAL = new ShowDAL();
			showDAL.UpdateIsFavoriteShow(showId, isChecked);
		}

		@Override
		public int getPositionForSection(int section) {

			// Walks back from the requested section until some title's first character matches
			// through StringMatcher.match. For section 3 ('C') with no title starting with C, it
			// tries B, then A, then section 0, which checks the digits 0 to 9. If nothing matches,
			// it returns the first row.
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < getCount(); j++) {
					Cursor cursor = (Cursor) getItem(j);
					String name = cursor.getString(cursor.getColumnIndex("Title"));

					if (i == 0) {
						// For numeric section
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(mSections.charAt(i))))
							return j;
					}
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			// Makes one single-character string per entry of mSections, so section index i is the
			// character at i.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

	}
}
