/*
 * Base binder that holds the column name and view id the controller matches each cell against.
 */
package com.solvolia.viewBinder;

import android.database.Cursor;
import android.view.View;

import java.util.HashMap;

public abstract class ViewBinderHandler {
	protected String mMatchColumnName;
	protected int mMatchViewID;
	protected final HashMap<String, Integer> mExtraFromTo = new HashMap<String, Integer>(); 
	
	protected ViewBinderHandler(String matchColumnName, int matchViewID) {
		mMatchColumnName = matchColumnName;
		mMatchViewID = matchViewID;
	}

	public void setValue(String from, int toColumn) {
		mExtraFromTo.put(from, toColumn);
	}

	/**
	 * Returning false lets the controller try the next matching handler.
	 */
	public abstract boolean setViewValue(View view, Cursor cursor, int columnIndex);
}
