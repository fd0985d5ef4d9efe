package com.solvolia.menus;

import android.app.Activity;
import android.widget.ArrayAdapter;

/**
 * Shows the view names in the toolbar's navigation spinner and its drop-down.
 */
public class ToolbarSpinnerAdapter extends ArrayAdapter<String> {

	public ToolbarSpinnerAdapter(Activity activity, String[] items) {
		super(activity, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
