package com.solvolia.ui.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;

import com.solvolia.core.PLog;

/**
 * Loads every row of one content URI with a fixed projection into a SimpleCursorAdapter,
 * optionally telling a listener after each load.
 */
public class GenericLoaderCallbacks implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "GenericLoaderCallbacks";

	private final Context _context;
	private final SimpleCursorAdapter _adapter;
	private final Uri _providerUri;
	private final String[] _projection;

	private OnLoadFinishedListener mListener;

	public GenericLoaderCallbacks(Context context,
			SimpleCursorAdapter adapter, Uri providerUri, String[] projection) {
		_context = context;
		_adapter = adapter;
		_providerUri = providerUri;
		_projection = projection;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader id and args are ignored. Null selection, arguments and sort order mean all
		// rows come back in the provider's own order.
		PLog.v(TAG, "ProviderUri: " + _providerUri);
		// Returns a new CursorLoader
		return new CursorLoader(_context, _providerUri, _projection,
				null, null, null
				);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clear the Cursor we were using with another call to the swapCursor()
		PLog.v(TAG, "Invalidating cursor");
		// Swapping in null makes the adapter let go of the cursor the loader is about to release.
		_adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		PLog.v(TAG, "Query complete with " + cursor.getCount() + " rows of data");
		// The async load is complete so this will swap in the returned Cursor
		_adapter.swapCursor(cursor);

		// If available, notify the listener that the requested data is available.
		// This will allow the listener to update any other references to the data (CursorAdapters),
		// as appropriate.
		if (mListener != null) {
			// Runs after the adapter already holds the new cursor.
			mListener.onLoadFinished(cursor);
		}
	}
	
	public void setOnLoadFinishedListener(OnLoadFinishedListener listener) {
		mListener = listener;
	}
	
	public OnLoadFinishedListener getOnLoadFinishedListener() {
		return mListener;
	}
	
	public interface OnLoadFinishedListener {
		public void onLoadFinished(Cursor data);
	}
}
