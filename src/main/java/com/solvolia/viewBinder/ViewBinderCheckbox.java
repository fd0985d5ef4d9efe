/*
 * Binds a cursor column to a checkable view, checked when the value is nonzero, and tags it with
 * the row's id.
 */
package com.solvolia.viewBinder;

import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;

public class ViewBinderCheckbox extends ViewBinderHandler {
	private final String _idColumnName;

	public ViewBinderCheckbox(String matchColumnName, int matchViewID, String idColumnName) {
		super(matchColumnName, matchViewID);
		
		_idColumnName = idColumnName;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean isChecked = (cursor.getInt(columnIndex) != 0);
		CompoundButton checkbox = ((CompoundButton)view);
		// Clears any listener first, so setChecked on a recycled row does not fire a listener left
		// from earlier use.
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setChecked(isChecked);
		checkbox.setTag(cursor.getInt(cursor.getColumnIndex(_idColumnName)));
		return true;
	}
}
