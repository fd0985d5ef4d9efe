/*
 * Builds the update prompt as an AlertDialog whose two buttons log the choice to analytics and
 * then report it to the host activity through DialogClickCallback. The button set with
 * setNegativeButton calls onNegativeClick, which the host treats as the go-ahead to download, and
 * the neutral button calls onNeutralClick.
 */
package com.solvolia.ui.selfupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solvolia.core.Analytics;
import com.solvolia.droidtv2.R;

public class SelfUpdateDialog extends DialogFragment {
	private DialogClickCallback parentActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement DialogClickCallback, or this cast throws
		// ClassCastException on attach.
		parentActivity = (DialogClickCallback) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.app_icon)
				.setMessage(R.string.self_update_message)
				.setTitle(R.string.self_update_title)
				.setNegativeButton(R.string.self_update_positive,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Analytics.sendUpdatingToNewVersion();
								parentActivity.onNegativeClick();
							}

						}).setNeutralButton(R.string.self_update_negative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Analytics.sendRefusedUpdateToNewVersion();
						parentActivity.onNeutralClick();

					}
				});

		return builder.create();
	}
}
