/*
 * Replaces the dialog's list with its own adapter. The adapter gets the entries, the values, the
 * icons from setImageDrawables and the index of the current value. The adapter reports a tap
 * through the listener. Because the positive button is removed, a tap is the only way to choose.
 */
package com.solvolia.core;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.solvolia.droidtv2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListPreference whose dialog lists each entry with its icon, the current value checked. A tap
 * stores the chosen value, through the change listener, and closes the dialog.
 */
public class ImageListPreference extends ListPreference {

	/**
	 * Starts empty so the dialog can be built without setImageDrawables. The list passed in is
	 * kept by reference, not copied.
	 */
	private List<Drawable> mImageDrawables = new ArrayList<Drawable>();

	public ImageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageDrawables(List<Drawable> imageDrawables) {
		mImageDrawables = imageDrawables;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// findIndexOfValue gives -1 when the value is null or not among the entry values, and in
		// that case no row is checked.
		ImagePreferenceArrayAdapter adapter = new ImagePreferenceArrayAdapter(getContext(), R.layout.imagelistpreferencelayout,
				getEntries(), getEntryValues(), mImageDrawables, findIndexOfValue(getValue()),
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						String value = getEntryValues()[position].toString();
						// If the listener refuses the value, it stays unchanged, but the dialog
						// still closes below.
						if (callChangeListener(value)) {
							setValue(value);
						}
						getDialog().dismiss();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// The builder gets no click listener, because the adapter's listener handles taps.
		builder.setAdapter(adapter, null);
		// A null button text removes the OK button that ListPreference would otherwise add.
		builder.setPositiveButton(null, null);
	}
}
