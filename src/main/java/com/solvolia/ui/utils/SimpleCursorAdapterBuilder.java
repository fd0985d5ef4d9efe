package com.solvolia.ui.utils;

import android.content.Context;
import android.support.v4.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the columns to query and which of them feed views, so the projection and the adapter's
 * from/to arrays stay in step.
 */
public final class SimpleCursorAdapterBuilder {

	private final Context _context;
	private final int _layout;
	private final SimpleCursorAdapter.ViewBinder _viewBinder;
	private final List<NameIdPair> _bindColumnsAndIDs = new ArrayList<>();
	private final List<String> _projectionColumns = new ArrayList<>();
	
	public SimpleCursorAdapterBuilder(Context context, int layout, SimpleCursorAdapter.ViewBinder viewBinder) {
		_context = context;
		_layout = layout;
		_viewBinder = viewBinder;
	}

	/**
	 * Add a column mapping to this builder without adding any bindings.  It'll be in the projection list,
	 * but not bound to any view.  This is useful when data needs to be used to act on a row.
	 */
	public SimpleCursorAdapterBuilder bindColumn(String columnName) {
		// View ID 0 marks a projection-only column; the two-argument overload never records a
		// binding for it.
		return bindColumn(columnName, 0);
	}

	/**
	 * Add a column mapping to this builder, where 
	 * columnName: Name of column from database to be bound to.
	 * viewID: View ID to bind columnName to.
	 */
	public SimpleCursorAdapterBuilder bindColumn(String columnName, int viewID) {
		// A column enters the projection once, however often it is bound. Bindings are not
		// deduplicated, so one column can feed several views.
		if (!_projectionColumns.contains(columnName)) {
			_projectionColumns.add(columnName);
		}
		if (viewID != 0) {
			_bindColumnsAndIDs.add(new NameIdPair(columnName, viewID));
		}
		return this;
	}

	/**
	 * Returns array of all view IDs used in bindings
	 */
	private int[] getBoundColumnIds() {
		// Index i here matches index i of getBoundColumnNames(), which is how SimpleCursorAdapter
		// pairs each column with its view.
		int[] result = new int[_bindColumnsAndIDs.size()];
		for (int i = 0; i < _bindColumnsAndIDs.size(); i++) {
			result[i] = _bindColumnsAndIDs.get(i).ID;
		}
		return result;
	}

	/**
	 * Returns array of all column names used in bindings
	 */
	private String[] getBoundColumnNames() {
		String[] result = new String[_bindColumnsAndIDs.size()];
		for (int i = 0; i < _bindColumnsAndIDs.size(); i++) {
			result[i] = _bindColumnsAndIDs.get(i).Name;
		}
		return result;
	}

	/**
	 * Returns array of all column names used in projection
	 */
	public String[] getProjectionColumns() {
		String[] result = new String[_projectionColumns.size()];
		for (int i = 0; i < _projectionColumns.size(); i++) {
			result[i] = _projectionColumns.get(i);
		}
		return result;
	}

	/**
	 * Construct the SimpleCursorAdapter and return it with all the previously bound columns where
	 * column data is bound to correct resource.
	 */
	public SimpleCursorAdapter getSimpleCursorAdapter() {
		// Created with no cursor, to be swapped in later. Flags 0 means no auto-requery and no
		// content observer.
		SimpleCursorAdapter result = new SimpleCursorAdapter(_context, _layout, null,
				getBoundColumnNames(), getBoundColumnIds(), 0);
		// Without a binder the adapter's default binding is used.
		if (_viewBinder != null) {
			result.setViewBinder(_viewBinder);
		}
		return result;
	}

	private class NameIdPair {
		public String Name;
		public int ID;

		public NameIdPair(String name, int id) {
			Name = name;
			ID = id;
		}
	}
}
