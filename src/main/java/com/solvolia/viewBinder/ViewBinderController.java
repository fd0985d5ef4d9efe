/*
 * Routes each SimpleCursorAdapter bind to the registered handlers, in the order they were added,
 * trying only those whose column name and view id both match the cell.
 */
package com.solvolia.viewBinder;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;

import java.util.ArrayList;

public final class ViewBinderController implements SimpleCursorAdapter.ViewBinder {
	private ArrayList<ViewBinderHandler> _handlers = new ArrayList<ViewBinderHandler>();
	
	public void addHandler(ViewBinderHandler handler) {
		_handlers.add(handler);
	}

	@Override
	public final boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		String columnName = cursor.getColumnName(columnIndex);
		int viewID = view.getId();
		
		for(ViewBinderHandler handler : _handlers)
		{
			if (columnName.equals(handler.mMatchColumnName) && viewID == handler.mMatchViewID) {
				// The first matching handler that returns true ends the search; returning false
				// lets the adapter use its default binding.
				if (handler.setViewValue(view, cursor, columnIndex)) {
					return true;
				}
			}
		}
		return false;
	}
}
