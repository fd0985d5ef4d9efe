/*
 * Shows the view when its cursor column is nonzero and sets it GONE when zero, so it takes no
 * layout space.
 */
package com.solvolia.viewBinder;

import android.database.Cursor;
import android.view.View;

public class ViewBinderVisibleGone extends ViewBinderHandler {
	public ViewBinderVisibleGone(String matchColumnName, int matchViewID) {
		super(matchColumnName, matchViewID);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean isVisible = (cursor.getInt(columnIndex) != 0);
		view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		return true;
	}
}
